/*
 * Adapts a Facebook audience network rewarded video to the shared reward-platform lifecycle.
 * init() creates the SDK ad for the configured service name. Each load() attaches a fresh listener
 * that routes completion, close, error, load and click events into the base class. Showing records
 * a start time and a view count. Closing logs the elapsed time and reloads when auto-load is set,
 * and failed loads retry up to three times per instance.
 */
package com.veltazo.greatsignal.utils.reward.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.veltazo.greatsignal.utils.reward.base.BaseRewardPlatform;
import com.veltazo.greatsignal.utils.reward.config.RewardConfig;

public class FacebookRewardPlatform extends BaseRewardPlatform {

    /**
     * Created in init() with the config info's service name as placement; a new listener is
     * attached on every load.
     */
    private RewardedVideoAd rewardedAd;
    /**
     * Stays 0 until the first successful show; onAdClosed skips the duration log while it is 0.
     */
    private long lastShowTime;
    /**
     * Not reset in this class, so at most three retries happen over the instance's life.
     */
    private int retryCount = 0;

    public FacebookRewardPlatform(Context context, RewardConfig rewardConfig) {
        super(context, rewardConfig);
        init();
    }

    @Override
    public void init() {
        super.init();
        rewardedAd = new RewardedVideoAd(context, config.getInfo().getServiceName());
    }

    @Override
    public void load() {
        super.load();

        try {
            loading = true;
            RewardedVideoAdListener listener = new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoCompleted() {
                    onRewardedHook(FacebookRewardPlatform.this);
                    // This SDK's completion callback carries no reward item, so the type is null
                    // and the amount is -1.
                    onRewarded(null, -1);
                    loading = false;
                }

                // Impressions are not reported separately; reportShow in show() counts the
                // showing.
                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onRewardedVideoClosed() {
                    onClosedHook(FacebookRewardPlatform.this);
                    onAdClosed();
                    loading = false;
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    // A null error becomes code -1 and an empty message for both the hook and
                    // onLoadFailed.
                    onLoadFailedHook(FacebookRewardPlatform.this, error != null ? error.getErrorCode() : -1);
                    onLoadFailed(error != null ? error.getErrorCode() : -1, error != null ? error.getErrorMessage() : "");
                    loading = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    reportLoadSuccess(FacebookRewardPlatform.this);
                    onLoaded();
                    loading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {
                    reportClick(FacebookRewardPlatform.this);
                }
            };
            // The listener is set before loadAd so that the load callbacks reach it.
            rewardedAd.setAdListener(listener);
            rewardedAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }

    }

    @Override
    public void destroy() {
        super.destroy();
        rewardedAd.destroy();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // Skips the duration when the ad closes without a recorded show time.
        if (lastShowTime != 0)
            recordDuration(context, (System.currentTimeMillis() - lastShowTime));
        if (isAutoLoad()) {
            load();
        }
    }


    @Override
    public void onLoadFailed(int errorCode, String errorMessage) {
        super.onLoadFailed(errorCode, errorMessage);
        // Failures one to three call load() again; later failures are only logged.
        if (retryCount < 3) {
            retryCount++;
            load();
        }
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isAdLoaded();
    }

    @Override
    public String getPlacementId() {
        return config.getPlacementId();
    }

    @Override
    public void show() {
        super.show();
        if (isReady()) {
            reportShow(this);
            rewardedAd.show();
            // Timed from just after the show request, since this listener has no open callback.
            lastShowTime = System.currentTimeMillis();
            recordViewCount(context);
        }
    }

    @Override
    public boolean isRewardEnabled() {
        return config.isRewardEnabled();
    }

    @Override
    public boolean isAutoLoad() {
        return config.isAutoLoad();
    }
}
