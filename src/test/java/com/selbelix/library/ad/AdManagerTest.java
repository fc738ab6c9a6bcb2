/*
 * One test that sets up the ad library the way the app would: it installs com.facebook.katana in
 * the shadow package manager, initialises Analytics and ImageLoader, and loads the remote-config
 * defaults. It then asks AdManager to load and show every placement from a real activity and
 * drains the main looper. platforms() maps each loaded ad to its platform string, and the test
 * checks that start_app holds native AdMob and Facebook ads and back_app holds full AdMob and
 * Facebook ads.
 */
package com.selbelix.library.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selbelix.lib.stat.Analytics;
import com.selbelix.library.ad.base.AdBase;
import com.veltazo.greatsignal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerTest {

    @Test
    public void buildsThePlacementsOfAdConfigAndLoadsTheirAds() {
        Application app = RuntimeEnvironment.getApplication();
        // Audience Network ads are only requested while the Facebook app is installed.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        Analytics.init(app);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // The config is initialised before AdManager is called, with the same arguments
        // AdLoadStateTest uses.
        AdConfigManager.getInstance().init(R.xml.remote_config_defaults, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdManager.loadPlacements(activity, true);
        AdManager.showAllPlacements(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // containsAll, not equality: other loaded ads may be present and the order is not checked.
        assertTrue(platforms(AdManager.getLoadedAds("start_app")).containsAll(Arrays.asList("native_admob", "native_fb")));
        assertTrue(platforms(AdManager.getLoadedAds("back_app")).containsAll(Arrays.asList("full_admob", "full_fb")));
    }

    /**
     * Keeps list order and duplicates; an empty list gives an empty result.
     */
    private static List<String> platforms(List<AdBase> ads) {
        List<String> platforms = new ArrayList<>();
        for (AdBase ad : ads) {
            platforms.add(ad.getPlatform());
        }
        return platforms;
    }
}
