/*
 * Checks the event names and parameters that AppStatReporter logs. They are read back from
 * FlurryAgent's recorded events after Analytics.init. Each call is checked right after it is made,
 * because last() sees only the newest event.
 */
package com.veltazo.greatsignal.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.selbelix.lib.stat.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStatReporterTest {

    @Test
    public void connectionEventsCarryTheirOwnBucketsAndReasons() {
        Application app = RuntimeEnvironment.getApplication();
        Analytics.init(app);

        // The arguments 60 and 0 must produce the vpn_3 connect-end event with the speed bucket
        // 0~5 kb/s.
        AppStatReporter.logConnectEnd(app, 60, 0);
        assertEquals("vpn_3_connect_end_speed", last().name);
        assertEquals("0~5 kb/s", last().params.get("speed"));

        AppStatReporter.logConnectFail(app, "timeout");
        assertEquals("vpn_0_connect_fail", last().name);
        assertEquals("timeout", last().params.get("reason"));

        // 20 s with 50% lost.
        AppStatReporter.logRecvLost(app, null, 20, 50);
        assertEquals("vpn_3_recv_lost_40_50", last().name);
        assertEquals("10_30s", last().params.get("recv_lost"));

        AppStatReporter.logSendLost(app, null, 20, 50);
        assertEquals("vpn_3_send_lost_40_50", last().name);
        assertEquals("10_30s", last().params.get("send_lost"));
    }

    /**
     * Returns the newest recorded event. If nothing has been logged yet, get(-1) throws.
     */
    private static FlurryAgent.Event last() {
        List<FlurryAgent.Event> events = FlurryAgent.getEvents();
        return events.get(events.size() - 1);
    }
}
