/*
 * Adds nothing to ViewPager: both constructors hand the context, and the layout's attributes when
 * it is inflated from XML, straight to the superclass.
 */
package com.mivorio.dev385961.app363321;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager (layout photo_main).
 */
public class PhotoViewPager extends ViewPager {
    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
