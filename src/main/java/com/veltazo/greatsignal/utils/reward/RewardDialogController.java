/*
 * Runs the rewarded-ad prompt for one activity. showAdDialog offers the ad; OK shows a ready ad
 * from AdManager at once, or opens a progress dialog and polls through this Runnable every 10 s,
 * showing a load-error dialog after the third empty try whose OK restarts the wait. When the shown
 * ad reports a reward and today's stored views are under the daily limit, a reward notice opens
 * and the RewardCallback is told. The mode value picks which statistics are logged, 1 for give-up
 * events and 0 for sidebar results, and close stops polling and destroys the last ad taken.
 */
package com.veltazo.greatsignal.utils.reward;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.base.BaseActivity;
import com.veltazo.greatsignal.utils.DateUtil;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.reward.base.BaseRewardPlatform;
import com.veltazo.greatsignal.widget.ads.DisconnectNativeAd;
import com.veltazo.greatsignal.widget.dialog.RewardDialog;
import com.veltazo.greatsignal.widget.dialog.RewardLoadErrorDialog;
import com.veltazo.greatsignal.widget.dialog.RewardedDialog;

public class RewardDialogController implements Runnable {
    private static final String TAG = RewardDialogController.class.getSimpleName();
    private BaseRewardPlatform ad;
    private BaseActivity activity;
    private RewardDialog adDialog;
    private DialogInterface.OnDismissListener dismissListener;
    private Handler handler;
    private RewardCallback listener;
    private int mode;
    private RewardLoadErrorDialog noticeDialog;
    private ProgressDialog progressDialog;
    /**
     * Counts poll ticks since the last showLoading, which resets it to 0.
     */
    private int retryCount = 0;
    private DisconnectNativeAd.ButtonClickListener retryListener;
    private DisconnectNativeAd.ButtonClickListener adListener;

    // Polls for a loaded rewarded ad, giving up after three tries
    @Override
    public void run() {
        // Ticks 1 and 2 repost after 10 s and tick 3 shows the error dialog, so the wait is about
        // 30 s. A tick while the activity is not started checks nothing and is not counted, and the
        // next tick comes 10 s later.
        this.retryCount++;
        if (this.retryCount > 3) {
            this.activity.dismissDialog(this.activity, this.progressDialog);
            this.handler.removeCallbacks(this);
        } else if (this.activity.isStarted()) {
            // Uses the manager already created by getInstance(Activity); the result is also kept
            // in ad so close can destroy it.
            this.ad = AdManager.getInstance().getReadyAd();
            if (this.ad != null) {
                this.activity.dismissDialog(this.activity, this.progressDialog);
                this.handler.removeCallbacks(this);
                showRewardAd();
            } else if (this.retryCount == 3) {
                this.activity.dismissDialog(this.activity, this.progressDialog);
                showNoticeDialog();
                this.handler.removeCallbacks(this);
            } else {
                this.handler.postDelayed(this, 10000);
            }
        } else {
            this.retryCount--;
            this.handler.postDelayed(this, 10000);
        }
    }

    public RewardDialogController(BaseActivity activity, int mode) {
        this.adListener = new DisconnectNativeAd.ButtonClickListener() {
            @Override
            public void onOk() {
                RewardDialogController.this.checkAndShowAd();
            }

            @Override
            public void onCancel() {
                // Declining the offer is logged as a give-up only in mode 1.
                if (RewardDialogController.this.mode == 1) {
                    AppStatReporter.logAdGiveUpView(RewardDialogController.this.activity, true);
                }
            }
        };
        // OK on the load-error dialog reopens the loading dialog and starts a fresh three-tick
        // poll.
        this.retryListener = new DisconnectNativeAd.ButtonClickListener() {
            @Override
            public void onOk() {
                RewardDialogController.this.showLoading();
            }

            @Override
            public void onCancel() {
            }
        };
        this.activity = activity;
        // Handler() binds to the looper of the constructing thread, so the controller must be
        // created on a thread with a looper for run and the dialogs to execute there.
        this.handler = new Handler();
        this.mode = mode;
    }

    public void showAdDialog() {
        if (this.adDialog == null) {
            // Created once and reused on later calls; the click listener is set again each time.
            this.adDialog = new RewardDialog(this.activity);
        }
        this.adDialog.setOnBtnClickListener(this.adListener);
        this.activity.showDialog(this.activity, this.adDialog);
    }

    /**
     * Removes every pending poll tick; the ad destroyed is the one last taken from AdManager.
     */
    public void close() {
        if (this.ad != null) {
            this.ad.destroy();
        }
        clearCallbacks();
    }

    private void showRewardNotice() {
        RewardedDialog dialog = new RewardedDialog(this.activity);
        dialog.setRewardTitle(R.string.label_reward_video);
        dialog.setSectionsVisible(false, false, false, false);
        if (this.retryListener != null) {
            // The dismiss listener is whatever setRewardedDialogDismissListener stored, possibly
            // null.
            dialog.setOnDismissListener(this.dismissListener);
        }
        dialog.show();
    }

    private void showNoticeDialog() {
        if (this.noticeDialog == null) {
            this.noticeDialog = new RewardLoadErrorDialog(this.activity);
        }
        this.noticeDialog.setBtnClickListener(this.retryListener);
        this.activity.showDialog(this.activity, this.noticeDialog);
    }

    private void checkAndShowAd() {
        if (this.mode == 1) {
            AppStatReporter.logAdGiveUpView(this.activity, false);
        }
        // A ready ad is shown immediately; otherwise the wait starts, and mode 0 logs the sidebar
        // result as failed.
        this.ad = AdManager.getInstance().getReadyAd();
        if (this.ad == null) {
            showLoading();
            if (this.mode == 0) {
                AppStatReporter.logSidebarViewResult(this.activity, false);
            }
        } else {
            showRewardAd();
        }
    }

    public void setRewardCallback(RewardCallback listener) {
        this.listener = listener;
    }

    public void setRewardedDialogDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private void showLoading() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(this.activity.getString(R.string.tip_loading));
            this.progressDialog.setIndeterminateDrawable(this.activity.getResources().getDrawable(R.drawable.signal_progress));
            // Dismissing the progress dialog in any way, including from run, drops pending ticks,
            // so a user cancel stops the poll.
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RewardDialogController.this.clearCallbacks();
                }
            });
        }
        this.activity.showDialog(this.activity, this.progressDialog);
        // Resetting the count and clearing earlier posts before posting keeps one poll chain with
        // a full three tries; without the clear, a second showLoading would run two chains.
        this.retryCount = 0;
        clearCallbacks();
        this.handler.postDelayed(this, 10000);
    }

    private boolean showRewardAd() {
        if (this.ad == null) {
            return false;
        }
        this.ad.setListener(new RewardCallback() {
            @Override
            public void onRewarded() {
                // The notice and callback fire only while today's count of unexpired stored
                // rewards is below the default limit; at or above it nothing happens here.
                if (RewardHelper.getViewCount(RewardDialogController.this.activity, DateUtil.getCurrentDate()) < SignalUtils.getDefaultLimit()) {
                    RewardDialogController.this.showRewardNotice();
                    if (RewardDialogController.this.listener != null) {
                        RewardDialogController.this.listener.onRewarded();
                    }
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        // Mode 0 logs a successful sidebar result before the ad is shown.
        if (this.mode == 0) {
            AppStatReporter.logSidebarViewResult(this.activity, true);
        }
        this.ad.show();
        return true;
    }

    private void clearCallbacks() {
        if (this.handler != null) {
            // A null token removes all pending posts on this handler.
            this.handler.removeCallbacksAndMessages(null);
        }
    }
}
