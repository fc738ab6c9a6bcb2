package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.db.model.Invite;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.receiver.SignalReceiver;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.reward.RewardHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;


import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before register, which waits for this device to hold registration info.
        StandInServer.start();
        register(app);
    }

    @Test
    public void openingTheScreenListsGrantsAndConfirmsAFriendsInvite() throws Exception {
        // This device's id; the friend's invite is looked up on the server by this value in its
        // inviter field.
        long me = PreferenceStore.getRegisterInfo(app).getDev_id();
        // A friend's app, installed from this device's referral link: another device with its own
        // preferences, which sends the invite once it is registered.
        Context friend = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // Prefixing every preference file name gives the friend a separate store, so a
                // file "x" becomes "friend_x" and register(friend) creates a second registration
                // instead of reusing this device's.
                return super.getSharedPreferences("friend_" + name, mode);
            }
        };
        register(friend);
        // Builds the link this device would share for platform "com.example.chat" and keeps only
        // its referrer query parameter, the part the install referrer hands to handleReferrer.
        String referrer = Uri.parse(SignalUtils.buildPlayStoreReferralUrl(app, "invite", "com.example.chat"))
                .getQueryParameter("referrer");
        SignalReceiver.handleReferrer(friend, referrer);
        assertTrue(MainLooperWait.until(() -> inviteOf(me) != null, 10000));
        // Id of the stored invite; positionOf matches it against the content_recv_id of type 1
        // rows.
        int inviteId = inviteOf(me).getInt("id");

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView messages = activity.findViewById(R.id.list_msg);
        // Waits both for the matching row in the list and for the server record to be marked
        // received.
        assertTrue(MainLooperWait.until(() -> positionOf(messages, 1, inviteId) >= 0
                && inviteOf(me).getBoolean("is_received"), 10000));

        int position = positionOf(messages, 1, inviteId);
        // Builds the row through the adapter, so the check does not depend on which rows the
        // ListView has laid out.
        View row = messages.getAdapter().getView(position, null, messages);
        assertTrue(((TextView) row.findViewById(R.id.invit_item_text)).getText().toString()
                .startsWith(inviteOf(me).getString("phone") + " accepted"));
        // A confirmed invite gives this device ad removal, and the screen's tip layout shows it.
        assertTrue(RewardHelper.isAdRemoveActive(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_tip_text_layout).getVisibility());
    }

    @Test
    public void aShareAppFromTheSheetGetsTheReferralLinkAndTheSentInviteIsListed() throws Exception {
        // A fake activity that accepts ACTION_SEND with text/plain, so the platform list has a
        // share app to offer.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(chat, filter);

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView platforms = activity.findViewById(R.id.platform_list);
        // The platform list fills asynchronously.
        assertTrue(MainLooperWait.until(() -> platforms.getCount() > 0, 10000));
        View fab = activity.findViewById(R.id.invite_fab);
        View sheet = activity.findViewById(R.id.sheet);
        // A back press closes the open sheet and keeps the screen.
        fab.performClick();
        // A back press while the sheet is open hides the sheet instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, sheet.getVisibility());
        assertFalse(activity.isFinishing());
        fab.performClick();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        // Picks the first platform, which the assertions below expect to be the chat app.
        platforms.performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // The share is started for a result; receiveResult below answers it, and that answer
        // closes the sheet.
        assertEquals(101, share.requestCode);
        assertEquals(chat, share.intent.getComponent());
        assertEquals(SignalUtils.buildPlayStoreReferralUrl(app, "invite", "com.example.chat"),
                share.intent.getStringExtra(Intent.EXTRA_TEXT));

        // Back from the share app: the sheet closes and the list shows the sent invite.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertEquals(View.INVISIBLE, sheet.getVisibility());
        ListView messages = activity.findViewById(R.id.list_msg);
        // The sent invite is expected second from last, with type 0 and the chosen package as its
        // invite_platform.
        Invite sent = (Invite) messages.getItemAtPosition(messages.getCount() - 2);
        assertEquals(0, sent.type);
        assertEquals("com.example.chat", sent.content.getString("invite_platform"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invit_msg).getVisibility());
    }

    /**
     * Registers the device whose preferences the context holds, as the app does at start.
     */
    private static void register(Context context) throws Exception {
        // Each poll asks for the server list with the forced flag and succeeds once registration
        // info exists and no ServiceSyncThread is running, so callers start from a settled state;
        // the assertion fails the test after the limit.
        assertTrue(MainLooperWait.until(() -> {
            SignalUtils.refreshServerListIfNeeded(context, true);
            return PreferenceStore.getRegisterInfo(context) != null && !ServiceSyncThread.isRunning();
        }, 10000));
    }

    /**
     * Parses every invite stored on the server and returns the first whose inviter equals the
     * given id, or null when none does; callers wait for non-null before reading its fields.
     */
    private static JSONObject inviteOf(long inviter) throws Exception {
        for (String text : StandInServer.stored("invite")) {
            JSONObject invite = new JSONObject(text);
            if (invite.getLong("inviter") == inviter) return invite;
        }
        return null;
    }

    /**
     * Returns the first position holding an Invite of the given type whose content_recv_id equals
     * recvId, or -1; items that are not an Invite are skipped.
     */
    private static int positionOf(ListView list, int type, long recvId) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Invite && ((Invite) item).type == type
                    && ((Invite) item).content_recv_id == recvId) return i;
        }
        return -1;
    }
}
