package com.veltazo.greatsignal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    @Test
    public void startsAndLoadsTheServerListFromRemoteConfig() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getInstance());

        // With no cached list, the loader started by onCreate falls back to service_list of the
        // remote-config defaults.
        VpnConnectionManager manager = VpnConnectionManager.getInstance();
        MainLooperWait.until(() -> manager.getServiceList() != null, 5000);
        List<String> countries = new ArrayList<>();
        for (Server server : manager.getServiceList().getServer()) {
            countries.add(server.getCountry());
        }
        assertEquals(Arrays.asList("us", "de", "jp", "sg"), countries);
        // Without a reward the VIP server (sg) is left out of what a connect chooses from (in ping
        // order once another test's sync has pinged them).
        List<String> connectable = new ArrayList<>();
        for (VpnServer server : manager.getServerList()) {
            connectable.add(server.server.getCountry());
        }
        Collections.sort(connectable);
        assertEquals(Arrays.asList("de", "jp", "us"), connectable);
    }
}
