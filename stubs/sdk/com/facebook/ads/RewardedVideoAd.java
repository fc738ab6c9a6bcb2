// Stand-in for Facebook Audience Network's RewardedVideoAd. Loads a placeholder video without
// network. show() plays it: the video counts as watched only when a test has called
// markNextVideoWatched() before; otherwise it is closed without a reward. Callbacks arrive on the
// main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {

    private static boolean watchNext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /**
     * Called by a test: the next video shown, by any RewardedVideoAd, is watched to the end.
     */
    public static void markNextVideoWatched() {
        watchNext = true;
    }

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        final boolean watched = watchNext;
        watchNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onLoggingImpression(RewardedVideoAd.this);
                if (watched) listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
