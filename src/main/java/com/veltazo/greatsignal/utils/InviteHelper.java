/*
 * Runs an invite screen with three parts: the invite message list, a floating button whose sheet
 * lists the installed apps that accept plain-text shares, and the tips about rewards. Local
 * invites come from InviteDao, whose asynchronous results return through onQueryComplete by token.
 * Server rewards are fetched with InviteListTask, stored as received invites, and their ids
 * confirmed with ConfirmInvitTask. Ids the server did not confirm are kept in PreferenceStore, and
 * the next sync resubmits them instead of fetching. Picking a share app launches it with request
 * code 101 and records a sent invite, which onActivityResult then redraws.
 */
package com.veltazo.greatsignal.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.InviteActivity;
import com.veltazo.greatsignal.adapter.AppPlatformAdapter;
import com.veltazo.greatsignal.adapter.InviteAdapter;
import com.veltazo.greatsignal.app.AppManager;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.app.model.AppInfo;
import com.veltazo.greatsignal.db.callback.DaoCallback;
import com.veltazo.greatsignal.db.dao.InviteDao;
import com.veltazo.greatsignal.db.model.Invite;
import com.veltazo.greatsignal.net.check.ConfirmInvitTask;
import com.veltazo.greatsignal.net.check.InviteListTask;
import com.veltazo.greatsignal.net.request.ConfirmInvitationRequest;
import com.veltazo.greatsignal.net.response.ConfirmInvitResponse;
import com.veltazo.greatsignal.net.response.QueryRecvRewardResponse;
import com.veltazo.greatsignal.utils.reward.RewardHelper;
import com.veltazo.greatsignal.widget.Fab;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in the constructor as the DAO callback, and in initViews as the sheet's event
 * listener, the swipe listener and the arrow's click listener, so all these callbacks arrive on
 * this one instance.
 */
