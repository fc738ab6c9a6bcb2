/*
 * Holds the app's remote configuration from Firebase Remote Config and turns its ad section into
 * placement objects. init installs XML defaults and parses them at once. fetchRemoteConfig later
 * downloads new values, then activates and reparses them when the fetch completes. Each parse
 * replaces the JSON fields and the derived home ads, trigger times and QR settings that the
 * getters return. loadAdPlacements reads the "ad_placement" and "id_config" objects to build
 * placements. It reuses ad objects through a cache keyed by unit id, so a unit listed in several
 * placements is a single object.
 */
package com.selbelix.library.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.selbelix.library.ad.admob.AdMobInterstitialAd;
import com.selbelix.library.ad.admob.AdMobNativeAd;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.home.AdData;
import com.selbelix.library.ad.home.FullScreenHomeAd;
import com.selbelix.library.ad.home.NativeHomeAd;
import com.selbelix.library.ad.listener.AdInitCallback;
import com.selbelix.library.ad.util.AdLog;
import com.selbelix.library.ad.facebook.FacebookInterstitialAd;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.selbelix.library.ad.model.AdConfig;
import com.selbelix.library.ad.model.AdPlacement;
import com.selbelix.library.ad.model.AdTriggerTime;
import com.selbelix.library.ad.model.QrCodeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {

    private static final String TAG = AdConfigManager.class.getSimpleName();

    private static AdConfigManager instance;

    /**
     * Ad objects keyed by the unit id they were created with. Entries are never removed, so they
     * survive repeated loadAdPlacements calls and switches between new and old users.
     */
    private HashMap<String, AdBase> adCache;

    private FirebaseRemoteConfig firebaseConfig;

    /**
     * Each starts as an empty object so its getter is non-null before any config value arrives.
     * Each keeps its previous value when the matching config string is empty.
     */
    private JSONObject adConfigJson, rewardedConfig, homeAdConfig, triggerTimeJson, qrCodeJson, serviceList, pingUrl;
    /**
     * The array-valued fields follow the same rule and start empty.
     */
    private JSONArray feedbackJson, faqJson, umengConfigJson;

    private JSONObject signalUrl2;

    private String admobAppId, checkPortIp, registerUrl, ipApiUrl;

    @Deprecated
    private String signalUrl;

    /**
     * These are rebuilt by parseConfig from the JSON fields and are null until a parse reaches
     * them.
     */
    private AdTriggerTime triggerTime;
    private QrCodeConfig qrCodeConfig;
    private List<AdData> homeAds;
    private AdInitCallback callback;

    /** 拉取 firebase config 时传入的时长参数 */
    private long fetchTime;

    /**
     * loadAdPlacements sets this to "newUser" or "oldUser" from its flag.
     */
    public String userType = "newUser";

    /**
     * Creates the shared instance on first use and takes the class lock on every call.
     */
    public static AdConfigManager getInstance() {
        synchronized (AdConfigManager.class) {
            if (instance == null) {
                instance = new AdConfigManager();
            }
        }

        return instance;
    }

    /**
     * fetchTime starts at 0, so a fetch before init uses a cache age of zero.
     */
    public AdConfigManager() {
        this.adCache = new HashMap<>();
        this.adConfigJson = new JSONObject();
        this.rewardedConfig = new JSONObject();
        this.homeAdConfig = new JSONObject();
        this.triggerTimeJson = new JSONObject();
        this.qrCodeJson = new JSONObject();
        this.serviceList = new JSONObject();
        this.pingUrl = new JSONObject();
        this.feedbackJson = new JSONArray();
        this.faqJson = new JSONArray();
        this.signalUrl2 = new JSONObject();
        this.umengConfigJson = new JSONArray();

        fetchTime = 0;

        firebaseConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Behaves like the three-argument init with no callback.
     */
    public void init(@XmlRes int id, long fetch) {
        init(id, fetch, null);
    }

    /**
     * 设置默认配置并解析当前配置
     * @param id 默认配置的 XML 资源
     * @param fetch 拉取 firebase config 时传入的时长参数
     */
    public void init(@XmlRes int id, long fetch, @Nullable AdInitCallback callback) {
        fetchTime = fetch;
        this.callback = callback;

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();

        firebaseConfig.setConfigSettings(configSettings);
        // After this, getString returns the XML value for any key that has no activated fetched
        // value.
        firebaseConfig.setDefaults(id);

        // Parsing here makes the getters reflect the defaults, or values fetched earlier, before
        // any network fetch.
        refreshConfig();
    }

    public void fetchRemoteConfig(OnCompleteListener<Void> listener) {
        // fetchTime is passed as the cache expiration in seconds, so cached values younger than
        // that are reused instead of requesting the server.
        Task<Void> fetchTask = firebaseConfig.fetch(fetchTime);

        // The caller's optional listener is attached separately and is not told about the reparse.
        if (listener != null) {
            fetchTask.addOnCompleteListener(listener);
        }

        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    AdLog.logInfo(TAG, "fetch remote config successful.");
                } else {
                    AdLog.logError(TAG, "fetch remote config faild.");
                }

                // This runs on success and on failure alike, so a failed fetch still activates and
                // reparses whatever was fetched earlier.
                refreshConfig();
            }
        });
    }

    public ArrayList<String> getPlacementNames() {
        // Returns the keys of "ad_placement", or an empty list when that object is missing or
        // empty.
        return getKeys(adConfigJson.optJSONObject("ad_placement"));
    }

    /**
     * Builds one placement per entry in "ad_placement". Each entry's "config" array lists keys
     * into "id_config". Each config found there gives a type plus two unit ids: "fresh_id" is used
     * for new users and "id" for old users. For example, config ["a","b"] where only "a" exists in
     * id_config yields a placement holding one ad.
     */
    public HashMap<String, AdPlacement> loadAdPlacements(Context context, boolean newUser) {
        userType = newUser ? "newUser" : "oldUser";
        HashMap<String, AdPlacement> placements = new HashMap<>();

        JSONObject placeJson = adConfigJson.optJSONObject("ad_placement");
        JSONObject idConfig = adConfigJson.optJSONObject("id_config");
        // If only id_config has entries, getPlacementNames returns an empty list and the loop does
        // nothing.
        if ((placeJson != null && placeJson.length() > 0)
                || (idConfig != null && idConfig.length() > 0)) {
            for (String name : getPlacementNames()) {
                JSONObject adPlace = placeJson.optJSONObject(name);
                if (adPlace != null) {
                    ArrayList<AdBase> ads = new ArrayList<>();
                    AdPlacement placement = new AdPlacement();
                    placement.setPlacementName(name);
                    // A missing "enable" reads as false. Disabled placements are still returned,
                    // and AdManager is what checks the flag.
                    placement.setEnable(adPlace.optBoolean("enable"));

                    try {
                        JSONArray configJson = adPlace.optJSONArray("config");
                        if (configJson != null && configJson.length() > 0) {
                            // auto_reload defaults to false and is passed only to the three
                            // full-screen types.
                            boolean autoReload = adPlace.optBoolean("auto_reload", false);
                            for (int i = 0; i < configJson.length(); i++) {
                                String key = configJson.getString(i);
                                // Keys that id_config lacks, or maps to an empty object, are
                                // skipped.
                                JSONObject configObj = idConfig != null ? idConfig.optJSONObject(key) : null;
                                if (configObj != null && configObj.length() > 0) {
                                    AdConfig adConfig = new AdConfig();
                                    adConfig.setName(key);
                                    String adType = configObj.optString("type");
                                    adConfig.setAdType(adType);

                                    // optString turns a missing id into an empty string. Both ids
                                    // are stored on the config, but only one of them builds the
                                    // ad.
                                    String oldId = configObj.optString("id");
                                    String newId = configObj.optString("fresh_id");
                                    adConfig.setId(oldId);
                                    adConfig.setFreshId(newId);
                                    AdBase ad = null;
                                    // Each branch reuses the cached ad for the chosen id or
                                    // creates and caches a new one. The cache key is the id alone,
                                    // so a second config with the same id but another type gets
                                    // the object created first. An unrecognised type leaves ad
                                    // null, and nothing is added.
                                    switch (adType) {
                                        case "full_home":
                                            if (newUser) {
                                                ad = getCachedAd(newId);
                                                if (ad == null) {
                                                    ad = new FullScreenHomeAd(context, newId, autoReload);
                                                    adCache.put(newId, ad);
                                                }
                                            } else {
                                                ad = getCachedAd(oldId);
                                                if (ad == null) {
                                                    ad = new FullScreenHomeAd(context, oldId, autoReload);
                                                    adCache.put(oldId, ad);
                                                }
                                            }
                                            break;
                                        case "native_home":
                                            if (newUser) {
                                                ad = getCachedAd(newId);
                                                if (ad == null) {
                                                    ad = new NativeHomeAd(context, newId);
                                                    adCache.put(newId, ad);
                                                }
                                            } else {
                                                ad = getCachedAd(oldId);
                                                if (ad == null) {
                                                    ad = new NativeHomeAd(context, oldId);
                                                    adCache.put(oldId, ad);
                                                }
                                            }
                                            break;
                                        case "full_admob":
                                            if (newUser) {
                                                ad = getCachedAd(newId);
                                                if (ad == null) {
                                                    ad = new AdMobInterstitialAd(context, newId, autoReload);
                                                    adCache.put(newId, ad);
                                                }
                                            } else {
                                                ad = getCachedAd(oldId);
                                                if (ad == null) {
                                                    ad = new AdMobInterstitialAd(context, oldId, autoReload);
                                                    adCache.put(oldId, ad);
                                                }
                                            }
                                            break;
                                        case "native_admob":
                                            if (newUser) {
                                                ad = getCachedAd(newId);
                                                if (ad == null) {
                                                    ad = new AdMobNativeAd(context, newId);
                                                    adCache.put(newId, ad);
                                                }
                                            } else {
                                                ad = getCachedAd(oldId);
                                                if (ad == null) {
                                                    ad = new AdMobNativeAd(context, oldId);
                                                    adCache.put(oldId, ad);
                                                }
                                            }
                                            break;
                                        case "full_fb":
                                            if (newUser) {
                                                ad = getCachedAd(newId);
                                                if (ad == null) {
                                                    ad = new FacebookInterstitialAd(context, newId, autoReload);
                                                    adCache.put(newId, ad);
                                                }
                                            } else {
                                                ad = getCachedAd(oldId);
                                                if (ad == null) {
                                                    ad = new FacebookInterstitialAd(context, oldId, autoReload);
                                                    adCache.put(oldId, ad);
                                                }
                                            }
                                            break;
                                        case "native_fb":
                                            if (newUser) {
                                                ad = getCachedAd(newId);
                                                if (ad == null) {
                                                    ad = new FacebookNativeAd(context, newId);
                                                    adCache.put(newId, ad);
                                                }
                                            } else {
                                                ad = getCachedAd(oldId);
                                                if (ad == null) {
                                                    ad = new FacebookNativeAd(context, oldId);
                                                    adCache.put(oldId, ad);
                                                }
                                            }
                                            break;
                                    }

                                    if (ad != null) {
                                        // A cached ad shared by several placements ends up with
                                        // the name of whichever placement was processed last.
                                        ad.setPlaceName(name);
                                        ads.add(ad);
                                    }
                                }
                            }
                        } else {
                            // 没有广告配置的广告位不加入结果
                            continue;
                        }
                    } catch (JSONException e) {
                        // A JSONException from getString stops this placement's remaining keys,
                        // but the ads collected so far are still stored below.
                        e.printStackTrace();
                    }

                    // A placement whose keys all fail to resolve is still added, with an empty ad
                    // list.
                    placement.setAds(ads);
                    placements.put(name, placement);
                }
            }
        }

        return placements;
    }

    private void refreshConfig() {
        // Activating first makes parseConfig read the latest fetched values rather than the XML
        // defaults.
        firebaseConfig.activateFetched();
        parseConfig();
    }

    private void parseConfig() {
        // getString yields an empty string for a key that has neither a default nor a fetched
        // value.
        admobAppId = firebaseConfig.getString("admob_app_id");
        signalUrl = firebaseConfig.getString("signal_url");
        checkPortIp = firebaseConfig.getString("check_port_ip");
        registerUrl = firebaseConfig.getString("register_url");
        ipApiUrl = firebaseConfig.getString("ip_api_url");
        String adConfig = firebaseConfig.getString("ad_config");
        String rewardedAdConfig = firebaseConfig.getString("ad_id_rewarded");
        String homeAdJson = firebaseConfig.getString("home_ad");
        String triggerJson = firebaseConfig.getString("ad_trigger_time");
        String qrCodeJson = firebaseConfig.getString("qr_code");
        String serList = firebaseConfig.getString("service_list");
        String pingUrlJson = firebaseConfig.getString("ping_url");
        String feedbackJson = firebaseConfig.getString("feedback");
        String faqJson = firebaseConfig.getString("faq");
        String sigUrl2 = firebaseConfig.getString("signal_url_2");
        String umengStat = firebaseConfig.getString("scan_result_stat_umeng");

        // A malformed value throws out of the whole block. The keys after it, and the three
        // derived values below, then keep their previous values for that pass.
        try {
            if (!TextUtils.isEmpty(adConfig)) {
                this.adConfigJson = new JSONObject(adConfig);
            }

            if (!TextUtils.isEmpty(rewardedAdConfig)) {
                this.rewardedConfig = new JSONObject(rewardedAdConfig);
            }

            if (!TextUtils.isEmpty(homeAdJson)) {
                this.homeAdConfig = new JSONObject(homeAdJson);
            }

            if (!TextUtils.isEmpty(triggerJson)) {
                this.triggerTimeJson = new JSONObject(triggerJson);
            }

            // The locals qrCodeJson, feedbackJson and faqJson shadow the fields of the same names,
            // so the this. prefix is what keeps each assignment on the field.
            if (!TextUtils.isEmpty(qrCodeJson)) {
                this.qrCodeJson = new JSONObject(qrCodeJson);
            }

            if (!TextUtils.isEmpty(serList)) {
                this.serviceList = new JSONObject(serList);
            }

            if (!TextUtils.isEmpty(pingUrlJson)) {
                this.pingUrl = new JSONObject(pingUrlJson);
            }

            if (!TextUtils.isEmpty(feedbackJson)) {
                this.feedbackJson = new JSONArray(feedbackJson);
            }

            if (!TextUtils.isEmpty(faqJson)) {
                this.faqJson = new JSONArray(faqJson);
            }

            if (!TextUtils.isEmpty(sigUrl2)) {
                this.signalUrl2 = new JSONObject(sigUrl2);
            }

            if (!TextUtils.isEmpty(umengStat)) {
                this.umengConfigJson = new JSONArray(umengStat);
            }

            // These are built from the fields, so they follow the last JSON that parsed
            // successfully.
            homeAds = parseHomeAds(homeAdConfig);
            triggerTime = parseTriggerTime(triggerTimeJson);
            qrCodeConfig = parseQrCode(this.qrCodeJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no ad has been created for this id.
     */
    private AdBase getCachedAd(String id) {
        if (adCache.containsKey(id)) {
            return adCache.get(id);
        }

        return null;
    }

    private ArrayList<String> getKeys(JSONObject json) {
        ArrayList<String> keys = new ArrayList<>();
        if (json != null && json.length() > 0) {
            Iterator iterator = json.keys();

            while (iterator.hasNext()) {
                keys.add((String) iterator.next());
            }
        }

        return keys;
    }

    /**
     * Reads the "home_ad" array nested inside the home-ad config object. Each element becomes an
     * AdData, and any missing string field becomes an empty string.
     */
    private List<AdData> parseHomeAds(JSONObject json) {
        List<AdData> ads = new ArrayList<>();

        if (json != null && json.length() > 0) {
            JSONArray jsonArray = json.optJSONArray("home_ad");
            if (jsonArray != null && jsonArray.length() > 0) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject adJson = jsonArray.getJSONObject(i);
                        AdData ad = new AdData();
                        ad.setAction(adJson.optString("action"));
                        ad.setAdClick(adJson.optString("ad_click"));
                        ad.setAdDesc(adJson.optString("ad_desc"));
                        ad.setAdName(adJson.optString("ad_name"));
                        ad.setAppPkgName(adJson.optString("app_pkg_name"));
                        ad.setContentId(adJson.optString("content_id"));
                        // A missing or non-numeric ratio throws NumberFormatException, which ends
                        // the loop but keeps the ads already added. For example, with three
                        // entries where the second lacks ratio, the list holds only the first.
                        ad.setRatio(Float.parseFloat(adJson.optString("ratio")));
                        ad.setIconName(adJson.optString("icon_name"));
                        ad.setIconUrl(adJson.optString("icon_url"));
                        ad.setImageName(adJson.optString("image_name"));
                        ad.setImageUrl(adJson.optString("image_url"));

                        ads.add(ad);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ads;
    }

    /**
     * Expects the times under a nested "ad_trigger_time" object, and optInt turns any absent or
     * non-numeric key into 0. When that object is missing, the AdTriggerTime is returned with none
     * of its setters called.
     */
    private AdTriggerTime parseTriggerTime(JSONObject json) {
        AdTriggerTime adTriggerTime = new AdTriggerTime();

        if (json != null && json.length() > 0) {
            JSONObject triggerObj = json.optJSONObject("ad_trigger_time");
            if (triggerObj != null && triggerObj.length() > 0) {
                adTriggerTime.setStart_app(triggerObj.optInt("start_app"));
                adTriggerTime.setVpn_conn_succ(triggerObj.optInt("vpn_conn_succ"));
                adTriggerTime.setVpn_disconnect(triggerObj.optInt("vpn_disconnect"));
                adTriggerTime.setExit_app(triggerObj.optInt("exit_app"));
                adTriggerTime.setBack_app(triggerObj.optInt("back_app"));
                adTriggerTime.setScreen_on(triggerObj.optInt("screen_on"));
                adTriggerTime.setHome_ad(triggerObj.optInt("home_ad"));
                adTriggerTime.setGo_to_play(triggerObj.optInt("go_to_play"));
                adTriggerTime.setRate_us_succ(triggerObj.optInt("rate_us_succ"));
                adTriggerTime.setMin_limit_conn_succ(triggerObj.optInt("min_limit_conn_succ"));
                adTriggerTime.setVpn_disconnect_succ(triggerObj.optInt("vpn_disconnect_succ"));
            }
        }

        return adTriggerTime;
    }

    /**
     * Collects the strings of the nested "qr_code" array, skipping any element getString rejects
     * and keeping the rest. When the array is missing or empty, setUrls is never called.
     */
    private QrCodeConfig parseQrCode(JSONObject json) {
        QrCodeConfig qrCodeConfig = new QrCodeConfig();

        if (json != null && json.length() > 0) {
            JSONArray jsonArray = json.optJSONArray("qr_code");
            if (jsonArray != null && jsonArray.length() > 0) {
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        String url = jsonArray.getString(i);
                        urls.add(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                qrCodeConfig.setUrls(urls);
            }
        }

        return qrCodeConfig;
    }

    /****************************************************************
     * get configs
     ****************************************************************/
    public JSONObject getRewardedConfig() {
        // The getters return the stored objects themselves, so callers see whatever the latest
        // parse produced.
        return rewardedConfig;
    }

    public JSONObject getServiceList() {
        return serviceList;
    }

    public JSONObject getPingUrl() {
        return pingUrl;
    }

    public JSONArray getFeedback() {
        return feedbackJson;
    }

    public JSONArray getFaq() {
        return faqJson;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public String getCheckPortIp() {
        return checkPortIp;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getIpApiUrl() {
        return ipApiUrl;
    }

    public JSONObject getSignalUrl2() {
        return signalUrl2;
    }

    public List<AdData> getHomeAds() {
        // homeAds, triggerTime and qrCodeConfig stay null if the first parse threw before building
        // them.
        return homeAds;
    }

    public AdTriggerTime getTriggerTime() {
        return triggerTime;
    }

    public QrCodeConfig getQrCodeConfig() {
        return qrCodeConfig;
    }

    public JSONArray getUmengConfig() {
        return umengConfigJson;
    }
}
