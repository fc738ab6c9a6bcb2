/*
 * Starts the app under Robolectric. Checks that AppContext.getInstance is the running application
 * and that the load begun at start-up fills VpnConnectionManager's service list.
 */
package com.veltazo.greatsignal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    @Test
    public void startsAndLoadsTheServerListFromRemoteConfig() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getInstance());

        // With no cached list, the loader started by onCreate falls back to service_list of the
        // remote-config defaults.
        VpnConnectionManager manager = VpnConnectionManager.getInstance();
        // The list arrives after onCreate has returned, so the test waits for it with 5000 as the
        // limit.
        MainLooperWait.until(() -> manager.getServiceList() != null, 5000);
        List<String> countries = new ArrayList<>();
        for (Server server : manager.getServiceList().getServer()) {
            countries.add(server.getCountry());
        }
        // Order matters here: the countries must come out as us, de, jp, sg, the order of the
        // default list.
        assertEquals(Arrays.asList("us", "de", "jp", "sg"), countries);
    }
}
