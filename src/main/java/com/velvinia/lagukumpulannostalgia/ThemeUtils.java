package com.velvinia.lagukumpulannostalgia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {
    /**
     * The colour the theme attribute resolves to.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource (e.g. a style) the theme attribute refers to, 0 when it is not set.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary colour of a style, the theme's own when the style sets none.
     */
    public static int getStylePrimaryColor(Context context, int styleId) {
        TypedArray array = context.obtainStyledAttributes(styleId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, resolveColor(context, R.attr.colorPrimary));
        array.recycle();
        return color;
    }

    public static int darken(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 5, Color.green(color) * 3 / 5,
                Color.blue(color) * 3 / 5);
    }

    /**
     * The even mix of two colours.
     */
    public static int blend(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2, (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2, (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
