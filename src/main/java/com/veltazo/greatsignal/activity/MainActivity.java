package com.veltazo.greatsignal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.AdEventListener;
import com.selbelix.library.ad.base.NativeAdBase;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.adapter.ServiceListAdapter;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.ConnectedTimeInfo;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.app.task.ServerPinger;
import com.veltazo.greatsignal.base.BaseActivity;
import com.veltazo.greatsignal.net.check.PortCheckThread;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.net.check.UpdateCheckThread;
import com.veltazo.greatsignal.net.response.CheckUpdateResponse;
import com.veltazo.greatsignal.receiver.SignalReceiver;
import com.veltazo.greatsignal.service.AppService;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.RateManager;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.reward.RewardCallback;
import com.veltazo.greatsignal.utils.reward.RewardDialogController;
import com.veltazo.greatsignal.utils.reward.RewardHelper;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.greatsignal.utils.server.VpnStatusListener;
import com.veltazo.greatsignal.widget.ActionBarToggleMenuIcon;
import com.veltazo.greatsignal.widget.LightPointView;
import com.veltazo.greatsignal.widget.ProgressWheel;
import com.veltazo.greatsignal.widget.SignalIcon;
import com.veltazo.greatsignal.widget.SignalView;
import com.veltazo.greatsignal.widget.SplashSignalView;
import com.veltazo.greatsignal.widget.TimeView;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;
import com.veltazo.greatsignal.widget.dialog.ContainerDialog;
import com.veltazo.greatsignal.widget.dialog.NoNetworkDialog;
import com.veltazo.greatsignal.widget.dialog.RateUsDialog;
import com.veltazo.greatsignal.widget.dialog.UpdateDialog;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import java.io.File;
import java.util.List;

/**
 * The home screen, opened by the launcher and by the traffic notification.
 */
public class MainActivity extends BaseActivity implements VpnStatusListener, View.OnClickListener, TickListener {
    private static final int REQUEST_VPN_PREPARE = 1;
    // Checks, one a second, before a tunnel that is not up counts as failed.
    private static final int TUNNEL_CHECKS = 15;

