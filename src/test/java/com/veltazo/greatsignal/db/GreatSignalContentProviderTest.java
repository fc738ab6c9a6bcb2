package com.veltazo.greatsignal.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.greatsignal.app.model.AppInfo;
import com.veltazo.greatsignal.db.dao.AppSwitchDao;
import com.veltazo.greatsignal.db.dao.InviteDao;
import com.veltazo.greatsignal.db.model.Invite;
import com.veltazo.greatsignal.utils.InviteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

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

    @Test
    public void aSentInviteIsStoredAndListedByType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InviteDao dao = new InviteDao(context, null);
        // The database outlives a test: other tests' rows may be there already.
        int sentBefore = dao.queryByType("0").size();
        int allBefore = dao.queryByType(null).size();
        AppInfo app = new AppInfo();
        app.setPackageName("com.example.chat");
        app.setAppName("Chat");
        assertTrue(dao.insert(InviteHelper.createInvite(context, app, 0, null)));
        assertTrue(dao.insert(InviteHelper.createInvite(context, null, 101, null)));

        List<Invite> sent = dao.queryByType("0");
        assertEquals(sentBefore + 1, sent.size());
        assertEquals("com.example.chat", sent.get(sentBefore).content.getString("invite_platform"));
        assertEquals(allBefore + 2, dao.queryByType(null).size());
    }
}
