// Stand-in for ResearchStack (not served): theme attribute look-up.
package org.researchstack.backbone.utils;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.AttrRes;

public class ResUtils {
    /** The resource id the context's theme sets for the attribute; throws when the theme sets none. */
    public static int resolveOrThrow(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
            throw new IllegalArgumentException("the theme sets no " + context.getResources().getResourceName(attr));
        }
        return value.resourceId;
    }
}
