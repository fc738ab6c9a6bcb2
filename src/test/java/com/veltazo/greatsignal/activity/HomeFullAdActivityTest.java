/*
 * Loads all ad placements against StandInServer and waits until the back_app house ad and the last
 * start_app ad are loaded. It then takes the app to the background and back through an
 * ActivityController. The first start opens no ad screen. The restart starts HomeFullAdActivity in
 * a new task; its title and action button are checked, and it finishes by itself within six
 * seconds of looper time. Finally the saved back_app show time is set 61 s back and the screen
 * started again.
 */
package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.selbelix.library.ad.AdManager;
import com.selbelix.library.ad.base.AdBase;
import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.ads.AdDisplayHelper;
import com.veltazo.greatsignal.app.model.AdShowResult;
import com.veltazo.greatsignal.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFullAdActivityTest {

    @Test
    public void bothHouseAdsLoadAndTheAppsReturnShowsTheFullOneButHoldsTheNextOneBack() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        AdManager.loadPlacements(screen.get(), true);
        AdManager.showAllPlacements(screen.get());
        List<AdBase> startAds = AdManager.getPlacements().get("start_app").getAds();
        // The native house ad is taken as the last of start_app's ads, and the full one as the
        // first of back_app's.
        AdBase nativeHouseAd = startAds.get(startAds.size() - 1);
        AdBase houseAd = AdManager.getPlacements().get("back_app").getAds().get(0);
        assertTrue(MainLooperWait.until(() -> houseAd.isLoaded() && nativeHouseAd.isLoaded(), 10000));

        // The app's launch is no return; when it comes back to the foreground, AppContext shows
        // the back_app ad from the Application.
        screen.start();
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.stop();
        screen.restart();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeFullAdActivity.class.getName(), intent.getComponent().getClassName());
        // A start from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<HomeFullAdActivity> adScreen = Robolectric.buildActivity(HomeFullAdActivity.class, intent).setup();
        HomeFullAdActivity ad = adScreen.get();
        assertEquals("House app", ((TextView) ad.findViewById(R.id.ad_title)).getText().toString());
        ad.findViewById(R.id.ad_action).performClick();
        // The action opens the house app's market page. getNextStartedActivity also takes that
        // intent off the queue, so the null checked at the end concerns only later starts.
        assertEquals(Uri.parse("market://details?id=com.example.houseapp"), shadowOf(app).getNextStartedActivity().getData());
        // Six seconds pass on the looper's clock, not on the wall clock; by then the ad screen
        // must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ad.isFinishing());

        // Back in the background and out again once back_app's 60 s have passed but not home_ad's
        // 300 s: the back_app ad is shown again, the house ad screen is not.
        adScreen.pause().stop().destroy();
        screen.stop();
        AdShowResult backApp = AdDisplayHelper.createAdShowResult(true);
        // 61000 ms back, just past the 60 s interval.
        backApp.setTime(backApp.getTime() - 61000);
        PreferenceStore.saveAdShowBackApp(app, backApp);
        screen.start();
        // A saved time later than the backdated one shows the back_app ad was counted as shown
        // again, while no ad activity was started.
        assertTrue(AdShowResult.toModel(PreferenceStore.getAdShowBackApp(app)).getTime() > backApp.getTime());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
