/*
 * Static helpers shared across the app: device identity, time-based gating of server-list
 * refreshes and ad showings, encrypted cache file access, request header signing, and checks on ad
 * placements, VIP servers and an active tunnel interface. Most methods read persisted state
 * through PreferenceStore, so their results depend on what other parts of the app have saved
 * there, such as registration info, refresh timestamps and last ad-show records. Header building
 * runs buildSignalHeaders, then buildSignalHeader, then buildSignatureString, then
 * getSignatureMd5, hashing the registration ids, package, version code and signing-certificate
 * digest into a request token. refreshServerListIfNeeded ties the expiry check to starting a
 * ServiceSyncThread.
 */
package com.veltazo.greatsignal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.selbelix.library.ad.AdConfigManager;
import com.selbelix.library.ad.model.AdPlacement;
import com.veltazo.greatsignal.app.model.AdShowResult;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.ServerListRefreshResult;
import com.veltazo.greatsignal.app.model.SignalHeader;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.net.response.RegisterDeviceResponse;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.reward.AdManager;
import com.veltazo.greatsignal.utils.reward.RewardHelper;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

import java.io.File;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalUtils {

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, so positive values round
     * to nearest; e.g. 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
     */
    public static int dpToPx(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Left-pads single-digit hex with a zero, e.g. 10 gives "0a" and 255 gives "ff". No masking is
     * done, so values above 255 give longer strings and negative values give eight hex digits.
     */
    public static String toHexByte(int val) {
        String hexStr = Integer.toHexString(val);
        if (hexStr.length() == 1) {
            hexStr = "0" + hexStr;
        }

        return hexStr;
    }

    /**
     * 获取设备ID
     */
    public static String getDeviceId(Context context) {
        // A saved value wins, so once stored the id stays the same across calls. Only on first use
        // is ANDROID_ID read, with a non-negative random number as the fallback, and the result is
        // then persisted.
        String id = PreferenceStore.getAppUuid(context);
        if (TextUtils.isEmpty(id)) {
            id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = String.valueOf(generateRandomId());
            }

            PreferenceStore.saveAppUuid(context, id);
        }

        return id;
    }

    /**
     * 获取设备的id的数字表现形式
     */
    public static Long getDeviceIdNumber(Context context) {
        // A positive cached token returns at once. Zero or a negative value means no usable token
        // is stored, so a new one is derived and saved.
        long token = PreferenceStore.getConnectUnUnregisterToken(context);
        if (token > 0) {
            return token;
        }

        long id;
        String strId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(strId)) {
            strId = String.valueOf(generateRandomId());
        }

        // The id is parsed as hexadecimal and longValue keeps only the low 64 bits. A 16-digit id
        // with its top bit set becomes negative, e.g. "ffffffffffffffff" gives -1, and such a
        // value fails the token > 0 check on later calls.
        try {
            //安卓id无法转换成int，long时，自行随机生成
            id = new BigInteger(strId, 16).longValue();
        } catch (Exception e) {
            e.printStackTrace();
            id = generateRandomId();
        }

        // Saving here lets later calls return the same number through the early return, as long as
        // it is positive.
        PreferenceStore.saveConnectUnUnregisterToken(context, id);

        return id;
    }

    /**
     * Puts a random UUID's least significant half first and its most significant half second into
     * 16 bytes. It then takes the low 64 bits of that two's-complement BigInteger, which are the
     * UUID's most significant bits. It loops until the value is non-negative; the current time
     * stays as the result if an exception breaks the loop.
     */
    private static Long generateRandomId() {
        long randomId = System.currentTimeMillis();
        try {
            while (true) {
                UUID uuid = UUID.randomUUID();
                ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
                byteBuffer.putLong(uuid.getLeastSignificantBits());
                byteBuffer.putLong(uuid.getMostSignificantBits());
                randomId = new BigInteger(byteBuffer.array()).longValue();
                if (randomId >= 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return randomId;
    }

    /**
     * 定时任务更新地址，是否过期
     *
     * @param frequency 更新频率
     */
    public static boolean isServerListExpired(Context context, int frequency) {
        // Starts as expired, so a missing record, one not marked successful or one with zero time
        // forces a refresh. Otherwise the list is expired once frequency minutes have passed since
        // the saved time, as DateUtil.isOverdueAfter decides.
        boolean result = true;
        String refreshTime = PreferenceStore.getVpnRefreshTime(context);
        if (!TextUtils.isEmpty(refreshTime)) {
            ServerListRefreshResult serverListRefreshResult = ServerListRefreshResult.toModel(refreshTime);
            if (serverListRefreshResult.isSuccessed() && serverListRefreshResult.getRefreshTime() != 0) {
                result = DateUtil.isOverdueAfter(serverListRefreshResult.getRefreshTime(), Calendar.MINUTE, frequency);
            }
        }
        return result;
    }

    /**
     * 刷新页面列表，手动刷新是否间隔过短，过短则不刷新。
     */
    public static boolean isServerListStale(Context context) {
        // Uses the same rule as isServerListExpired but reads the manual-refresh record with a
        // fixed two-minute window, so true lets a manual refresh go ahead.
        boolean result = true;
        String refreshTime = PreferenceStore.getVpnManualRefreshTime(context);
        if (!TextUtils.isEmpty(refreshTime)) {
            ServerListRefreshResult serverListRefreshResult = ServerListRefreshResult.toModel(refreshTime);
            if (serverListRefreshResult.isSuccessed() && serverListRefreshResult.getRefreshTime() != 0) {
                result = DateUtil.isOverdueAfter(serverListRefreshResult.getRefreshTime(), Calendar.MINUTE, 2);
            }
        }
        return result;
    }

    /**
     * count is the minimum gap in seconds since the last successful start-app ad. A count of zero
     * or less, no record, or a record that is unsuccessful or has zero time all return true. The
     * five methods below follow the same pattern, each against its own stored record.
     */
    public static boolean isStartAppAdDue(Context context, int count) {
        boolean result = true;
        if (count > 0) {
            String adShowResult = PreferenceStore.getAdShowStartAppResult(context);
            if (!TextUtils.isEmpty(adShowResult)) {
                AdShowResult adShowResultModel = AdShowResult.toModel(adShowResult);
                if (adShowResultModel.isSuccess() && adShowResultModel.getTime() != 0) {
                    return DateUtil.isOverdueAfter(adShowResultModel.getTime(), Calendar.SECOND, count);
                }
            }
        }

        return result;
    }

    /**
     * Same gating, against the disconnect ad record.
     */
    public static boolean isDisconnectAdDue(Context context, int count) {
        boolean result = true;
        if (count > 0) {
            String adShowResult = PreferenceStore.getAdShowDisconnect(context);
            if (!TextUtils.isEmpty(adShowResult)) {
                AdShowResult adShowResultModel = AdShowResult.toModel(adShowResult);
                if (adShowResultModel.isSuccess() && adShowResultModel.getTime() != 0) {
                    return DateUtil.isOverdueAfter(adShowResultModel.getTime(), Calendar.SECOND, count);
                }
            }
        }

        return result;
    }

    /**
     * Same gating, against the disconnect-success ad record.
     */
    public static boolean isDisconnectSuccAdDue(Context context, int count) {
        boolean result = true;
        if (count > 0) {
            String adShowResult = PreferenceStore.getAdShowDisconnectSucc(context);
            if (!TextUtils.isEmpty(adShowResult)) {
                AdShowResult adShowResultModel = AdShowResult.toModel(adShowResult);
                if (adShowResultModel.isSuccess() && adShowResultModel.getTime() != 0) {
                    return DateUtil.isOverdueAfter(adShowResultModel.getTime(), Calendar.SECOND, count);
                }
            }
        }

        return result;
    }

    /**
     * Same gating, against the back-to-app ad record.
     */
    public static boolean isBackAppAdDue(Context context, int count) {
        boolean result = true;
        if (count > 0) {
            String adShowResult = PreferenceStore.getAdShowBackApp(context);
            if (!TextUtils.isEmpty(adShowResult)) {
                AdShowResult adShowResultModel = AdShowResult.toModel(adShowResult);
                if (adShowResultModel.isSuccess() && adShowResultModel.getTime() != 0) {
                    return DateUtil.isOverdueAfter(adShowResultModel.getTime(), Calendar.SECOND, count);
                }
            }
        }

        return result;
    }

    /**
     * Same gating, against the screen-on ad record.
     */
    public static boolean isScreenOnAdDue(Context context, int count) {
        boolean result = true;
        if (count > 0) {
            String adShowResult = PreferenceStore.getAdShowScreenOn(context);
            if (!TextUtils.isEmpty(adShowResult)) {
                AdShowResult adShowResultModel = AdShowResult.toModel(adShowResult);
                if (adShowResultModel.isSuccess() && adShowResultModel.getTime() != 0) {
                    return DateUtil.isOverdueAfter(adShowResultModel.getTime(), Calendar.SECOND, count);
                }
            }
        }

        return result;
    }

    /**
     * Same gating, against the home ad record.
     */
    public static boolean isHomeAdDue(Context context, int count) {
        boolean result = true;
        if (count > 0) {
            String adShowResult = PreferenceStore.getAdShowHomeAd(context);
            if (!TextUtils.isEmpty(adShowResult)) {
                AdShowResult adShowResultModel = AdShowResult.toModel(adShowResult);
                if (adShowResultModel.isSuccess() && adShowResultModel.getTime() != 0) {
                    return DateUtil.isOverdueAfter(adShowResultModel.getTime(), Calendar.SECOND, count);
                }
            }
        }

        return result;
    }

    /**
     * 次数是否到上限
     */
    public static boolean isBelowLimit(int count, int limit) {
        // A limit of zero or below means no cap, so any count passes. Otherwise the count must be
        // strictly below the limit, e.g. count 3 with limit 3 returns false.
        if (limit <= 0) {
            return true;
        }
        return count < limit;
    }

    /**
     * Splits on & and then on =, keeping only pieces that split into exactly two parts, e.g.
     * "a=1&b&c=2=3" gives {a=1}. "a=" is dropped because split removes the trailing empty part.
     * Values are not URL-decoded, a later duplicate key overwrites an earlier one, and an empty
     * query returns null instead of a map.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> param = null;
        if (!TextUtils.isEmpty(query)) {
            String[] params = query.split("&");
            if (params != null && params.length > 0) {
                param = new HashMap<>();
                for (int i = 0; i < params.length; i++) {
                    String[] p = params[i].split("=");
                    if (p != null && p.length == 2) {
                        param.put(p[0], p[1]);
                    }
                }
            }
        }
        return param;
    }

    /**
     * 读取缓存列表的内容
     */
    public static String readServicesCache(Context context) {
        // The cache sits in the app's private files directory under a fixed name. It is read
        // through decodeEncodedString, so its content must have been written with
        // saveEncodedString to decrypt.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "cache_services";
        return decodeEncodedString(path);
    }

    /**
     * Hashes the first signing certificate with MD5 and renders the digest through BigInteger.
     * Leading zero bytes are dropped, so a digest that starts with zero gives fewer than 32 hex
     * characters. On any exception the preset default is returned.
     */
    public static String getSignatureMd5(Context context) {
        String result = "00000000000000000000000000000000";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature sig = info.signatures[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sig.toByteArray());

            result = new BigInteger(1, md5.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * int转float
     */
    public static float intToFloat(int value) {
        return (float) value;
    }

    /**
     * 解密字符串内容
     *
     * @param filePath
     */
    public static String decodeEncodedString(String filePath) {
        // Returns an empty string when FileUtil gives no content, the decrypted text otherwise,
        // and null if reading or decryption throws, so callers see three distinct outcomes.
        String decodeStr = null;
        try {
            StringBuilder sbCache = FileUtil.readFile(filePath, "utf-8");
            if (sbCache == null) {
                decodeStr = "";
            } else {
                decodeStr = AesCrypto.decrypt(sbCache.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodeStr;
    }

    /**
     * 保存字符串内容加密
     *
     * @param content
     * @param filePath
     */
    public static void saveEncodedString(String filePath, String content) {
        // Encrypts with AesCrypto and overwrites the file, since the append flag is false.
        // Failures are only logged, so the caller cannot tell whether the write happened.
        try {
            String contentCache = AesCrypto.encrypt(content);
            FileUtil.writeFile(filePath, contentCache, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * 广告位是否开启
     *
     * @param placementName
     */
    public static boolean isAdPlacementEnabled(String placementName) {
        // Returns true only when the ad library has a placement map, the map holds this name, and
        // that placement reports isEnable. If any of these is missing, the result is false.
        Map<String, AdPlacement> placements = com.selbelix.library.ad.AdManager.getPlacements();
        if (placements == null) {
            return false;
        } else {
            AdPlacement adPlacement = placements.get(placementName);
            return null != adPlacement && adPlacement.isEnable();
        }
    }

    /**
     * A null context gives false; otherwise returns RewardHelper.isRewardActive.
     */
    public static boolean isDeviceFlagged(Context context) {
        return context != null && RewardHelper.isRewardActive(context);
    }

    /**
     * A null context gives false; otherwise returns RewardHelper.isAdRemoveActive.
     */
    public static boolean isDeviceFlaggedAlt(Context context) {
        return context != null && RewardHelper.isAdRemoveActive(context);
    }

    /**
     * Measures the visible display frame of the window the view is attached to, not the view's own
     * bounds. A frame from (0,63) to (1080,2280) yields {1080, 2217}, and a null view gives null.
     */
    public static int[] getViewSize(View view) {
        if (view == null) {
            return null;
        }
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        return new int[]{r.right - r.left, r.bottom - r.top};
    }

    /**
     * Build URL for Google Play "Install Referrer" parameter.
     *
     * @param context The Context.
     * @param medium  The medium string.
     */
    public static String buildPlayStoreReferralUrl(Context context, String medium, String source) {
        // The referrer value is itself a query string of utm_source (taken from medium), source
        // and uid. uid is the registered device id, or "0" before registration.
        StringBuilder sb = new StringBuilder("https://play.google.com/store/apps/details?id=");
        sb.append(Uri.encode(context.getPackageName()));
        sb.append("&referrer=");

        StringBuilder refs = new StringBuilder();
        refs.append("utm_source=").append(Uri.encode(medium));

        RegisterDeviceResponse response = PreferenceStore.getRegisterInfo(context);
        String uid = Uri.encode(null != response ? String.valueOf(response.getDev_id()) : "0");
        refs.append("&source=").append(Uri.encode(source));
        refs.append("&uid=").append(uid);

        // Encoding the whole inner string turns its & and = into %26 and %3D, so the store URL
        // sees a single referrer parameter. The % signs in pieces that were already encoded become
        // %25.
        sb.append(Uri.encode(refs.toString()));

        return sb.toString();
    }

    public static String getApiBaseUrl() {
        // Fallback used when the remote config is empty or missing, or when a lookup throws.
        String apiBaseUrl = "https://203.0.113.10:8443/";
        JSONObject obj = AdConfigManager.getInstance().getSignalUrl2();
        // The remote JSON maps country codes to base URLs. The default locale's country is tried
        // first, then the "default" key. A missing "default" key throws JSONException, which
        // leaves the fallback in place.
        if (obj != null && obj.length() > 0) {
            try {
                Locale locale = Locale.getDefault();
                if (obj.isNull(locale.getCountry())) {
                    apiBaseUrl = obj.getString("default");
                } else {
                    apiBaseUrl = obj.getString(locale.getCountry());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return apiBaseUrl;
    }

    /**
     * Returns AdManager's reward-day value, or 2 when no AdManager instance exists.
     */
    public static int getDefaultRetryCount() {
        return AdManager.getInstance() == null ? 2 : AdManager.getInstance().getRewardDay();
    }

    /**
     * Returns AdManager's reward-time value, or 9999 when no instance exists.
     */
    public static int getDefaultLimit() {
        return AdManager.getInstance() == null ? 9999 : AdManager.getInstance().getRewardTime();
    }

    /**
     * Returns AdManager's remove-valid-day value, or 2 when no instance exists.
     */
    public static int getDefaultPingCount() {
        return AdManager.getInstance() == null ? 2 : AdManager.getInstance().getRemoveValidDay();
    }

    /**
     * 获取最大值
     */
    public static int getDefaultMaxValue() {
        return AdManager.getInstance() == null ? Integer.MAX_VALUE : AdManager.getInstance().getMaxTime();
    }

    /**
     * 根据情况自动刷新线路列表
     *
     * @param context
     * @param isFirst
     */
    public static void refreshServerListIfNeeded(Context context, boolean isFirst) {
        // Skips the refresh while a sync thread reports that it is running, and also when the
        // network is not connected.
        if (ServiceSyncThread.isRunning()) {
            return;
        }

        NetworkHelper helper = new NetworkHelper(context);
        if (!helper.isConnected()) {
            return;
        }

        // A refresh is forced when no registration is saved. Otherwise it happens only when the
        // last scheduled refresh is more than five minutes old.
        boolean isRefresh = PreferenceStore.getRegisterInfo(context) == null;
        if (!isRefresh && isServerListExpired(context, 5)) {
            isRefresh = true;
        }

        if (isRefresh) {
            // isFirst is passed to the thread unchanged.
            ServiceSyncThread thread = new ServiceSyncThread(context, isFirst);
            thread.start();
        }
    }

    /**
     * Copies the JSON auth_id and auth_token into dev_id and dev_token. Empty text, or JSON in
     * which either field is missing or cannot be read as a long, returns null.
     */
    public static RegisterDeviceResponse parseRegisterDeviceResponse(String responseText) {
        if (!TextUtils.isEmpty(responseText)) {
            try {
                JSONObject json = new JSONObject(responseText);
                RegisterDeviceResponse response = new RegisterDeviceResponse();
                response.setDev_id(json.getLong("auth_id"));
                response.setDev_token(json.getLong("auth_token"));
                return response;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static Map<String, String> buildSignalHeaders(Context context) {
        // A null context returns null; otherwise a map is always returned. Header keys use hyphens
        // where the SignalHeader fields use underscores.
        if (context == null) {
            return null;
        }

        SignalHeader header = SignalUtils.buildSignalHeader(context);

        Map<String, String> headers = new HashMap<>();
        if (header != null) {
            headers.put("s-auth-id", String.valueOf(header.s_auth_id));
            headers.put("s-auth-token", String.valueOf(header.s_auth_token));
            headers.put("s-app-package", header.s_app_package);
            headers.put("s-app-ver-code", String.valueOf(header.s_app_ver_code));
            headers.put("s-req-token", header.s_req_token);
        }

        return headers;
    }

    /**
     * Unregistered devices send 0 for both auth values. The request token is the MD5 of
     * buildSignatureString, so it binds the ids, package, version code and certificate digest
     * together.
     */
    public static SignalHeader buildSignalHeader(Context context) {
        SignalHeader header = new SignalHeader();

        RegisterDeviceResponse response = PreferenceStore.getRegisterInfo(context);
        if (null != response) {
            header.s_auth_id = response.getDev_id();
            header.s_auth_token = response.getDev_token();
        } else {
            header.s_auth_id = 0;
            header.s_auth_token = 0;
        }

        header.s_app_package = context.getPackageName();
        header.s_app_ver_code = DeviceInfo.getVersionCode(context);

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(buildSignatureString(context, header).getBytes());
            // BigInteger drops leading zero bytes, so the hex is left-padded to 32 characters;
            // e.g. a 30-character result gets "00" prepended.
            String hex = new BigInteger(1, digest).toString(16);
            if (hex.length() < 32) {
                int k = 32 - hex.length();
                String tmpStr = "";
                for (int j = 0; j < k; j++) {
                    tmpStr = tmpStr + "0";
                }
                if (!TextUtils.isEmpty(tmpStr)) {
                    hex = tmpStr + hex;
                }
            }

            header.s_req_token = hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return header;
    }

    private static String buildSignatureString(Context context, SignalHeader header) {
        // The key names and their order define the hashed string, so changing either changes every
        // request token. Before registration the string begins auth_id=0&auth_token=0.
        return "auth_id=" + header.s_auth_id +
                "&auth_token=" + header.s_auth_token +
                "&app_package=" + header.s_app_package +
                "&app_ver_code=" + header.s_app_ver_code +
                "&app_signature=" + getSignatureMd5(context);
    }

    /**
     * 是否存在VIP服务器
     */
    public static boolean hasVipServer() {
        // True only when the cached service list exists, has at least one server, has a non-null
        // config and has some server marked VIP. A null config returns false even when VIP servers
        // are present.
        ServiceListResponse response = VpnConnectionManager.getInstance().getServiceList();
        if (response == null) {
            return false;
        }

        if (response.getServer() != null && response.getServer().size() > 0) {
            if (response.getConfig() != null) {
                for (Server server : response.getServer()) {
                    if (server.is_vip()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Looks for an interface that is up and whose name contains "tun0", so other tunnel names such
     * as tun1 do not match. Exceptions during enumeration are logged and reported as no VPN.
     */
    public static boolean isVpnActive() {
        boolean hasVpn = false;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp() && intf.getName().contains("tun0")) {
                    hasVpn = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasVpn;
    }
}
