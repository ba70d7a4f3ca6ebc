// Stand-in for the myTarget SDK (not served): makes the view a native ad is shown in.
package com.my.target.nativeads.factories;

import android.content.Context;

import com.my.target.nativeads.views.NativeAdView;

public class NativeViewsFactory {
    public static NativeAdView getNativeAdView(Context context) {
        return new NativeAdView(context);
    }
}
