/*
 * Persists app state in SharedPreferences. The generic save and load wrappers take a file name,
 * while every typed accessor below uses the file "green_signal". Model objects are stored via
 * their toString() or JsonUtil.toJson and read back with JsonUtil or SignalUtils. An empty stored
 * string is treated as absent and yields null. Scalar writes use apply(), while string sets use
 * commit() under MODE_MULTI_PROCESS. The stored data covers the install and version record,
 * connection counters, ad display results, rating info, invites and UI toggles.
 */
package com.veltazo.greatsignal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.veltazo.greatsignal.app.model.AdShowResult;
import com.veltazo.greatsignal.app.model.ConnectInfo;
import com.veltazo.greatsignal.app.model.ConnectedTimeInfo;
import com.veltazo.greatsignal.app.model.NewUser;
import com.veltazo.greatsignal.app.model.RateInfo;
import com.veltazo.greatsignal.app.model.ServerListRefreshResult;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.net.response.RegisterDeviceResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PreferenceStore {

    /**
     * apply() updates the in-memory copy at once and writes to disk asynchronously, so a read in
     * the same process sees the new value immediately.
     */
    public static void saveString(Context context, String fileName, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String fileName, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void saveLong(Context context, String fileName, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        preferences.edit().putLong(key, value).apply();
    }

    public static String loadString(Context context, String fileName, String key, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    public static boolean loadBoolean(Context context, String fileName, String key, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    /**
     * The primitive result is auto-boxed into a Long, so callers that unbox it get the stored
     * value or defValue.
     */
    public static Long loadLong(Context context, String fileName, String key, long defValue) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getLong(key, defValue);
    }

    /**
     * commit() writes synchronously, and its success flag is discarded. Passing a null set removes
     * the key.
     */
    public static void saveStringSet(Context context, String fileName, String key, Set<String> values) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
        preferences.edit().putStringSet(key, values).commit();
    }

    public static Set<String> loadStringSet(Context context, String fileName, String key) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
        // Returns null when the key was never written. The returned set belongs to
        // SharedPreferences and should not be modified.
        return preferences.getStringSet(key, null);
    }

    /**
     * The stored string "0", or a missing key read as "0", means no version has been recorded yet.
     * The first call stores the current version code and returns true, and later calls return
     * false. For example, a first launch at version 42 stores "42" and returns true.
     */
    public static boolean initInstallVersion(Context context) {
        boolean firstInstall = false;
        if (!TextUtils.equals(loadString(context, "green_signal", "app_install_or_update_by_version_name", "0"), "0")) {
            firstInstall = false;
        } else {
            saveString(context, "green_signal", "app_install_or_update_by_version_name", DeviceInfo.getVersionCodeString(context));
            firstInstall = true;
        }
        return firstInstall;
    }

    /**
     * True when no NewUser record exists yet, or when DateUtil.isOverdueAfter(installTime, 11, 24)
     * is false; otherwise false.
     */
    public static boolean isNewUserEligible(Context context) {
        NewUser newUser = getNewUser(context);
        // never launch -> install
        if (newUser == null) {
            // The record is created on this first check, so installTime is the moment of that
            // check rather than the actual install.
            createNewUser(context);
            return true;
        }
        if (!DateUtil.isOverdueAfter(newUser.installTime, 11, 24)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true once per upgrade. When a version is stored and the current code is numerically
     * larger, it overwrites the stored value and returns true. For example, stored "41" and
     * current "42" saves "42" and returns true, and the next call returns false. An equal or lower
     * current version, or a missing record, returns false and changes nothing.
     */
    public static boolean checkVersionUpdated(Context context) {
        String oldVersion = loadString(context, "green_signal", "app_install_or_update_by_version_name", "0");
        String currentVersion = DeviceInfo.getVersionCodeString(context);
        if (!TextUtils.equals(oldVersion, "0")) {
            // Integer.parseInt throws NumberFormatException if either string is not a plain
            // integer; nothing here catches it.
            int oldVersionInt = Integer.parseInt(oldVersion);
            int currentVersionInt = Integer.parseInt(currentVersion);
            if (currentVersionInt > oldVersionInt) {
                saveString(context, "green_signal", "app_install_or_update_by_version_name", currentVersion);
                return true;
            }
        }
        return false;
    }

    public static void saveAppUuid(Context context, String uuid) {
        saveString(context, "green_signal", "app_uuid", uuid);
    }

    public static String getAppUuid(Context context) {
        return loadString(context, "green_signal", "app_uuid", "");
    }

    /**
     * Stores the ServerListRefreshResult in its toString form. The getter returns that raw string,
     * or "" when nothing was saved, and callers do the parsing.
     */
    public static void saveVpnRefreshTime(Context context, boolean isSuccessed, long currentTime) {
        ServerListRefreshResult serverListRefreshResult = new ServerListRefreshResult();
        serverListRefreshResult.setSuccessed(isSuccessed);
        serverListRefreshResult.setRefreshTime(currentTime);
        saveString(context, "green_signal", "vpn_service_refresh_time", serverListRefreshResult.toString());
    }

    public static String getVpnRefreshTime(Context context) {
        return loadString(context, "green_signal", "vpn_service_refresh_time", "");
    }

    /**
     * Uses a separate key, so manual and automatic refresh records never overwrite each other.
     */
    public static void saveVpnManualRefreshTime(Context context, boolean isSuccessed, long currentTime) {
        ServerListRefreshResult serverListRefreshResult = new ServerListRefreshResult();
        serverListRefreshResult.setSuccessed(isSuccessed);
        serverListRefreshResult.setRefreshTime(currentTime);
        saveString(context, "green_signal", "vpn_service_manual_refresh_time", serverListRefreshResult.toString());
    }

    public static String getVpnManualRefreshTime(Context context) {
        return loadString(context, "green_signal", "vpn_service_manual_refresh_time", "");
    }

    /**
     * Each ad placement has its own key holding AdShowResult.toString(). A null argument would
     * throw a NullPointerException on toString().
     */
    public static void saveAdShowStartAppResult(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_start_app_result", adShowResult.toString());
    }

    public static String getAdShowStartAppResult(Context context) {
        return loadString(context, "green_signal", "ad_show_start_app_result", "");
    }

    @Deprecated
    public static void saveAdShowConnected(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_connected", adShowResult.toString());
    }

    public static void saveAdShowDisconnect(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_disconnect", adShowResult.toString());
    }

    public static String getAdShowDisconnect(Context context) {
        return loadString(context, "green_signal", "ad_show_disconnect", "");
    }

    public static void saveAdShowDisconnectSucc(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_disconnect_succ", adShowResult.toString());
    }

    public static String getAdShowDisconnectSucc(Context context) {
        return loadString(context, "green_signal", "ad_show_disconnect_succ", "");
    }

    public static void saveAdShowExitApp(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_exit_app", adShowResult.toString());
    }

    public static void saveAdShowBackApp(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_back_app", adShowResult.toString());
    }

    public static String getAdShowBackApp(Context context) {
        return loadString(context, "green_signal", "ad_show_back_app", "");
    }

    public static void saveAdShowScreenOn(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_screen_on", adShowResult.toString());
    }

    public static String getAdShowScreenOn(Context context) {
        return loadString(context, "green_signal", "ad_show_screen_on", "");
    }

    public static void saveAdShowHomeAd(Context context, @NonNull AdShowResult adShowResult) {
        saveString(context, "green_signal", "ad_show_home_ad", adShowResult.toString());
    }

    public static String getAdShowHomeAd(Context context) {
        return loadString(context, "green_signal", "ad_show_home_ad", "");
    }

    /**
     * The sum of the success and failure counters. Returns 0 when no record exists, for example 3
     * successes plus 2 failures gives 5.
     */
    public static int getConnectTotalTimes(Context context) {
        ConnectInfo connectInfo = getConnectInfo(context);
        if (connectInfo == null) {
            return 0;
        }
        return connectInfo.conn_succ_time + connectInfo.conn_fail_time;
    }

    public static int getConnectSuccTimes(Context context) {
        ConnectInfo connectInfo = getConnectInfo(context);
        if (connectInfo == null) {
            return 0;
        }
        return connectInfo.conn_succ_time;
    }

    /**
     * Returns null when nothing is stored, otherwise whatever JsonUtil parses from the stored
     * JSON.
     */
    public static ConnectInfo getConnectInfo(Context context) {
        String connectInfoString = PreferenceStore.loadString(context,
                "green_signal", "vpn_conn_info", "");
        return TextUtils.isEmpty(connectInfoString) ? null : JsonUtil.fromJson(connectInfoString, ConnectInfo.class);
    }

    /**
     * Loads the stored counters or a fresh ConnectInfo, increments exactly one counter, then
     * writes the whole object back as JSON. For example, 3 successes and 1 failure followed by a
     * failed attempt becomes 3 and 2 with status FAIL. conn_date is set to the start time whatever
     * the outcome.
     */
    public static void saveConnectResult(Context context, VpnServer vpnServer, long connectStartTime, boolean isConnectSucc) {
        ConnectInfo connectInfo = getConnectInfo(context);
        if (connectInfo == null) {
            connectInfo = new ConnectInfo();
        }
        // A null server keeps the previously stored encrypted server. If encryption fails,
        // AesCrypto returns "" and that empty string is stored.
        if (vpnServer != null) {
            connectInfo.server = AesCrypto.encrypt(vpnServer.toString());
        }
        if (isConnectSucc) {
            connectInfo.conn_succ_time += 1;
            connectInfo.conn_status = ConnectInfo.STATUS_SUCC;
        } else {
            connectInfo.conn_fail_time += 1;
            connectInfo.conn_status = ConnectInfo.STATUS_FAIL;
        }
        connectInfo.conn_date = connectStartTime;
        saveString(context, "green_signal", "vpn_conn_info", JsonUtil.toJson(connectInfo, ConnectInfo.class));
    }

    public static void saveRateInfo(Context context, RateInfo rateInfo) {
        // A null argument writes nothing, so the previous record stays.
        if (rateInfo != null) {
            saveString(context, "green_signal", "rate_info", rateInfo.toString());
        }
    }

    public static RateInfo getRateInfo(Context context) {
        String rateInfoString = PreferenceStore.loadString(context,
                "green_signal", "rate_info", "");
        return TextUtils.isEmpty(rateInfoString) ? null : JsonUtil.fromJson(rateInfoString, RateInfo.class);
    }

    /**
     * Stores the raw string. getRegisterInfo parses it with SignalUtils on every read.
     */
    public static void saveRegisterInfo(Context context, String info) {
        saveString(context, "green_signal", "register_info", info);
    }

    /**
     * Returns null when nothing is stored or when SignalUtils.parseRegisterDeviceResponse returns
     * null.
     */
    public static RegisterDeviceResponse getRegisterInfo(Context context) {
        String rStr = PreferenceStore.loadString(context, "green_signal", "register_info", "");
        if (!TextUtils.isEmpty(rStr)) {
            RegisterDeviceResponse result = SignalUtils.parseRegisterDeviceResponse(rStr);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public static void saveUnexpKill(Context context, ConnectedTimeInfo connectedTimeInfo) {
        // A null argument stores "", which getUnexpKill reads back as null, so passing null clears
        // the record.
        saveString(context, "green_signal", "unexp_kill", connectedTimeInfo == null ? "" : JsonUtil.toJson(connectedTimeInfo, ConnectedTimeInfo.class));
    }

    public static ConnectedTimeInfo getUnexpKill(Context context) {
        String unexpKillInfoString = PreferenceStore.loadString(context,
                "green_signal", "unexp_kill", "");
        return TextUtils.isEmpty(unexpKillInfoString) ? null : JsonUtil.fromJson(unexpKillInfoString, ConnectedTimeInfo.class);
    }

    /**
     * Overwrites any existing record, stamping the current version code and wall-clock time.
     */
    public static void createNewUser(Context context) {
        NewUser newUser = new NewUser();
        newUser.versionCode = DeviceInfo.getVersionCode(context);
        newUser.installTime = System.currentTimeMillis();
        saveString(context, "green_signal", "new_user", newUser.toString());
    }

    public static NewUser getNewUser(Context context) {
        String newUserString = PreferenceStore.loadString(context,
                "green_signal", "new_user", "");
        return TextUtils.isEmpty(newUserString) ? null : (NewUser) JsonUtil.fromJson(newUserString, NewUser.class);
    }

    /**
     * Ids become decimal strings in an ArraySet, so duplicates collapse and order is lost; for
     * example, [3, 3, 7] is stored as {"3", "7"}. A null list passes a null set, which removes the
     * key.
     */
    public static void saveUnconfirmedInvites(Context context, List<Integer> ids) {
        Set<String> set = null;
        if (ids != null) {
            set = new ArraySet<>();
            for (int i = 0; i < ids.size(); i++) {
                set.add(String.valueOf(ids.get(i)));
            }
            saveStringSet(context, "green_signal", "un_confirm_invite", set);
        } else {
            saveStringSet(context, "green_signal", "un_confirm_invite", set);
        }
    }

    /**
     * Returns null when the set is missing or empty. Otherwise it returns the ids in the set's
     * iteration order.
     */
    public static List<Integer> getUnconfirmedInvites(Context context) {
        Set<String> set = loadStringSet(context, "green_signal", "un_confirm_invite");
        List<Integer> list = null;
        if (set != null && set.size() > 0) {
            list = new ArrayList<>();
            boolean isError = false;
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String s = iterator.next();
                try {
                    list.add(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    isError = true;
                    break;
                }
            }
            if (isError) {
                list = null;
            }
        }
        return list;
    }

    public static void saveInviteRewardTip(Context context, boolean isShow) {
        saveBoolean(context, "green_signal", "invite_reward_tip", isShow);
    }

    public static boolean isInviteRewardTip(Context context) {
        return loadBoolean(context, "green_signal", "invite_reward_tip", false);
    }

    public static void saveInviteIndicatorShow(Context context, boolean isShow) {
        saveBoolean(context, "green_signal", "invite_indicator_show", isShow);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isInviteRewardTipFirst(Context context) {
        return loadBoolean(context, "green_signal", "invite_reward_tip_first", true);
    }

    /**
     * Defaults to true, so the indicator counts as shown until explicitly saved as false.
     */
    public static boolean isInviteIndicatorShow(Context context) {
        return loadBoolean(context, "green_signal", "invite_indicator_show", true);
    }

    public static void saveConnectUnUnregisterToken(Context context, long token) {
        saveLong(context, "green_signal", "connect_un_unregister_token", token);
    }

    public static Long getConnectUnUnregisterToken(Context context) {
        // Returns 0 when no token has been saved.
        return loadLong(context, "green_signal", "connect_un_unregister_token", 0);
    }

    public static void savePingSuccTime(Context context) {
        // Stores the current wall-clock time in milliseconds. getPingSuccTime returns 0 when it
        // has never been saved.
        saveLong(context, "green_signal", "ping_succ_time", System.currentTimeMillis());
    }

    public static long getPingSuccTime(Context context) {
        return loadLong(context, "green_signal", "ping_succ_time", 0);
    }

    public static boolean isUpdateSwitchShow(Context context) {
        return loadBoolean(context, "green_signal", "update_switch_show", false);
    }

    public static void saveUpdateSwitchShow(Context context, boolean isShow) {
        saveBoolean(context, "green_signal", "update_switch_show", isShow);
    }

    public static boolean isShowNetSpeedNotification(Context context) {
        // Defaults to true, so the notification is enabled until explicitly turned off.
        return loadBoolean(context, "green_signal", "show_net_speed_notification", true);
    }

    public static void saveShowNetSpeedNotification(Context context, boolean isShow) {
        saveBoolean(context, "green_signal", "show_net_speed_notification", isShow);
    }

    public static boolean isCheckPort(Context context) {
        // Defaults to false until saveCheckPort stores true.
        return loadBoolean(context, "green_signal", "check_port", false);
    }

    public static void saveCheckPort(Context context, boolean isCheckPort) {
        saveBoolean(context, "green_signal", "check_port", isCheckPort);
    }

}
