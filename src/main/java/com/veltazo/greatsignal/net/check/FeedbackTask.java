/*
 * Sends a caller-built JSON body to the "v1/feedback/" endpoint on a background task and parses
 * the reply as FeedBackResponse. When SignalUtils gives no base URL, a fixed host is used instead.
 * Any request or parse exception is printed and yields null.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.net.response.FeedBackResponse;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

import org.json.JSONObject;

public class FeedbackTask extends BackgroundTask {

    private Context context;
    private JSONObject body;

    public FeedbackTask(Context context, JSONObject body) {
        this.context = context;
        this.body = body;
    }

    @Override
    public Object doInBackground() {
        String baseUrl = SignalUtils.getApiBaseUrl();
        // TextUtils.isEmpty treats both null and "" as empty, so either case falls back to the
        // fixed host.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://203.0.113.10:8443/";
        }
        Object result = null;
        try {
            String apiUrl = baseUrl + "v1/feedback/";
            String jsonString = HttpClient
                    .getInstance()
                    .postJson(
                            apiUrl,
                            SignalUtils.buildSignalHeaders(context),
                            body);
            result = JsonUtil.fromJson(jsonString, FeedBackResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
