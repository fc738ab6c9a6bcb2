/*
 * Keeps one rewarded-ad loader per ad unit id for the current activity and answers which one can
 * be shown. loadAds re-reads the rewarded JSON from AdConfigManager, turns each platform that has
 * an id into a RewardConfig, creates AdMob or Facebook loaders for ids not yet held and starts
 * loading the enabled ones that are idle. getReadyAd then hands out an enabled, loaded loader,
 * while the reward-day and time getters read numbers from the same JSON with defaults. The single
 * instance carries the loader map across activities, and switching activity destroys the old
 * loaders first.
 */
package com.veltazo.greatsignal.utils.reward;

import android.app.Activity;
import android.text.TextUtils;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.utils.reward.ads.AdMobRewardPlatform;
import com.veltazo.greatsignal.utils.reward.ads.FacebookRewardPlatform;
import com.veltazo.greatsignal.utils.reward.base.BaseRewardPlatform;
import com.veltazo.greatsignal.utils.reward.config.RewardConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide holder of one rewarded-ad loader per ad unit id, built from the rewarded config of
 * AdConfigManager for the activity that last called getInstance(Activity).
 */
public class AdManager {
    /**
     * Set by the first getInstance(Activity); the no-argument getInstance returns null before
     * that.
     */
    private static AdManager instance = null;
    private Activity activity;
    /**
     * Keyed by ad unit id (the id_config "id"), not by platform name, so two platforms sharing an
     * id get one loader.
     */
    private HashMap<String, BaseRewardPlatform> adLoaders = new HashMap<>();
    /**
     * The rewarded JSON from the last buildPlatformConfigs; null until loadAds first runs, so the
     * getters return their defaults before that.
     */
    private JSONObject config;
    /**
     * Null until the first loadAds, which is how getAvailableAds tells that nothing was built yet.
     */
    private HashMap<String, RewardConfig> platformConfigs;

