// Stand-in for the myTarget SDK (not served): every load answers "no ad" on the main thread.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;

import com.my.target.nativeads.banners.NativePromoBanner;

public class NativeAd {
    private final Context context;
    private NativeAdListener listener;

    public NativeAd(int slotId, Context context) {
        this.context = context;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(context.getMainLooper()).post(() -> {
            if (listener != null) listener.onNoAd("no ad", this);
        });
    }

    /** Name of the network that served the ad; null since none is served. */
    public String getAdSource() {
        return null;
    }

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd ad);

        void onNoAd(String reason, NativeAd ad);

        void onClick(NativeAd ad);

        void onShow(NativeAd ad);

        void onVideoPlay(NativeAd ad);

        void onVideoPause(NativeAd ad);

        void onVideoComplete(NativeAd ad);
    }
}
