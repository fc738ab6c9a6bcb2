// Stand-in for Facebook Audience Network's NativeAd (the 4.x getters). Loads placeholder text
// without network, its icon and cover image the stand-ins' solid PNGs in stubs/res, and no rating.
// A registered view reports its clicks.
// Callbacks arrive on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * loadAd sets loaded in a task on the main looper, and the text and image getters give null until
 * then and after destroy. Unlike the real class, this one ignores the placement id, and
 * registerViewForInteraction reports an impression at once rather than when the view is seen.
 */
public class NativeAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private AdListener listener;
    private boolean loaded;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        });
        if (listener != null) listener.onLoggingImpression(this);
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public String getAdTitle() {
        return loaded ? "Sample ad" : null;
    }

    public String getAdBody() {
        return loaded ? "Placeholder text from the ad stand-in." : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public Image getAdIcon() {
        return loaded ? image("stand_in_ad_icon") : null;
    }

    public Image getAdCoverImage() {
        return loaded ? image("stand_in_ad_cover") : null;
    }

    // A drawable of the app's resources, as the image loader reads it.
    private Image image(String name) {
        return new Image("drawable://" + context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    public Rating getAdStarRating() {
        return null;
    }

    public static class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {

        private final double value;

        public Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
