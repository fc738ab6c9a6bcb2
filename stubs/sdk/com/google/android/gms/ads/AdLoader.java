// Stand-in for Google Mobile Ads' AdLoader and its Builder (the old API, content ads only). Loads
// a placeholder content ad without network: the content listener gets the ad, then the
// AdListener hears onAdLoaded. Callbacks arrive on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;

public class AdLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener listener;

    private AdLoader(Builder builder) {
        this.contentListener = builder.contentListener;
        this.listener = builder.listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contentListener != null) {
                    contentListener.onContentAdLoaded(new NativeContentAd("Sample ad",
                            "Placeholder text from the ad stand-in.", "Open", null, new ArrayList<NativeAd.Image>()));
                }
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public static class Builder {

        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener contentListener) {
            this.contentListener = contentListener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
