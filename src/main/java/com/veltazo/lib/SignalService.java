/*
 * A VpnService that, on start, runs one worker thread. The thread builds the tunnel from the
 * config held by SignalHelper and passes the tunnel's raw descriptor to native connect on that
 * same thread. When connect returns, the thread posts to the main-thread Handler to clear itself
 * and close the service. The static instance is set in onCreate and cleared in close; it lets
 * SignalHelper reach the service to protect sockets and lets isConnected check for a live tunnel
 * thread.
 */
package com.veltazo.lib;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.veltazo.lib.model.VpnConfig;

public class SignalService extends VpnService {
    private static String TAG = "SignalService";

    private VpnThread _thread;
    private Handler _handler;

    private static SignalService _instance = null;

    public static SignalService getInstance() {
        return _instance;
    }

    /**
     * True only while the service exists and its worker thread is still running.
     */
    public static boolean isConnected() {
        return (SignalService._instance != null &&
                SignalService._instance._thread != null &&
                SignalService._instance._thread.isAlive());
    }

    @Override
    public void onCreate() {
        _instance = this;
        // Built in onCreate on the main thread, so cleanup posted by the worker runs on the thread
        // that also reads _thread in onStartCommand.
        _handler = new Handler();
        _thread = null;

        super.onCreate();
    }

    @Override
    public void onRevoke() {
        close();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * The instance check makes the disconnect and stopSelf run once, even when revoke, destroy and
     * thread exit all call close.
     */
    protected void close() {
        if (_instance != null) {
            SignalHelper.getInstance().disconnect();
            _instance = null;

            this.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while a worker exists do not start a second tunnel.
        if (_thread == null) {
            _thread = new VpnThread();
            _thread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class VpnThread extends Thread {

        @Override
        public void run() {
            loop();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _thread = null;
                    close();
                }
            });

        }

        private void loop() {
            Intent intent = VpnService.prepare(SignalService.this);
            // Returns without a tunnel when consent is missing or no config was stored; run still
            // posts the cleanup, which stops the service.
            if (intent != null) {
                return;
            }

            VpnConfig config = SignalHelper.getInstance().getVpnConfig();
            if (config == null) {
                return;
            }

            Builder builder = new Builder();
            builder.setConfigureIntent(config.configIntent);
            builder.setMtu(config.mtu);
            builder.setSession(config.sessionName);
            // A fixed private interface address with prefix 24 and a default route send all
            // traffic into the tunnel.
            builder.addAddress("172.16.0.1", 24);
            builder.addRoute("0.0.0.0", 0);
            if (config.dnsServers != null) {
                for (String dns : config.dnsServers) {
                    builder.addDnsServer(dns);
                }
            }

            // addDisallowedApplication needs API 21. Each package is tried separately, so an
            // unknown name is logged and skipped without stopping the rest.
            if (config.blackList != null && Build.VERSION.SDK_INT >= 21) {
                for (String blackItem : config.blackList) {
                    try {
                        builder.addDisallowedApplication(blackItem);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }

            try {
                ParcelFileDescriptor fd = builder.establish();
                // detachFd passes ownership of the descriptor to the native side, so the later
                // fd.close() does not close the tunnel descriptor.
                int fdNum = fd.detachFd();

                SignalHelper.getInstance().connect(fdNum, config.proto, config.host, config.key, config.port, config.userId, config.userToken);
                fd.close();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }
}
