/*
 * Tests of the feedback screen. fill() starts StandInServer, opens FeedBackActivity, ticks the
 * issue at adapter position 1, types an email and a comment, and taps submit. The success test
 * waits for the activity to finish, then checks the success toast and the record the server
 * stored. The bad-email test checks the invalid-email toast and an unchanged record count. A third
 * test binds one view holder to different positions of FeedBackAdapter and FaqAdapter to check
 * that recycled rows show their own state.
 */
package com.veltazo.greatsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.adapter.FaqAdapter;
import com.veltazo.greatsignal.adapter.FeedBackAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private FeedBackActivity fill(String email, String comment) throws Exception {
        StandInServer.start();
        FeedBackActivity activity = Robolectric.setupActivity(FeedBackActivity.class);
        RecyclerView issues = activity.findViewById(R.id.fb_list);
        // Position 1 is the issue the success test expects as the only one sent, The connection is
        // slow.
        issues.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fb_check_sel).performClick();
        ((EditText) activity.findViewById(R.id.fb_email)).setText(email);
        ((EditText) activity.findViewById(R.id.fb_comment)).setText(comment);
        activity.findViewById(R.id.fb_submit).performClick();
        return activity;
    }

    @Test
    public void sendsAFilledFormToTheServer() throws Exception {
        // nanoTime makes the comment unique, so this run's record can be told from earlier ones.
        String comment = "slow at night " + System.nanoTime();
        FeedBackActivity activity = fill("user@example.com", comment);
        MainLooperWait.until(activity::isFinishing, 5000);
        assertEquals(activity.getString(R.string.tip_fb_succ), ShadowToast.getTextOfLatestToast());

        JSONObject sent = null;
        // Records from earlier runs remain, so the one sent here is found by its comment; if none
        // matches, sent stays null and the next line throws.
        for (String record : StandInServer.stored("feedback")) {
            if (record.contains(comment)) {
                sent = new JSONObject(record);
            }
        }
        assertEquals("user@example.com", sent.getString("user_email"));
        assertEquals(comment, sent.getString("comment"));
        assertEquals("[\"The connection is slow\"]", sent.getJSONArray("issues").toString());
    }

    @Test
    public void refusesABadEmail() throws Exception {
        // Counted before fill, so any record this test sent would raise the count.
        int before = StandInServer.stored("feedback").size();
        FeedBackActivity activity = fill("user@example", "never sent");
        // There is no condition to wait for, so a short sleep and an idle give any background send
        // and the toast time to happen.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tip_fb_email_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(before, StandInServer.stored("feedback").size());
    }

    @Test
    public void recycledRowsShowTheirOwnState() throws Exception {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        final int[] reports = new int[1];
        FeedBackAdapter fb = new FeedBackAdapter(parent.getContext(), null,
                new JSONArray("[{\"fb\": \"a\"}, {\"fb\": \"b\"}]"));
        fb.setOnCheckedChangeListener(new FeedBackActivity.OnCheckedChangeListener() {
            @Override
            public void onIssueChecked(boolean checked, int position, String issueText) {
                reports[0]++;
            }
        });
        RecyclerView.ViewHolder row = fb.onCreateViewHolder(parent, 0);
        CheckBox box = row.itemView.findViewById(R.id.fb_check_sel);
        fb.onBindViewHolder(row, 0);
        box.performClick();
        // Binding the same holder to position 1 must clear the box: the tick belongs to position
        // 0, not to the view.
        fb.onBindViewHolder(row, 1);
        assertFalse(box.isChecked());
        fb.onBindViewHolder(row, 0);
        assertTrue(box.isChecked());
        // The click is the only report: binding position 0 again restores the tick without calling
        // the listener.
        assertEquals(1, reports[0]);

        FaqAdapter faq = new FaqAdapter(parent.getContext(), null,
                new JSONArray("[{\"q\": \"q1\", \"a\": \"a1\"}, {\"q\": \"q2\", \"a\": \"a2\"}]"));
        row = faq.onCreateViewHolder(parent, 0);
        faq.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.faq_title).performClick();
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.faq_answer).getVisibility());
        // The answer expanded for q1 must be hidden when the holder shows q2.
        faq.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.faq_answer).getVisibility());
    }
}
