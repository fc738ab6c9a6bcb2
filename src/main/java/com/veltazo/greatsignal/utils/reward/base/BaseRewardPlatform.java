/*
 * Holds the lifecycle, state and reporting shared by the reward ad platforms. Subclasses call the
 * base version first, then add SDK work, and drive the callbacks here from their SDK listeners.
 * The loading and rewarded flags sit here: load() clears rewarded and onRewarded sets it, so
 * onAdClosed can log whether a showing paid out. A reward is stored through RewardHelper, triggers
 * a refresh of the VPN server list and is passed to the optional RewardCallback. reportEvent turns
 * load, show and click events into analytics events tagged with the placement id.
 */
package com.veltazo.greatsignal.utils.reward.base;

import android.content.Context;

import com.selbelix.lib.stat.Analytics;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.reward.RewardCallback;
import com.veltazo.greatsignal.utils.reward.RewardHelper;
import com.veltazo.greatsignal.utils.reward.config.RewardConfig;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

import java.util.HashMap;

public class BaseRewardPlatform {

    /**
     * The runtime subclass name, so log lines read as the concrete platform.
     */
    protected String logTag = this.getClass().getSimpleName();

    protected Context context;
    /**
     * Optional callback set through setListener; every use checks it for null.
     */
    protected RewardCallback listener;
    protected RewardConfig config;

    /**
     * Set and cleared by the subclasses around each load or showing; onLoaded also clears it.
     */
    protected boolean loading = false;
    /**
     * Cleared by load() and set by onRewarded; read on close to decide which outcome to log.
     */
    protected boolean rewarded = false;

    public BaseRewardPlatform(Context context, RewardConfig rewardConfig) {
        this.context = context;
        config = rewardConfig;
        // Construction fails when the config is null, so subclasses can use config without their
        // own checks.
        if (rewardConfig == null) {
            throw new RuntimeException("RewardPlatform must be not Null!!!");
        }
    }

    public void init() {
        LogUtil.verbose(logTag, "init");
    }

    public void load() {
        rewarded = false;
    }

    public void destroy() {
        LogUtil.verbose(logTag, "onDestroy");
    }

    public void onLoaded() {
        LogUtil.verbose(logTag, "onRewardedVideoAdLoaded");
        loading = false;
    }

    public void onAdOpened() {
        LogUtil.verbose(logTag, "onRewardedVideoAdOpened");
    }

    public void onVideoStarted() {
        LogUtil.verbose(logTag, "onRewardedVideoStarted");
    }

    public void onAdClosed() {
        LogUtil.verbose(logTag, "onRewardedVideoAdClosed");
        if (listener != null) {
            listener.onDismissed();
        }
        // A close without a reward logs false; a rewarded showing has already logged true in
        // onRewarded.
        if (!isRewarded()) {
            AppStatReporter.logSidebarFull(context, false);
        }
    }

    public void onRewarded(String type, int amount) {
        LogUtil.verbose(logTag, "onRewarded: type=" + type + ",amount=" + amount);
        rewarded = true;
        AppStatReporter.logSidebarFull(context, true);
        // Stores the reward under this platform's placement id, using the default retry count and
        // limit from SignalUtils.
        RewardHelper.addReward(context, getPlacementId(), SignalUtils.getDefaultRetryCount(), SignalUtils.getDefaultLimit());
        // The VPN server list is rebuilt right after a reward is granted.
        VpnConnectionManager.getInstance().refreshServerList();
        if (listener != null) {
            listener.onRewarded();
        }
    }

    public void onLeftApplication() {
        LogUtil.verbose(logTag, "onRewardedVideoAdLeftApplication");
    }

    public void onLoadFailed(int errorCode, String errorMessage) {
        LogUtil.verbose(logTag, "onRewardedVideoAdFailedToLoad");
    }

    /**
     * Subclasses override this and the following defaults; the base reports not ready, not enabled
     * and no auto-load.
     */
    public boolean isReady() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isRewardEnabled() {
        return false;
    }

    public boolean isAutoLoad() {
        return false;
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public String getPlacementId() {
        return null;
    }

    public void show() {

    }

    public void setListener(RewardCallback listener) {
        this.listener = listener;
    }

    /**
     * Load, show and click reports share one format and differ only in the event name.
     */
    protected void reportLoadSuccess(BaseRewardPlatform rewardPlatform) {
        reportEvent(context, "ad_0_load_succ", "reward", rewardPlatform.getPlacementId());
    }

    protected void reportShow(BaseRewardPlatform rewardPlatform) {
        reportEvent(context, "ad_0_show", "reward", rewardPlatform.getPlacementId());
    }

    protected void onClosedHook(BaseRewardPlatform rewardPlatform) {
    }

    protected void onRewardedHook(BaseRewardPlatform rewardPlatform) {
    }

    protected void onLoadFailedHook(BaseRewardPlatform rewardPlatform, int errorCode) {
    }

    protected void reportClick(BaseRewardPlatform rewardPlatform) {
        reportEvent(context, "ad_0_click", "reward", rewardPlatform.getPlacementId());
    }

    /**
     * The helpers here pass "reward" as placement and the placement id as platform, so a placement
     * id of "p1" gives ad_platform "reward_p1".
     */
    public static void reportEvent(Context context, String eventName, String placement, String platform) {
        HashMap<String, String> attribs = new HashMap<>();
        attribs.put("ad_placement", placement);
        attribs.put("ad_platform", "reward_" + platform);
        // The user type is read from the AdConfigManager singleton on every event.
        attribs.put("is_new_user", AdConfigManager.getInstance().userType);
        Analytics.logEvent(context, eventName, attribs);
    }

    protected void recordDuration(Context context, long duration) {
        AppStatReporter.logSidebarTime(context, duration);
    }

    protected void recordViewCount(Context context) {
        AppStatReporter.logSidebarNum(context);
    }

}
