/*
 * Process-wide holder for two app lists and the results of three named checks. recordCheck
 * collects results by key under a lock. Once the map holds exactly three entries, it logs a
 * success or failure event chosen by check_register, with the other two results as parameters.
 * release clears everything and drops the singleton, so the next getInstance builds a fresh one.
 */
package com.veltazo.greatsignal.app;

import android.content.Context;

import com.veltazo.greatsignal.app.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppManager {

    private static AppManager instance;
    private Context context;

    private List<AppInfo> apps;
    private List<AppInfo> vpnApps;
    private volatile Map<String, Boolean> checkResults;

    /**
     * Double-checked creation: only the first call's context is kept, and later calls ignore their
     * argument.
     */
    public static AppManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance and after release.
     */
    public static AppManager peekInstance() {
        return instance;
    }

    public AppManager(Context context) {
        this.context = context;
        apps = new ArrayList<>();
        vpnApps = new ArrayList<>();
        checkResults = new HashMap<>();
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show through getApps.
     */
    public void setApps(List<AppInfo> list) {
        this.apps = list;
    }

    public List<AppInfo> getApps() {
        return this.apps;
    }

    public void setVpnApps(List<AppInfo> list) {
        this.vpnApps = list;
    }

    public List<AppInfo> getVpnApps() {
        return vpnApps;
    }

    public void clearCheckResults() {
        if (checkResults != null) {
            checkResults.clear();
        }
    }

    /**
     * Example: check_174 true, check_ip_api false and check_register true log app_1_active_succ_2
     * with check_174 "true" and check_ip_api "false". Any later put while the size is still three,
     * even of an existing key, logs again; clearCheckResults starts a new round.
     */
    public synchronized void recordCheck(Context context, String key, boolean result) {
        if (checkResults == null) {
            checkResults = new HashMap<>();
        }
        checkResults.put(key, result);
        // Report once all three checks have reported a result
        if (checkResults.size() == 3) {
            if (context != null) {
                try {
                    // If check_register is missing, unboxing null throws and the empty catch below
                    // drops the report silently.
                    boolean registered = checkResults.get("check_register");
                    Map<String, String> map = new HashMap<>();
                    map.put("check_174", String.valueOf(checkResults.get("check_174")));
                    map.put("check_ip_api", String.valueOf(checkResults.get("check_ip_api")));
                    if (registered) {
                        AppStatReporter.logEvent(context, "app_1_active_succ_2", map);
                    } else {
                        AppStatReporter.logEvent(context, "app_1_active_fail_2", map);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Acts only while a singleton exists; afterwards this object's lists are null, so getApps and
     * getVpnApps return null through any kept reference.
     */
    public void release() {
        if (instance != null) {
            context = null;
            instance = null;
            if (checkResults != null) {
                checkResults.clear();
                checkResults = null;
            }
            if (apps != null) {
                apps.clear();
                apps = null;
            }
            if (vpnApps != null) {
                vpnApps.clear();
                vpnApps = null;
            }
        }
    }
}
