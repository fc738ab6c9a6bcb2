/*
 * Checks that AppService's monitor thread ends in two cases: when the monitor is stopped and
 * started again right away, and when the service is destroyed.
 */
package com.veltazo.greatsignal.service;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Test
    public void aRestartedMonitorReplacesTheLastOneAndNoneOutlivesTheService() throws Exception {
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
        AppService service = controller.get();

        // A disconnect and the next connect within the same second.
        service.startMonitor();
        // monitorThread is read by reflection before the restart, so the old thread and the new
        // one can be joined separately.
        Thread stopped = ReflectionHelpers.getField(service, "monitorThread");
        service.stopMonitor();
        service.startMonitor();
        Thread running = ReflectionHelpers.getField(service, "monitorThread");
        // The wait is up to two seconds per thread. The old thread must have ended even though a
        // new one started right after stopMonitor.
        stopped.join(2000);
        assertFalse(stopped.isAlive());

        controller.destroy();
        running.join(2000);
        assertFalse(running.isAlive());
    }
}
