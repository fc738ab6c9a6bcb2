package com.veltazo.greatsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.flurry.android.FlurryAgent;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.db.GreatSignalContract.TrafficVpnColumns;
import com.veltazo.greatsignal.net.check.PortCheckThread;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.net.response.RegisterDeviceResponse;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.service.GreenService;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.model.Ping;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.StandInServer;

/**
 * Server-list sync, a tunnel session and the port-scan report, run against the stand-in server,
 * native library and TUN device.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    private Context context;

    @Before
    public void startServersAndBindTheManager() throws Exception {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // The manager outlives a test's application: once the app start's loader has delivered,
        // a new manager is bound to this application and loads the list the same way.
        VpnConnectionManager started = VpnConnectionManager.getInstance();
        ServiceListResponse before = started.getServiceList();
        waitUntil(() -> started.getServiceList() != before, 5000);
        VpnConnectionManager.instance = null;
        VpnConnectionManager.getInstance().reloadServices();
        waitUntil(() -> VpnConnectionManager.getInstance().getServiceList() != null, 5000);
    }

    @After
    public void dropTheManager() {
        // Its synced, pinged list stays with this test.
        VpnConnectionManager.instance = null;
    }

    @Test
    public void firstSyncRegistersFetchesPingsAndCachesTheServerList() throws Exception {
        List<Intent> finished = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter(ServiceSyncThread.class.getName()));
        int events = FlurryAgent.getEvents().size();

        SignalUtils.refreshServerListIfNeeded(context, true);
        waitUntil(() -> !finished.isEmpty(), 10000);

        RegisterDeviceResponse registered = PreferenceStore.getRegisterInfo(context);
        assertNotNull(registered);
        JSONObject device = null;
        for (String record : StandInServer.stored("device")) {
            if (new JSONObject(record).getString("dev_id").equals(SignalUtils.getDeviceId(context))) {
                device = new JSONObject(record);
            }
        }
        assertEquals(registered.getDev_id(), device.getLong("auth_id"));
        assertEquals(registered.getDev_token(), device.getLong("auth_token"));

        // Every listed server was pinged on its two udp ports and its tcp port; the list is kept
        // and cached.
        VpnConnectionManager manager = VpnConnectionManager.getInstance();
        List<String> expected = Arrays.asList("127.0.0.2 k-us-1 up up up", "127.0.0.3 k-de-1 up up up",
                "127.0.0.4 k-jp-1 up up up", "127.0.0.5 k-sg-1 up up up");
        assertEquals(expected, describe(manager.getServiceList()));
        assertEquals(expected, describe((ServiceListResponse) JsonUtil.fromJson(
                SignalUtils.getServicesCachePath(context), ServiceListResponse.class)));
        List<String> connectable = new ArrayList<>();
        for (VpnServer server : manager.getServerList()) {
            connectable.add(server.server.getObs_key());
        }
        Collections.sort(connectable);
        // Each free server, once for each of its udp ports.
        assertEquals(Arrays.asList("k-de-1", "k-de-1", "k-jp-1", "k-jp-1", "k-us-1", "k-us-1"), connectable);

        // The first-run checks (hello probe, ip-api) report with the registration.
        Map<String, String> checks = new HashMap<>();
        checks.put("check_174", "true");
        checks.put("check_ip_api", "true");
        waitUntil(() -> {
            List<FlurryAgent.Event> all = FlurryAgent.getEvents();
            for (FlurryAgent.Event event : all.subList(events, all.size())) {
                if (event.name.equals("app_1_active_succ_2") && checks.equals(event.params)) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }

    @Test
    public void greenServiceCarriesASessionAndStoresItsTrafficOnce() throws Exception {
        VpnConnectionManager manager = VpnConnectionManager.getInstance();
        // The user has consented to the VPN.
        ShadowVpnService.setPrepareResult(null);
        int rows = trafficRows().size();
        int sessions = StandInServer.stored("session").size();

        assertNotNull(manager.buildConfig());
        manager.startVpn2();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<GreenService> service =
                Robolectric.buildService(GreenService.class, started).create().startCommand(0, 1);
        waitUntil(() -> StandInServer.stored("session").size() > sessions, 5000);
        waitUntil(() -> SignalService.isConnected() && !SignalHelper.getInstance().isConnecting(), 5000);
        JSONObject session = new JSONObject(StandInServer.stored("session").get(sessions));
        assertEquals(manager.getCurrentServer().server.getIp(), session.getString("server"));
        // The home screen marks the connection up.
        manager.setState(ConnectionState.CONNECTED);

        boolean[] stopped = new boolean[1];
        manager.onDisconnect(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result) {
                stopped[0] = true;
            }

            @Override
            public void onError() {
            }
        });
        waitUntil(() -> stopped[0], 5000);
        assertFalse(SignalService.isConnected());
        // The home screen marks it down, and the system destroys the stopped service.
        manager.setState(ConnectionState.IDLE);
        service.destroy();

        int[] stat = SignalHelper.getInstance().getStat();
        List<Long> after = trafficRows();
        assertEquals(rows + 1, after.size());
        assertTrue(stat[0] > 0 && stat[1] > 0);
        assertEquals(Long.valueOf(stat[0] + stat[1]), after.get(rows));
    }

    @Test
    public void portScanReportReachesTheServer() throws Exception {
        int scans = StandInServer.stored("scan").size();
        assertFalse(PreferenceStore.isCheckPort(context));

        new PortCheckThread(context).start();
        waitUntil(() -> PreferenceStore.isCheckPort(context), 30000);

        List<String> stored = StandInServer.stored("scan");
        assertEquals(scans + 1, stored.size());
        JSONObject report = new JSONObject(stored.get(scans));
        assertEquals("127.0.0.1", report.getString("server_ip"));
        assertEquals(context.getPackageName(), report.getString("app_package"));
        assertEquals("Loopback", report.getJSONObject("network").getString("isp"));
        JSONObject scan = report.getJSONObject("scan");
        // Ports 1 to 1023, each once.
        assertEquals(1023, scan.getJSONArray("success").length() + scan.getJSONArray("failed").length());
        // Sent, so nothing is left to resend.
        assertFalse(new File(context.getFilesDir(), "check_port").exists());
    }

    private static List<String> describe(ServiceListResponse list) {
        List<String> servers = new ArrayList<>();
        for (Server server : list.getServer()) {
            StringBuilder text = new StringBuilder(server.getIp() + " " + server.getObs_key());
            List<Ping.Port> ports = new ArrayList<>(server.getUdps());
            ports.addAll(server.getTcps());
            for (Ping.Port port : ports) {
                text.append(port.ping > 0 && port.lost == 0 ? " up" : " down");
            }
            servers.add(text.toString());
        }
        return servers;
    }

    /**
     * all_traffic of each traffic_statistics_vpn row, as the provider gives them.
     */
    private List<Long> trafficRows() {
        List<Long> rows = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TrafficVpnColumns.CONTENT_URI,
                new String[]{"all_traffic"}, null, null, "_id");
        while (cursor.moveToNext()) {
            rows.add(cursor.getLong(0));
        }
        cursor.close();
        return rows;
    }

    private static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        assertTrue(MainLooperWait.until(condition, millis));
    }
}
