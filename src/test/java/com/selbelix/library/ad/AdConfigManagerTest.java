package com.selbelix.library.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.b.a_2;
import com.google.android.gms.b.b;
import com.veltazo.greatsignal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdConfigManagerTest {

    @Test
    public void servesTheRemoteConfigDefaultsAndKeepsThemAfterAFetch() throws Exception {
        AdConfigManager config = AdConfigManager.getInstance();
        config.init(R.xml.remote_config_defaults, 0);
        final boolean[] fetched = new boolean[1];
        config.fetchRemoteConfig(new a_2() {
            @Override
            public void a(b task) {
                fetched[0] = task.a();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fetched[0]);
        assertEquals("127.0.0.1", config.getCheckPortIp());
        assertEquals("http://127.0.0.1:8080/", config.getSignalUrl2().getString("default"));
        assertEquals("http://127.0.0.2:81/hello.txt", config.getPingUrl().getJSONArray("ping_url").getString(0));
        assertEquals(4, config.getServiceList().getJSONArray("server").length());
        assertEquals(60, config.getTriggerTime().getBack_app());
        assertEquals(4.5f, config.getHomeAds().get(0).getRatio(), 0);
        assertEquals("admob-rewarded-1",
                config.getRewardedConfig().getJSONObject("id_config").getJSONObject("admob").getString("id"));
        assertEquals(6, config.getPlacementNames().size());
    }
}
