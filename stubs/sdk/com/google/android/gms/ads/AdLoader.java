// Stand-in for Google Mobile Ads' AdLoader and its Builder (the old API, content ads only). Loads
// a placeholder content ad without network, its logo and image the stand-ins' solid PNGs in
// stubs/res: the content listener gets the ad, then the AdListener hears onAdLoaded. Callbacks
// arrive on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;

public class AdLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener listener;

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.contentListener = builder.contentListener;
        this.listener = builder.listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contentListener != null) {
                    contentListener.onContentAdLoaded(new NativeContentAd("Sample ad",
                            "Placeholder text from the ad stand-in.", "Open", image("stand_in_ad_icon"),
                            Collections.singletonList(image("stand_in_ad_cover"))));
                }
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    // A drawable of the app's resources, as the image loader reads it.
    private NativeAd.Image image(String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return new NativeAd.Image(Uri.parse("drawable://" + id));
    }

    public static class Builder {

        private final Context context;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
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
