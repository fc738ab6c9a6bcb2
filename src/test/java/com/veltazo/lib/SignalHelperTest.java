/*
 * Checks SignalHelper's port pinging and the VPN tunnel that SignalService brings up, against
 * servers started by StandInServer before each test. testPing fills each Ping's UDP and then TCP
 * ports with a time and a loss percentage. The tunnel test starts the service through startVpn and
 * waits for received bytes. It then checks the session record the server stored and stops the
 * tunnel.
 */
package com.veltazo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.lib.model.Ping;
import com.veltazo.lib.model.VpnConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalHelperTest {

    @Before
    public void startServers() throws Exception {
        // This runs before each test so that both tests find the servers listening.
        StandInServer.start();
    }

    @Test
    public void testPingFillsEachServersUdpThenTcpPorts() {
        // 127.0.0.9 is no listed server, and 20003 is no port of any.
        Ping listed = new Ping("127.0.0.2", "k-us-1", new int[]{20001, 20003}, new int[]{20002});
        Ping unlisted = new Ping("127.0.0.9", "k-none", new int[]{20001, 20003}, new int[]{20002});
        SignalHelper.getInstance().testPing(Arrays.asList(listed, unlisted), 3);

        List<String> results = new ArrayList<>();
        for (Ping ping : Arrays.asList(listed, unlisted)) {
            // UDP ports first, then TCP, to match the expected list. For each server the order is
            // 20001, 20003, then 20002.
            List<Ping.Port> ports = new ArrayList<>(ping.udps);
            ports.addAll(ping.tcps);
            for (Ping.Port port : ports) {
                // A measured ping varies from run to run, so any positive value becomes up. A
                // failed port keeps its exact value.
                results.add((port.ping > 0 ? "up" : String.valueOf(port.ping)) + "/" + port.lost);
            }
        }
        // Six entries in all: three ports for each of the two pings, listed first and unlisted
        // second.
        assertEquals(Arrays.asList("up/0", "-1/100", "up/0", "-1/100", "-1/100", "-1/100"), results);
    }

    @Test
    public void serviceBringsTheTunnelUpCountsBytesAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnConfig config = new VpnConfig();
        config.host = "127.0.0.3";
        config.key = "k-de-1";
        config.port = 20001;
        config.proto = VpnConfig.PROTO_UDP;
        config.mtu = 1400;
        config.sessionName = "test";
        config.userId = 7;
        config.userToken = 77;
        config.dnsServers.add("127.0.0.1");
        SignalHelper helper = SignalHelper.getInstance();
        // The user has consented to the VPN.
        ShadowVpnService.setPrepareResult(null);
        // With consent given, startVpn must return null and must have asked to start
        // SignalService. That intent is then handed to a Robolectric service controller, which
        // creates and starts the service.
        assertNull(helper.startVpn(app, config, SignalService.class));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SignalService.class, started).create().startCommand(0, 1);

        // Index 1 of getStat counts received bytes and index 0 counts sent bytes, the same way the
        // device traffic counters read them. Waiting for received bytes shows that data has come
        // back through the tunnel.
        MainLooperWait.until(() -> helper.getStat()[1] != 0, 5000);
        assertTrue(SignalService.isConnected());
        assertFalse(helper.isConnecting());
        assertTrue(helper.getStat()[0] > 0);
        // The stored session must hold the config's host, port, user id, user token and key, in
        // exactly this field order.
        assertTrue(StandInServer.stored("session").contains(
                "{\"server\":\"127.0.0.3\",\"port\":20001,\"user_id\":7,\"user_token\":77,\"key\":\"k-de-1\"}"));

        helper.stopVpn();
        // Stopping also finishes later, so the test waits for isConnected to turn false, with 5000
        // as the limit.
        MainLooperWait.until(() -> !SignalService.isConnected(), 5000);
        assertFalse(SignalService.isConnected());
    }
}
