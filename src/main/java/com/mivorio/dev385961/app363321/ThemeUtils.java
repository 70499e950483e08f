package com.mivorio.dev385961.app363321;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme attribute names (a colour list gives its default colour), or -1
     * when the theme does not set the attribute.
     */
    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return -1;
    }

    /**
     * The resource that the theme attribute refers to, or 0 when it is unset.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Icons take the theme's primary text colour.
     */
    static int getIconColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour dimmed by the theme's disabled alpha (half where the theme sets none).
     */
    static int getInactiveIconColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * alpha));
    }
}
