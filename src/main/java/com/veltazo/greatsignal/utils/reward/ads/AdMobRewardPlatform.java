/*
 * Wraps a Google Mobile Ads rewarded video in the shared reward-platform lifecycle. Construction
 * obtains the SDK's rewarded video instance. load() builds a request carrying Vungle mediation
 * extras and registers a listener whose callbacks feed the base class's report, hook and lifecycle
 * methods. Closing an ad logs how long it was open, timed from the open callback, and reloads when
 * the config asks for auto-load. A failed load retries itself up to three times over the object's
 * life, and show() acts only when the SDK reports a loaded ad.
 */
package com.veltazo.greatsignal.utils.reward.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.veltazo.greatsignal.utils.reward.base.BaseRewardPlatform;
import com.veltazo.greatsignal.utils.reward.config.RewardConfig;
import com.vungle.mediation.VungleAdapter;
import com.vungle.mediation.VungleExtrasBuilder;

public class AdMobRewardPlatform extends BaseRewardPlatform {

    /**
     * Obtained once in init() and reused by every load, show, readiness check and destroy.
     */
    private RewardedVideoAd rewardedAd;
    /**
     * Counts retries after failed loads; nothing in this class resets it, so one instance retries
     * at most three times in total.
     */
    private int retryCount = 0;
    /**
     * Set when the ad opens and subtracted from the close time to get the viewing duration.
     */
    private long lastShowTime = 0;

    public AdMobRewardPlatform(Context context, RewardConfig rewardConfig) {
        super(context, rewardConfig);
        // Runs init() here so rewardedAd exists before any load or show; the base constructor has
        // already thrown if the config is null.
        init();
    }

    @Override
    public void init() {
        super.init();
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
    }

    @Override
    public void load() {
        super.load();
        try {
            // Every callback that ends a load or a showing clears this flag again, and so does the
            // catch block below.
            loading = true;
            // The Vungle extras bundle is attached so the mediation adapter receives its
            // network-specific options with the request.
            Bundle extra = new VungleExtrasBuilder().build();
            AdRequest adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtrasBundle(VungleAdapter.class, extra)
                    .build();
            // The ad unit id comes from the config info's service name; a null info throws here
            // and is caught below, which clears loading.
            rewardedAd.loadAd(config.getInfo().getServiceName(), adRequest);
            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    reportLoadSuccess(AdMobRewardPlatform.this);
                    onLoaded();
                    loading = false;
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    // Clears rewarded at open so the base onAdClosed can tell whether this
                    // particular showing earned a reward.
                    rewarded = false;
                    onAdOpened();
                }

                @Override
                public void onRewardedVideoStarted() {
                    onVideoStarted();
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    onClosedHook(AdMobRewardPlatform.this);
                    onAdClosed();
                    loading = false;
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    onRewardedHook(AdMobRewardPlatform.this);
                    // A null reward item is passed on as an empty type and an amount of -1.
                    AdMobRewardPlatform.this.onRewarded(rewardItem != null ? rewardItem.getType() : "", rewardItem != null ? rewardItem.getAmount() : -1);
                    loading = false;
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    // Leaving the app from the ad is reported as a click.
                    reportClick(AdMobRewardPlatform.this);
                    onLeftApplication();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    onLoadFailedHook(AdMobRewardPlatform.this, errorCode);
                    // The SDK supplies only an error code, so the message is empty; the override
                    // below may then start a retry.
                    onLoadFailed(errorCode, "");
                    loading = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }

    }

    @Override
    public void destroy() {
        super.destroy();
        rewardedAd.destroy(context);
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        // Open time is taken here rather than in show(), so the logged duration covers only the
        // time the ad was open.
        lastShowTime = System.currentTimeMillis();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // For example, an ad opened at 10,000 ms and closed at 40,000 ms logs a duration of 30,000
        // ms.
        recordDuration(context, (System.currentTimeMillis() - lastShowTime));
        // With auto-load on, a new ad is requested as soon as this one closes.
        if (isAutoLoad()) {
            load();
        }
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMessage) {
        super.onLoadFailed(errorCode, errorMessage);
        // retryCount starts at 0, so failures one to three each call load() again and the fourth
        // failure is only logged.
        if (retryCount < 3) {
            retryCount++;
            load();
        }
    }

    @Override
    public boolean isReady() {
        // False before init or while the SDK has no loaded ad.
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    @Override
    public String getPlacementId() {
        return config.getPlacementId();
    }

    @Override
    public void show() {
        super.show();
        // When no ad is loaded the call does nothing beyond the empty base show().
        if (isReady()) {
            reportShow(this);
            rewardedAd.show();
            // The view is counted right after the SDK show call, whether or not the ad later
            // opens.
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
