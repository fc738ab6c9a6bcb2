/*
 * Decides whether to prompt the user for a rating. It combines the connection counters stored by
 * PreferenceStore with a RateInfo record persisted there too. Thresholds come from
 * AdConfigManager's trigger time, falling back to 5 when it is unset. loadRateInfo creates and
 * saves a default record on first use, so the other methods never see null. shouldShowRate clears
 * the update marker by copying version_now into version_last, so the post-update branch runs once
 * per update.
 */
package com.veltazo.greatsignal.utils;

import android.content.Context;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.app.model.ConnectInfo;
import com.veltazo.greatsignal.app.model.RateInfo;

import java.util.Calendar;

public class RateManager {
    private static final String TAG = RateManager.class.getSimpleName();
    /**
     * Static, so constructing any RateManager replaces the limit for all instances.
     */
    private static int minConnSuccLimit = 5;
    private Context context;

    public RateManager(Context context) {
        this.context = context;
        minConnSuccLimit = AdConfigManager.getInstance().getTriggerTime() == null ? 5 : AdConfigManager.getInstance().getTriggerTime().getMin_limit_conn_succ();
    }

    public void recordVersionInfo() {
        int currentVersion = DeviceInfo.getVersionCode(context);
        RateInfo rateInfo = loadRateInfo();
        // Setting version_last one below the current code makes isAppUpdated report an update. For
        // example, current 42 gives last 41 and now 42.
        rateInfo.version_last = currentVersion - 1;
        rateInfo.version_now = currentVersion;
        saveRateInfo(rateInfo);
    }

    public void saveRateStar(int rate_star) {
        RateInfo rateInfo = loadRateInfo();
        rateInfo.rate_star = rate_star;
        rateInfo.rate_date = System.currentTimeMillis();
        saveRateInfo(rateInfo);
    }

    public void saveRateInfo(RateInfo rateInfo) {
        PreferenceStore.saveRateInfo(context, rateInfo);
    }

    /**
     * On first use rate_date is stamped with the current time, so the 7-day overdue checks count
     * from this first load.
     */
    public RateInfo loadRateInfo() {
        RateInfo rateInfo = PreferenceStore.getRateInfo(context);
        if (rateInfo == null) {
            rateInfo = new RateInfo();
            rateInfo.rate_date = System.currentTimeMillis();
            rateInfo.version_last = DeviceInfo.getVersionCode(context);
            rateInfo.version_now = rateInfo.version_last;
            rateInfo.rate_star = RateInfo.RATE_STAR_NON;
            rateInfo.had_rate = false;
            saveRateInfo(rateInfo);
        }
        return rateInfo;
    }

    /**
     * Decides whether the rate prompt should be shown.
     * Requires 0 <= succTime <= the configured limit and a connect success rate of at least 80%.
     * After an app update: shown if never rated, or if the last star equals the configured
     * go-to-play value, the success rate is at least 90% and the last rating is overdue.
     * Otherwise: shown if never rated, or if the last star is below the go-to-play value
     * and the last rating is overdue.
     */
    public boolean shouldShowRate(int succTime) {
        if (succTime < 0) {
            return false;
        }
        if (succTime > minConnSuccLimit) {
            return false;
        }
        float connSuccPer = 1.0f;
        ConnectInfo connectInfo = PreferenceStore.getConnectInfo(context);
        if (connectInfo == null) {
            connSuccPer = 1.0f;
        } else {
            // For example, 8 successes and 2 failures gives 0.8, which passes, while 7 and 3 gives
            // 0.7, which returns false. With both counters at 0 the division gives NaN. NaN < 0.8
            // is false, so that case passes this check, but it fails the later >= 0.9 test.
            connSuccPer = (float) connectInfo.conn_succ_time
                    / (1.0f * (connectInfo.conn_succ_time + connectInfo.conn_fail_time));
        }
        if (connSuccPer < 0.8F) {
            return false;
        }

        RateInfo rateInfo = loadRateInfo();
        // Falls back to 5 when no trigger config is loaded.
        int go_to_play_limit = AdConfigManager.getInstance().getTriggerTime() == null ? 5 : AdConfigManager.getInstance().getTriggerTime().getGo_to_play();
        int rate_star = rateInfo.rate_star;

        if (isAppUpdated(rateInfo)) {
            // The marker is saved before the decision, so the next call takes the non-update
            // branch even if this call returns false.
            rateInfo.version_last = rateInfo.version_now;
            saveRateInfo(rateInfo);
            LogUtil.debug(TAG, " is app update(true)");
            if (rateInfo.had_rate) {
                // For example, star 5 with go_to_play 5, a success rate of 0.95 and a rating dated
                // 8 days ago returns true.
                if (rate_star != RateInfo.RATE_STAR_NON && rate_star == go_to_play_limit
                        && connSuccPer >= 0.9F
                        && DateUtil.isOverdueAfter(rateInfo.rate_date, Calendar.DATE, 7)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            // Outside an update, an earlier rating blocks the prompt entirely, whatever the star
            // value.
            if (rateInfo.had_rate) {
                return false;
            } else if (rate_star == RateInfo.RATE_STAR_NON) {
                return true;
            } else if (rate_star < go_to_play_limit
                    && DateUtil.isOverdueAfter(rateInfo.rate_date, Calendar.DATE, 7)) {
                return true;
            }
        }

        return false;
    }

    // check app is updated or not
    private boolean isAppUpdated(RateInfo rateInfo) {
        // True only when version_now is strictly greater. An equal or lower version, or a null
        // record, gives false.
        boolean value = false;
        if (rateInfo != null) {
            if (rateInfo.version_last != rateInfo.version_now) {
                if (rateInfo.version_now > rateInfo.version_last) {
                    value = true;
                }
            }
        }
        return value;
    }

}
