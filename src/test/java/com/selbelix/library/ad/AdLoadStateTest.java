/*
 * Robolectric tests of the ad library's load state. They read the placements built from the
 * default remote config, and drive Facebook and AdMob interstitial and native ads through load or
 * fetch, stepping the main looper by hand to check isLoading, isLoaded, listener calls and image
 * URLs. setUp runs before each test and initialises Analytics and the ImageLoader singleton with
 * that test's application. Before any ad is built, installFacebook can register a package named
 * com.facebook.katana with the shadow package manager; the Facebook tests call it first.
 */
package com.selbelix.library.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selbelix.lib.stat.Analytics;
import com.selbelix.library.ad.admob.AdMobInterstitialAd;
import com.selbelix.library.ad.admob.AdMobNativeAd;
import com.selbelix.library.ad.base.AdBase;
import com.selbelix.library.ad.base.AdEventListener;
import com.selbelix.library.ad.base.NativeAdBase;
import com.selbelix.library.ad.facebook.FacebookInterstitialAd;
import com.selbelix.library.ad.facebook.FacebookNativeAd;
import com.selbelix.library.ad.model.AdPlacement;
import com.veltazo.greatsignal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdLoadStateTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Analytics.init(app);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
    }

    @Test
    public void anOldUserGetsTheIdOfEveryAd() {
        AdConfigManager.getInstance().init(R.xml.remote_config_defaults, 0);

        // Every ad of every placement is checked, so one ad with the other id fails the test,
        // while an empty placement map would pass without checking anything.
        for (AdPlacement placement : AdConfigManager.getInstance().loadAdPlacements(app, false).values()) {
            for (AdBase ad : placement.getAds()) {
                // id is "<name>-1", fresh_id "<name>-2".
                assertTrue(ad.getPlatform() + " " + ad.getAdId(), ad.getAdId().endsWith("-1"));
            }
        }
    }

    @Test
    public void aFacebookInterstitialIsLoadingWhileItLoadsAndRetries() {
        installFacebook();
        // The stand-in fails a request without a placement id, so the retry fails too.
        FacebookInterstitialAd ad = new FacebookInterstitialAd(app, "", false);
        // Runs whatever the constructor posted to the main looper first, so the single runOneTask
        // below acts on what load() queues.
        shadowOf(Looper.getMainLooper()).idle();

        ad.load();
        assertTrue(ad.isLoading());
        // Right after load() the ad reports loading. After one looper task, the failed request, it
        // still does, since a retry is queued. Only after the looper is drained and the retry has
        // failed too does isLoading turn false.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ad.isLoading());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isLoading());
    }

    @Test
    public void anInterstitialThatLoadsTellsItsListener() {
        installFacebook();
        List<String> heard = new ArrayList<>();
        // Facebook first, then AdMob, each loaded and the looper drained before the next ad, so
        // the heard list follows this order.
        for (AdBase ad : Arrays.asList(new FacebookInterstitialAd(app, "fb-full-1", false), new AdMobInterstitialAd(app, "admob-full-1", false))) {
            ad.listener = new AdEventListener() {
                @Override
                public void onAdLoaded() {
                    heard.add(ad.getPlatform());
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdClicked() {
                }
            };
            ad.load();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exact equality: a second onAdLoaded for one ad, or a missing one, changes the list and
        // fails.
        assertEquals(Arrays.asList("full_fb", "full_admob"), heard);
    }

    @Test
    public void aNativeAdStopsLoadingWithoutFacebookAndDropsTheLastAdsImages() {
        FacebookNativeAd withoutApp = new FacebookNativeAd(app, "fb-native-1");
        withoutApp.fetch();
        // Without the Facebook package the fetch ends at once: isLoading is false as soon as
        // fetch() returns, with no looper step.
        assertFalse(withoutApp.isLoading());

        installFacebook();
        for (NativeAdBase ad : Arrays.asList(new FacebookNativeAd(app, "fb-native-1"), new AdMobNativeAd(app, "admob-native-1"))) {
            // Left by the previous ad; the new ad brings its own logo and cover.
            ad.iconUrl = "http://127.0.0.1:1/icon.png";
            ad.coverUrl = "http://127.0.0.1:1/cover.png";
            ad.fetch();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(ad.getPlatform(), ad.isLoaded());
            assertTrue(ad.getPlatform(), ad.getIconUrl().startsWith("drawable://"));
            assertTrue(ad.getPlatform(), ad.getCoverUrl().startsWith("drawable://"));
        }
    }

    private void installFacebook() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        // The application info carries the same package name as the package info it belongs to.
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(app.getPackageManager()).installPackage(facebook);
    }
}
