/*
 * Tests for the Gallery40566 photo grid and the Gallery40566_Content viewer, both launched through
 * Host. Image decodes finish on other threads, so await() polls with real sleeps and main-looper
 * idling until a condition holds. Viewer pages are reached through the pager adapter's fragments,
 * and captions() reads a page's caption panel visibility. Shown drawables are compared by identity
 * with what AdManager.loadImage returns for the same asset path.
 */
package com.mivorio.dev385961.app363321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The photo grid, the viewer and its captions. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder for thumb_N.jpg and photo_N.jpg, with N from 1 to 3.
     */
    static final String DIR = "Gallery40566/gallery_363321_385961_40566/";

    /** Lets the main thread run (Glide decodes on its own threads) until cond holds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep and 20 ms of looper time, so about 5 s real and 10 s
        // simulated. After that the final assertTrue fails the test.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * "index_position" is the page the viewer opens on; the grid's tap puts the same key in its
     * intent.
     */
    static Intent viewerAt(int index) {
        return new Intent(RuntimeEnvironment.getApplication(), Gallery40566_Content.class)
                .putExtra("index_position", index);
    }

    static View page(Gallery40566_Content viewer, int index) {
        // The root view of the fragment made for that page.
        return viewer.pagerAdapter.fragments.get(index).get().getView();
    }

    static int captions(Gallery40566_Content viewer, int index) {
        return page(viewer, index).findViewById(R.id.caption_panel).getVisibility();
    }

    /**
     * Child index equals position only while all three cells are laid out, as the grid test
     * awaits.
     */
    static ImageView thumb(RecyclerView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.thumbnail);
    }

    @Test
    public void gridShowsEachThumbnail() throws Exception {
        Gallery40566 screen = Host.launch(Gallery40566.class).get();
        RecyclerView grid = screen.findViewById(R.id.recycler);
        await(() -> grid.getChildCount() == 3 && thumb(grid, 0).getDrawable() != null
                && thumb(grid, 1).getDrawable() != null && thumb(grid, 2).getDrawable() != null);
        AdManager loader = AdManager.getInstance(screen);
        for (int i = 0; i < 3; i++) {
            // Each cell shows the drawable loaded for its own thumbnail, now cached
            assertSame(loader.loadImage(DIR + "thumb_" + (i + 1) + ".jpg", null), thumb(grid, i).getDrawable());
        }
        Bitmap bitmap = ((BitmapDrawable) thumb(grid, 0).getDrawable()).getBitmap();
        assertEquals(96, bitmap.getWidth());
        // GlideConfiguration's format (Glide's own default decodes a JPEG as RGB_565)
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }

    @Test
    public void tapOpensTheViewerAtThatPhoto() {
        Gallery40566 screen = Host.launch(Gallery40566.class).get();
        RecyclerView grid = screen.findViewById(R.id.recycler);
        grid.getChildAt(2).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Gallery40566_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));

        Gallery40566_Content viewer = Host.launch(Gallery40566_Content.class, started).get();
        // The viewer opens on the page named by the intent's index.
        assertEquals(2, viewer.pager.getCurrentItem());
        assertEquals("Blue", ((TextView) page(viewer, 2).findViewById(R.id.photo_title)).getText());
    }

    @Test
    public void viewerPagesThroughEachPhotoWithTitleAndCaption() throws Exception {
        Gallery40566_Content viewer = Host.launch(Gallery40566_Content.class).get();
        String[] titles = viewer.getResources().getStringArray(R.array.Gallery40566_photo_titles);
        String[] captions = viewer.getResources().getStringArray(R.array.Gallery40566_photo_captions);
        for (int i = 0; i < 3; i++) {
            viewer.pager.setCurrentItem(i);
            // A second of looper time lets the page change and its fragment views settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(i, viewer.pager.getCurrentItem());
            View page = page(viewer, i);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.photo_title)).getText());
            assertEquals(captions[i], ((TextView) page.findViewById(R.id.photo_caption)).getText());
            assertEquals(View.VISIBLE, captions(viewer, i));
            ImageView photo = page.findViewById(R.id.photo);
            await(() -> photo.getDrawable() != null);
            // Identity check: the page shows the drawable already loaded for that path.
            assertSame(AdManager.getInstance(viewer).loadImage(DIR + "photo_" + (i + 1) + ".jpg", null),
                    photo.getDrawable());
        }
        // The viewer takes the pinned detail style
        TypedValue background = new TypedValue();
        viewer.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(Color.BLACK, background.data);
    }

    @Test
    public void captionsOptionTogglesEveryPageAndOutlivesRecreation() {
        // Opens on page 1; toggling captions must reach every page the pager has made, not only
        // the visible one.
        ActivityController<Gallery40566_Content> controller = Host.launch(Gallery40566_Content.class, viewerAt(1));
        Gallery40566_Content viewer = controller.get();
        shadowOf(viewer).clickMenuItem(R.id.captions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, captions(viewer, i));
        }
        // A swipe away and back (page 0 is dropped and made anew) keeps them hidden
        viewer.pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        viewer.pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, captions(viewer, 0));

        // recreate replaces the activity, so viewer is fetched again and the hidden state must
        // survive.
        controller.recreate();
        Host.settle();
        viewer = controller.get();
        assertEquals(View.GONE, captions(viewer, 1));

        // A second toggle shows the captions again on pages 0 and 1.
        shadowOf(viewer).clickMenuItem(R.id.captions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, captions(viewer, 0));
        assertEquals(View.VISIBLE, captions(viewer, 1));
    }
}
