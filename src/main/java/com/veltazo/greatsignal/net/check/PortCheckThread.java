/*
 * Asks SignalHelper.checkPort for per-port results against a configured server and uploads a
 * summary, with the device's network identity, to the v1/scan/ API. A run first tries to resend a
 * scan stored on disk after an earlier failed upload, and stops there if one existed. Otherwise it
 * takes network info from the cached isp_info file, then from a live IP-API request when no VPN is
 * active, and last from the device country plus local IP. It then reports bucketed success-rate
 * and latency events for configured countries, and a separate event when the rate is 10% or lower.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.selbelix.lib.stat.event.EventTracker;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.lib.SignalHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortCheckThread extends Thread {
    private static final String TAG = PortCheckThread.class.getSimpleName();

    private Context context;
    /**
     * Static, so one scan runs at a time across all instances; it is cleared before each return in
     * run.
     */
    private static boolean isRunning = false;

    public PortCheckThread(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (!isRunning) {
            isRunning = true;
            super.start();
        }
    }

    @Override
    public void run() {
        LogUtil.debug(TAG, "check port start.");
        // Returns true whenever a readable cached result existed, even if resending it failed. No
        // new scan runs while one is pending.
        if (restoreCachedPorts()) {
            isRunning = false;
            return;
        }
        JSONObject ipInfo = loadCachedIspInfo();
        if (ipInfo == null) {
            // fetchIspInfo returns null when a VPN is active or the request fails, which leads to
            // the local fallback below.
            ipInfo = fetchIspInfo();
        }
        if (ipInfo == null) {
            // The fallback carries countryCode and isp, which the statistics code reads, plus
            // query. A failing put leaves a partly filled object.
            ipInfo = new JSONObject();
            try {
                ipInfo.put("countryCode", DeviceInfo.getCountry());
                ipInfo.put("isp", "unknown");
                ipInfo.put("query", getLocalIp());
            } catch (Exception ignored) {
            }
        }
        reportPortScan(ipInfo);
        isRunning = false;
    }

    /**
     * Reads the file written by IpApiCheckThread or fetchIspInfo. Returns null when the file is
     * missing or its decoded text does not parse as JSON.
     */
    private JSONObject loadCachedIspInfo() {
        JSONObject info = null;
        try {
            String path = context.getFilesDir().getAbsolutePath() + File.separator + "isp_info";
            File file = new File(path);
            if (file.exists()) {
                String result = SignalUtils.decodeEncodedString(path);
                info = new JSONObject(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Non-empty decoded text counts as a pending scan. After a successful upload the file is
     * deleted; after a failed one uploadScanResult writes the same JSON back, so it is retried on
     * the next run. Text that does not parse as JSON makes this return false, leaves the file in
     * place and lets a fresh scan run.
     */
    private boolean restoreCachedPorts() {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "check_port";
        String result = SignalUtils.decodeEncodedString(path);
        boolean restore = !TextUtils.isEmpty(result);
        try {
            if (restore && uploadScanResult(new JSONObject(result))) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            restore = false;
        }
        return restore;
    }

    private void reportPortScan(JSONObject ipInfo) {
        String server_ip = AdConfigManager.getInstance().getCheckPortIp();
        if (TextUtils.isEmpty(server_ip)) {
            server_ip = "203.0.113.20";
        }
        // Each entry maps a port to a value. A positive value counts as a success and is summed as
        // connect time; anything else counts as a failure.
        Map<Integer, Integer> map = SignalHelper.getInstance().checkPort(server_ip, 1, 1024);
        LogUtil.debug(TAG, "check ports result:" + map.size());
        JSONArray portsSuccArr = new JSONArray();
        JSONArray portsFailArr = new JSONArray();
        int totalSuccess = 0;
        int totalTime = 0;
        Iterator<Map.Entry<Integer, Integer>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> item = iterator.next();
            if (item.getValue() > 0) {
                totalSuccess++;
                totalTime += item.getValue();
                portsSuccArr.put(item.getKey());
            } else {
                portsFailArr.put(item.getKey());
            }
        }
        //计算比对成功比例
        int percent = (int) (100.0 * totalSuccess / map.size());
        //计算平均连接耗时
        int millisecond = -1;
        // percent truncates toward zero: 7 successes out of 9 give 77.7, stored as 77. An empty
        // map gives 0/0 = NaN, which the int cast turns into 0. The average uses only successful
        // ports in integer millis, for example 40, 50 and 61 give 151/3 = 50. With no success it
        // stays -1.
        if (totalSuccess > 0) {
            millisecond = totalTime / totalSuccess;
        }

        try {
            // The upload body holds the package, OS, scanned server, rate, network info and the
            // success and failed port arrays. A failed upload is saved by uploadScanResult for the
            // next run.
            JSONObject data = new JSONObject();
            data.put("app_package", context.getPackageName());
            data.put("dev_os", "Android");
            data.put("server_ip", server_ip);
            data.put("scan_rate", percent);
            data.put("network", ipInfo);
            JSONObject scan = new JSONObject();
            scan.put("success", portsSuccArr);
            scan.put("failed", portsFailArr);
            data.put("scan", scan);

            uploadScanResult(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //统计
        try {
            // getString throws if countryCode or isp is missing, which skips every statistics
            // event below, including the low-rate one.
            String country_code = ipInfo.getString("countryCode");
            String isp = ipInfo.getString("isp");
            LogUtil.debug(TAG, "country code:" + country_code + ",isp:" + isp + ",succ per:" + percent + ",avg msg:" + millisecond);
            // Per-country events are sent only for countries in the remote config list. Each
            // event's single key is the bucket and its value the ISP; for example 55% gives rate
            // bucket "50-59".
            if (isReportedCountry(country_code)) {
                String rate_id = "scan_" + country_code + "_rate";
                String ms_id = "scan_" + country_code + "_ms";
                // 成功率
                Map<String, String> rate_map = new HashMap<>();
                rate_map.put(successRateBucket(percent), isp);
                EventTracker.track(context, rate_id, rate_map);
                // 平均连接时长
                Map<String, String> ms_map = new HashMap<>();
                ms_map.put(avgMsBucket(millisecond), isp);
                EventTracker.track(context, ms_id, ms_map);
            }

            // Sent for every country, whether or not it is in the list above.
            if (percent <= 10) {
                Map<String, String> less_map = new HashMap<>();
                less_map.put("country", country_code);
                less_map.put("ms", String.valueOf(millisecond));
                EventTracker.track(context, "scan_10_less_all_country", less_map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to v1/scan/ under the API base URL, and the upload counts as successful only if the
     * reply is JSON with a scan_id key; success also saves a preference flag. On failure, a
     * non-empty body is saved encoded to check_port, replacing what was there, so
     * restoreCachedPorts can resend it.
     */
    private boolean uploadScanResult(JSONObject scan_info) {
        boolean result = false;
        String domain = SignalUtils.getApiBaseUrl();
        try {
            String response = HttpClient.getInstance().postJson(domain + "v1/scan/", SignalUtils.buildSignalHeaders(context), scan_info);
            if (!TextUtils.isEmpty(response)) {
                try {
                    result = new JSONObject(response).has("scan_id");
                } catch (JSONException je) {
                    result = false;
                    je.printStackTrace();
                }
            }

            if (result) {
                PreferenceStore.saveCheckPort(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!result && scan_info.length() > 0) {
            String path = context.getFilesDir().getAbsolutePath() + File.separator + "check_port";
            SignalUtils.saveEncodedString(path, scan_info.toString());
        }
        return result;
    }

    /**
     * Returns null without any request while SignalUtils reports an active VPN. Otherwise it uses
     * the same request and success test as IpApiCheckThread, and on success it refreshes the
     * isp_info cache as well as returning the object.
     */
    private JSONObject fetchIspInfo() {
        JSONObject info = null;
        if (!SignalUtils.isVpnActive()) {
            try {
                String ip_api_url = AdConfigManager.getInstance().getIpApiUrl();
                if (TextUtils.isEmpty(ip_api_url)) {
                    ip_api_url = "http://ip-api.com/json";
                }
                String result = HttpClient.getInstance().get(ip_api_url, null);
                JSONObject response = new JSONObject(result);
                if (response.length() > 0 && response.getString("status").equals("success")) {
                    String isp_path = context.getFilesDir().getAbsolutePath() + File.separator + "isp_info";
                    SignalUtils.saveEncodedString(isp_path, result);
                    info = response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * 端口连接成功率分桶
     * 0、1~9、10~19、20~29、30~39、40~49、50~59、60~79、80~99、100
     */
    private String successRateBucket(int rate) {
        // Values at or below 0 map to "0", and anything 100 or above falls through to "100"; 77,
        // for example, gives "60-79".
        if (rate <= 0) {
            return "0";
        }
        if (rate >= 1 && rate < 10) {
            return "1-9";
        }
        if (rate >= 10 && rate < 20) {
            return "10-19";
        }
        if (rate >= 20 && rate < 30) {
            return "20-29";
        }
        if (rate >= 30 && rate < 40) {
            return "30-39";
        }
        if (rate >= 40 && rate < 50) {
            return "40-49";
        }
        if (rate >= 50 && rate < 60) {
            return "50-59";
        }
        if (rate >= 60 && rate < 80) {
            return "60-79";
        }
        if (rate >= 80 && rate < 100) {
            return "80-99";
        }
        return "100";
    }

    /**
     * 平均端口连接耗时分桶
     * -1、0~99、100~199、200~299、300~399、400~499、500~599、600~699、700~899、>900
     */
    private String avgMsBucket(int ms) {
        // Any negative value, including the -1 no-success marker, maps to "-1". 900 itself falls
        // through to ">900" because the last range stops at 899; 250 gives "200-299".
        if (ms < 0) {
            return "-1";
        }
        if (ms >= 0 && ms < 100) {
            return "0-99";
        }
        if (ms >= 100 && ms < 200) {
            return "100-199";
        }
        if (ms >= 200 && ms < 300) {
            return "200-299";
        }
        if (ms >= 300 && ms < 400) {
            return "300-399";
        }
        if (ms >= 400 && ms < 500) {
            return "400-499";
        }
        if (ms >= 500 && ms < 600) {
            return "500-599";
        }
        if (ms >= 600 && ms < 700) {
            return "600-699";
        }
        if (ms >= 700 && ms < 900) {
            return "700-899";
        }
        return ">900";
    }

    /**
     * 判断是否是需要输出统计的国家
     */
    private boolean isReportedCountry(String country) {
        // Compares the remote config array with the country code by exact, case-sensitive match. A
        // missing or empty array matches no country, and an unreadable element is skipped.
        JSONArray array = AdConfigManager.getInstance().getUmengConfig();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    if (TextUtils.equals(country, array.getString(i))) {
                        return true;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return false;
    }

    private String getLocalIp() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            String ipStr = "127.0.0.1";
            if (info == null) {
                return ipStr;
            }
            if (info.getTypeName().equalsIgnoreCase("wifi")) {
                ipStr = Formatter.formatIpAddress(((WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());
                return ipStr;

            } else if (info.getTypeName().equalsIgnoreCase("mobile")) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                         en.hasMoreElements(); ) {
                        NetworkInterface ni = en.nextElement();
                        Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                        while (inetAddresses.hasMoreElements()) {
                            InetAddress ia = inetAddresses.nextElement();
                            if (!ia.isLoopbackAddress()) {
                                String addr = ia.getHostAddress();
                                // Check if address is IPv4 format or not
                                if (addr.indexOf(':') < 0) {
                                    return addr;
                                }
                            }
                        }
                    }
                    return ipStr;
                } catch (Exception ex) {
                    return ipStr;
                }
            }
        }
        return "127.0.0.1";
    }
}
