package com.mivorio.dev385961.app363321;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * The app's loader for packaged images, named AdManager by its callers. A drawable that
 * was loaded before comes back at once from a memory cache; otherwise Glide decodes the asset in
 * the background (with the options of GlideConfiguration) and the listener gets it on the main
 * thread.
 */
public final class AdManager {

    /** Receives an image that loadImage could not answer at once, on the main thread. */
    public interface ImageLoadListener {
        void onImageLoaded(BitmapDrawable drawable);
    }

    private static AdManager instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private AdManager(Context context) {
        this.context = context;
        // An eighth of the heap, counted in bytes of bitmap memory.
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        cache = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /** The application's one loader (a new application context gets a new one). */
    public static synchronized AdManager getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AdManager(app);
        }
        return instance;
    }

    /**
     * Returns the cached drawable of assetPath, or null after starting a background load that
     * hands the drawable to listener when it is ready. Call on the main thread.
     */
    public BitmapDrawable loadImage(final String assetPath, final ImageLoadListener listener) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        Glide.with(context)
                .load(Uri.parse("file:///android_asset/" + assetPath))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        cache.put(assetPath, drawable);
                        if (listener != null) {
                            listener.onImageLoaded(drawable);
                        }
                    }
                });
        return null;
    }
}
