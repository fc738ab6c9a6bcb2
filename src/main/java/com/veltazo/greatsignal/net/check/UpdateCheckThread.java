/*
 * Requests version info from the v1/version/ API with OS, language and country parameters and
 * broadcasts the outcome. run fetches, then sends an intent whose action is this class's name,
 * with an "updates" extra holding the response's toString. The extra is an empty string when the
 * request failed, the body was empty or parsing failed. A static flag under a class lock makes
 * start a no-op while a check is running.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veltazo.greatsignal.net.response.CheckUpdateResponse;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

public class UpdateCheckThread extends Thread {
    private static final String TAG = UpdateCheckThread.class.getSimpleName();

    /**
     * Set in start under the class lock and cleared only after the broadcast is sent, so a start
     * call made before then is ignored.
     */
    private static volatile boolean isRunning = false;

    private Context context;

    public UpdateCheckThread(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        synchronized (UpdateCheckThread.class) {
            if (!isRunning) {
                isRunning = true;
                super.start();
            }
        }
    }

    @Override
    public void run() {
        CheckUpdateResponse data = fetchUpdate();
        broadcastUpdates(data);
        isRunning = false;
    }

    private void broadcastUpdates(CheckUpdateResponse data) {
        String dataStr = "";
        if (data != null) {
            dataStr = data.toString();
        }
        // Receivers must register for this exact action string. With a null context nothing is
        // sent.
        Intent intent = new Intent(UpdateCheckThread.class.getName());
        if (context != null) {
            intent.putExtra("updates", dataStr);
            context.sendBroadcast(intent);
        }
    }

    private CheckUpdateResponse fetchUpdate() {
        CheckUpdateResponse data = null;
        try {
            String url = SignalUtils.getApiBaseUrl();
            String language = DeviceInfo.getLanguage();
            String country = DeviceInfo.getCountry();
            url += "v1/version/?os=Android" + "&lang=" + language + "&country=" + country;
            // This request carries the headers from buildSignalHeaders. A null or empty body
            // leaves data null.
            String result = HttpClient.getInstance().get(url, SignalUtils.buildSignalHeaders(context));
            if (!TextUtils.isEmpty(result)) {
                data = JsonUtil.fromJson(result, CheckUpdateResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
