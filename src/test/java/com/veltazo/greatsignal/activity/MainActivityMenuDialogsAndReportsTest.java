package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.RewardedVideoAd;
import com.flurry.android.FlurryAgent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.net.check.PortCheckThread;
import com.veltazo.greatsignal.net.check.UpdateCheckThread;
import com.veltazo.greatsignal.receiver.SignalReceiver;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.RateManager;
import com.veltazo.greatsignal.utils.reward.AdManager;
import com.veltazo.greatsignal.utils.reward.RewardHelper;
import com.veltazo.greatsignal.utils.reward.ads.AdMobRewardPlatform;
import com.veltazo.greatsignal.widget.ActionBarToggleMenuIcon;
import com.veltazo.greatsignal.widget.dialog.ContainerDialog;
import com.veltazo.greatsignal.widget.dialog.NoNetworkDialog;
import com.veltazo.greatsignal.widget.dialog.RateUsDialog;
import com.veltazo.greatsignal.widget.dialog.RewardDialog;
import com.veltazo.greatsignal.widget.dialog.UpdateDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuDialogsAndReportsTest extends HomeScreenTestBase {
    /**
     * A ping config whose only URL points at port 9 on loopback, which the tests use as an address
     * that does not answer.
     */
    private static final String UNREACHABLE = "{\"ping_url\": [\"http://127.0.0.1:9/hello.txt\"]}";

    @Test
    public void theSidebarOpensItsScreensAndSetsTheSpeedSwitch() throws Exception {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The invite badge shows until the invite screen has been seen.
        assertTrue(toolbar.getNavigationIcon() instanceof ActionBarToggleMenuIcon);
        PreferenceStore.saveInviteIndicatorShow(app, false);
        // Cycling pause and resume makes the screen rebuild its navigation icon, now without the
        // badge icon.
        controller.pause().resume();
        assertFalse(toolbar.getNavigationIcon() instanceof ActionBarToggleMenuIcon);

        for (int id : new int[]{R.id.menu_invite, R.id.menu_apps, R.id.menu_feedback}) {
            activity.findViewById(id).performClick();
        }
        List<String> started = new ArrayList<>();
        // Drains every activity started on the application, so the order of the three clicks does
        // not matter to containsAll.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.containsAll(Arrays.asList(InviteActivity.class.getName(),
                AppListActivity.class.getName(), FeedBackActivity.class.getName())));
        activity.findViewById(R.id.menu_rate).performClick();
        assertNotNull(shown(RateUsDialog.class));
        activity.findViewById(R.id.menu_vip).performClick();
        assertNotNull(shown(RewardDialog.class));
        ((CompoundButton) activity.findViewById(R.id.menu_net_speed)).toggle();
        assertFalse(PreferenceStore.isShowNetSpeedNotification(app));
    }

    @Test
    public void vipServersJoinOnlyAfterAWatchedVideo() throws Exception {
        openSynced();
        TextView premiumText = activity.findViewById(R.id.premium_text);
        // Without the watched mark the video gives no reward, so no VIP server joins and the
        // premium text stays gone.
        offerVideo(false);
        assertFalse(hasVipServer());
        assertEquals(View.GONE, premiumText.getVisibility());

        offerVideo(true);
        assertTrue(hasVipServer());
        assertEquals(View.VISIBLE, premiumText.getVisibility());
        assertTrue(premiumText.getText().toString().startsWith("Premium servers unlocked for"));
    }

    @Test
    public void aReopenedScreenGetsVideosOfItsOwn() throws Exception {
        open();
        controller.pause().stop().destroy();
        open();
        waitFor(() -> AdManager.getInstance().getReadyAd() != null);
        // The ready ad must hold the new activity as its context, not the one destroyed above.
        assertSame(activity, ReflectionHelpers.getField(AdManager.getInstance().getReadyAd(), "context"));
    }

    @Test
    public void aNewerServedVersionShowsTheUpdateDialog() throws Exception {
        open();
        waitFor(() -> shown(UpdateDialog.class) != null);
    }

    @Test
    public void aVersionBelowTheMinimumShowsTheUpdateDespiteTheSwitch() throws Exception {
        PreferenceStore.saveUpdateSwitchShow(app, true);
        open();
        // Sends update data straight to the receiver as a broadcast on the action named after
        // UpdateCheckThread. With the app below app_ver_min 2 the dialog must show despite the
        // saved switch, and without its switch row.
        app.sendBroadcast(new Intent(UpdateCheckThread.class.getName())
                .putExtra("updates", "{\"app_ver_code\": 3, \"app_ver_min\": 2}"));
        waitFor(() -> shown(UpdateDialog.class) != null);
        assertEquals(View.GONE, shown(UpdateDialog.class).findViewById(R.id.update_switch_layout).getVisibility());
    }

    @Test
    public void unreachableServersShowTheNoNetworkDialog() throws Exception {
        // Neither the registration nor the ping URLs answer.
        Map<String, String> config = remoteConfig();
        // The map is the remote config's own, so this write changes the registration URL the app
        // reads.
        config.put("register_url", "http://127.0.0.1:9/");
        setPingUrl(UNREACHABLE);

        open();
        waitFor(() -> shown(NoNetworkDialog.class) != null);
        // check_exit finishes the activity.
        shown(NoNetworkDialog.class).findViewById(R.id.check_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutANetworkTheStartChecksItAndSyncsOnceItIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network at start; the previous info is kept for the restore below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Saved so the reachable ping URL can be put back before check_setting is clicked.
        String pingUrl = remoteConfig().get("ping_url");
        setPingUrl(UNREACHABLE);
        open();
        waitFor(() -> shown(NoNetworkDialog.class) != null);

        // Back from the network settings with a network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        setPingUrl(pingUrl);
        shown(NoNetworkDialog.class).findViewById(R.id.check_setting).performClick();
        ListView list = activity.findViewById(R.id.server_list);
        // The server list fills once the sync runs with the network and ping URL back.
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void aLockedVipRowOffersTheVideo() throws Exception {
        openSynced();
        ListView list = activity.findViewById(R.id.server_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every VIP row; a locked one must open the reward dialog.
            if (((Server) list.getAdapter().getItem(i)).is_vip()) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        assertNotNull(shown(RewardDialog.class));
    }

    @Test
    public void aConnectAsksForARatingAndKeepsTheStars() throws Exception {
        openSynced();
        connect();
        waitFor(() -> shown(RateUsDialog.class) != null);
        View star = shown(RateUsDialog.class).findViewById(R.id.star_3);
        // A down then an up touch at (1,1), inside the star, makes a tap on the third star.
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(3, new RateManager(app).loadRateInfo().rate_star);
        assertTrue(logged("rating_2_grade_lessfour"));

        // Four stars go to the store, which calls the listener again with 5: one grade event.
        FlurryAgent.getEvents().clear();
        // Runs pending main-looper work first, so nothing left from the first rating lands in the
        // cleared event list.
        shadowOf(Looper.getMainLooper()).idle();
        star = shown(RateUsDialog.class).findViewById(R.id.star_4);
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Arrays.asList("rating_2_grade_four"), FlurryAgent.getEvents().stream()
                .map(event -> event.name).filter(name -> name.startsWith("rating_2_grade")).collect(Collectors.toList()));
    }

    @Test
    public void theStartAdShowsAndTheDisconnectAdAsksFirst() throws Exception {
        openSynced();
        FrameLayout adContainer = activity.findViewById(R.id.ad_container);
        // The start ad is placed in ad_container once loaded.
        waitFor(() -> adContainer.getChildCount() > 0);
        connect();

        activity.findViewById(R.id.btn_connect).performClick();
        // A tap on Disconnect leaves the tunnel up until the ad dialog is confirmed.
        assertEquals(ConnectionState.CONNECTED, manager.getState());
        // Waits until the dialog's image holds a loaded bitmap.
        waitFor(() -> ((ImageView) shown(ContainerDialog.class).findViewById(R.id.ad_img)).getDrawable() instanceof BitmapDrawable);
        shown(ContainerDialog.class).findViewById(R.id.ad_ok).performClick();
        assertEquals(ConnectionState.IDLE, manager.getState());
        // Once the tunnel has ended, the disconnect-success ad.
        waitFor(() -> !PreferenceStore.getAdShowDisconnectSucc(app).isEmpty());
    }

    @Test
    public void adFreeTimeHoldsTheAdsBack() throws Exception {
        // Grants ad-free time before the screen opens.
        RewardHelper.addAdRemove(app, "invite", 2, Integer.MAX_VALUE);
        openSynced();
        connect();

        activity.findViewById(R.id.btn_connect).performClick();
        // With ad-free time the tap disconnects at once, with no dialog and no ad in the
        // container.
        assertEquals(ConnectionState.IDLE, manager.getState());
        assertNull(shown(ContainerDialog.class));
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void aStoredReferrerReachesTheServerOnceRegistered() throws Exception {
        // A random inviter from 1000000 to 1999999, so the match below cannot come from another
        // test's record.
        long inviter = 1000000 + new Random().nextInt(1000000);
        // The install referrer arrives before the first start.
        new SignalReceiver().onReceive(app, new Intent().putExtra("referrer",
                "utm_source=invite&source=home&uid=" + inviter));
        open();
        // Matches the inviter as text in the stored JSON records.
        waitFor(() -> StandInServer.stored("invite").toString().contains("\"inviter\":" + inviter));
    }

    @Test
    public void thePortScanIsReportedOnce() throws Exception {
        // Cleared so the scan runs at start.
        PreferenceStore.saveCheckPort(app, false);
        // Count of scan records before this run; the new report is expected at this index.
        int scans = StandInServer.stored("scan").size();
        open();
        // Done once the checked flag is saved and the thread has stopped.
        waitFor(() -> PreferenceStore.isCheckPort(app) && !scanning());
        List<String> stored = StandInServer.stored("scan");
        assertEquals(scans + 1, stored.size());
        JSONObject report = new JSONObject(stored.get(scans));
        assertEquals("127.0.0.1", report.getString("server_ip"));
        assertEquals(app.getPackageName(), report.getString("app_package"));
        assertEquals("Loopback", report.getJSONObject("network").getString("isp"));
        JSONObject scan = report.getJSONObject("scan");
        // Ports 1 to 1023, each once.
        assertEquals(1023, scan.getJSONArray("success").length() + scan.getJSONArray("failed").length());
        // Sent, so nothing is left to resend.
        assertFalse(new File(app.getFilesDir(), "check_port").exists());

        controller.pause().stop().destroy();
        open();
        // With the flag now set, a reopened screen starts no scan.
        assertFalse(scanning());
    }

    /**
     * Taps a VIP row, takes the offer and plays the video, to the end or not.
     */
    private void offerVideo(boolean watched) throws Exception {
        waitFor(() -> AdManager.getInstance().getReadyAd() != null);
        // The ready ad's type decides which stub gets the watched mark: the AdMob one, or the
        // Facebook one for any other platform.
        if (watched && AdManager.getInstance().getReadyAd() instanceof AdMobRewardPlatform) {
            com.google.android.gms.ads.reward.RewardedVideoAd.markNextVideoWatched();
        } else if (watched) {
            RewardedVideoAd.markNextVideoWatched();
        }
        ListView list = activity.findViewById(R.id.server_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Server) list.getAdapter().getItem(i)).is_vip()) {
                // The premium button is clicked on a row built by the adapter, not on a laid-out
                // child.
                list.getAdapter().getView(i, null, list).findViewById(R.id.btn_preium).performClick();
            }
        }
        shown(RewardDialog.class).findViewById(R.id.reward_ok).performClick();
        // Runs the reward callbacks queued by the dialog's OK.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> remoteConfig() {
        // Returns the stub's values map itself, so a put on it changes what the app reads.
        return ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "values");
    }

    private static void setPingUrl(String pingUrl) {
        remoteConfig().put("ping_url", pingUrl);
        // Makes the ad config manager read the edited values again; the idle delivers the result.
        AdConfigManager.getInstance().fetchRemoteConfig(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean hasVipServer() {
        // True when any connectable server in the manager's list is VIP.
        for (VpnServer server : manager.getServerList()) {
            if (server.server.is_vip()) {
                return true;
            }
        }
        return false;
    }

    private static boolean scanning() {
        // Reads PortCheckThread's static isRunning flag by reflection.
        return ReflectionHelpers.getStaticField(PortCheckThread.class, "isRunning");
    }
}
