package com.veltazo.greatsignal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.adapter.ServiceListAdapter;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.ConnectedTimeInfo;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.base.BaseActivity;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.service.AppService;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.greatsignal.utils.server.VpnStatusListener;
import com.veltazo.greatsignal.widget.SignalView;
import com.veltazo.greatsignal.widget.TimeView;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

/**
 * The home screen, opened by the launcher and by the traffic notification.
 */
public class MainActivity extends BaseActivity implements VpnStatusListener {
    private static final int REQUEST_VPN_PREPARE = 1;
    // Checks, one a second, before a tunnel that is not up counts as failed.
    private static final int TUNNEL_CHECKS = 15;

    private VpnConnectionManager manager;
    private SignalView signalView;
    private FrameLayout adContainer;
    private TimeView timeView;
    private Button connectButton;
    private ServiceListAdapter serviceListAdapter;
    private int connectedSeconds;
    private int tunnelChecks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initAdsAndStats();
        manager = VpnConnectionManager.getInstance();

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
                    disconnect(null);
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

        IntentFilter filter = new IntentFilter(ServiceSyncThread.class.getName());
        filter.addAction(AppService.class.getName());
        registerReceiver(receiver, filter);
        SignalUtils.refreshServerListIfNeeded(this, true);

        manager.addListener(this);
        // A screen opened again goes on with the connection it finds.
        if (manager.getState() == ConnectionState.CONNECTED) {
            timeView.start();
        } else if (manager.getState() == ConnectionState.CONNECTING) {
            handler.postDelayed(tunnelCheck, 1000);
        }
        showState();
    }

    @Override
    public void releaseResources() {
        manager.removeListener(this);
        unregisterReceiver(receiver);
        timeView.stop();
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
        timeView.start();
    }

    // Not connected yet: start the tunnel and wait for it to come up.
    @Override
    public void onIdle() {
        AppStatReporter.logVpnConnectStart(context);
        startService(new Intent(context, AppService.class));
        manager.setState(ConnectionState.CONNECTING);
        manager.buildConfig();
        manager.startVpn2();
        signalView.start();
        tunnelChecks = 0;
        handler.postDelayed(tunnelCheck, 1000);
    }

    @Override
    public void onServerChanged() {
        serviceListAdapter.notifyDataSetChanged();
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
                signalView.requestStop();
                onConnected();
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
        }
        manager.setState(ConnectionState.IDLE);
        timeView.stop();
        PreferenceStore.saveUnexpKill(context, null);
        signalView.requestStop();
        manager.onDisconnect(listener);
    }

    /**
     * The row's server with its best port is what the next connect uses; a live connection is
     * made again to it.
     */
    private void pickServer(Server server) {
        for (VpnServer vpnServer : manager.getServerList()) {
            if (TextUtils.equals(vpnServer.server.getIp(), server.getIp())) {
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
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), AppService.class.getName())) {
                // AppService found the tunnel gone and did not start it again.
                disconnect(null);
            } else {
                serviceListAdapter.updateServices(manager.getServiceList());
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
