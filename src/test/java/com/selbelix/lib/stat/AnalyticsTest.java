/*
 * Robolectric test that one Analytics.logEvent call reaches all three analytics SDKs with the same
 * name and parameters. Each SDK's recorded events are read back as a list, and last takes the
 * newest entry, so events recorded earlier in the same list do not affect the check.
 */
package com.selbelix.lib.stat;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    @Test
    public void anEventReachesFirebaseFlurryAndTheEventSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> params = Collections.singletonMap("ad_platform", "full_admob");
        Analytics.init(app);

        Analytics.logEvent(app, "ad_0_show", params);

        FirebaseAnalytics.Event firebase = last(FirebaseAnalytics.getInstance(app).getEvents());
        assertEquals("ad_0_show", firebase.name);
        // Firebase holds the parameters as a Bundle, so the key is read back; the other two keep a
        // Map and are compared whole.
        assertEquals("full_admob", firebase.params.getString("ad_platform"));
        FlurryAgent.Event flurry = last(FlurryAgent.getEvents());
        assertEquals("ad_0_show", flurry.name);
        assertEquals(params, flurry.params);
        MobclickAgent.Event event = last(MobclickAgent.getEvents());
        assertEquals("ad_0_show", event.id);
        assertEquals(params, event.params);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, which fails the test when an SDK recorded nothing.
        return list.get(list.size() - 1);
    }
}
