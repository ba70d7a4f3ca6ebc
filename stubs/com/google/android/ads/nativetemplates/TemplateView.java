// Stand-in for Google's native-ads template view (not served): shows a native ad's advertiser line.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        removeAllViews();
        TextView advertiser = new TextView(getContext());
        advertiser.setText(ad.getAdvertiser());
        addView(advertiser);
    }
}
