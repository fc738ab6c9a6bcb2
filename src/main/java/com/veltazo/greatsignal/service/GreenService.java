/*
 * Extends the library's SignalService to record traffic when the tunnel closes and to log
 * revocations. onCreate sets the static instance and the network and traffic-database helpers.
 * close saves the stat counters as one Traffics row before handing off to the superclass, then
 * clears the instance. onRevoke logs an interruption only if the state was CONNECTED, then passes
 * the revoke to the superclass.
 */
package com.veltazo.greatsignal.service;

import android.content.Context;

import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.db.dao.TrafficQueryHandler;
import com.veltazo.greatsignal.db.model.Traffics;
import com.veltazo.greatsignal.utils.NetworkHelper;
import com.veltazo.greatsignal.utils.TrafficUtils;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

public class GreenService extends SignalService {
    private static final String TAG = GreenService.class.getSimpleName();
    private static GreenService instance;

    private Context context;
    private TrafficQueryHandler trafficDatabase;
    private NetworkHelper networkChecker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.context = this;
        networkChecker = new NetworkHelper(context);
        trafficDatabase = new TrafficQueryHandler(context, null);
    }

    @Override
    protected void close() {
        // Saving depends on instance being set, so a close after it has been cleared stores
        // nothing.
        if (getInstance() != null) saveTraffic();
        super.close();
        if (instance != null) instance = null;
    }

    @Override
    public void onRevoke() {
        if (VpnConnectionManager.getInstance().getState() == ConnectionState.CONNECTED) {
            AppStatReporter.logVpnInterrupted(this, true);
        }
        super.onRevoke();
    }

    private void saveTraffic() {
        // Nothing is saved while a connection is still being made.
        if (VpnConnectionManager.getInstance().getState() == ConnectionState.CONNECTING) return;
        int[] info = SignalHelper.getInstance().getStat();
        if (info != null && info.length >= 2 && trafficDatabase != null && networkChecker != null) {
            // A row is stored only if either counter is above zero. info[1] then info[0] are
            // passed, the same order AppService uses for received and sent bytes.
            if (info[0] > 0 || info[1] > 0) {
                Traffics item = TrafficUtils.createTrafficRecord(
                        context, networkChecker.getNetworkType(), info[1], info[0]);
                trafficDatabase.insertTraffic(item);
            }
        }
    }
}
