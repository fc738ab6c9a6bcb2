/*
 * Queries an IP-geolocation JSON endpoint once per start: the remote-config URL, or ip-api.com
 * when that is empty. A reply with status "success" is stored encoded in the isp_info file, which
 * PortCheckThread reads back instead of fetching again. The result goes to AppManager.recordCheck
 * when an instance exists and is logged as a success or failure event. A static flag drops start
 * calls while a run is active.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;
import android.text.TextUtils;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.app.AppManager;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.io.File;

import org.json.JSONObject;

public class IpApiCheckThread extends Thread {
    private Context context;

    private static boolean isRunning = false;

    public IpApiCheckThread(Context context) {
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
        LogUtil.debug("ServicesThread", "check ip api start");
        AppStatReporter.logEvent(context, "check_ip_api_start", null);
        boolean success = false;
        try {
            String ip_api_url = AdConfigManager.getInstance().getIpApiUrl();
            if (TextUtils.isEmpty(ip_api_url)) {
                ip_api_url = "http://ip-api.com/json";
            }
            String result = HttpClient.getInstance().get(ip_api_url, null);
            // A null or non-JSON body makes the JSONObject constructor throw, and getString throws
            // when status is absent. Both end in the empty catch with success false.
            JSONObject object = new JSONObject(result);
            if (object.length() > 0 && object.getString("status").equals("success")) {
                success = true;
                // Uses the same path and encoding as loadCachedIspInfo and fetchIspInfo in
                // PortCheckThread.
                String isp_path = context.getFilesDir().getAbsolutePath() + File.separator + "isp_info";
                SignalUtils.saveEncodedString(isp_path, result);
            }
        } catch (Exception ignored) {
        }
        LogUtil.debug("ServicesThread", "check ip api result:" + success);
        if (AppManager.peekInstance() != null) {
            AppManager.peekInstance().recordCheck(context, "check_ip_api", success);
        }
        if (success) {
            AppStatReporter.logEvent(context, "check_ip_api_succ", null);
        } else {
            AppStatReporter.logEvent(context, "check_ip_api_fail", null);
        }
        isRunning = false;
    }
}
