/*
 * Posts a list of integer ids to the "v1/invite_received/" endpoint on a background task and
 * parses the reply as ConfirmInvitResponse. doInBackground wraps the ids in a JSON object under
 * "ids" and sends it through the shared HttpClient with headers built from the stored Context. Any
 * exception is printed and turns into a null result.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;

import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.net.response.ConfirmInvitResponse;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmInvitTask extends BackgroundTask {

    private Context context;
    private List<Integer> ids;

    public ConfirmInvitTask(Context context, List<Integer> ids) {
        this.context = context;
        this.ids = ids;
    }

    @Override
    public Object doInBackground() {
        ConfirmInvitResponse result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // An empty list sends {"ids":[]}, while a null list throws here and the catch turns
            // that into a null result.
            for (Integer id : ids) {
                jsonArray.put(id);
            }
            jsonObject.put("ids", jsonArray);
            String baseUrl = SignalUtils.getApiBaseUrl();
            // The base URL is joined directly to the path, so it has to end with a slash for the
            // endpoint to resolve.
            String apiUrl = baseUrl + "v1/invite_received/";
            String jsonString = HttpClient
                    .getInstance()
                    .postJson(
                            apiUrl,
                            SignalUtils.buildSignalHeaders(context),
                            jsonObject);
            result = JsonUtil.fromJson(jsonString, ConfirmInvitResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
