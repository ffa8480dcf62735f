/*
 * Builds a themed context for a view from its attributes. It reads a materialThemeOverlay id,
 * looking in the view's default style too. If that id is set and the context is not already a
 * ContextThemeWrapper with that same theme, it wraps the context with the overlay. The view's own
 * theme attribute is then forced on top of the overlay. Otherwise the context is returned
 * unchanged.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class a {
    /**
     * Index order matters: index 0 holds the platform theme attribute and index 1 the library one.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = new int[]{R.attr.materialThemeOverlay};

    // Returns the explicit theme from the attributes, or the second attribute's style when no theme is set.
    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
        // No default style is passed here, unlike the overlay lookup, so values come only from the
        // attribute set and the context's theme.
        TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
        int themeId = array.getResourceId(0, 0);
        int styleId = array.getResourceId(1, 0);
        array.recycle();
        if (themeId != 0) {
            styleId = themeId;
        }

        return styleId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Passing defStyleAttr and defStyleRes means an overlay declared in the view's default
        // style is found too.
        TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int overlayId = array.getResourceId(0, 0);
        array.recycle();
        return overlayId;
    }

    // Wraps the context with the overlay style unless it is already wrapped with the same one.
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // Example: a ContextThemeWrapper whose theme id already equals overlayId is returned as
        // is, so wrapping the same context twice does not stack the overlay.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId != 0 && !alreadyWrapped) {
            Context wrappedContext = new ContextThemeWrapper(context, overlayId);
            int styleId = obtainAndroidThemeOverlayId(context, attrs);
            if (styleId != 0) {
                // Forcing the style lets the view's theme attributes override the overlay's
                // values. The style id is read from the original context, not the wrapped one.
                wrappedContext.getTheme().applyStyle(styleId, true);
            }
            return wrappedContext;
        }

        return context;
    }
}
