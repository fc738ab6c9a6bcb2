package com.veltazo.greatsignal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.adapter.AppListAdapter;
import com.veltazo.greatsignal.app.AppManager;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.model.AppInfo;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.base.BaseActivity;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.greatsignal.widget.LinearLayoutColorDivider;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;
import com.veltazo.greatsignal.widget.dialog.ApplyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The per-app VPN switches. A switched-off app (app_switch status 1) is left out of the tunnel
 * from the next connect on.
 */
public class AppListActivity extends BaseActivity {

    // Packages whose switch now differs from when the screen opened, package name to package
    // name. The adapter toggles an entry on every tap, so a second tap takes the change back.
    public static Map<String, String> selectedApps = new HashMap<>();

    private AppListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        setupToolbar();
        selectedApps.clear();

        RecyclerView appList = (RecyclerView) findViewById(R.id.app_list);
        appList.setLayoutManager(new LinearLayoutManager(context));
        appList.addItemDecoration(new LinearLayoutColorDivider(getResources(), R.color.color_divider_light_gray, 1, LinearLayoutManager.VERTICAL));
        adapter = new AppListAdapter(context, null);
        appList.setAdapter(adapter);
        loadApps();
        AppStatReporter.logVpnSetting(context);
    }

    // Apps are cached in AppManager; the package query runs only when the cache is empty.
    private void loadApps() {
        List<AppInfo> vpnApps = AppManager.peekInstance().getVpnApps();
        if (vpnApps != null && vpnApps.size() > 0) {
            adapter.updateApps(vpnApps);
            return;
        }
        BackgroundTask task = new QueryAppsTask(getApplicationContext());
        task.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object result) {
                List<AppInfo> list = (List<AppInfo>) result;
                AppManager.peekInstance().setVpnApps(list);
                adapter.updateApps(list);
            }

            @Override
            public void onError() {

            }
        });
        task.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * A change made while connected reaches the tunnel only with a new config, so the user is
     * asked whether to reconnect now. Either answer closes the screen.
     */
    private void exit() {
        final VpnConnectionManager manager = VpnConnectionManager.getInstance();
        if (selectedApps.isEmpty() || !manager.isConnected()) {
            finish();
            return;
        }
        ApplyDialog dialog = new ApplyDialog(context);
        dialog.setOnBtnClickListener(new DisconnectNativeAd.ButtonClickListener() {
            @Override
            public void onOk() {
                manager.onDisconnect(new BackgroundTask.TaskListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object result) {
                        manager.startVpn();
                    }

                    @Override
                    public void onError() {

                    }
                });
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        showDialog(context, dialog);
    }

    // Lists each app with a launcher entry once, by its first launcher activity.
    private static class QueryAppsTask extends BackgroundTask {
        private PackageManager packageManager;

        public QueryAppsTask(Context context) {
            this.packageManager = context.getPackageManager();
        }

        @Override
        public Object doInBackground() {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<AppInfo> apps = new ArrayList<>();
            Set<String> packages = new HashSet<>();
            for (ResolveInfo resInfo : packageManager.queryIntentActivities(intent, 0)) {
                if (!packages.add(resInfo.activityInfo.packageName)) {
                    continue;
                }
                AppInfo app = new AppInfo();
                app.setPackageName(resInfo.activityInfo.packageName);
                app.setActivityName(resInfo.activityInfo.name);
                app.setIcon(resInfo.activityInfo.loadIcon(packageManager));
                app.setAppName(resInfo.activityInfo.loadLabel(packageManager).toString());
                apps.add(app);
            }
            return apps;
        }
    }
}