    /**
     * A call from another activity releases the loaders of the one before, so the next loadAds
     * builds them for this one.
     */
    public static AdManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdManager(activity);
        } else if (instance.activity != activity) {
            // The activity is compared by identity, so only a different activity releases the
            // loaders of the old one.
            instance.release(instance.activity);
            instance.activity = activity;
        }
        return instance;
    }

    public static AdManager getInstance() {
        return instance;
    }

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Destroys the loaders built for this activity and drops it, once it goes. The config stays
     * for the getters.
     */
    public void release(Activity activity) {
        if (this.activity == activity) {
            for (BaseRewardPlatform adPlatform : this.adLoaders.values()) {
                adPlatform.destroy();
            }
            this.adLoaders.clear();
            this.activity = null;
        }
    }

    private void initAds(Activity activity) {
        this.platformConfigs = buildPlatformConfigs();
        if (this.platformConfigs.size() > 0) {
            for (String key : this.platformConfigs.keySet()) {
                RewardConfig item = this.platformConfigs.get(key);
                String name = item.getInfo().getServiceName();
                // A loader already held for this id is kept as is, so repeated loadAds calls
                // neither rebuild loaders nor lose a loaded ad.
                BaseRewardPlatform baseAd = this.adLoaders.get(name);
                if (baseAd == null) {
                    // The placement id holds the platform key from platform_config; keys other
                    // than admob and facebook get no loader.
                    if (TextUtils.equals("admob", item.getPlacementId())) {
                        AdMobRewardPlatform adLoader = new AdMobRewardPlatform(activity, item);
                        this.adLoaders.put(name, adLoader);
                    } else if (TextUtils.equals("facebook", item.getPlacementId())) {
                        FacebookRewardPlatform adLoader = new FacebookRewardPlatform(activity, item);
                        this.adLoaders.put(name, adLoader);
                    }
                }
            }
        }
    }

    public void loadAds() {
        initAds(this.activity);
        if (this.adLoaders.size() > 0) {
            for (BaseRewardPlatform adPlatform : this.adLoaders.values()) {
                // Skipping ready or loading loaders keeps repeated calls from starting a second
                // request for the same unit.
                if (adPlatform.isRewardEnabled() && !adPlatform.isReady() && !adPlatform.isLoading()) {
                    adPlatform.load();
                }
            }
        }
    }

    /**
     * Returns the first enabled, loaded loader in HashMap order, which is unspecified, so with
     * several ready any of them may be picked; null when none is ready.
     */
    public BaseRewardPlatform getReadyAd() {
        if (this.adLoaders.size() > 0) {
            for (BaseRewardPlatform adPlatform : this.adLoaders.values()) {
                if (adPlatform.isRewardEnabled() && adPlatform.isReady()) {
                    return adPlatform;
                }
            }
        }
        return null;
    }

    public int getRewardDay() {
        int day = 0;
        if (this.config != null && this.config.length() > 0) {
            day = this.config.optInt("ad_reward_day");
        }
        // optInt gives 0 for a missing or non-numeric key, so absent, zero or negative values all
        // fall back to 2; a configured 5 returns 5.
        return day <= 0 ? 2 : day;
    }

    public int getRewardTime() {
        int time = 0;
        if (this.config != null && this.config.length() > 0) {
            time = this.config.optInt("ad_reward_time");
        }
        // Same fallback rule, with 9999 as the default.
        return time <= 0 ? 9999 : time;
    }

    public int getRemoveValidDay() {
        int day = 0;
        if (this.config != null && this.config.length() > 0) {
            day = this.config.optInt("ad_remove_valid_day");
        }
        return day <= 0 ? 2 : day;
    }

    public int getMaxTime() {
        return Integer.MAX_VALUE;
    }

    /**
     * Each key of platform_config becomes a RewardConfig whose enable and auto_refresh flags come
     * from that object and whose ad unit id comes from id_config under the same key. Example:
     * platform_config {admob:{enable:true}} with id_config {admob:{id:X}} yields key admob,
     * enabled, label admob and service name X. Both objects must be present or the map stays
     * empty.
     */
    private HashMap<String, RewardConfig> buildPlatformConfigs() {
        HashMap<String, RewardConfig> configs = new HashMap<>();
        // Refreshed on every build, and this is also what the reward getters read.
        this.config = AdConfigManager.getInstance().getRewardedConfig();
        if (this.config != null) {
            JSONObject platformConfig = this.config.optJSONObject("platform_config");
            JSONObject idConfig = this.config.optJSONObject("id_config");
            if (!(platformConfig == null || idConfig == null)) {
                ArrayList<String> names = getPlatformNames();
                for (String name : names) {
                    JSONObject plainConfig = platformConfig.optJSONObject(name);
                    RewardConfig rewardConfig = new RewardConfig();
                    rewardConfig.setPlacementId(name);
                    rewardConfig.setRewardEnabled(plainConfig.optBoolean("enable"));
                    rewardConfig.setAutoLoad(plainConfig.optBoolean("auto_refresh"));
                    JSONObject idJson = idConfig.optJSONObject(name);
                    if (idJson != null) {
                        RewardConfig.PlatformInfo info = new RewardConfig.PlatformInfo();
                        info.setServiceLabel(name);
                        info.setServiceName(idJson.optString("id"));
                        rewardConfig.setInfo(info);
                        // Only platforms with an ad unit id are kept
                        if (!TextUtils.isEmpty(info.getServiceName())) {
                            configs.put(name, rewardConfig);
                        }
                    }
                }
            }
        }
        return configs;
    }

    private ArrayList<String> getPlatformNames() {
        return getKeys(this.config.optJSONObject("platform_config"));
    }

    /**
     * Empty list for a null or empty object; order follows JSONObject.keys().
     */
    private ArrayList<String> getKeys(JSONObject json) {
        ArrayList<String> keys = new ArrayList<>();
        if (json != null && json.length() > 0) {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                keys.add(iter.next());
            }
        }
        return keys;
    }

    /**
     * Null before the first loadAds; afterwards the loaders that are not loaded yet, whether
     * enabled or not.
     */
    public List<BaseRewardPlatform> getAvailableAds() {
        if (this.platformConfigs == null) {
            return null;
        }
        List<BaseRewardPlatform> ads = new ArrayList<>();
        for (BaseRewardPlatform adPlatform : this.adLoaders.values()) {
            if (!adPlatform.isReady()) {
                ads.add(adPlatform);
            }
        }
        return ads;
    }
}
