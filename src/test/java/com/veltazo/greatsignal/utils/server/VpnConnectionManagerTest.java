/*
 * Checks VpnConnectionManager on a fresh singleton in each test. Clearing instance before and
 * after every test makes getInstance build a new manager. The tests cover three things: ping
 * validity and a server list filled after the manager starts, a sync that pings UDP ports when the
 * list has no TCP ports, and an empty remote list that gives no list and is not written to the
 * cache. Tests that change the signal address or empty the remote config reload the defaults in
 * finally, so later tests start from the usual config.
 */
package com.veltazo.greatsignal.utils.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshManager() throws Exception {
        // Lets the load begun by the app's start finish first, so that it writes no cache later.
        VpnConnectionManager started = VpnConnectionManager.getInstance();
        ServiceListResponse before = started.getServiceList();
        // Waits, with 3000 as the limit, for the list to differ from the one held when the test
        // began. This keeps the earlier load's cache write from landing in the middle of a test.
        MainLooperWait.until(() -> started.getServiceList() != before, 3000);
        // The next getInstance builds a new manager that holds nothing from the earlier one.
        VpnConnectionManager.instance = null;
    }

    @After
    public void dropManager() {
        VpnConnectionManager.instance = null;
    }

    @Test
    public void withoutAServerThereIsNoValidPingAndAnEmptyServerListFillsLater() {
        VpnConnectionManager manager = VpnConnectionManager.getInstance();
        // A saved ping-success time on its own must not count as a valid ping while the manager
        // has no server.
        PreferenceStore.savePingSuccTime(app);

        assertFalse(manager.hasValidPing());
        assertTrue(manager.getServerList().isEmpty());
        // Turns the remote config's service list JSON into the response type the manager holds.
        ServiceListResponse list = JsonUtil.fromJson(AdConfigManager.getInstance().getServiceList().toString(), ServiceListResponse.class);
        manager.setServiceList(list);
        assertFalse(manager.getServerList().isEmpty());
    }

    @Test
    public void aSyncPingsTheUdpPortsOfAListWithoutTcpPorts() throws Exception {
        // The assertions below expect every listed server's first UDP port to answer with a ping
        // above zero once StandInServer.start has run.
        StandInServer.start();
        JSONObject udpOnly = new JSONObject(AdConfigManager.getInstance().getServiceList().toString());
        // Removing the tcp array from config leaves servers that have only UDP ports.
        udpOnly.getJSONObject("config").remove("tcp");
        VpnConnectionManager manager = VpnConnectionManager.getInstance();
        manager.setServiceList(JsonUtil.fromJson(udpOnly.toString(), ServiceListResponse.class));
        // The fetch fails, so the sync pings the list it has.
        shadowOf(Looper.getMainLooper()).idle();
        AdConfigManager.getInstance().getSignalUrl2().put("default", "http://127.0.0.1:1/");
        try {
            // run() is called directly on the test thread, so the sync has finished by the time it
            // returns.
            new ServiceSyncThread(app, false).run();
        } finally {
            AdConfigManager.getInstance().init(R.xml.remote_config_defaults, 0);
        }

        for (Server server : manager.getServiceList().getServer()) {
            // The server's IP is the failure message, so a failing check names the server whose
            // first UDP port got no ping.
            assertTrue(server.getIp(), server.getUdps().get(0).ping > 0);
        }
    }

    @Test
    public void anEmptyRemoteServiceListIsNoListAndIsNotCached() throws Exception {
        // The file is deleted first, so any cache read later must have been written during this
        // test.
        File cache = new File(app.getFilesDir(), "cache_services");
        cache.delete();
        JSONObject remote = AdConfigManager.getInstance().getServiceList();
        // Empties the shared remote service-list object in place, one key at a time, so the
        // manager sees an empty object. The finally block reloads the defaults.
        while (remote.length() > 0) {
            remote.remove(remote.keys().next());
        }
        try {
            VpnConnectionManager manager = VpnConnectionManager.getInstance();
            manager.loadAdServices();
            // The list is expected to stay null here. The wait gives the load up to 1000 to set
            // one before the checks below run.
            MainLooperWait.until(() -> manager.getServiceList() != null, 1000);

            assertNull(manager.getServiceList());
            // The empty remote list must not have been written to the cache as {}.
            assertNotEquals("{}", SignalUtils.readServicesCache(app));
        } finally {
            AdConfigManager.getInstance().init(R.xml.remote_config_defaults, 0);
        }
    }
}
