// Stand-in for the Facebook Audience Network SDK (not served): a banner slot that loads nothing and stays hidden.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    /** No ad network is reached: nothing is loaded, so the empty slot is hidden. */
    public void loadAd() {
        Log.i("AdView", "no ad served for " + placementId);
        setVisibility(View.GONE);
    }
}
