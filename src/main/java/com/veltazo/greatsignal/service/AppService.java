/*
 * Runs a sticky background service that watches the VPN tunnel about once a second on a
 * MonitorThread and acts through a Handler on the service's creating thread. A receiver for screen
 * and VPN-state broadcasts toggles the shared screenOn flag and starts the monitor. startMonitor
 * and stopMonitor coordinate with the thread through the static running flag and the monitorThread
 * field. Every fifth tick the thread checks whether the tunnel dropped and posts message 201 to
 * restart or 302 to go idle. While the screen is on it refreshes the traffic notification; every
 * fifteenth tick it compares received bytes and may probe the server, then post 301 to switch UDP
 * port.
 */
package com.veltazo.greatsignal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.net.check.HttpClient;
import com.veltazo.greatsignal.utils.LogUtil;
import com.veltazo.greatsignal.utils.NetworkHelper;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.TrafficNotification;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppService extends Service {
    private static final String TAG = AppService.class.getSimpleName();
    /**
     * Broadcast action that makes the screen receiver call startMonitor.
     */
    private static final String VPN_STATE_CHANGE = "com.veltazo.greatsignal.vpn_status_change";
    /**
     * Set in onCreate; getInstance returns null until a service has been created.
     */
    private static AppService instance;
    /**
     * Static and volatile, so the monitor thread sees the false written by stopMonitor on its next
     * loop check.
     */
    private static volatile boolean running = false;

    private Context context;
    /**
     * Starts true, so notification and traffic polling run before any screen broadcast arrives.
     * The receiver writes it on the main thread and the monitor thread reads it.
     */
    private AtomicBoolean screenOn = new AtomicBoolean(true);
    private ScreenReceiver screenReceiver;
    private VpnConnectionManager connectionManager;
    private NetworkHelper networkChecker;
    private TrafficNotification trafficNotification;
    /**
     * Volatile because the running thread compares itself with this field on every loop;
     * stopMonitor clears it to end that thread.
     */
    private volatile MonitorThread monitorThread;

    /**
     * Byte counts from the previous traffic check, both starting at 0. They are only updated when
     * a check reaches its end without an early return.
     */
    private volatile long lastRx;
    private volatile long lastTx;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        instance = this;
        this.screenReceiver = new ScreenReceiver();
        this.connectionManager = VpnConnectionManager.getInstance();
        this.networkChecker = new NetworkHelper(context);
        this.trafficNotification = TrafficNotification.getInstance();
        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF reach only receivers registered at runtime like
        // this one, not ones declared in the manifest.
        IntentFilter filter = new IntentFilter(TAG);
        filter.addAction(VPN_STATE_CHANGE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored and nothing starts here. Monitoring begins only when startMonitor
        // is called, for example through the VPN_STATE_CHANGE broadcast.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        stopMonitor();
    }

    public static AppService getInstance() {
        return instance;
    }

    /**
     * Starts at most one monitor thread; a call while monitorThread is set does nothing. The check
     * and assignment are not synchronized, and the receiver calls this on the main thread.
     */
    public void startMonitor() {
        if (this.monitorThread == null) {
            // Because running is set back to true here, an old thread must also check
            // monitorThread == this. After a quick stop and start it sees a different thread and
            // exits.
            running = true;
            monitorThread = new MonitorThread();
            monitorThread.start();
        }
    }

    /**
     * The thread is not interrupted. It exits when it next reads running or finds it is no longer
     * the monitor thread, up to a second later.
     */
    public void stopMonitor() {
        if (this.monitorThread != null) {
            running = false;
            monitorThread = null;
            TrafficNotification.getInstance().cancel();
        }
    }

    private void onScreenOn() {
        if (this.screenOn == null) this.screenOn = new AtomicBoolean();
        this.screenOn.set(true);
    }

    private void onScreenOff() {
        if (this.screenOn == null) this.screenOn = new AtomicBoolean();
        this.screenOn.set(false);
    }

    /**
     * Reports a drop when the manager says it is not connected, yet it still has a current server
     * and its state is still CONNECTED.
     */
    private boolean isTunnelDropped() {
        ConnectionState vpnState = connectionManager.getState();
        boolean dropped = false;
        if (!connectionManager.isConnected()) {
            if (connectionManager.getCurrentServer() != null && vpnState == ConnectionState.CONNECTED) {
                dropped = true;
            }
        }
        return dropped;
    }

    /**
     * Inner, non-static receiver so it can call the service's private methods. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            } else if (TextUtils.equals(action, VPN_STATE_CHANGE)) {
                startMonitor();
            }
        }
    }

    /**
     * seq counts ticks from 0. The drop check runs at seq 5, 10, 15 and so on. The traffic check
     * runs at 15, 30 and so on, but only if the screen is on at that tick; if it is off at 15, the
     * next chance is 30.
     */
    private class MonitorThread extends Thread {
        /**
         * Counts consecutive failed URL probes across traffic checks. It is reset to 0 on a
         * successful probe, on high traffic, on no reachable port, on any exception and after a
         * switch decision.
         */
        private volatile int failCount = 0;

        @Override
        public void run() {
            try {
                long seq = 0;
                // Exits when stopMonitor clears running or when a newer thread has replaced this
                // one.
                while (running && monitorThread == this) {
                    if (seq % 5 == 0 && seq > 0) {
                        if (isTunnelDropped()) {
                            // 201 restarts the VPN when no VPN interface is active and the network
                            // is up; otherwise 302 moves the state to IDLE.
                            boolean is_use_vpn = SignalUtils.isVpnActive();
                            if (!is_use_vpn && networkChecker.isConnected()) {
                                handler.obtainMessage(201).sendToTarget();
                            } else {
                                handler.obtainMessage(302).sendToTarget();
                            }
                        }
                    }
                    if (screenOn.get()) {
                        // The notification update is posted to the handler's thread instead of
                        // running on this worker thread.
                        handler.post(pollRunnable);
                        checkTraffic(seq);
                    }
                    Thread.sleep(1000);
                    seq++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when it has posted a port switch. It does nothing unless the state is
         * connected or idle, and it acts only every fifteenth tick. In the stats array, info[0] is
         * stored as sent bytes and info[1] as received bytes.
         */
        private boolean checkTraffic(long seq) {
            if (!connectionManager.isConnectedOrIdle()) return false;
            if (seq > 0 && seq % 15 == 0) {
                try {
                    int[] info = SignalHelper.getInstance().getStat();
                    if (info.length < 2) {
                        return false;
                    }
                    // Example: with lastRx 5,000,000 and info[1] 5,050,000, deltaRx is 50,000.
                    // That is under the 102,400-byte threshold, so the port check runs if the
                    // network is up. The first check compares against 0.
                    long deltaRx = info[1] - lastRx;
                    long deltaTx = info[0] - lastTx;
                    LogUtil.debug(TAG, "detect seq:" + seq + " ,_rx=" + lastRx + " ,_tx=" + lastTx + " ,deltaRx=" + deltaRx + " ,deltaTx=" + deltaTx + " , test failed count=" + this.failCount);
                    if (deltaRx < 100 * 1024 && networkChecker.isConnected()) {
                        List<Integer> ports = this.pingUdpPorts();
                        // No answering UDP port, or the port lists are not set: this round is
                        // abandoned and failCount is cleared.
                        if(ports == null || ports.size() == 0) {
                            this.failCount = 0;
                            return false;
                        }

                        // probeUrl raises failCount, so the second consecutive failed probe
                        // (counts 1, then 2) leads to a switch decision. lastRx and lastTx stay
                        // unchanged on these early returns, so the next delta spans the extra
                        // ticks.
                        if (!this.probeUrl()) {
                            if (this.failCount >= 2) {
                                this.failCount = 0;
                                // With two or more answering ports, the switch goes to the port
                                // after the current one.
                                if (ports.size() >= 2) {
                                    LogUtil.debug(TAG, "process 1");
                                    switchPort(pickNextPort(ports));
                                    return true;
                                } else if(ports.size() == 1 && ports.get(0) != connectionManager.getCurrentServer().port.port) {
                                    LogUtil.debug(TAG, "process 2");
                                    switchPort(ports.get(0));
                                    return true;
                                } else {
                                    LogUtil.debug(TAG, "no process");
                                    return false;
                                }
                            }
                            return false;
                        } else {
                            LogUtil.debug(TAG, "test url success");
                            this.failCount = 0;
                        }
                    } else {
                        this.failCount = 0;
                    }
                    lastRx = info[1];
                    lastTx = info[0];
                } catch (Exception e) {
                    this.failCount = 0;
                }
            }
            return false;
        }

        /**
         * Hands the port to the handler in arg1; message 301 reconnects on it.
         */
        private void switchPort(int port) {
            Message msg = handler.obtainMessage(301);
            msg.arg1 = port;
            msg.sendToTarget();
        }

        /**
         * Pings the current server's UDP and TCP ports and returns the UDP ports that answered.
         * Returns null unless both port lists are set.
         */
        private List<Integer> pingUdpPorts() {
            VpnServer currentServer = connectionManager.getCurrentServer();
            List<Integer> ports = null;
            List<Ping> pings = new ArrayList<>();
            String obfuscation_key = connectionManager.getObfuscationKey();
            if (connectionManager.getUdpPorts() != null && connectionManager.getTcpPorts() != null) {
                pings.add(new Ping(currentServer.server.getIp(), obfuscation_key, connectionManager.getUdpPorts(), connectionManager.getTcpPorts()));
                // The reachable ports are read from the same Ping object after testPing returns.
                SignalHelper.getInstance().testPing(pings, 2);
                ports = this.extractReachablePorts(pings.get(0));
            }
            return ports;
        }

        /**
         * Fetches hello.txt from port 81 of the current server. It passes only when the body is
         * exactly "signal!\n"; any other body or any exception counts as a failure and increments
         * failCount.
         */
        private boolean probeUrl() {
            boolean passed = true;
            try {
                String url = String.format(Locale.US, "http://%s:81/hello.txt", connectionManager.getCurrentServer().server.getIp());
                String body = HttpClient.getInstance().get(url, null);
                if (TextUtils.equals(body, "signal!\n")) {
                    this.failCount = 0;
                } else {
                    ++this.failCount;
                    passed = false;
                }
            } catch (Exception e) {
                ++this.failCount;
                passed = false;
            }
            return passed;
        }

        /**
         * Returns the port after the current one in list order, wrapping to the first. Example:
         * for ports [1000, 2000, 3000] with current 3000, index becomes 3, past the end, so the
         * result is 1000. If the current port is absent, index goes from 0 to 1 and the result is
         * 2000.
         */
        private int pickNextPort(List<Integer> ports) {
            VpnServer currentServer = connectionManager.getCurrentServer();
            int index = 0;
            for (int i = 0; i < ports.size(); i++) {
                if (currentServer.port.port == ports.get(i)) {
                    index = i;
                    break;
                }
            }
            ++index;
            return ports.get(index <= ports.size() - 1 ? index : 0);
        }

        /**
         * A port is kept when its ping is zero or more, so ports with a negative ping are dropped.
         */
        private List<Integer> extractReachablePorts(Ping ping) {
            List<Integer> reachablePorts = new ArrayList<>();
            for (int i = 0; i < ping.udps.size(); i++) {
                Ping.Port port = ping.udps.get(i);
                if (port.ping >= 0) {
                    reachablePorts.add(port.port);
                }
            }
            return reachablePorts;
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * service, so these actions run there rather than on the monitor thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Restarts the VPN and logs an interruption reconnect.
                case 201:
                    connectionManager.startVpn();
                    AppStatReporter.logInterruptReconnect(context);
                    break;
                // Reconnects on the port carried in arg1 and logs the reconnect.
                case 301:
                    connectionManager.reconnectWithPort(msg.arg1);
                    AppStatReporter.logIntelReconnect(context);
                    break;
                // Marks the connection IDLE and broadcasts an intent whose action is the fully
                // qualified class name.
                case 302:
                    connectionManager.setState(ConnectionState.IDLE);
                    Intent intent = new Intent(AppService.class.getName());
                    sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Posted once per tick while the screen is on, and skipped if the notification helper is not
     * yet set.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (trafficNotification != null) trafficNotification.update();
        }
    };
}
