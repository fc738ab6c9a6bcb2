/*
 * A thread that reports an invitation (inviter id, action and source) to "v1/invite/". On a
 * parsable reply, it deletes the cached "referrer" entry under the app's files directory. A static
 * volatile running flag shared by all instances lets only one sender run at a time: start()
 * launches the thread only while the flag is clear, and run() clears it when finished.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;

import com.veltazo.greatsignal.net.response.InvitResponse;
import com.veltazo.greatsignal.utils.FileUtil;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.io.File;

import org.json.JSONObject;

public class InviteSender extends Thread {
    private Context context;
    private long inviterId;
    private String action;
    private String source;
    /**
     * Static, so it is shared by every InviteSender, not kept per instance.
     */
    private volatile static boolean running = false;

    public InviteSender(Context context, long inviterId, String action, String source) {
        this.context = context;
        this.inviterId = inviterId;
        this.action = action;
        this.source = source;
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }


    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inviter", inviterId);
            jsonObject.put("action", action);
            jsonObject.put("source", source);
            String baseUrl = SignalUtils.getApiBaseUrl();
            String apiUrl = baseUrl + "v1/invite/";
            String jsonString = HttpClient
                    .getInstance()
                    .postJson(
                            apiUrl,
                            SignalUtils.buildSignalHeaders(context),
                            jsonObject);
            InvitResponse result = JsonUtil.fromJson(jsonString, InvitResponse.class);
            // Only a non-null parsed response deletes the cache, so a failed or unparsable request
            // leaves the referrer file in place.
            if (result != null) {
                String cacheFile = context
                        .getFilesDir()
                        .getAbsolutePath() + File.separator + "referrer";
                FileUtil.deleteRecursively(cacheFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset after the try/catch, so an exception during the request still frees the flag for
        // the next sender.
        running = false;
    }
}
