/*
 * Builds event names and parameter maps for app analytics and sends them, mostly through logEvent,
 * which hands an event name and a string map to Analytics.logEvent. Shared helpers assemble the
 * common attributes: device country, network type ("NoNet" when offline) and the new-user flag
 * from PreferenceStore. Private bucket functions turn raw seconds, bytes, loss percentages and
 * KB/s speeds into fixed range labels. Connection-success and connection-end events also send a
 * Bundle of raw values through Analytics.logEvent and a map through EventTracker. Every method is
 * static and the class keeps no fields, so calls need no set-up order; with a null Context the
 * helpers skip the keys that need one.
 */
package com.veltazo.greatsignal.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.selbelix.lib.stat.Analytics;
import com.selbelix.lib.stat.event.EventTracker;
import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.AdBase;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.NetworkHelper;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.reward.base.BaseRewardPlatform;
import com.veltazo.lib.SignalService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStatReporter {

    /**
     * Returns a new mutable HashMap, so callers can add their own keys. Country is always set, but
     * net_type only with a Context. The network type comes from a fresh NetworkHelper, and an
     * offline device reports "NoNet" without calling getNetworkType.
     */
    public static Map<String, String> baseParams(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("country", DeviceInfo.getCountry());
        if (context != null) {
            NetworkHelper networkHelper = new NetworkHelper(context);
            String netType;
            if (networkHelper.isConnected()) {
                netType = networkHelper.getNetworkType();
            } else {
                netType = "NoNet";
            }
            map.put("net_type", netType);
        }
        return map;
    }

    /**
     * Adds isNewUser on top of baseParams. With a null Context the result holds only country,
     * because both context-dependent keys are skipped.
     */
    public static Map<String, String> newUserParams(Context context) {
        Map<String, String> map = baseParams(context);
        if (context != null) {
            map.put("isNewUser", String.valueOf(PreferenceStore.isNewUserEligible(context)));
        }
        return map;
    }

    /**
     * Only country goes into the map, so this behaves the same with or without a Context.
     */
    public static Map<String, String> countryParams(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("country", DeviceInfo.getCountry());
        return map;
    }

    /**
     * Returns an empty map rather than null on a null Context, so callers can still pass it on or
     * add to it, as logSidebarViewResult does.
     */
    public static Map<String, String> netParams(Context context) {
        if (context == null) {
            return new HashMap<>();
        }
        NetworkHelper networkHelper = new NetworkHelper(context);
        String netType;
        if (networkHelper.isConnected()) {
            netType = networkHelper.getNetworkType();
        } else {
            netType = "NoNet";
        }
        Map<String, String> map = new HashMap<>();
        map.put("net_type", netType);
        return map;
    }

    /**
     * Joins one token per ad, made of a state prefix and then the platform, separated by commas
     * with none at the end. For example, a loading ad A followed by a not-loading ad B gives
     * "loading_A,error_B". Any ad that is not loading is labelled error_. For a null or empty list
     * this returns null rather than an empty map, and logNoAd passes that null straight to
     * logEvent.
     */
    public static Map<String, String> noAdMessage(List<AdBase> adRequestList) {
        if (adRequestList != null && adRequestList.size() > 0) {
            Map<String, String> map = new HashMap<>();
            StringBuilder stringBuilder = new StringBuilder();
            AdBase adRequest;
            for (int i = 0; i < adRequestList.size(); i++) {
                adRequest = adRequestList.get(i);
                if (adRequest.isLoading()) {
                    stringBuilder.append("loading_");
                } else {
                    stringBuilder.append("error_");
                }
                stringBuilder.append(adRequest.getPlatform());
                if (i < adRequestList.size() - 1) {
                    stringBuilder.append(",");
                }
            }
            map.put("no_ad_msg", stringBuilder.toString());
            return map;
        }
        return null;
    }

    /**
     * Collects country and language, plus net_type and isNewUser when a Context is given. A null
     * or empty message is stored as "unknown", so the reason key is always present.
     */
    public static Map<String, String> failParams(Context context, int failNum, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("country", DeviceInfo.getCountry());
        map.put("language", DeviceInfo.getLanguage());
        if (context != null) {
            NetworkHelper networkHelper = new NetworkHelper(context);
            String netType;
            if (networkHelper.isConnected()) {
                netType = networkHelper.getNetworkType();
            } else {
                netType = "NoNet";
            }
            map.put("net_type", netType);
            map.put("isNewUser", String.valueOf(PreferenceStore.isNewUserEligible(context)));
        }
        if (TextUtils.isEmpty(message)) {
            message = "unknown";
        }
        map.put("reason", message);
        return map;
    }

    /**
     * Buckets whole seconds against inclusive upper bounds checked in order, so 5 gives "0_5s", 10
     * gives "5_10s" and 20 gives "10_20s". Negative values also fall into "0_5s".
     */
    private static String connectTimeRange(int timeSeconds) {
        if (timeSeconds <= 5) {
            return "0_5s";
        }
        if (timeSeconds >= 5 && timeSeconds <= 10) {
            return "5_10s";
        }
        if (timeSeconds >= 10 && timeSeconds <= 20) {
            return "10_20s";
        }
        // By this point the value is above 20, so only the greater-than-30 test can match: 25
        // gives "20_30s" and 31 gives "more than 30s".
        if (timeSeconds <= 20 || timeSeconds > 30) {
            return "more than 30s";
        }
        return "20_30s";
    }

    /**
     * Caps the reported count at 999, so every larger count, such as 1500, shares one value.
     * Negative counts pass through unchanged.
     */
    private static String failNumValue(int failNum) {
        if (failNum >= 999) {
            return String.valueOf(999);
        } else {
            return String.valueOf(failNum);
        }
    }

    /**
     * Maps seconds to a range label where each lower bound is exclusive and each upper bound
     * inclusive, so 60 is "30_60s", 61 is "1min_10min" and 700 is "10min_30min". Zero and negative
     * values give "0_10s", and anything above 43,200 seconds gives ">12hour". Used both for
     * connection duration and for the duration sent with the packet-loss events.
     */
    private static String durationRange(int durationSeconds) {
        if (durationSeconds <= 10) {
            return "0_10s";
        } else if (durationSeconds > 10 && durationSeconds <= 30) {
            return "10_30s";
        } else if (durationSeconds > 30 && durationSeconds <= 60) {
            return "30_60s";
        } else if (durationSeconds > 60 && durationSeconds <= 600) {// 1min<->10min
            return "1min_10min";
        } else if (durationSeconds > 600 && durationSeconds <= 1800) {// 10min<->30min
            return "10min_30min";
        } else if (durationSeconds > 1800 && durationSeconds <= 3600) {// 30min<->1hour
            return "30min_1hour";
        } else if (durationSeconds > 3600 && durationSeconds <= 3600 * 3) {// 1hour<->3hour
            return "1hour_3hour";
        } else if (durationSeconds > 3600 * 3 && durationSeconds <= 3600 * 6) {// 3hour<->6hour
            return "3hour_6hour";
        } else if (durationSeconds > 3600 * 6 && durationSeconds <= 3600 * 12) {// 6hour<->12hour
            return "6hour_12hour";
        } else {
            return ">12hour";
        }
    }

    /**
     * Maps bytes to a megabyte range, using 1024 * 1024 bytes per megabyte. The long suffix makes
     * products such as 500 MB compute as long. For example, 3,000,000 bytes is above 1,048,576 and
     * at most 5,242,880, so it gives "1_5m". Zero and negative sizes give "0_1m".
     */
    public static String dataSizeRange(int dataSize) {
        if (dataSize <= 1024 * 1024L) {
            return "0_1m";
        } else if (dataSize > 1024 * 1024L && dataSize <= 1024 * 1024 * 5L) {
            return "1_5m";
        } else if (dataSize > 1024 * 1024 * 5L && dataSize <= 1024 * 1024 * 10L) {
            return "5_10m";
        } else if (dataSize > 1024 * 1024 * 10L && dataSize <= 1024 * 1024 * 20L) {
            return "10_20m";
        } else if (dataSize > 1024 * 1024 * 20L && dataSize <= 1024 * 1024 * 50L) {
            return "20_50m";
        } else if (dataSize > 1024 * 1024 * 50L && dataSize <= 1024 * 1024 * 100L) {
            return "50_100m";
        } else if (dataSize > 1024 * 1024 * 100L && dataSize <= 1024 * 1024 * 200L) {
            return "100_200m";
        } else if (dataSize > 1024 * 1024 * 200L && dataSize <= 1024 * 1024 * 500L) {
            return "200_500m";
        } else if (dataSize > 1024 * 1024 && dataSize <= 1024 * 1024 * 1024L) {
            return "500_1G";
        } else {
            return ">1G";
        }
    }

    /**
     * Uses the simple class name, so an IOException from any package is reported as "IOException";
     * a null exception gives "unknown".
     */
    public static String exceptionName(Exception e) {
        if (e == null) {
            return "unknown";
        } else {
            return e.getClass().getSimpleName();
        }
    }

    /**
     * Reads SignalService's connection state at the moment of the call. The activation events
     * store the result as vpn_connected.
     */
    public static boolean isVpnConnected() {
        return SignalService.isConnected();
    }

    /**
     * Builds an event name, not a parameter value: send picks "send" or "recv", and the percentage
     * picks a bucket with inclusive upper bounds. For example, send=true with 35 gives
     * "vpn_3_send_lost_30_40". Values of 10 or less, negatives included, use the 0_10 bucket. The
     * range 60 to 80 is one wider bucket, and anything above 80 goes to 80_100.
     */
    public static String lostLabel(boolean send, int lostPer) {
        String type;
        if (send) {
            type = "send";
        } else {
            type = "recv";
        }
        if (lostPer <= 10) {
            return "vpn_3_" + type + "_lost_0_10";
        } else if (lostPer > 10 && lostPer <= 20) {
            return "vpn_3_" + type + "_lost_10_20";
        } else if (lostPer > 20 && lostPer <= 30) {
            return "vpn_3_" + type + "_lost_20_30";
        } else if (lostPer > 30 && lostPer <= 40) {
            return "vpn_3_" + type + "_lost_30_40";
        } else if (lostPer > 40 && lostPer <= 50) {
            return "vpn_3_" + type + "_lost_40_50";
        } else if (lostPer > 50 && lostPer <= 60) {
            return "vpn_3_" + type + "_lost_50_60";
        } else if (lostPer > 60 && lostPer <= 80) {
            return "vpn_3_" + type + "_lost_60_80";
        } else {
            return "vpn_3_" + type + "_lost_80_100";
        }
    }

    /**
     * Common exit point for most events in this class. A null map is passed through unchanged for
     * events that carry no parameters.
     */
    public static void logEvent(Context context, String event, Map<String, String> map) {
        Analytics.logEvent(context, event, map);
    }
    //-------- 统计输出分割线-------------

    public static void logAppStart(Context context) {
        String event = "app_0_start";
        // Sends country, net_type and isNewUser.
        Map<String, String> map = newUserParams(context);
        logEvent(context, event, map);
    }

    public static void logNetworkNo(Context context) {
        String event = "app_0_network_no";
        // Sends country alone, even when a Context is available.
        Map<String, String> map = countryParams(context);
        logEvent(context, event, map);
    }

    public static void logNetworkYes(Context context) {
        String event = "app_0_network_yes";
        Map<String, String> map = baseParams(context);
        logEvent(context, event, map);
    }

    public static void logNetworkStart(Context context) {
        // The start, success and fail events for this network step carry no parameters.
        String event = "app_0_network_start";
        logEvent(context, event, null);
    }

    public static void logNetworkSucc(Context context) {
        String event = "app_0_network_succ";
        logEvent(context, event, null);
    }

    public static void logNetworkFail(Context context) {
        String event = "app_0_network_fail";
        logEvent(context, event, null);
    }

    public static void logActiveStart(Context context) {
        String event = "app_1_active_start";
        Map<String, String> map = newUserParams(context);
        // vpn_connected is added after newUserParams, so each activation event reports the tunnel
        // state at the moment it is logged.
        map.put("vpn_connected", String.valueOf(isVpnConnected()));
        logEvent(context, event, map);
    }

    public static void logActiveSucc(Context context) {
        String event = "app_1_active_succ";
        Map<String, String> map = newUserParams(context);
        map.put("vpn_connected", String.valueOf(isVpnConnected()));
        logEvent(context, event, map);
    }

    public static void logActiveFail(Context context, int failNum, String msg) {
        String event = "app_1_active_fail";
        // Uses failParams, so an empty msg is sent as reason "unknown", and language is included
        // alongside country, net_type and isNewUser.
        Map<String, String> map = failParams(context, failNum, msg);
        map.put("vpn_connected", String.valueOf(isVpnConnected()));
        logEvent(context, event, map);
    }

    public static void logParamStart(Context context) {
        // The three parameter-fetch events send no map.
        String event = "app_2_on_line_parameter_start";
        logEvent(context, event, null);
    }

    public static void logParamSucc(Context context) {
        String event = "app_2_on_line_parameter_succ";
        logEvent(context, event, null);
    }

    public static void logParamFail(Context context) {
        String event = "app_2_on_line_parameter_fail";
        logEvent(context, event, null);
    }

    public static void logUserVip(Context context) {
        String event = "app_3_user_vip";
        Map<String, String> map = countryParams(context);
        logEvent(context, event, map);
    }

    public static void logUserFree(Context context) {
        String event = "app_3_user_free";
        Map<String, String> map = countryParams(context);
        logEvent(context, event, map);
    }

    public static void logServerListStart(Context context) {
        String event = "server_0_get_list_start";
        // Uses netParams, so with a null Context this event is sent with an empty map.
        Map<String, String> map = netParams(context);
        logEvent(context, event, map);
    }

    public static void logServerApiStart(Context context) {
        String event = "server_0_get_list_api_star";
        Map<String, String> map = newUserParams(context);
        logEvent(context, event, map);
    }

    public static void logServerApiSucc(Context context) {
        String event = "server_0_get_list_api_succ";
        Map<String, String> map = newUserParams(context);
        logEvent(context, event, map);
    }

    public static void logServerApiFail(Context context, int failNum, String msg) {
        String event = "server_0_get_list_api_fail";
        // Same failure map as logActiveFail, but without vpn_connected.
        Map<String, String> map = failParams(context, failNum, msg);
        logEvent(context, event, map);
    }

    public static void logServerFirebase(Context context) {
        String event = "server_0_get_list_firebase";
        Map<String, String> map = netParams(context);
        logEvent(context, event, map);
    }

    public static void logServerCache(Context context) {
        String event = "server_0_get_list_cache";
        Map<String, String> map = netParams(context);
        logEvent(context, event, map);
    }

    public static void logServerListSucc(Context context) {
        String event = "server_0_get_list_succ";
        logEvent(context, event, null);
    }

    public static void logPingListStart(Context context) {
        String event = "server_1_ping_list_start";
        logEvent(context, event, null);
    }

    public static void logPingListSucc(Context context) {
        String event = "server_1_ping_list_succ";
        logEvent(context, event, null);
    }

    public static void logPingListFail(Context context) {
        String event = "server_1_ping_list_fail";
        logEvent(context, event, null);
    }

    public static void logFreeChangeServer(Context context) {
        String event = "server_2_user_free_changerserver";
        Map<String, String> map = new HashMap<>();
        // Country is suffixed here rather than taken from countryParams, so a device country XX is
        // sent as "XX_free_us"; the VIP variant below uses "_vip_us".
        map.put("country", DeviceInfo.getCountry() + "_free_us");
        logEvent(context, event, map);
    }

    public static void logVipChangeServer(Context context) {
        String event = "server_2_user_vip_changerserver";
        Map<String, String> map = new HashMap<>();
        map.put("country", DeviceInfo.getCountry() + "_vip_us");
        logEvent(context, event, map);
    }

    public static void logUserChangeServer(Context context) {
        String event = "server_3_user_changerserver";
        Map<String, String> map = countryParams(context);
        logEvent(context, event, map);
    }

    public static void logPingPercentage(Context context, int percentage) {
        String event = "server_1_ping_percentage";
        Map<String, String> map = baseParams(context);
        // The percentage is sent as its decimal string, with no range check, next to country and
        // net_type.
        map.put("ping_percentage", String.valueOf(percentage));
        logEvent(context, event, map);
    }

    public static void logPingServicesPercentage(Context context, int percentage) {
        String event = "server_1_ping_services_percentage";
        // Uses the same ping_percentage key as logPingPercentage; only the event name tells the
        // two apart.
        Map<String, String> map = baseParams(context);
        map.put("ping_percentage", String.valueOf(percentage));
        logEvent(context, event, map);
    }

    /**
     * unexpected true is reported as "unexpected" and false as "expected".
     */
    public static void logVpnInterrupted(Context context, boolean unexpected) {
        String event = "vpn_interrupted";
        Map<String, String> map = baseParams(context);
        map.put("disconnect", unexpected ? "unexpected" : "expected");
        logEvent(context, event, map);
    }

    public static void logApiPingFailed(Context context) {
        // Carries the same country, net_type and isNewUser set as the server list API events.
        String event = "server_0_api_ping_faild";
        Map<String, String> map = newUserParams(context);
        logEvent(context, event, map);
    }

    public static void logVpnConnectStart(Context context) {
        String event = "vpn_0_connect_start";
        Map<String, String> map = newUserParams(context);
        logEvent(context, event, map);
    }

    public static void logConnectSuccess(Context context, long time, int failNum) {
        // time is in milliseconds; negative values are dropped before anything is sent to either
        // pipeline.
        if (time < 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("connect_time", time);
        bundle.putInt("FailNum", failNum);
        // Integer division truncates, so 5,999 ms counts as 5 seconds and lands in both "<5s" here
        // and "0_5s" below.
        int timeSeconds = (int) (time / 1000);
        // Exactly one of three keys is set in the Bundle, so each bucket is a separately named
        // parameter rather than one key with varying values.
        if (timeSeconds <= 5) {
            bundle.putString("less_five", "<5s");
        } else if (timeSeconds > 5 && timeSeconds <= 10) {
            bundle.putString("five_ten", "5-10s");
        } else {
            bundle.putString("greater_ten", ">10s");
        }

        if (context != null) {
            bundle.putString("isNewUser", String.valueOf(PreferenceStore.isNewUserEligible(context)));
        }

        // The Bundle path gets the raw milliseconds and the raw failure count; the map path below
        // gets the bucketed time and the capped count.
        Analytics.logEvent("vpn_0_connect_succ", bundle);
        Map<String, String> map = new HashMap<>();
        map.put("connect_time", connectTimeRange(timeSeconds));//0_5s 5_10s 10_20s 20_30s more than 30s
        map.put("FailNum", failNumValue(failNum));
        map.put("country", DeviceInfo.getCountry());
        if (context != null) {
            map.put("isNewUser", String.valueOf(PreferenceStore.isNewUserEligible(context)));
            NetworkHelper networkHelper = new NetworkHelper(context);
            String netType;
            if (networkHelper.isConnected()) {
                netType = networkHelper.getNetworkType();
            } else {
                netType = "NoNet";
            }
            map.put("net_type", netType);
        }
        EventTracker.track(context, "vpn_0_connect_succ", map);
        // Also tracks the whole seconds as a typed value, with no parameter map.
        EventTracker.trackWithType(context, "vpn_0_connect_succ_time", null, timeSeconds);
    }

    public static void logConnectFail(Context context, String reason) {
        String event = "vpn_0_connect_fail";
        // Builds the same country, isNewUser and net_type set as newUserParams by hand, then
        // stores reason as given. Unlike failParams, an empty or null reason is not replaced.
        Map<String, String> map = countryParams(context);
        if (context != null) {
            map.put("isNewUser", String.valueOf(PreferenceStore.isNewUserEligible(context)));
            NetworkHelper networkHelper = new NetworkHelper(context);
            String netType;
            if (networkHelper.isConnected()) {
                netType = networkHelper.getNetworkType();
            } else {
                netType = "NoNet";
            }
            map.put("net_type", netType);
        }
        map.put("reason", reason);
        logEvent(context, event, map);
    }

    public static void logConnectSuccessVip(Context context, boolean isVip) {
        String event = "vpn_0_connect_succ_vip";
        // isVip only picks the event name; no parameters are sent.
        if (!isVip) {
            event = "vpn_0_connect_succ_free";
        }
        logEvent(context, event, null);
    }

    public static void logShowServerRefresh(Context context, int failNum) {
        String event = "vpn_1_show_server_refresh";
        Map<String, String> map = new HashMap<>();
        // failNum is sent raw here, not capped at 999 as in logConnectSuccess.
        map.put("FailNum", String.valueOf(failNum));
        logEvent(context, event, map);
    }

    public static void logServerRefresh(Context context, int failNum) {
        String event = "vpn_2_server_refresh";
        Map<String, String> map = new HashMap<>();
        // Same raw, uncapped failure count as logShowServerRefresh, under a different event name.
        map.put("FailNum", String.valueOf(failNum));
        logEvent(context, event, map);
    }

    public static void logInterruptReconnect(Context context) {
        String event = "vpn_interrupt_reconnect";
        logEvent(context, event, null);
    }

    public static void logIntelReconnect(Context context) {
        String event = "vpn_intel_reconnect";
        logEvent(context, event, null);
    }

    /**
     * duration is in seconds and dataTx is in bytes, matching what durationRange, dataSizeRange
     * and speedRange expect.
     */
    public static void logConnectEnd(Context context, int duration, int dataTx) {
        if (duration < 0 || duration >= 3600 * 24 || dataTx > 1024L * 1024L * 1024L * 1024L) {//跳过负数时长、24小时及以上的时长和超过1T的流量
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("connect_time", duration);
        bundle.putInt("connect_data", dataTx);
        // The Bundle carries the exact duration and byte count; the map below carries only their
        // bucket labels.
        Analytics.logEvent("vpn_3_connect_end", bundle);

        Map<String, String> map = new HashMap<>();
        map.put("connect_time", durationRange(duration));
        map.put("connect_data", dataSizeRange(dataTx));
        if (context != null) {
            // putAll adds country, net_type and isNewUser. None of these keys clash with
            // connect_time or connect_data, so the bucket labels are kept.
            map.putAll(newUserParams(context));
        }
        EventTracker.track(context, "vpn_3_connect_end", map);
        // Raw duration and byte count are also tracked as two typed values under their own event
        // names.
        EventTracker.trackWithType(context, "vpn_3_connect_end_time", null, duration);
        EventTracker.trackWithType(context, "vpn_3_connect_end_data", null, dataTx);
        Map<String, String> mapSpeed = new HashMap<>();
        // Speed goes out as a separate event through logEvent. For example, 600 seconds with
        // 6,144,000 bytes is 10 KB/s, which gives "5~10 kb/s".
        mapSpeed.put("speed", speedRange(duration, dataTx));
        logEvent(context, "vpn_3_connect_end_speed", mapSpeed);
    }

    public static void logConnectSpeed(Context context, VpnServer server, int duration, int txBytes) {
        // Both server and Context must be non-null before anything is computed.
        if (server == null || context == null) {
            return;
        }
        // Computes KB per second as a float, so integer operands never truncate. For example,
        // 51,200 bytes over 5 seconds is 10.0, which gives "vpn_3_connect_speed_5_10kb". A
        // duration of 0 gives Infinity or NaN, which passes the negative check, fails every range
        // test and ends in the more_than_50 name.
        float speedInKB = txBytes / 1024.0f / duration;
        // A negative rate, which only happens when the byte count and duration have opposite
        // signs, is dropped.
        if (speedInKB < 0) {
            return;
        }
        String event = "vpn_3_connect_speed_";
        // Exactly zero gets its own name, separate from the bucket above 0 and up to 5.
        if (speedInKB == 0) {
            event += "0";
        } else if (speedInKB > 0 && speedInKB <= 5f) {
            event += "0_5";
        } else if (speedInKB > 5f && speedInKB <= 10f) {
            event += "5_10";
        } else if (speedInKB > 10f && speedInKB <= 20f) {
            event += "10_20";
        } else if (speedInKB > 20f && speedInKB <= 30f) {
            event += "20_30";
        } else if (speedInKB > 30f && speedInKB <= 40f) {
            event += "30_40";
        } else if (speedInKB > 40f && speedInKB <= 50f) {
            event += "40_50";
        } else {
            event += "more_than_50";
        }
        // The unit suffix goes after the bucket, so a full name reads like
        // "vpn_3_connect_speed_40_50kb".
        event += "kb";
        // The parameters are only country and net_type.
        logEvent(context, event, baseParams(context));
    }

    public static void logConnectEndEmpty() {
        // Uses the same event name as logConnectEnd, but goes through logFlurryEvent with no
        // parameters.
        Analytics.logFlurryEvent("vpn_3_connect_end", null);
    }

    public static void logConnectEndRaw(int duration, int dataTx) {
        // Sends duration and dataTx as exact decimal strings with no filtering or bucketing,
        // unlike logConnectEnd.
        Map<String, String> map = new HashMap<>();
        map.put("connect_time", String.valueOf(duration));
        map.put("connect_data", String.valueOf(dataTx));
        Analytics.logFlurryEvent("vpn_3_connect_end", map);
    }

    public static void logRecvLost(Context context, VpnServer server,
                                   int duration, int lostPer) {
        // The server IP is added only when both the port and server fields are non-null. duration
        // is bucketed with durationRange under recv_lost, while lostPer selects the event name
        // through lostLabel.
        Map<String, String> map = baseParams(context);
        if (server != null) {
            if (server.port != null && server.server != null) {
                map.put("server", server.server.getIp());
            }
        }
        String event = lostLabel(false, lostPer);
        map.put("recv_lost", durationRange(duration));
        logEvent(context, event, map);
    }

    public static void logSendLost(Context context, VpnServer server,
                                   int duration, int lostPer) {
        // Same as logRecvLost, but with send=true, so the event name contains "send", and the
        // duration stored under send_lost.
        Map<String, String> map = baseParams(context);
        if (server != null) {
            if (server.port != null && server.server != null) {
                map.put("server", server.server.getIp());
            }
        }
        String event = lostLabel(true, lostPer);
        map.put("send_lost", durationRange(duration));
        logEvent(context, event, map);
    }

    public static void logNoAd(Context context, String posId) {
        // Each known position maps to its own event plus the no_ad_msg summary of
        // AdManager.getUnloadedAds for that position. Any other posId, including null, logs
        // nothing. An empty list gives a null map from noAdMessage.
        if (TextUtils.equals(posId, "vpn_conn_succ")) {//连接成功
            logEvent(context, "ad_1_no_connected_succ", noAdMessage(AdManager.getUnloadedAds(posId)));
        } else if (TextUtils.equals(posId, "vpn_disconnect")) {//连接断开
            logEvent(context, "ad_1_no_disconnected_succ", noAdMessage(AdManager.getUnloadedAds(posId)));
        } else if (TextUtils.equals(posId, "back_app")) {//回到应用
            logEvent(context, "ad_1_no_app_getback", noAdMessage(AdManager.getUnloadedAds(posId)));
        } else if (TextUtils.equals(posId, "vpn_disconnect_succ")) {//vpn断开成功
            logEvent(context, "ad_1_no_vpn_disconnected_succ", noAdMessage(AdManager.getUnloadedAds(posId)));
        }
    }

    /**
     * Covers three positions only, so "vpn_disconnect_succ" and unknown ids log nothing here.
     */
    public static void logAdShowExpected(Context context, String posId) {
        //期望展示
        if (TextUtils.equals(posId, "vpn_conn_succ")) {//连接成功
            logEvent(context, "ad_2_show_expected_connected", null);
        } else if (TextUtils.equals(posId, "vpn_disconnect")) {//连接断开
            logEvent(context, "ad_2_show_expected_disconnected", null);
        } else if (TextUtils.equals(posId, "back_app")) {//回到应用
            logEvent(context, "ad_2_show_expected_app_getback", null);
        }
    }

    public static void logAdGiveUpView(Context context, boolean giveUp) {
        // The flag only chooses between two parameterless event names.
        if (giveUp) {
            logEvent(context, "ad_3_server_give_up_view", null);
        } else {
            logEvent(context, "ad_3_server_view", null);
        }
    }

    public static void logSidebarView(Context context, boolean isNewUser, String boughtTime) {
        // Uses the caller's isNewUser flag instead of reading PreferenceStore. An empty or null
        // boughtTime is sent as "0".
        Map<String, String> map = baseParams(context);
        map.put("isNewUser", String.valueOf(isNewUser));
        map.put("bought_time", TextUtils.isEmpty(boughtTime) ? "0" : boughtTime);
        logEvent(context, "ad_4_sidebar_view", map);
    }

    public static void logSidebarViewResult(Context context, boolean hasFill) {
        // Starts from netParams, so only net_type is sent, plus no_ad_msg on failure.
        Map<String, String> map = netParams(context);
        if (!hasFill) {
            // This summary uses the reward AdManager singleton's available ads and their placement
            // ids, not the ad library's getUnloadedAds. It follows the same comma-joined
            // loading_/error_ format as noAdMessage, and no_ad_msg is left out when the list is
            // null or empty.
            List<BaseRewardPlatform> adRequestList = com.veltazo.greatsignal.utils.reward.AdManager.getInstance().getAvailableAds();
            if (adRequestList != null && adRequestList.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                BaseRewardPlatform adRequest;
                for (int i = 0; i < adRequestList.size(); i++) {
                    adRequest = adRequestList.get(i);
                    if (adRequest.isLoading()) {
                        stringBuilder.append("loading_");
                    } else {
                        stringBuilder.append("error_");
                    }
                    stringBuilder.append(adRequest.getPlacementId());
                    if (i < adRequestList.size() - 1) {
                        stringBuilder.append(",");
                    }
                }
                map.put("no_ad_msg", stringBuilder.toString());
            }
        }

        logEvent(context, hasFill ? "ad_4_sidebar_view_succ" : "ad_4_sidebar_view_fail", map);
    }

    public static void logSidebarFull(Context context, boolean video) {
        // The flag is sent as the string "true" or "false".
        Map<String, String> map = new HashMap<>();
        map.put("fullvideo", String.valueOf(video));
        logEvent(context, "ad_4_sidebar_view_full", map);
    }

    public static void logSidebarTime(Context context, long diff) {
        // diff is in milliseconds and is sent as whole seconds, so 1,999 becomes "1"; negative
        // differences are dropped.
        if (diff < 0) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("time", String.valueOf(diff / 1000));
        logEvent(context, "ad_4_slidebar_view_time", map);
    }

    public static void logSidebarNum(Context context) {
        //广告数量统计不用传具体参数
        logEvent(context, "ad_4_slidebar_view_num", null);
    }

    public static void logRatingSidebar(Context context, int rating, int from) {
        String event = "rating_0_show_connected";
        Map<String, String> map = new HashMap<String, String>();
        map.put("grade", String.valueOf(rating));
        // Only a from value of 1 switches to the sidebar-click event and adds country; every other
        // value keeps the connected event with grade alone.
        if (from == 1) {
            event = "rating_1_show_sidebar_click";
            map.put("country", DeviceInfo.getCountry());
        }
        logEvent(context, event, map);
    }

    public static void logRatingGrade(Context context, int rating) {
        String event = "rating_2_grade_lessfour";
        // Only 5 and 4 get their own events; every other rating, out-of-range values included,
        // counts as less than four.
        if (rating == 5) {
            event = "rating_2_grade_five";
        } else if (rating == 4) {
            event = "rating_2_grade_four";
        }
        logEvent(context, event, countryParams(context));
    }

    public static void logFeedbackShow(Context context) {
        String event = "rating_3_show_feedback";
        // netParams gives an empty map with a null Context, so the feedback events are still sent.
        logEvent(context, event, netParams(context));
    }

    public static void logFeedbackCancel(Context context) {
        String event = "rating_3_show_feedback_cancel";
        logEvent(context, event, netParams(context));
    }

    public static void logFeedbackResult(Context context, boolean success) {
        String event = "rating_3_show_feedback_notsucc";
        // success only picks the event name; net_type is sent either way.
        if (success) {
            event = "rating_3_show_feedback_succ";
        }
        logEvent(context, event, netParams(context));
    }

    public static void logSharePlatform(Context context, String platform) {
        String event = "share_0_platform";
        Map<String, String> map = new HashMap<>();
        // platform is stored as given, and a null value is kept.
        map.put("share_from", platform);
        logEvent(context, event, map);
    }

    public static void logQrCodeLoad(Context context, boolean success) {
        String event = "share_1_platform_qr_code_load_fail";
        // No parameters are sent; the flag only selects the succ or fail name.
        if (success) {
            event = "share_1_platform_qr_code_load_succ";
        }
        logEvent(context, event, null);
    }

    public static void logAdRemoveClick(Context context, String position) {
        String event = "ad_remove_click";
        Map<String, String> map = baseParams(context);
        // position is stored under from, next to country and net_type.
        map.put("from", position);
        logEvent(context, event, map);
    }

    public static void logInviteClick(Context context, String platform) {
        String event = "invite_click";
        Map<String, String> map = baseParams(context);
        // platform is stored under invitePlatform, next to country and net_type.
        map.put("invitePlatform", platform);
        logEvent(context, event, map);
    }

    public static void logVpnSetting(Context context) {
        String event = "vpn_setting";
        logEvent(context, event, null);
    }

    public static void logVpnSettingPlatform(Context context, String platform, int times) {
        String event = "vpn_setting_platform";
        logEvent(context, event, null);
    }

    /**
     * Upper bounds are inclusive, for example 5.0 KB/s gives "0~5 kb/s". The first bucket starts
     * at 0, so only negative, NaN and Infinity reach ">100kb/s".
     */
    private static String speedRange(int duration, int dataTx) {
        // Uses the same KB/s formula as logConnectSpeed, but zero joins the first bucket instead
        // of getting its own label. For example, 2,048 bytes over 1 second is 2.0, which gives
        // "0~5 kb/s".
        float speedInKB = dataTx / 1024.0f / duration;
        if (speedInKB >= 0 && speedInKB <= 5f) {
            return "0~5 kb/s";
        } else if (speedInKB > 5f && speedInKB <= 10f) {
            return "5~10 kb/s";
        } else if (speedInKB > 10f && speedInKB <= 20f) {
            return "10~20 kb/s";
        } else if (speedInKB > 20f && speedInKB <= 30f) {
            return "20~30 kb/s";
        } else if (speedInKB > 30f && speedInKB <= 40f) {
            return "30~40 kb/s";
        } else if (speedInKB > 40f && speedInKB <= 50f) {
            return "40~50 kb/s";
        } else if (speedInKB > 50f && speedInKB <= 60f) {
            return "50~60 kb/s";
        } else if (speedInKB > 60f && speedInKB <= 80f) {
            return "60~80 kb/s";
        } else if (speedInKB > 80f && speedInKB <= 100f) {
            return "80~100 kb/s";
        } else {
            return ">100kb/s";
        }
    }
}
