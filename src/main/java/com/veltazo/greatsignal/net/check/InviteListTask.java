/*
 * Fetches a page of invite records with a GET to "v1/invite_list/" and parses the reply as
 * QueryRecvRewardResponse. The start, count and action values set in the constructor become query
 * parameters. Any failure is printed and gives a null result.
 */
package com.veltazo.greatsignal.net.check;

import android.content.Context;

import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.net.response.QueryRecvRewardResponse;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

public class InviteListTask extends BackgroundTask {

    private Context context;
    /**
     * These defaults of 0 and 20 are always overwritten by the only constructor.
     */
    private int start = 0;
    private int count = 20;
    private String action;

    public InviteListTask(Context context, int start, int count, String action) {
        this.context = context;
        this.start = start;
        this.count = count;
        this.action = action;
    }

    @Override
    public Object doInBackground() {
        QueryRecvRewardResponse result = null;
        try {
            String baseUrl = SignalUtils.getApiBaseUrl();
            // Values are inserted as is, without URL encoding; for example start=40, count=20,
            // action="x" gives "...?start=40&count=20&action=x", and a null action becomes the
            // text "null".
            String apiUrl = baseUrl + "v1/invite_list/"
                    + "?start=" + start
                    + "&count=" + count
                    + "&action=" + action;
            String jsonString = HttpClient
                    .getInstance()
                    .get(
                            apiUrl,
                            SignalUtils.buildSignalHeaders(context));

            result = JsonUtil.fromJson(jsonString, QueryRecvRewardResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
