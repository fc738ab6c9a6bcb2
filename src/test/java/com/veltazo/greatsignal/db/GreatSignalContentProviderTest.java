package com.veltazo.greatsignal.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.greatsignal.db.dao.AppSwitchDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GreatSignalContentProviderTest {

    @Test
    public void switchedOffAppsAreTheBlacklistOfTheNextConnect() {
        Context context = RuntimeEnvironment.getApplication();
        AppSwitchDao dao = new AppSwitchDao(context, null);
        // The first tap has no row to update and inserts; the later ones update.
        assertTrue(dao.updateStatus("com.example.mail", 1));
        assertTrue(dao.updateStatus("com.example.maps", 1));
        assertTrue(dao.updateStatus("com.example.maps", 0));

        assertEquals(Collections.singletonList("com.example.mail"), dao.queryPackagesByStatus(1));
        assertEquals(0, dao.queryByPackage("com.example.maps").getStatus());
    }
}
