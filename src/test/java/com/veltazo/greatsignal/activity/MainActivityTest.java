package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.db.GreatSignalContract.TrafficVpnColumns;
import com.veltazo.greatsignal.service.AppService;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.TrafficNotification;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private VpnConnectionManager manager;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // The services this test has created, as the system keeps them.
    private final Map<String, Service> services = new HashMap<>();

    @Before
    public void openHomeScreen() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Singletons of this test's application, not of the last test's.
        VpnConnectionManager.instance = null;
        ReflectionHelpers.setStaticField(TrafficNotification.class, "instance", null);
        manager = VpnConnectionManager.getInstance();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This manager has no list but the one ServiceSyncThread's finish broadcast brings.
        ListView list = activity.findViewById(R.id.server_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    @After
    public void closeHomeScreen() throws Exception {
        if (AppService.getInstance() != null) {
            AppService.getInstance().stopMonitor();
        }
        SignalHelper.getInstance().stopVpn();
        waitFor(() -> !SignalService.isConnected());
        controller.pause().stop().destroy();
        // Later tests find no synced list left behind.
        VpnConnectionManager.instance = null;
    }

    @Test
    public void showsTheServerListOfTheSync() throws Exception {
        assertNotNull(PreferenceStore.getRegisterInfo(app));
        ListView list = activity.findViewById(R.id.server_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Server server = (Server) list.getAdapter().getItem(i);
            rows.add(server.getArea() + (ServerSelector.getBestPing(server) > 0 ? " pinged" : ""));
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("Frankfurt pinged", "New York pinged", "Singapore pinged", "Tokyo pinged"), rows);
    }

    @Test
    public void connectsCountsTimeAndDisconnectsStoringTheTraffic() throws Exception {
        int trafficRows = trafficRows();
        connect();
        Button button = activity.findViewById(R.id.btn_connect);
        TextView seconds = activity.findViewById(R.id.time_second);
        assertEquals("Disconnect", button.getText().toString());
        waitFor(() -> !seconds.getText().toString().equals("00"));
        assertNotNull(PreferenceStore.getUnexpKill(app));

        button.performClick();
        waitFor(() -> trafficRows() == trafficRows + 1);
        assertEquals(ConnectionState.IDLE, manager.getState());
        assertEquals("Connect", button.getText().toString());
        assertEquals("00", seconds.getText().toString());
        assertNull(PreferenceStore.getUnexpKill(app));
    }

    @Test
    public void aPickedServerIsTheOneConnectedTo() throws Exception {
        ListView list = activity.findViewById(R.id.server_list);
        String best = ServerSelector.pickBestServer(manager.getServiceList(), false).server.getIp();
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() && picked.size() < 2; i++) {
            Server server = (Server) list.getAdapter().getItem(i);
            if (!server.is_vip() && !server.getIp().equals(best)) {
                picked.add(server.getIp());
            }
        }
        pick(list, picked.get(0));
        int sessions = StandInServer.stored("session").size();
        connect();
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
        waitFor(() -> shadowOf(notifications).getNotification(-1) != null);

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

    /**
     * A tap on connect, the user's consent to the VPN, and the wait until the tunnel is up.
     */
    private void connect() throws Exception {
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.btn_connect).performClick();
        assertSame(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(() -> manager.getState() == ConnectionState.CONNECTED);
    }

    private void pick(ListView list, String ip) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Server) list.getAdapter().getItem(i)).getIp().equals(ip)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
    }

    private int trafficRows() {
        Cursor cursor = app.getContentResolver().query(TrafficVpnColumns.CONTENT_URI, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /**
     * Runs the main looper until the condition holds, and starts each requested service as the
     * system would: created once, and again only after it stopped itself.
     */
    @SuppressWarnings("unchecked")
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
