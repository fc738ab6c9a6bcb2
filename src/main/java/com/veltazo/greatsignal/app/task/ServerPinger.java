/*
 * Checks whether the network is reachable by fetching a few small URLs at once. It reports
 * onConnected to a NetWorkStatusListener when any body equals "signal!\n", and onFailed when every
 * URL has failed or the pinger was stopped. loadPingUrls must run before pingAll: it takes URLs
 * from the first three sorted servers, or falls back to the ad config's "ping_url" array. Each URL
 * runs in its own PingTask, and results come back through that task's handler. Each terminal
 * callback in the task listener sets the listener field to null, so later results stay silent.
 */
package com.veltazo.greatsignal.app.task;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.greatsignal.activity.MainActivity;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.net.check.HttpClient;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.selbelix.library.ad.AdConfigManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPinger {
    private Context context;
    private MainActivity.NetWorkStatusListener networkStatusListener;

    private JSONArray pingUrls;

    /**
     * Both maps are keyed by URL and emptied at the start of every pingAll. The size of failures
     * is compared with the URL count to decide that all pings failed.
     */
    private volatile Map<String, Boolean> failures, successes;
    private boolean stopped = false;
    private boolean found = false;

    public ServerPinger(Context context) {
        this.context = context;
    }

    public void setNetWorkStatusListener(MainActivity.NetWorkStatusListener networkStatusListener) {
        this.networkStatusListener = networkStatusListener;
    }

    /**
     * Resets the tallies and found, then starts one task per URL. If there are no URLs and a
     * listener is set, it reports "servers is null" at once. An exception while reading the array
     * reports a plain "conn_fail".
     */
    public void pingAll() {
        if (failures == null)
            failures = new HashMap<>();
        failures.clear();

        if (successes == null)
            successes = new HashMap<>();
        successes.clear();

        found = false;

        if (pingUrls != null && pingUrls.length() > 0 || networkStatusListener == null) {
            try {
                for (int i = 0; i < pingUrls.length(); i++) {
                    pingUrl(pingUrls.getString(i));
                    // Stops starting further tasks once a success has already set found.
                    if (found) return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (networkStatusListener != null) networkStatusListener.onFailed("conn_fail", -1, null);
            }
        } else {
            networkStatusListener.onFailed("conn_fail", -1, "servers is null");
        }
    }

    private void pingUrl(final String url) {
        BackgroundTask task = new PingTask(url);
        task.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {}

            @Override
            public void onResult(Object result) {
                // A stopped pinger turns any late result into a "conn_cancel" report and clears
                // the listener.
                if (isStopped()) {
                    if (networkStatusListener != null) {
                        networkStatusListener.onFailed("conn_cancel", -1, null);
                        networkStatusListener = null;
                    }
                } else if (TextUtils.equals((String) result, "signal!\n")) {
                    // Reached only for an exact body of "signal!\n". Any other text, including the
                    // "invalid" that fetch returns when a request throws, takes the failure
                    // branch.
                    found = true;

                    successes.put(url, true);
                    reportProgress();

                    if (networkStatusListener != null && !stopped && found) {
                        networkStatusListener.onConnected();
                        networkStatusListener = null;
                    }
                } else {
                    failures.put(url, false);
                    reportProgress();

                    // Failure is reported only when every URL has failed, none succeeded and the
                    // pinger is not stopped; with 3 URLs, the third failure triggers onFailed.
                    if (allFailed() && !stopped && !found) {
                        if (networkStatusListener != null) {
                            networkStatusListener.onFailed("conn_fail", -1, null);
                            networkStatusListener = null;
                        }
                    }
                }
            }

            // Reached only when the fetched body is null, because fetch turns exceptions into the
            // text "invalid".
            @Override
            public void onError() {
                if (isStopped()) {
                    if (networkStatusListener != null) {
                        networkStatusListener.onFailed("conn_cancel", -1, null);
                        networkStatusListener = null;
                    }
                } else {
                    failures.put(url, false);
                    reportProgress();

                    if (allFailed() && !stopped && !found) {
                        if (networkStatusListener != null) {
                            networkStatusListener.onFailed("conn_fail", -1, null);
                            networkStatusListener = null;
                        }
                    }
                }
            }
        });
        task.start();
    }

    /**
     * failures is a map, so each distinct URL adds at most one entry; two equal URLs in the list
     * add a single entry.
     */
    private boolean allFailed() {
        return failures.size() == pingUrls.length();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Calls the onStateChanged hook after every change. Its body is empty here, so a subclass
     * overrides it to react.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        onStateChanged();
    }

    public void onStateChanged() {}

    /**
     * Clears pingUrls, then prefers the server-derived config and falls back to AdConfigManager's
     * ping URL object. A JSONException leaves an empty array, which makes the next pingAll report
     * "servers is null".
     */
    public void loadPingUrls() {
        try {
            pingUrls = null;
            JSONObject pingObj = buildPingConfig();
            if (pingObj == null) {
                pingObj = AdConfigManager.getInstance().getPingUrl();
            }
            pingUrls = pingObj.getJSONArray("ping_url");
        } catch (JSONException e) {
            e.printStackTrace();
            pingUrls = new JSONArray();
        }
    }

    private JSONObject buildPingConfig() {
        ServiceListResponse response = VpnConnectionManager.getInstance().getServiceList();
        // Returns null, which sends the caller to the fallback, when there is no service list or
        // its server list is empty.
        if (response == null || response.getServer() == null || response.getServer().size() <= 0) return null;

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            JSONArray array = new JSONArray();
            for (Server server : ServerSelector.sortServersByCountry(response)) {
                String ip = server.getIp();
                String url = String.format(Locale.US, "http://%s:81/hello.txt", ip);
                array.put(url);
                // Caps the list at the first three servers in the sorted order.
                if (array.length() >= 3) {
                    break;
                }
            }
            obj.put("ping_url", array);
        } catch (Throwable e) {
            // On any failure while building, the partial object is dropped and null is returned.
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private class PingTask extends BackgroundTask {
        private String url;

        public PingTask(String url) {
            this.url = url;
        }

        @Override
        public Object doInBackground() {
            return fetch();
        }

        public String fetch() {
            String body;
            try {
                // A thrown exception becomes the body "invalid", so a failed request reaches
                // onResult rather than onError.
                body = HttpClient.getInstance().get(url, null);
            } catch (Exception e) {
                e.printStackTrace();
                body = "invalid";
            }
            return body;
        }
    }

    private void reportProgress() {
        try {
            // Logs only when exactly three pings have answered and at least one succeeded. The
            // percentage is truncated: 2 successes give (2 / 3.0) * 100 = 66.66, stored as 66; 1
            // gives 33 and 3 give 100.
            if (successes.size() + failures.size() == 3 && successes.size() > 0) {
                int successPercent = (int) ((successes.size() * 1.0f / 3) * 100);
                AppStatReporter.logPingPercentage(context, successPercent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