public class InviteHelper extends MaterialSheetFabEventListener implements SwipeRefreshLayout.OnRefreshListener
        , View.OnClickListener, DaoCallback {
    private final static String TAG = InviteHelper.class.getSimpleName();
    private Context context;
    /**
     * Created with this as callback, so its asynchronous queries land in onQueryComplete.
     */
    private InviteDao inviteStore;
    /**
     * Built by the first startRefresh and reused afterwards, so it stays bound to the view passed
     * on that first call.
     */
    private ObjectAnimator refreshAnimator;
    private View rootView;
    private ImageView iconView;
    private SwipeRefreshLayout refreshLayout;
    private View inviteMsgView;
    private TextView removeAdTip;
    private ListView messageList;
    private InviteAdapter messageAdapter;
    /**
     * The last element decides whether addDailyInvite appends a system invite, and onQueryComplete
     * replaces the contents only with a nonempty query result.
     */
    private List<Invite> invites;
    private LinearLayout adTipLayout;
    private ImageView adTipIcon;
    private TextView adTipText;
    private View downArrowView;
    private ImageView arrowImage;
    private View noneView;
    private ListView platformListView;
    private AppPlatformAdapter platformAdapter;
    /**
     * Every app that can receive a plain-text share; shownApps is the part the sheet lists, either
     * the collapsed picks or all of them.
     */
    private List<AppInfo> allApps;
    private List<AppInfo> shownApps;
    private LinearLayout bottomTipLayout;
    private TextView rewardTipText;
    //invite floating action button
    private Fab inviteFab;
    /**
     * Holds the orientation read from DeviceInfo when the sheet is shown or hidden.
     */
    private int originalOrientation;
    //Translucent overlay View that covers the main content when the sheet is open.
    private View overlayView;
    private CardView sheetCard;
    //Controller for Material Sheet Fab
    private MaterialSheetFab<Fab> fabSheet;

    /**
     * Makes the first refreshMessages scroll after a delay with animation; later calls jump to the
     * last item at once.
     */
    private boolean isFirstLoad = true;
    /**
     * Start index for the server list request; requestInvites fixes the page size at 40.
     */
    private int requestStart = 0;

    /**
     * The three lists are created before initViews because initViews calls loadApps, whose cached
     * branch reads shownApps at once through updatePlatformList, and starts the DAO queries whose
     * callbacks fill invites.
     */
    public InviteHelper(@NonNull Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        inviteStore = new InviteDao(context, this);

        invites = new ArrayList<>();
        allApps = new ArrayList<>();
        shownApps = new ArrayList<>();
        initViews();
    }

    /**
     * Should be set before the first sync, since startRefresh rotates whichever view is current
     * when it first builds the animator.
     */
    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void onPause() {

    }

    /**
     * Cancels the rotation and clears the swipe indicator so a sync still in flight does not leave
     * them running while the screen is stopped.
     */
    public void onStop() {
        stopRefresh();
    }

    /**
     * Pending confirmations take priority: when stored ids exist they are resubmitted and the list
     * fetch is skipped for this call, so a swipe after a failed confirm only retries the confirm.
     * Either path starts the rotation on start and stops it on result or error.
     */
    public void syncInvites() {
        boolean isPending = confirmPendingInvites(context, new BackgroundTask.TaskListener() {
            public void onStart() {
                startRefresh(iconView);
            }

            public void onResult(Object result) {
                stopRefresh();
            }

            public void onError() {
                stopRefresh();
            }
        });
        if (!isPending) {
            requestInvites(requestStart, new BackgroundTask.TaskListener() {
                public void onStart() {
                    startRefresh(iconView);
                }

                public void onResult(Object result) {
                    stopRefresh();
                }

                public void onError() {
                    stopRefresh();
                }
            });
        }
    }

    public boolean closeSheet() {
        // Returns whether fabSheet.hideSheet() was called.
        if (fabSheet.isSheetVisible()) {
            fabSheet.hideSheet();
            return true;
        }
        return false;
    }

    /**
     * Handles the return from the share app started with code 101 by platformClickListener,
     * whatever the result code. The sent invite is normally already in invites by then, so
     * updateVisibility sees a nonempty list; the synchronous reload only fills an empty list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            closeSheet();
            updateVisibility();
            if (invites == null || invites.size() <= 0) {
                invites = inviteStore.queryByType(null);
            }
            refreshMessages();
        }
    }

    /**
     * Binds every view from rootView and wires the listeners, then starts the app load and the two
     * DAO queries, which report back into the views bound here.
     */
    private void initViews() {
        refreshLayout = rootView.findViewById(R.id.invite_refresh_layout);
        inviteMsgView = rootView.findViewById(R.id.invit_msg);
        removeAdTip = rootView.findViewById(R.id.remove_ad_tip);
        messageList = rootView.findViewById(R.id.list_msg);
        adTipLayout = rootView.findViewById(R.id.ad_tip_text_layout);
        adTipIcon = rootView.findViewById(R.id.ad_tip_icon);
        adTipText = rootView.findViewById(R.id.ad_tip_text);
        messageAdapter = new InviteAdapter(context);
        View paddingView = new View(context);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SignalUtils.dpToPx(context, 16.0f));
        paddingView.setLayoutParams(layoutParams);
        // The spacer is a ListView footer, not an item of messageAdapter, so
        // messageAdapter.getCount() counts only invites while the list's wrapped adapter returns a
        // null item for the footer row.
        messageList.addFooterView(paddingView);// 底部增加一个空白区域
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(messageClickListener);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.color_main_content_text);
        downArrowView = rootView.findViewById(R.id.invit_down_arrow);
        arrowImage = downArrowView.findViewById(R.id.img_arrow);
        downArrowView.setOnClickListener(this);
        noneView = rootView.findViewById(R.id.invite_none);
        rewardTipText = rootView.findViewById(R.id.invit_reward_tip);

        //bind view of invite fab
        inviteFab = rootView.findViewById(R.id.invite_fab);
        platformListView = rootView.findViewById(R.id.platform_list);
        overlayView = rootView.findViewById(R.id.invite_overlay);
        sheetCard = rootView.findViewById(R.id.sheet);
        bottomTipLayout = rootView.findViewById(R.id.invite_bottom_tip_layout);

        platformAdapter = new AppPlatformAdapter(context);
        platformListView.setAdapter(platformAdapter);
        platformListView.setOnItemClickListener(platformClickListener);
        int sheetColor = ContextCompat.getColor(context, R.color.color_white);
        int fabColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        // The sheet grows out of inviteFab and dims the content with overlayView; this instance
        // receives its show and hide events.
        fabSheet = new MaterialSheetFab<Fab>(inviteFab, sheetCard, overlayView, sheetColor, fabColor);
        fabSheet.setEventListener(this);

        // loadApps can finish at once from the AppManager cache; otherwise it and both queries
        // report back through their callbacks.
        loadApps();
        queryInvites();
        queryReward();

        // The day count shown is SignalUtils.getDefaultRetryCount() formatted into the unit_day
        // string.
        rewardTipText.setText(String.format(Locale.US, context.getString(R.string.unit_day), SignalUtils.getDefaultRetryCount()));
    }

    /**
     * Uses the apps cached in AppManager when present. That branch only refreshes the arrow and
     * adapter from the current shownApps, which is empty at construction, so the sheet's entries
     * appear when onShowSheet calls refreshPlatforms. After a background query, the result is
     * cached and the collapsed list is built at once.
     */
    private void loadApps() {
        allApps = AppManager.peekInstance().getApps();
        if (allApps == null || allApps.size() <= 0) {
            BackgroundTask task = new QueryAppsTask(context.getApplicationContext());
            task.setListener(new BackgroundTask.TaskListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object result) {
                    // Unchecked cast; QueryAppsTask returns a List of AppInfo.
                    List<AppInfo> list = (List<AppInfo>) result;
                    if (list != null) {
                        allApps.clear();
                        allApps.addAll(list);
                    }
                    AppManager.peekInstance().setApps(allApps);
                    updatePlatformList();
                    notifyMessageChanged();
                    refreshPlatforms(true);
                }

                @Override
                public void onError() {

                }
            });
            task.start();
        } else {
            updatePlatformList();
        }
    }

    private void queryInvites() {
        // The token must match the case handled in onQueryComplete.
        inviteStore.startQueryByType(65537, null);
    }

    /**
     * Reads the current orientation and hands it back to DeviceInfo.setOrientation, then rebuilds
     * the platform list collapsed, so each opening starts from the collapsed picks unless there
     * are three apps or fewer.
     */
    @Override
    public void onShowSheet() {
        super.onShowSheet();
        if (context instanceof Activity) {
            originalOrientation = DeviceInfo.getOrientation((Activity) context);
            DeviceInfo.setOrientation((Activity) context, originalOrientation);
        }
        refreshPlatforms(true);
    }

    @Override
    public void onHideSheet() {
        super.onHideSheet();
        if (context instanceof Activity) {
            originalOrientation = DeviceInfo.getOrientation((Activity) context);
            DeviceInfo.setOrientation((Activity) context, originalOrientation);
        }
    }

    /**
     * Switches between the message list and the empty state. The ad tip rows appear only with a
     * nonempty list that holds at least one received invite, and the bottom tip appears only in
     * the empty state.
     */
    private void updateVisibility() {
        if (invites != null && invites.size() > 0) {
            ViewUtils.showView(inviteMsgView);
            ViewUtils.goneView(noneView);
            ViewUtils.goneView(bottomTipLayout);

            if (hasRewardInvite()) {
                ViewUtils.showView(adTipLayout);
                ViewUtils.showView(removeAdTip);
            } else {
                ViewUtils.goneView(adTipLayout);
                ViewUtils.goneView(removeAdTip);
            }
        } else {
            ViewUtils.goneView(inviteMsgView);
            ViewUtils.showView(noneView);
            ViewUtils.showView(bottomTipLayout);
            ViewUtils.goneView(adTipLayout);
            ViewUtils.goneView(removeAdTip);
        }
    }

    /**
     * True as soon as any invite has type TYPE_RECV; a null or empty list gives false.
     */
    private boolean hasRewardInvite() {
        if (invites != null && invites.size() > 0) {
            for (Invite invite : invites) {
                if (invite.type == Invite.TYPE_RECV) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the arrow from the two sizes. Exactly three shown with at least four available can
     * expand, so it shows the down arrow, and more than three shown is expanded, so it shows the
     * up arrow. Fewer than three, or three of three, hides it. Seven apps collapsed to three show
     * the down arrow, and all seven shown give the up arrow.
     */
    private void updatePlatformList() {
        if (shownApps.size() == 3) {
            if (allApps.size() >= 4) {
                setArrowVisible(true);
                arrowImage.setImageResource(R.mipmap.icon_down_arrow);
            } else {
                setArrowVisible(false);
            }
        } else if (shownApps.size() < 3) {
            setArrowVisible(false);
        } else {
            setArrowVisible(true);
            arrowImage.setImageResource(R.mipmap.icon_up_arrow);
        }
        platformAdapter.setPlatforms(shownApps);
    }

    /**
     * addDailyInvite runs first so that a system invite it appends is part of what the adapter
     * shows and of total.
     */
    private void refreshMessages() {
        addDailyInvite();
        messageAdapter.setInvites(invites);
        final int total = messageAdapter.getCount();
        if (isFirstLoad) {
            isFirstLoad = false;
            // total is captured now; after 2000 ms the scroll runs only if the host is a started
            // InviteActivity, so a screen left during the delay is not scrolled.
            messageList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (total > 0 && context instanceof InviteActivity
                            && ((InviteActivity) context).isStarted()) {
                        // A smooth scroll over 600 ms may not end exactly on the row, so
                        // setSelection pins the last row 400 ms later.
                        messageList.smoothScrollToPositionFromTop(total - 1, 0, 600);
                        messageList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageList.setSelection(total - 1);
                            }
                        }, 400);
                    }
                }
            }, 2000);
        } else if (total > 0) {
            messageList.setSelection(total - 1);
        }
    }

    private void notifyMessageChanged() {
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * The referral link from SignalUtils, built with "invite" and the target package, is the whole
     * text the share intent carries.
     */
    private String getInviteText(String platform) {
        return SignalUtils.buildPlayStoreReferralUrl(context.getApplicationContext(), "invite", platform);
    }

    public void queryReward() {
        // The token must match the case handled in onQueryComplete; the result arrives as a pair
        // of integers.
        inviteStore.queryValidDaysAsync(65541);
    }

    /**
     * days.first and days.second fill the two placeholders of label_invit_invited_friends in that
     * order; the text color follows SignalUtils.isDeviceFlaggedAlt. It receives the Pair delivered
     * for the 65541 query.
     */
    public void showInvitedCount(Pair<Integer, Integer> days) {
        removeAdTip.setText(String.format(Locale.US, context.getString(R.string.label_invit_invited_friends), days.first, days.second));
        boolean flagged = SignalUtils.isDeviceFlaggedAlt(context);
        if (flagged)
            removeAdTip.setTextColor(ContextCompat.getColor(context, R.color.color_main_content_text));
        else
            removeAdTip.setTextColor(ContextCompat.getColor(context, R.color.color_light_gray));
    }

    /**
     * When the flag is set, shows the date from RewardHelper.getRewardEndTime and turns red only
     * when the time left is above zero and at most one day. With 3 hours left it is red; with 2
     * days left, or an end time already past, it uses the main text color. Otherwise the gray text
     * reads label_rm_ad_expired if any received invite exists, or label_rm_ad_no if none does.
     */
    private void updateAdRemoveTip() {
        //ad remove tip
        boolean flagged = SignalUtils.isDeviceFlaggedAlt(context);
        int iconId;
        int textColorId;
        String text;
        if (flagged) {
            iconId = R.mipmap.icon_rm_ad;
            long endTime = RewardHelper.getRewardEndTime(context);
            long remainTime = endTime - System.currentTimeMillis();
            if (remainTime > 0 && remainTime <= TimeUnit.DAYS.toMillis(1)) {
                textColorId = R.color.color_red;
            } else {
                textColorId = R.color.color_main_content_text;
            }
            text = String.format(Locale.US, context.getString(R.string.label_rm_ad_expire),
                    DateUtil.formatDate(endTime, "yyyy-MM-dd"));
        } else {
            iconId = R.mipmap.icon_rm_ad_normal;
            textColorId = R.color.color_light_gray;
            text = context.getString(R.string.label_rm_ad_no);
            if (hasRewardInvite())
                text = context.getString(R.string.label_rm_ad_expired);
        }

        adTipIcon.setImageResource(iconId);
        adTipText.setText(text);
        adTipText.setTextColor(ContextCompat.getColor(context, textColorId));
    }

    /**
     * 显示分享弹框
     */
    public void showSheet() {
        if (fabSheet != null) {
            fabSheet.showSheet();
        }
    }

    /**
     * With isCollapse true, picks each app whose package is one of three fixed names, then pads
     * from the front of allApps up to three entries; with false it lists every app. If allApps has
     * six entries and only index 0 matches, size is 1 and indices 1 and 2 are added. The padding
     * relies on the picks sitting at the front, as QueryAppsTask's sort places them.
     */
    private void refreshPlatforms(boolean isCollapse) {
        try {
            if (shownApps == null)
                shownApps = new ArrayList<>();
            if (allApps == null)
                allApps = new ArrayList<>();

            shownApps.clear();
            // Three apps or fewer are always listed in full, which leaves the arrow hidden.
            if (allApps.size() <= 3) {
                shownApps.addAll(allApps);
                updatePlatformList();
                return;
            }

            if (isCollapse) {
                for (int i = 0; i < allApps.size(); i++) {
                    AppInfo info = allApps.get(i);
                    if (TextUtils.equals(info.getPackageName(), "com.facebook.katana")
                            || TextUtils.equals(info.getPackageName(), "com.whatsapp")
                            || TextUtils.equals(info.getPackageName(), "com.instagram.android")) {
                        shownApps.add(info);
                    }
                }
                int size = shownApps.size();
                if (size < 3) {
                    if (size == 0) {
                        shownApps.add(allApps.get(0));
                        shownApps.add(allApps.get(1));
                        shownApps.add(allApps.get(2));
                    } else if (size == 1) {
                        shownApps.add(allApps.get(1));
                        shownApps.add(allApps.get(2));
                    } else if (size == 2) {
                        shownApps.add(allApps.get(2));
                    }
                }
            } else {
                shownApps.addAll(allApps);
            }
            updatePlatformList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setArrowVisible(boolean visible) {
        if (visible) {
            ViewUtils.showView(downArrowView);
        } else {
            ViewUtils.goneView(downArrowView);
        }
    }

    /**
     * The animation starts only if it is not already running, so repeated calls do not restart the
     * spin. The swipe indicator turns on only while the message list is visible.
     */
    private void startRefresh(View view) {
        if (refreshAnimator == null) {
            refreshAnimator = AnimatorUtils.animateRotation(view, 400L, 0.0f, 360.0f);
            refreshAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            refreshAnimator.setRepeatMode(ValueAnimator.RESTART);
        }
        if (!refreshAnimator.isRunning())
            refreshAnimator.start();
        if (inviteMsgView.getVisibility() == View.VISIBLE)
            refreshLayout.setRefreshing(true);
    }

    /**
     * Works before any refresh has started: a null animator is skipped, and the swipe indicator is
     * cleared in every case.
     */
    private void stopRefresh() {
        if (refreshAnimator != null && refreshAnimator.isRunning()) {
            refreshAnimator.cancel();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Fetches up to 40 received rewards from index. On success it reruns both DAO queries so the
     * stored rewards reach the list and the invited count, then forwards the result.
     * fetchRecvRewards reports success only after RecvRewardTask has finished, so these queries
     * see the saved invites.
     */
    private void requestInvites(int index, final BackgroundTask.TaskListener listener) {
        InviteHelper.fetchRecvRewards(context, index, 40, "invite", new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onResult(Object result) {
                queryInvites();
                queryReward();
                if (listener != null) {
                    listener.onResult(result);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Appends a system invite when the newest invite is a sent one whose time
     * DateUtil.isOverdueAfter reports as 24 hours past; the invite is stored first and added to
     * the list only if the insert succeeds. A sent invite from 30 hours ago yields a system
     * invite, which then becomes the last item, so later calls return false until another invite
     * is sent.
     */
    private synchronized boolean addDailyInvite() {
        if (invites.size() <= 0)
            return false;
        int size = invites.size();
        Invite lastInvite = invites.get(size - 1);
        if (lastInvite.type != Invite.TYPE_SEND)
            return false;

        if (DateUtil.isOverdueAfter(lastInvite.pubsh_time, Calendar.HOUR_OF_DAY, 24)) {
            Invite invite = InviteHelper.createInvite(context, null, Invite.TYPE_SYSTEM, null);
            if (inviteStore.insert(invite)) {
                invites.add(invite);
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the token given when the query was started. For invites, a null or empty
     * result keeps the list already held, yet visibility and the ad tip are recomputed in every
     * case.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Object result) {
        switch (token) {
            case 65537:
                List<Invite> queryInvites = (List<Invite>) result;
                if (queryInvites != null && queryInvites.size() > 0) {
                    invites.clear();
                    invites.addAll(queryInvites);
                    refreshMessages();
                }
                updateVisibility();
                updateAdRemoveTip();
                break;
            case 65541:
                Pair<Integer, Integer> days = (Pair<Integer, Integer>) result;
                showInvitedCount(days);
                break;
            default:
                break;
        }
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {

    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {

    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {

    }

    /**
     * send invite through social platform
     */
    private AdapterView.OnItemClickListener platformClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The share activity is started before the sent invite is recorded, and the invite
            // joins invites only if the insert succeeds; onActivityResult for code 101 then
            // redraws the list. The launch needs an Activity context, but the invite is recorded
            // either way.
            AppInfo app = (AppInfo) parent.getAdapter().getItem(position);
            try {
                AppStatReporter.logInviteClick(context, app.getPackageName());
                if (context instanceof Activity) {
                    String message = getInviteText(app.getPackageName());
                    ((Activity) context).startActivityForResult(buildShareIntent(message, app.getPackageName(), app.getActivityName()), 101);
                }

                // A NullPointerException while building or storing the invite is caught here, so
                // the indicator flag below is still saved.
                try {
                    Invite invite = InviteHelper.createInvite(context, app, Invite.TYPE_SEND, null);
                    if (inviteStore.insert(invite)) {
                        invites.add(invite);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Saves false for the invite indicator once a share app has been chosen.
                PreferenceStore.saveInviteIndicatorShow(context, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AdapterView.OnItemClickListener messageClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The list's adapter wraps messageAdapter together with the footer spacer, whose
                // item is null, so tapping the spacer ends in the NullPointerException caught
                // below. Only system invites react, by reopening the share sheet.
                Invite invite = (Invite) parent.getAdapter().getItem(position);
                if (invite.type == Invite.TYPE_SYSTEM) {
                    showSheet();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The arrow toggles the sheet: when more than three apps are shown the list is expanded and
     * collapses, otherwise it expands to every app.
     */
    @Override
    public void onClick(View v) {
        if (v == downArrowView) {
            refreshPlatforms(shownApps.size() > 3);
        }
    }

    @Override
    public void onRefresh() {
        syncInvites();
    }

    /**
     * 获取调用分享系统接口的intent
     */
    private Intent buildShareIntent(String message, String packageName, String activityName) {
        // An explicit ACTION_SEND aimed at the exact activity QueryAppsTask found, so no chooser
        // appears and only that app receives the text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(packageName, activityName));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    /**
     * @param app  invite platform info
     * @param type invite type
     * @param ext  additional information
     */
    public static Invite createInvite(Context context, AppInfo app, int type, @Nullable String ext) {
        // Returns null for TYPE_RECV, since received invites are built from server data in
        // saveRewardInvites, and also when the JSON cannot be built. TYPE_SEND reads the app's
        // name from app; other types, such as TYPE_SYSTEM from addDailyInvite, use the fixed
        // system text and may take a null app.
        Invite invite = null;
        try {
            Invite newInvite = new Invite();
            long nowTime = System.currentTimeMillis();
            JSONObject content;
            if (type == Invite.TYPE_SEND) {
                content = buildInviteJson(type, app,
                        String.format(Locale.US, context.getString(R.string.text_invit_send),
                                app.getAppName(), SignalUtils.getDefaultPingCount()), nowTime);
            } else if (type == Invite.TYPE_RECV) {
                return invite;
            } else {
                content = buildInviteJson(type, app, context.getString(R.string.text_invit_sys), nowTime);
            }
            newInvite.content = content;
            // pubsh_time and the JSON pub_time come from one clock reading, so both hold the same
            // moment.
            newInvite.pubsh_time = nowTime;
            newInvite.type = type;
            newInvite.ext = ext;
            invite = newInvite;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return invite;
    }

    /**
     * Always writes content and pub_time; the platform package is added whenever app is given, its
     * display name only for sent invites, and sys_msg_is_show set to false only for system
     * invites.
     */
    private static JSONObject buildInviteJson(int type, @Nullable AppInfo app, @NonNull String message, long nowTime) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("content", message);
        if (app != null) {
            content.put("invite_platform", app.getPackageName());
            if (type == Invite.TYPE_SEND) {
                content.put("invite_platform_name", app.getAppName());
            }
        }
        if (type == Invite.TYPE_SYSTEM) {
            content.put("sys_msg_is_show", false);
        }
        content.put("pub_time", nowTime);
        return content;
    }

    /**
     * Fetches the received rewards, stores them and confirms the ones not yet received.
     */
    public static synchronized void fetchRecvRewards(final Context context, int start, int count,
                                                     String action, final BackgroundTask.TaskListener listener) {
        // The class lock covers only setting up and starting the task; the callbacks run later
        // outside it. A result that is not a QueryRecvRewardResponse is reported to the caller as
        // an error.
        BackgroundTask task = new InviteListTask(context, start, count, action);
        task.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onResult(Object result) {
                if (!(result instanceof QueryRecvRewardResponse)) {
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                final QueryRecvRewardResponse response = (QueryRecvRewardResponse) result;
                // The caller gets onResult with the server response only after storing ends, and
                // also when storing fails, so a storage error never turns a successful fetch into
                // an error.
                BackgroundTask rewardTask = new RecvRewardTask(context, response);
                rewardTask.setListener(new BackgroundTask.TaskListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object result) {
                        if (listener != null) {
                            listener.onResult(response);
                        }
                    }

                    @Override
                    public void onError() {
                        if (listener != null) {
                            listener.onResult(response);
                        }
                    }
                });
                rewardTask.start();

                // Confirmation starts right after the storing task is started, without waiting for
                // it, and with no listener, so its outcome shows only in the ids kept for a retry.
                // When every reward is already received the id list is empty and nothing is sent.
                ConfirmInvitationRequest confirmRequest = buildConfirmRequest(response);
                if (confirmRequest != null && confirmRequest.getIds() != null
                        && confirmRequest.getIds().size() > 0) {
                    InviteHelper.confirmInvitations(context, confirmRequest, null);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        task.start();
    }

    /**
     * Confirms the request's ids with the server; ids that were not processed are stored for a later retry.
     *
     * @param confirmRequest must not null
     */
    public static synchronized void confirmInvitations(final Context context,
                                                       final ConfirmInvitationRequest confirmRequest,
                                                       final BackgroundTask.TaskListener listener) {
        // confirmRequest.getIds() must be non-null, since both the task and every retry path read
        // it. The listener sees the raw result before the ids are checked.
        BackgroundTask task = new ConfirmInvitTask(context, confirmRequest.getIds());
        task.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onResult(Object result) {
                if (listener != null) {
                    listener.onResult(result);
                }
                try {
                    // Keeps each requested id that is missing from the processed list: with ids 3,
                    // 5 and 8 and only 5 processed, 3 and 8 are stored. A result of another type
                    // or a null processed list throws here and lands in the catch below.
                    List<Integer> unconfirmedIds = new ArrayList<>();
                    for (Integer id : confirmRequest.getIds()) {
                        if (!containsId(id.intValue(), ((ConfirmInvitResponse) result).getProcessed())) {
                            unconfirmedIds.add(id);
                        }
                    }
                    if (unconfirmedIds.size() > 0) {
                        InviteHelper.saveUnconfirmedIds(context, unconfirmedIds);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable response confirms nothing: every id is kept for a retry.
                    InviteHelper.saveUnconfirmedIds(context, confirmRequest.getIds());
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
                InviteHelper.saveUnconfirmedIds(context, confirmRequest.getIds());
            }
        });
        task.start();
    }

    /**
     * resubmit the stored ids that have not been confirmed
     *
     * @return whether there were ids to resubmit
     */
    public static boolean confirmPendingInvites(final Context context, final BackgroundTask.TaskListener listener) {
        // A valid response clears every stored id at once without looking at the processed list,
        // while an error or a result of another type leaves them stored for the next sync. The
        // return value tells syncInvites whether to skip the list fetch.
        List<Integer> ids = PreferenceStore.getUnconfirmedInvites(context);
        if (ids != null && ids.size() > 0) {
            BackgroundTask task = new ConfirmInvitTask(context, ids);
            task.setListener(new BackgroundTask.TaskListener() {
                @Override
                public void onStart() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onResult(Object result) {
                    if (!(result instanceof ConfirmInvitResponse)) {
                        if (listener != null) {
                            listener.onError();
                        }
                        return;
                    }
                    ConfirmInvitResponse response = (ConfirmInvitResponse) result;
                    clearUnconfirmedIds(context);
                    if (listener != null) {
                        listener.onResult(response);
                    }
                }

                @Override
                public void onError() {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });
            task.start();
            return true;
        }
        return false;
    }

    /**
     * saving the received rewards as invites
     */
    private static boolean saveRewardInvites(Context context, QueryRecvRewardResponse response) {
        // Each reward becomes a TYPE_RECV invite whose content is reward.toString() parsed as JSON
        // and whose content_recv_id is the reward id, stored with insertIfAbsent. Each reward has
        // its own try, so one bad entry does not stop the rest, and the result is true once the
        // list was walked even if every insert failed.
        if (context == null || response == null)
            return false;
        List<QueryRecvRewardResponse.ResultBean> list = response.getResult();
        if (list == null)
            return false;

        InviteDao inviteManager = new InviteDao(context, null);
        for (QueryRecvRewardResponse.ResultBean reward : list) {
            try {
                Invite invite = new Invite();
                invite.content = new JSONObject(reward.toString());
                invite.type = Invite.TYPE_RECV;
                invite.content_recv_id = reward.getId();
                invite.pubsh_time = System.currentTimeMillis();
                invite.ext = null;
                inviteManager.insertIfAbsent(invite);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * collecting the ids of rewards not yet received into a confirmation request
     *
     * @param response QueryRecvRewardResponse
     */
    private static ConfirmInvitationRequest buildConfirmRequest(QueryRecvRewardResponse response) {
        // Returns null for a missing or empty result; otherwise a request holding the ids whose
        // isIs_received() is false, which is empty when all were received.
        if (response != null && response.getResult() != null && response.getResult().size() > 0) {
            ConfirmInvitationRequest request = new ConfirmInvitationRequest();
            List<Integer> ids = new ArrayList<>();
            for (QueryRecvRewardResponse.ResultBean reward : response.getResult()) {
                if (!reward.isIs_received()) {
                    ids.add(reward.getId());
                }
            }
            request.setIds(ids);
            return request;
        }
        return null;
    }

    /**
     * clear all stored ids that need to be confirmed
     */
    private static void clearUnconfirmedIds(Context context) {
        PreferenceStore.saveUnconfirmedInvites(context, null);
    }

    /**
     * Determine if the id is in the processed list
     */
    private static boolean containsId(int id, List<Integer> processed) {
        // Walks the whole list without stopping early and is true when any element equals id; an
        // empty list gives false.
        boolean isProcessed = false;
        for (Integer p : processed) {
            isProcessed = (id == p ? true : isProcessed);
        }
        return isProcessed;
    }

    /**
     * Stores the ids that still need to be confirmed
     */
    public static void saveUnconfirmedIds(Context context, List<Integer> ids) {
        // clearUnconfirmedIds goes through the same PreferenceStore call with null.
        PreferenceStore.saveUnconfirmedInvites(context, ids);
    }

    /**
     * Adds ad removal for each reward not yet received
     *
     * @param response target QueryRecvRewardResponse
     */
    private static boolean recordRewardReceipt(Context context, QueryRecvRewardResponse response) {
        // Calls RewardHelper.addAdRemove once per reward not yet received, each time with
        // SignalUtils.getDefaultPingCount() and getDefaultMaxValue(). Three rewards with one
        // already received give two calls. Returns false only for a missing or empty result.
        if (response == null)
            return false;

        List<QueryRecvRewardResponse.ResultBean> result = response.getResult();
        if (result == null || result.size() <= 0)
            return false;

        for (QueryRecvRewardResponse.ResultBean bean : result) {
            if (!bean.isIs_received()) {
                RewardHelper.addAdRemove(context, "invite",
                        SignalUtils.getDefaultPingCount(), SignalUtils.getDefaultMaxValue());
            }
        }
        return true;
    }

    //Async task for querying apps
    private class QueryAppsTask extends BackgroundTask {
        private Context context;
        private PackageManager packageManager;

        /**
         * loadApps passes the application context, so the package manager kept here is not tied to
         * the activity.
         */
        public QueryAppsTask(Context context) {
            this.context = context;
            this.packageManager = context.getPackageManager();
        }

        /**
         * Lists every activity that accepts a plain-text ACTION_SEND, one AppInfo per activity, so
         * an app with several share targets appears more than once with the same package. An entry
         * whose label fails to load is still kept, without a name.
         */
        @Override
        public Object doInBackground() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            List<AppInfo> shareApps = new ArrayList<>();
            List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
            if (resInfos != null && !resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {
                    AppInfo app = new AppInfo();
                    app.setPackageName(resInfo.activityInfo.packageName);
                    app.setIcon(resInfo.activityInfo.loadIcon(packageManager));
                    app.setActivityName(resInfo.activityInfo.name);
                    try {
                        app.setAppName(resInfo.activityInfo.loadLabel(packageManager).toString());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    shareApps.add(app);
                }
                // put Facebook, Instagram and WhatsApp first
                Collections.sort(shareApps, new AppComparator());
            }
            return shareApps;
        }

        // orders Facebook, then Instagram, then WhatsApp before other apps
        private class AppComparator implements Comparator {
            @Override
            public int compare(Object left, Object right) {
                return compareApps((AppInfo) left, (AppInfo) right);
            }

            /**
             * Ranks the three package names in the order they are tested, each ahead of every
             * other app, and returns 0 for equal packages or two unlisted ones. Comparing an
             * unlisted app with the first name returns 1, which puts the listed one earlier.
             * Collections.sort is stable, so unlisted apps keep the order queryIntentActivities
             * gave.
             */
            @SuppressWarnings("unchecked")
            public int compareApps(AppInfo left, AppInfo right) {
                int order = -1;
                String leftPackage = left.getPackageName();
                String rightPackage = right.getPackageName();

                if (TextUtils.equals(leftPackage, rightPackage)) {
                    order = 0;
                } else if (TextUtils.equals(leftPackage, "com.facebook.katana")) {
                    order = -1;
                } else if (TextUtils.equals(rightPackage, "com.facebook.katana")) {
                    order = 1;
                } else if (TextUtils.equals(leftPackage, "com.instagram.android")) {
                    order = -1;
                } else if (TextUtils.equals(rightPackage, "com.instagram.android")) {
                    order = 1;
                } else if (TextUtils.equals(leftPackage, "com.whatsapp")) {
                    order = -1;
                } else if (TextUtils.equals(rightPackage, "com.whatsapp")) {
                    order = 1;
                } else {
                    order = 0;
                }
                return order;
            }
        }
    }

    /**
     * Stores the rewards as invites, then records them through RewardHelper, and returns true
     * whatever either helper reports.
     */
    private static class RecvRewardTask extends BackgroundTask {
        private Context context;
        private QueryRecvRewardResponse response;

        public RecvRewardTask(Context context, QueryRecvRewardResponse response) {
            this.context = context;
            this.response = response;
        }

        @Override
        public Object doInBackground() {
            saveRewardInvites(context, response);
            recordRewardReceipt(context, response);
            return true;
        }
    }

}
