package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.service.AppService;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.TrafficNotification;
import com.veltazo.greatsignal.utils.reward.AdManager;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.StandInServer;

/**
 * The home screen against the stand-in server, with the system's part played for services.
 */
public abstract class HomeScreenTestBase {
    protected Application app;
    protected VpnConnectionManager manager;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    // The services this test has created and the system has not destroyed, by class name.
    protected final Map<String, Service> services = new HashMap<>();

    @Before
    public void prepareHomeScreen() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Singletons of this test's application, not of the last test's.
        VpnConnectionManager.instance = null;
        ReflectionHelpers.setStaticField(TrafficNotification.class, "instance", null);
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        // The port scan takes seconds: only a test that asks for it runs one.
        PreferenceStore.saveCheckPort(app, true);
        manager = VpnConnectionManager.getInstance();
        FlurryAgent.getEvents().clear();
    }

    protected void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Opens the screen and waits for the list that ServiceSyncThread's finish broadcast brings:
     * this manager has no other.
     */
    protected void openSynced() throws Exception {
        open();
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

    /**
     * A tap on connect, the user's consent to the VPN, and the wait until the tunnel is up.
     */
    protected void connect() throws Exception {
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.btn_connect).performClick();
        assertSame(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(() -> manager.getState() == ConnectionState.CONNECTED);
    }

    /**
     * Whether the event reached the analytics stand-in during this test.
     */
    protected static boolean logged(String event) {
        for (FlurryAgent.Event logged : FlurryAgent.getEvents()) {
            if (logged.name.equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last shown dialog of the type, or null.
     */
    protected static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    /**
     * Runs the main looper until the condition holds, and plays the system's part for services:
     * one that stopped itself is destroyed, and a requested one is created unless it runs.
     */
    @SuppressWarnings("unchecked")
    protected void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            services.values().removeIf(service -> {
                boolean stopped = shadowOf(service).isStoppedBySelf();
                if (stopped) {
                    service.onDestroy();
                }
                return stopped;
            });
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
