/*
 * Looks up the app's label: getLabelId returns its resource id from the application info, and
 * getLabel resolves any id to text.
 */
package com.velvinia.lagukumpulannostalgia;

import android.content.Context;

public class AppHelper {
    /**
     * The resource id of the application's label.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
