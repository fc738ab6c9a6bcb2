package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.db.GreatSignalContract.TrafficVpnColumns;
import com.veltazo.greatsignal.net.check.HttpClient;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.net.response.RegisterDeviceResponse;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.service.GreenService;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.TrafficUtils;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.greatsignal.widget.dialog.ContainerDialog;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;
import com.veltazo.lib.model.Ping;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HomeScreenTestBase {

    @Before
    public void openHomeScreen() throws Exception {
        openSynced();
    }

    @Test
    public void registersAndShowsTheServerListOfTheSync() throws Exception {
        RegisterDeviceResponse registered = PreferenceStore.getRegisterInfo(app);
        JSONObject device = null;
        // Keeps the device record whose dev_id is this device's; the last match wins.
        for (String record : StandInServer.stored("device")) {
            if (new JSONObject(record).getString("dev_id").equals(SignalUtils.getDeviceId(app))) {
                device = new JSONObject(record);
            }
        }
        // The server record must carry the id and token the client saved.
        assertEquals(registered.getDev_id(), device.getLong("auth_id"));
        assertEquals(registered.getDev_token(), device.getLong("auth_token"));
        // The client's certificate settings stay on its own connections.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith(HttpClient.class.getName()));

        ListView list = activity.findViewById(R.id.server_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Server server = (Server) list.getAdapter().getItem(i);
            // A row reads its area, plus " pinged" when its best ping is above 0; sorting below
            // makes the list order irrelevant.
            rows.add(server.getArea() + (ServerSelector.getBestPing(server) > 0 ? " pinged" : ""));
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("Frankfurt pinged", "New York pinged", "Singapore pinged", "Tokyo pinged"), rows);
        // Every listed server was pinged on its two udp ports and its tcp port; the list is kept
        // and cached.
        List<String> expected = Arrays.asList("127.0.0.2 k-us-1 up up up", "127.0.0.3 k-de-1 up up up",
                "127.0.0.4 k-jp-1 up up up", "127.0.0.5 k-sg-1 up up up");
        // The live list and the cached copy must describe the same servers.
        assertEquals(expected, describe(manager.getServiceList()));
        assertEquals(expected, describe(JsonUtil.fromJson(
                SignalUtils.readServicesCache(app), ServiceListResponse.class)));
        // Without a reward, each free server is connectable, once for each of its udp ports.
        List<String> connectable = new ArrayList<>();
        for (VpnServer server : manager.getServerList()) {
            connectable.add(server.server.getObs_key());
        }
        Collections.sort(connectable);
        // k-sg-1 is absent, so that server is not connectable without a reward.
        assertEquals(Arrays.asList("k-de-1", "k-de-1", "k-jp-1", "k-jp-1", "k-us-1", "k-us-1"), connectable);

        // The first-run checks (hello probe, ip-api) report with the registration.
        Map<String, String> checks = new HashMap<>();
        // These params must equal the event's params exactly, no more and no fewer.
        checks.put("check_174", "true");
        checks.put("check_ip_api", "true");
        waitFor(() -> FlurryAgent.getEvents().stream()
                .anyMatch(event -> event.name.equals("app_1_active_succ_2") && checks.equals(event.params)));
    }

    @Test
    public void aLaterStartShowsTheListThatItsLoadBrings() throws Exception {
        // A new process: registered with a fresh list, so no sync runs, and the list loads while
        // the screen opens.
        controller.pause().stop().destroy();
        // Dropping the singleton makes the next getInstance build a fresh manager, as a new
        // process would.
        VpnConnectionManager.instance = null;
        manager = VpnConnectionManager.getInstance();
        // Loads the services the first sync cached.
        manager.reloadServices();
        open();
        ListView list = activity.findViewById(R.id.server_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertFalse(ServiceSyncThread.isRunning());
    }

    @Test
    public void connectsCountsTimeAndDisconnectsStoringTheTraffic() throws Exception {
        // Row count before this session; one new row is expected after the disconnect.
        int rows = trafficRows().size();
        connect();
        Button button = activity.findViewById(R.id.btn_connect);
        TextView seconds = activity.findViewById(R.id.time_second);
        assertEquals("Disconnect", button.getText().toString());
        // The seconds counter moves while connected.
        waitFor(() -> !seconds.getText().toString().equals("00"));
        // The unexpected-kill record exists while connected and is cleared after the disconnect.
        assertNotNull(PreferenceStore.getUnexpKill(app));
        assertTrue(logged("vpn_0_connect_succ_free"));

        button.performClick();
        // The disconnect ad's dialog asks first.
        shown(ContainerDialog.class).findViewById(R.id.ad_ok).performClick();
        waitFor(() -> trafficRows().size() == rows + 1);
        assertEquals(ConnectionState.IDLE, manager.getState());
        assertEquals("Connect", button.getText().toString());
        assertEquals("00", seconds.getText().toString());
        assertNull(PreferenceStore.getUnexpKill(app));
        // Once the system has destroyed the stopped service: the session's bytes, stored once.
        waitFor(() -> !services.containsKey(GreenService.class.getName()));
        int[] stat = SignalHelper.getInstance().getStat();
        assertEquals(rows + 1, trafficRows().size());
        // The session's row holds stat[0] plus stat[1] from the helper's stats.
        assertEquals(Long.valueOf(stat[0] + stat[1]), trafficRows().get(rows));
    }

    @Test
    public void aPickedServerIsTheOneConnectedTo() throws Exception {
        ListView list = activity.findViewById(R.id.server_list);
        // Picks are limited to free servers other than the best one, so each pick is a real change
        // of server.
        String best = ServerSelector.pickBestServer(manager.getServiceList(), false).server.getIp();
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() && picked.size() < 2; i++) {
            Server server = (Server) list.getAdapter().getItem(i);
            if (!server.is_vip() && !server.getIp().equals(best)) {
                picked.add(server.getIp());
            }
        }
        pick(list, picked.get(0));
        assertTrue(logged("server_2_user_free_changerserver"));
        int sessions = StandInServer.stored("session").size();
        connect();
        // The session record made by this connect is at index sessions and must name the picked
        // ip.
        assertTrue(StandInServer.stored("session").get(sessions).contains("\"server\":\"" + picked.get(0) + "\""));

        // A pick while connected connects again, to the new server.
        pick(list, picked.get(1));
        waitFor(() -> StandInServer.stored("session").size() > sessions + 1
                && manager.getState() == ConnectionState.CONNECTED);
        assertTrue(StandInServer.stored("session").get(sessions + 1).contains("\"server\":\"" + picked.get(1) + "\""));
    }

    @Test
    public void whileConnectedTheNotificationShowsAndOpensThisScreen() throws Exception {
        connect();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id -1 is expected to be the connection notification.
        waitFor(() -> shadowOf(notifications).getNotification(-1) != null);
        // The tunnel's bytes, down and up, each second.
        String zero = TrafficUtils.formatTraffic(app, 0, true);
        // Inflates the big view on each poll and waits until neither the down nor the up figure
        // reads zero.
        waitFor(() -> {
            String speed = ((TextView) shadowOf(notifications).getNotification(-1).bigContentView.apply(app, null)
                    .findViewById(R.id.net_speed)).getText().toString();
            return !speed.contains(app.getString(R.string.label_down) + zero) && !speed.contains(app.getString(R.string.label_up) + zero);
        });

        // Clicks the inflated view's area; the idle runs the click so the started activity can be
        // read.
        shadowOf(notifications).getNotification(-1).bigContentView.apply(app, null)
                .findViewById(R.id.remotes_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theMonitorRestartsATunnelThatDropped() throws Exception {
        connect();
        int sessions = StandInServer.stored("session").size();
        // The system takes the VPN away.
        SignalService.getInstance().onRevoke();
        waitFor(() -> StandInServer.stored("session").size() > sessions && SignalService.isConnected());
        assertEquals(ConnectionState.CONNECTED, manager.getState());
    }

    @Test
    public void theMonitorMovesAStalledTunnelToAnotherPort() throws Exception {
        connect();
        VpnServer server = manager.getCurrentServer();
        int other = 0;
        // Takes a udp port other than the current one; with two ports it is the other one.
        for (int port : manager.getUdpPorts()) {
            if (port != server.port.port) {
                other = port;
            }
        }
        int sessions = StandInServer.stored("session").size();
        // Stops the hello probe answering for this server; the finally block turns it back on, so
        // later tests see normal answers.
        StandInServer.setHelloAnswers(server.server.getIp(), false);
        try {
            // The monitor probes every 15 s and moves after the second failure in a row.
            waitFor(() -> StandInServer.stored("session").size() > sessions && SignalService.isConnected(), 60000);
        } finally {
            StandInServer.setHelloAnswers(server.server.getIp(), true);
        }
        // The trailing comma keeps, say, port 80 from matching a record with "port":8080.
        assertTrue(StandInServer.stored("session").get(sessions).contains("\"port\":" + other + ","));
        assertEquals(ConnectionState.CONNECTED, manager.getState());
    }

    /**
     * Clicks every row whose ip matches.
     */
    private void pick(ListView list, String ip) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Server) list.getAdapter().getItem(i)).getIp().equals(ip)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
    }

    /**
     * Describes each server as its ip and obs_key, then one word per port, udp ports before tcp: "
     * up" when ping is above 0 and lost is 0, else " down". "up up up" means two udp ports and one
     * tcp port all answered.
     */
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
        // Ordered by _id.
        Cursor cursor = app.getContentResolver().query(TrafficVpnColumns.CONTENT_URI,
                new String[]{"all_traffic"}, null, null, "_id");
        while (cursor.moveToNext()) {
            rows.add(cursor.getLong(0));
        }
        cursor.close();
        return rows;
    }
}
