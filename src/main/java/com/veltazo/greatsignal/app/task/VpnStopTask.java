/*
 * Asks SignalHelper to stop the VPN, then polls SignalService.isConnected once a second until it
 * reports false.
 */
package com.veltazo.greatsignal.app.task;

import android.os.SystemClock;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

public class VpnStopTask extends BackgroundTask {
    @Override
    public Object doInBackground() {
        return stopVpn();
    }

    private boolean stopVpn() {
        // The result is always true, so the listener gets onResult. Any Throwable ends the wait
        // early but still yields true.
        try {
            SignalHelper.getInstance().stopVpn();
            while (true) {
                if (!SignalService.isConnected()) {
                    break;
                }
                SystemClock.sleep(1000);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }
}
