// Stand-in for the myTarget SDK (not served): view that shows a native ad banner's title.
package com.my.target.nativeads.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.target.nativeads.banners.NativePromoBanner;

public class NativeAdView extends LinearLayout {
    private final TextView title;

    public NativeAdView(Context context) {
        super(context);
        title = new TextView(context);
        addView(title);
    }

    public void setupView(NativePromoBanner banner) {
        title.setText(banner.getTitle());
    }
}
