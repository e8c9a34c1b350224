package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad SDK's banner view (not the real SDK): no ad service is reached. Its first
 * child is a plain orange placeholder of the banner's size.
 */
public class AdView extends RelativeLayout {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        View banner = new View(activity);
        banner.setBackgroundColor(Color.rgb(255, 140, 0));
        addView(banner, new RelativeLayout.LayoutParams(adSize.width, adSize.height));
    }

    /**
     * Ignores the request; the real SDK fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
