// Stand-in for the ad service the screens call (ads are not rebuilt): no ad is loaded, the ad slot
// stays empty and hidden.
package com.velvinia.lagukumpulannostalgia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
