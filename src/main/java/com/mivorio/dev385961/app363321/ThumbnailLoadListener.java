package com.mivorio.dev385961.app363321;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows a loaded image in its view, unless the view has been bound to another path meanwhile
 * (recycled rows): the view's tag names the path it waits for.
 */
public final class ThumbnailLoadListener implements AdManager.ImageLoadListener {
    private final ImageView view;
    private final String path;

    public ThumbnailLoadListener(ImageView view, String path) {
        this.view = view;
        this.path = path;
    }

    @Override
    public void onImageLoaded(BitmapDrawable drawable) {
        if (path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
