/*
 * Robolectric tests of the per-app switch screen. Two launcher activities are added to the shadow
 * package manager. Clicking an app's switch writes its status through AppSwitchDao and adds the
 * package to, or removes it from, the blacklist VpnConnectionManager builds. One test connects
 * through GreenService and StandInServer, changes switches, and checks that leaving the screen
 * shows ApplyDialog, whose OK restarts the tunnel with only the switched-off app disallowed.
 * Another checks that a delete through the content resolver reaches observers of the switch URI.
 */
package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.db.GreatSignalContract.AppSwitchColumns;
import com.veltazo.greatsignal.db.dao.AppSwitchDao;
import com.veltazo.greatsignal.service.GreenService;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.greatsignal.widget.dialog.ApplyDialog;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;

import stub.ShadowVpnBuilder;
import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    private static final String NEWS = "com.example.news";
    private static final String RADIO = "com.example.radio";

    private Application app;
    private VpnConnectionManager manager;

    @Before
    public void installAppsAndLoadServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (String pkg : new String[]{NEWS, RADIO}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, launcher);
        }
        manager = VpnConnectionManager.getInstance();
        // The result is ignored: if the list takes longer than 5 s, setup goes on anyway.
        MainLooperWait.until(() -> manager.getServiceList() != null, 5000);
    }

    // The switch table outlives a test, so both apps are left switched on.
    @After
    public void switchAppsOnAgain() {
        AppSwitchDao dao = new AppSwitchDao(app, null);
        dao.updateStatus(NEWS, 0);
        dao.updateStatus(RADIO, 0);
    }

    @Test
    public void aSwitchedOffAppIsInTheNextBlacklistUntilSwitchedOnAgain() throws Exception {
        RecyclerView list = Robolectric.buildActivity(AppListActivity.class).setup().get().findViewById(R.id.app_list);
        AppSwitchDao dao = new AppSwitchDao(app, null);

        switchOf(list, NEWS).performClick();
        // Status 1 means switched off, and a freshly built config then lists the package; status 0
        // drops it again.
        assertEquals(1, dao.queryByPackage(NEWS).getStatus());
        assertTrue(manager.buildConfig().blackList.contains(NEWS));

        switchOf(list, NEWS).performClick();
        assertEquals(0, dao.queryByPackage(NEWS).getStatus());
        assertFalse(manager.buildConfig().blackList.contains(NEWS));
    }

    @Test
    public void leavingAfterAChangeWhileConnectedReconnectsWithTheNewBlacklist() throws Exception {
        StandInServer.start();
        // With a null prepare result, VpnService.prepare reports that permission is already
        // granted, so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        manager.buildConfig();
        manager.startVpn();
        // startVpn only queues the service intent; the test creates and starts GreenService from
        // it, in place of the system.
        Robolectric.buildService(GreenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MainLooperWait.until(SignalService::isConnected, 5000);
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();

        RecyclerView list = activity.findViewById(R.id.app_list);
        switchOf(list, RADIO).performClick();
        // Switched off and on again.
        switchOf(list, NEWS).performClick();
        switchOf(list, NEWS).performClick();
        // Leaving with changed switches while connected must show ApplyDialog rather than just
        // finishing.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ApplyDialog && dialog.isShowing());

        // OK stops the tunnel and starts it again, without the switched-off app.
        int sessions = StandInServer.stored("session").size();
        dialog.findViewById(R.id.apply_ok).performClick();
        MainLooperWait.until(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        assertFalse(SignalService.isConnected());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(GreenService.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Robolectric.buildService(GreenService.class, restart).create().startCommand(0, 1);
        assertTrue(MainLooperWait.until(() -> StandInServer.stored("session").size() > sessions, 5000));
        // NEWS was switched off and on again, so only RADIO is disallowed: the final statuses
        // count, not the number of clicks.
        assertEquals(Collections.singletonList(RADIO), ShadowVpnBuilder.established().disallowedApplications);
        // Takes the tunnel down so the next test starts disconnected.
        SignalHelper.getInstance().stopVpn();
        MainLooperWait.until(() -> !SignalService.isConnected(), 5000);
    }

    @Test
    public void aDeletedSwitchRowIsToldToItsObservers() {
        new AppSwitchDao(app, null).insertStatus("com.example.gone", 1);
        // An array lets the anonymous observer set the flag. With a null Handler the observer's
        // change is dispatched without posting to a looper, so the assertion needs no idle.
        boolean[] told = {false};
        app.getContentResolver().registerContentObserver(AppSwitchColumns.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });

        // Exactly one row must be deleted, the one inserted above.
        assertEquals(1, app.getContentResolver().delete(AppSwitchColumns.CONTENT_URI, "pkg = ?", new String[]{"com.example.gone"}));
        assertTrue(told[0]);
    }

    // The switch of the package's row, once the rows are bound to the current statuses.
    private View switchOf(RecyclerView list, String pkg) throws Exception {
        // Rows show app names, so the package is turned into the label Android resolves for its
        // added activity.
        String label = app.getPackageManager().getActivityInfo(new ComponentName(pkg, pkg + ".Main"), 0)
                .loadLabel(app.getPackageManager()).toString();
        // Up to 500 rounds of about 10 ms. Rows are scanned only when the adapter has no pending
        // updates, so a row still bound to old statuses is not returned.
        for (int i = 0; i < 500; i++) {
            idle();
            for (int c = 0; c < list.getChildCount() && !list.hasPendingAdapterUpdates(); c++) {
                View row = list.getChildAt(c);
                if (label.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
                    return row.findViewById(R.id.app_switch);
                }
            }
        }
        throw new AssertionError("no row for " + pkg);
    }

    /**
     * The sleep lets background threads post their results before the main looper runs them.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
