package stub;

import android.net.TrafficStats;

import com.veltazo.lib.SignalHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's traffic counters: the bytes this device moves are the tunnel
 * stand-in's, received and sent.
 */
@Implements(TrafficStats.class)
public class ShadowDeviceTraffic {
    @Implementation
    protected static long getTotalRxBytes() {
        return SignalHelper.getInstance().getStat()[1];
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return SignalHelper.getInstance().getStat()[0];
    }
}
