/*
 * Each run logs a start event and fetches one text resource over HTTP. The check counts as
 * successful only when the body is exactly "signal!\n". The outcome goes to AppManager.recordCheck
 * when an instance exists, and to a success or failure event; the success event also carries
 * whether SignalService reports a connection.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;
import android.text.TextUtils;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.app.AppManager;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.lib.SignalService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Runs one reachability check against the first remote-config ping URL (a fixed host when there is
 * none), then records and reports the outcome. The static isRunning flag ignores start() while a
 * check is running.
 */
public class Check174Thread extends Thread {
    private Context context;

    /**
     * Shared by all instances. It is set inside the class-level lock in start and cleared at the
     * end of run, so a thread object started in between never runs.
     */
    private static volatile boolean isRunning = false;

    public Check174Thread(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        // Locks on the class rather than the instance because the flag is static and shared by
        // every thread object.
        synchronized (Check174Thread.class) {
            if (!isRunning) {
                isRunning = true;
                super.start();
            }
        }
    }

    @Override
    public void run() {
        LogUtil.debug("ServicesThread", "check 174 start");
        AppStatReporter.logEvent(context, "check_174_start", null);
        boolean success = false;
        try {
            String url = "http://203.0.113.10/hello.txt";
            // optJSONArray yields null when ping_url is missing or is not an array, and the fixed
            // URL is kept then.
            JSONArray pingUrls = AdConfigManager.getInstance().getPingUrl().optJSONArray("ping_url");
            if (pingUrls != null && pingUrls.length() > 0) {
                url = pingUrls.getString(0);
            }
            String result = HttpClient.getInstance().get(url, null);
            // TextUtils.equals also counts a null response as failure. The trailing newline is
            // part of the expected body.
            if (TextUtils.equals(result, "signal!\n")) {
                success = true;
            }
        } catch (Exception ignored) {
        }
        LogUtil.debug("ServicesThread", "check 174 result:" + success);
        if (AppManager.peekInstance() != null) {
            AppManager.peekInstance().recordCheck(context, "check_174", success);
        }
        if (success) {
            Map<String, String> map = new HashMap<>();
            map.put("vpn_connect", String.valueOf(SignalService.isConnected()));
            AppStatReporter.logEvent(context, "check_174_succ", map);
        } else {
            AppStatReporter.logEvent(context, "check_174_fail", null);
        }

        isRunning = false;
    }
}
