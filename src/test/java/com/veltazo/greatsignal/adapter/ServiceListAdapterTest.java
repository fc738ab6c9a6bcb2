/*
 * Checks how ServiceListAdapter.ServerComparator orders servers and which server
 * ServerSelector.pickBestServer picks. Every server is built by the server helper below with a
 * single UDP port. For two equal servers the comparator must give 0 in both directions. A measured
 * ping of zero must count as a real ping, so that server ranks ahead of one whose UDP port list is
 * null.
 */
package com.veltazo.greatsignal.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.lib.model.Ping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceListAdapterTest {

    @Test
    public void serversCompareTheSameBothWays() {
        ServiceListAdapter.ServerComparator comparator = new ServiceListAdapter.ServerComparator();
        Server us1 = server("us", 30);
        Server us2 = server("us", 30);
        Server de = server("de", 30);

        assertEquals(0, comparator.compare(us1, us2));
        assertEquals(0, comparator.compare(us2, us1));
        // The ping is the same but the country differs, and the comparator must not call these
        // equal. The test expects exactly -1 and exactly 1, not just any negative or positive
        // number, and the reversed call must give the opposite value.
        assertEquals(-1, comparator.compare(us1, de));
        assertEquals(1, comparator.compare(de, us1));
    }

    @Test
    public void aZeroPingIsAKnownPing() {
        ServiceListAdapter.ServerComparator comparator = new ServiceListAdapter.ServerComparator();
        Server zero = server("de", 0);
        Server unpinged = server("jp", 0);
        // A null UDP port list marks a server that no ping reached. Even with a ping of zero, the
        // server that has a port must still come first.
        unpinged.setUdps(null);
        assertEquals(-1, comparator.compare(zero, unpinged));
        assertEquals(1, comparator.compare(unpinged, zero));

        // A connect takes the port that answered at once, not one that no ping reached.
        ServiceListResponse list = new ServiceListResponse();
        // jp carries Ping.INVALID_PING, de has 0 and sg has 5. Zero counts as a known ping and is
        // the lowest, so de must be picked over sg.
        list.setServer(Arrays.asList(server("jp", Ping.INVALID_PING), server("de", 0), server("sg", 5)));
        assertEquals("de", ServerSelector.pickBestServer(list, false).server.getCountry());
    }

    /**
     * Builds a server with one UDP port, 20001, whose measured ping is the given value. No TCP
     * ports are set.
     */
    private static Server server(String country, int ping) {
        Ping.Port port = new Ping.Port(20001);
        port.ping = ping;
        Server server = new Server();
        server.setCountry(country);
        server.setUdps(Collections.singletonList(port));
        return server;
    }
}