    private VpnConnectionManager manager;
    private SignalView signalView;
    private FrameLayout adContainer;
    private TimeView timeView;
    private Button connectButton;
    private ServiceListAdapter serviceListAdapter;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private TextView premiumText;
    private SplashSignalView splashSignalView;
    private ProgressWheel progressWheel;
    private SignalIcon signalIcon;
    private int connectedSeconds;
    private int tunnelChecks;
    private RewardDialogController rewardController;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initAdsAndStats();
        manager = VpnConnectionManager.getInstance();

        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.label_menu, R.string.label_menu);
        drawerLayout.addDrawerListener(drawerToggle);
        premiumText = findViewById(R.id.premium_text);
        setClickListeners(this, findViewById(R.id.menu_vip), findViewById(R.id.menu_invite),
                findViewById(R.id.menu_apps), findViewById(R.id.menu_feedback), findViewById(R.id.menu_rate));
        CompoundButton netSpeedSwitch = findViewById(R.id.menu_net_speed);
        netSpeedSwitch.setChecked(PreferenceStore.isShowNetSpeedNotification(context));
        netSpeedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.saveShowNetSpeedNotification(context, isChecked);
            }
        });

        ((LightPointView) findViewById(R.id.light_point_view)).refreshPoints();
        splashSignalView = findViewById(R.id.splash_signal_view);
        progressWheel = findViewById(R.id.progress_wheel);
        progressWheel.setTickListener(this);
        signalIcon = findViewById(R.id.signal_icon);
        signalView = findViewById(R.id.signal_view);
        adContainer = findViewById(R.id.ad_container);
        signalView.setOnSizeChangeListener(new SignalView.OnSizeChangeListener() {
            @Override
            public void onSizeChanged() {
                // The ad container takes the room between the satellite and the radar.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
                params.topMargin = signalView.getAdContainerMarginTop();
                params.bottomMargin = signalView.getAdContainerMarginBottom();
                adContainer.setLayoutParams(params);
            }
        });
        signalView.setOnSignalFinishListener(new SignalView.OnSignalFinishListener() {
            @Override
            public void onSignalFinish() {
                showState();
            }
        });
        timeView = findViewById(R.id.time_view);
        timeView.setOnTimeViewListener(new TimeViewListener() {
            @Override
            public void progressChanged(int elapsedSeconds) {
                connectedSeconds = elapsedSeconds;
            }
        });
        connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manager.getState() == ConnectionState.CONNECTED) {
                    // With a disconnect ad, its dialog asks first.
                    if (!adHelper.canShowVpnDisconnectAd() || !adHelper.loadAd("vpn_disconnect", MainActivity.this)) {
                        disconnect(disconnectSuccAd);
                    }
                } else if (manager.getState() == ConnectionState.IDLE) {
                    manager.connect();
                }
            }
        });

        serviceListAdapter = new ServiceListAdapter(this);
        ListView serverList = findViewById(R.id.server_list);
        serverList.setAdapter(serviceListAdapter);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickServer((Server) serviceListAdapter.getItem(position));
            }
        });
        serviceListAdapter.updateServices(manager.getServiceList());
        serviceListAdapter.setRewardClickListener(new ServiceListAdapter.RewardClickListener() {
            @Override
            public void onRewardClick(int position) {
                showRewardDialog(1);
            }
        });

        IntentFilter filter = new IntentFilter(ServiceSyncThread.class.getName());
        filter.addAction(AppService.class.getName());
        filter.addAction(UpdateCheckThread.class.getName());
        registerReceiver(receiver, filter);
        AppStatReporter.logAppStart(context);
        if (SignalUtils.isDeviceFlagged(context)) {
            AppStatReporter.logUserVip(context);
        } else {
            AppStatReporter.logUserFree(context);
        }
        if (networkHelper.isConnected()) {
            AppStatReporter.logNetworkYes(context);
            SignalUtils.refreshServerListIfNeeded(this, true);
        } else {
            AppStatReporter.logNetworkNo(context);
            checkNetwork();
        }
        PreferenceStore.initInstallVersion(context);
        if (PreferenceStore.checkVersionUpdated(context)) {
            new RateManager(context).recordVersionInfo();
        }
        new UpdateCheckThread(context).start();
        if (!PreferenceStore.isCheckPort(context)) {
            new PortCheckThread(context).start();
        }

        manager.addListener(this);
        // A screen opened again goes on with the connection it finds.
        if (manager.getState() == ConnectionState.CONNECTED) {
            timeView.start();
        } else if (manager.getState() == ConnectionState.CONNECTING) {
            signalView.restart();
            handler.postDelayed(tunnelCheck, 1000);
        }
        showState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the invite screen or a video: the badge and the VIP time as they are now.
        showSidebar();
    }

    // After the first layout, so the ad container has its room.
    @Override
    public void onWindowReady() {
        if (adHelper.canShowStartAd()) {
            loadNativeAd("start_app");
        }
    }

    @Override
    public void releaseResources() {
        manager.removeListener(this);
        unregisterReceiver(receiver);
        timeView.stop();
        if (rewardController != null) {
            rewardController.close();
        }
        com.veltazo.greatsignal.utils.reward.AdManager.getInstance().release(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PREPARE && resultCode == RESULT_OK) {
            manager.connect();
        }
    }

    @Override
    public void onPrepare(Intent intent) {
        startActivityForResult(intent, REQUEST_VPN_PREPARE);
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
        manager.setState(ConnectionState.CONNECTED);
        // The flip starts the timer at its midpoint.
        timeView.playFlipAnimation(timeView.getWidth() / 2f, timeView.getHeight() / 2f);
    }

    // Not connected yet: start the tunnel and wait for it to come up.
    @Override
    public void onIdle() {
        AppStatReporter.logVpnConnectStart(context);
        startService(new Intent(context, AppService.class));
        manager.setState(ConnectionState.CONNECTING);
        manager.buildConfig();
        manager.startVpn();
        signalView.start();
        splashSignalView.start();
        tunnelChecks = 0;
        handler.postDelayed(tunnelCheck, 1000);
    }

    @Override
    public void onServerChanged() {
        serviceListAdapter.updateServices(manager.getServiceList());
    }

    @Override
    public void onStateChanged() {
        showState();
    }

    @Override
    public void onConnectionChanged(boolean enabled) {
        connectButton.setEnabled(enabled);
    }

    private Runnable tunnelCheck = new Runnable() {
        @Override
        public void run() {
            if (manager.getState() != ConnectionState.CONNECTING) {
                return;
            }
            if (SignalService.isConnected() && !SignalHelper.getInstance().isConnecting()) {
                // Saved so that a screen opened later shows the time since now.
                ConnectedTimeInfo timeInfo = new ConnectedTimeInfo();
                timeInfo.kill_time_millis = System.currentTimeMillis();
                PreferenceStore.saveUnexpKill(context, timeInfo);
                PreferenceStore.saveConnectResult(context, manager.getCurrentServer(), manager.getConnectStartTime(), true);
                AppStatReporter.logConnectSuccess(context, System.currentTimeMillis() - manager.getConnectStartTime(), 0);
                AppStatReporter.logConnectSuccessVip(context, SignalUtils.isDeviceFlagged(context));
                signalView.requestStop();
                onConnected();
                progressWheel.start();
                int connects = PreferenceStore.getConnectSuccTimes(context);
                if (adHelper.canShowVpnConnSuccAd(connects)) {
                    loadNativeAd("vpn_conn_succ");
                }
                if (new RateManager(context).shouldShowRate(connects)) {
                    showRateDialog(0);
                }
            } else if (++tunnelChecks < TUNNEL_CHECKS) {
                handler.postDelayed(this, 1000);
            } else {
                PreferenceStore.saveConnectResult(context, manager.getCurrentServer(), manager.getConnectStartTime(), false);
                AppStatReporter.logConnectFail(context, "timeout");
                disconnect(null);
            }
        }
    };

    /**
     * Idle at once, so AppService's monitor does not restart the tunnel being stopped; the
     * listener runs once the tunnel has ended.
     */
    private void disconnect(BackgroundTask.TaskListener listener) {
        if (manager.getState() == ConnectionState.CONNECTED) {
            int[] traffic = SignalHelper.getInstance().getStat();
            AppStatReporter.logConnectEnd(context, connectedSeconds, traffic[0] + traffic[1]);
            AppStatReporter.logConnectSpeed(context, manager.getCurrentServer(), connectedSeconds, traffic[0]);
        }
        manager.setState(ConnectionState.IDLE);
        timeView.stop();
        PreferenceStore.saveUnexpKill(context, null);
        signalView.requestStop();
        manager.onDisconnect(listener);
    }

    // A disconnect that the user asked for ends with the disconnect-success ad.
    private BackgroundTask.TaskListener disconnectSuccAd = new BackgroundTask.TaskListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(Object result) {
            if (adHelper.canShowVpnDisconnectSuccAd()) {
                loadNativeAd("vpn_disconnect_succ");
            }
        }

        @Override
        public void onError() {
        }
    };

    /**
     * The row's server with its best port is what the next connect uses; a live connection is
     * made again to it. A locked VIP row offers the video instead.
     */
    private void pickServer(Server server) {
        if (server.is_vip() && !SignalUtils.isDeviceFlagged(context)) {
            showRewardDialog(1);
            return;
        }
        for (VpnServer vpnServer : manager.getServerList()) {
            if (TextUtils.equals(vpnServer.server.getIp(), server.getIp())) {
                AppStatReporter.logUserChangeServer(context);
                if (server.is_vip()) {
                    AppStatReporter.logVipChangeServer(context);
                } else {
                    AppStatReporter.logFreeChangeServer(context);
                }
                manager.setProtocol(vpnServer.proto);
                manager.setCurrentServer(vpnServer);
                if (manager.getState() == ConnectionState.CONNECTED) {
                    disconnect(new BackgroundTask.TaskListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(Object result) {
                            manager.connect();
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
                return;
            }
        }
    }

    private void showState() {
        ConnectionState state = manager.getState();
        connectButton.setText(state == ConnectionState.CONNECTED ? R.string.label_state_disconnect
                : state == ConnectionState.CONNECTING ? R.string.label_state_connecting : R.string.label_state_connect);
        splashSignalView.setVisibility(state == ConnectionState.CONNECTING ? View.VISIBLE : View.GONE);
    }

    /**
     * The VIP time left, and the invite badge on the sidebar's toggle until the invite screen has
     * been seen.
     */
    private void showSidebar() {
        premiumText.setText(RewardHelper.getPremiumText(context));
        premiumText.setVisibility(SignalUtils.isDeviceFlagged(context) ? View.VISIBLE : View.GONE);
        drawerToggle.setDrawerArrowDrawable(PreferenceStore.isInviteIndicatorShow(context)
                ? new ActionBarToggleMenuIcon(toolbar.getContext(), BitmapFactory.decodeResource(getResources(), R.drawable.img_badge))
                : new DrawerArrowDrawable(toolbar.getContext()));
    }

    @Override
    public void onClick(View v) {
        drawerLayout.closeDrawers();
        switch (v.getId()) {
            case R.id.menu_vip:
                AppStatReporter.logSidebarView(context, PreferenceStore.isNewUserEligible(context), RewardHelper.getRemainingTime(context));
                showRewardDialog(0);
                break;
            case R.id.menu_invite:
                startActivity(new Intent(context, InviteActivity.class));
                break;
            case R.id.menu_apps:
                startActivity(new Intent(context, AppListActivity.class));
                break;
            case R.id.menu_feedback:
                startActivity(new Intent(context, FeedBackActivity.class));
                break;
            case R.id.menu_rate:
                showRateDialog(1);
                break;
        }
    }

    /**
     * The video offer: mode 0 from the sidebar, mode 1 from a VIP row. A reward unlocks the VIP
     * rows.
     */
    private void showRewardDialog(int mode) {
        rewardController = new RewardDialogController(this, mode);
        rewardController.setRewardCallback(new RewardCallback() {
            @Override
            public void onRewarded() {
                serviceListAdapter.refreshPremium();
                showSidebar();
            }

            @Override
            public void onDismissed() {
            }
        });
        rewardController.showAdDialog();
    }

    // Source 1 is the sidebar, 0 a connect.
    private void showRateDialog(int source) {
        RateUsDialog dialog = new RateUsDialog(context, source);
        dialog.setStarClickListener(new StarClickListener() {
            // One grade a tap: the store's second call, with 5, comes within the same tap.
            private boolean graded;

            @Override
            public void onStarSelected(int position, int source) {
                new RateManager(context).saveRateStar(position);
                if (!graded) {
                    graded = true;
                    AppStatReporter.logRatingGrade(context, position);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            graded = false;
                        }
                    });
                }
                AppStatReporter.logRatingSidebar(context, position, source);
            }
        });
        showDialog(context, dialog);
    }

    // The check mark of a new connection is drawn.
    @Override
    public void onTick() {
        signalIcon.restart();
    }

    /**
     * Hands the placement's loaded native ad to onNativeAdLoaded; while none is loaded, the first
     * of its ads to load does.
     */
    private void loadNativeAd(final String placement) {
        if (adHelper.loadAd(placement, this)) {
            return;
        }
        final List<AdBase> ads = AdManager.getUnloadedAds(placement);
        for (AdBase ad : ads) {
            ad.listener = new AdEventListener() {
                @Override
                public void onAdLoaded() {
                    for (AdBase ad : ads) {
                        ad.listener = null;
                    }
                    adHelper.loadAd(placement, MainActivity.this);
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdClicked() {
                }
            };
        }
    }

    @Override
    public void onNativeAdLoaded(NativeAdBase nativeAd) {
        super.onNativeAdLoaded(nativeAd);
        switch (nativeAd.getPlaceName()) {
            case "start_app":
                adHelper.showNativeAd(nativeAd, adContainer);
                break;
            case "vpn_conn_succ":
                adHelper.showConnectedNativeAd(nativeAd, adContainer);
                break;
            case "vpn_disconnect_succ":
                adHelper.showConnectedSuccNativeAd(nativeAd, adContainer);
                break;
            case "vpn_disconnect":
                final ContainerDialog dialog = new ContainerDialog(context);
                DisconnectNativeAd adView = new DisconnectNativeAd(context);
                adHelper.bindDisconnectAd(adView, nativeAd);
                adView.setAdChoices(nativeAd.getAdChoicesView());
                adView.setOnBtnClickListener(new DisconnectNativeAd.ButtonClickListener() {
                    @Override
                    public void onOk() {
                        dialog.dismiss();
                        disconnect(disconnectSuccAd);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.showContent(adView);
                showDialog(context, dialog);
                adHelper.reportAdResult(nativeAd.getPlaceName());
                break;
        }
    }

    // Below the lowest supported version the update shows even when switched off, without its
    // never-show row.
    private void showUpdate(CheckUpdateResponse update) {
        int version = DeviceInfo.getVersionCode(context);
        boolean forced = update != null && version < update.getApp_ver_min();
        if (update != null && update.getApp_ver_code() > version
                && (forced || !PreferenceStore.isUpdateSwitchShow(context))) {
            UpdateDialog dialog = new UpdateDialog(context, forced ? 2 : 1);
            dialog.setUpdateInfo(update);
            showDialog(context, dialog);
        }
    }

    /**
     * A referrer stored before the device was registered is sent now; a list without a server
     * that answered its ping leads to the network check.
     */
    private void onSyncFinished() {
        try {
            SignalReceiver.handleReferrer(context,
                    SignalUtils.decodeEncodedString(getFilesDir().getAbsolutePath() + File.separator + "referrer"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        VpnServer best = ServerSelector.pickBestServer(manager.getServiceList(), false);
        if (best == null || best.port.ping <= 0) {
            checkNetwork();
        }
    }

    private void checkNetwork() {
        AppStatReporter.logNetworkStart(context);
        ServerPinger pinger = new ServerPinger(context);
        pinger.setNetWorkStatusListener(new NetWorkStatusListener() {
            @Override
            public void onConnected() {
                AppStatReporter.logNetworkSucc(context);
                SignalUtils.refreshServerListIfNeeded(context, true);
            }

            @Override
            public void onFailed(String event, int code, String message) {
                AppStatReporter.logNetworkFail(context);
                NoNetworkDialog dialog = new NoNetworkDialog(context);
                dialog.setNetWorkListener(new NetworkListener() {
                    @Override
                    public void onExit() {
                        finish();
                    }

                    // The network settings were opened.
                    @Override
                    public void onSetting() {
                        checkNetwork();
                    }
                });
                showDialog(context, dialog);
            }
        });
        pinger.loadPingUrls();
        pinger.pingAll();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), AppService.class.getName())) {
                // AppService found the tunnel gone and did not start it again.
                disconnect(null);
            } else if (TextUtils.equals(intent.getAction(), UpdateCheckThread.class.getName())) {
                showUpdate(JsonUtil.fromJson(intent.getStringExtra("updates"), CheckUpdateResponse.class));
            } else {
                serviceListAdapter.updateServices(manager.getServiceList());
                onSyncFinished();
            }
        }
    };

    /**
     * Result of ServerPinger: a server answered, or none did ("conn_fail") or the ping was
     * stopped ("conn_cancel").
     */
    public interface NetWorkStatusListener {
        void onConnected();

        void onFailed(String event, int code, String message);
    }

    // The buttons of NoNetworkDialog.
    public interface NetworkListener {
        void onExit();

        void onSetting();
    }

    // The star picked in RateUsDialog, and where the dialog was opened from.
    public interface StarClickListener {
        void onStarSelected(int position, int source);
    }

    // Every tick of TimeView, and 0 when it resets.
    public interface TimeViewListener {
        void progressChanged(int elapsedSeconds);
    }
}
