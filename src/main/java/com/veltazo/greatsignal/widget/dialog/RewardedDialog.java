/*
 * Reward popup that animates its reward text and can send the user to InviteActivity. initViews
 * builds the views, and after 100 ms playScaleIn grows the text vertically and swaps in a
 * formatted retry-count message. When that animation ends, run() is posted, and it then bounces
 * the text every 3 seconds for as long as the dialog is showing. All these steps share one
 * handler, and dismiss() clears it so nothing queued runs afterwards. Callers choose which
 * sections show, set the titles and texts, and decide whether the invite button opens
 * InviteActivity.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.InviteActivity;
import com.veltazo.greatsignal.animation.AnimListenerAdapter;
import com.veltazo.greatsignal.animation.ThresholdAnimatorListener;
import com.veltazo.greatsignal.utils.AnimatorUtils;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.ViewUtils;
import com.veltazo.greatsignal.widget.ads.AdDialog;

import java.util.Locale;

public class RewardedDialog extends AdDialog implements View.OnClickListener, Runnable {

    private AnimatorSet animatorSet;
    private Handler handler;
    private TextView titleView;
    private TextView rewardTextView;
    private TextView inviteButton;
    private ImageView flowerImage;
    private ImageView closeImage;
    private LinearLayout replyLayout;
    private CheckBox neverShowCheck;
    /**
     * Read only when the invite button is tapped, so it can be changed any time before that.
     */
    private boolean inviteEnabled = false;

    public RewardedDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_rewarded);
        handler = new Handler();
        titleView = (TextView) findViewById(R.id.reward_title);
        rewardTextView = (TextView) findViewById(R.id.dialog_rewarded_text);
        inviteButton = (TextView) findViewById(R.id.dialog_rewarded_close);
        flowerImage = (ImageView) findViewById(R.id.bound_flower);
        closeImage = (ImageView) findViewById(R.id.img_close);
        replyLayout = (LinearLayout) findViewById(R.id.repley_layout);
        neverShowCheck = (CheckBox) findViewById(R.id.never_show);
        neverShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, not when the dialog closes.
                PreferenceStore.saveInviteRewardTip(context, isChecked);
            }
        });
        setClickListeners(this, inviteButton, closeImage);
        // The first animation starts 100 ms after setup. If the dialog is dismissed sooner,
        // dismiss() removes this callback and playScaleIn() never runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playScaleIn();
            }
        }, 100L);
    }

    @Override
    public void onClick(View view) {
        // The invite button dismisses in either case. It starts InviteActivity only when
        // inviteEnabled is true.
        if (view == inviteButton) {
            if (inviteEnabled) {
                Intent intent = new Intent(context, InviteActivity.class);
                context.startActivity(intent);
            }
            dismiss();
        } else if (view == closeImage) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Removing callbacks with a null token clears both the pending playScaleIn() and any
        // queued bounce. Nulling the handler makes the animation end listener skip rescheduling. A
        // second dismiss() skips this block.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.dismiss();
    }

    private void playScaleIn() {
        // Scales the reward text's Y from 0.6 to 1.0 over 600 ms. The text swap below is tied to
        // the 0.5f threshold passed to its update listener.
        ObjectAnimator anim = AnimatorUtils.animateScaleY(rewardTextView, 600L, 0.6f, 1.0f);
        anim.addUpdateListener(new ThresholdAnimatorListener(0.5f) {
            @Override
            public void onProgress(ValueAnimator animation) {
            }

            @Override
            public void onThresholdReached(ValueAnimator animation) {
                // Replaces any text set through setRewardText. Locale.US keeps the retry count in
                // ASCII digits whatever the device locale.
                rewardTextView.setText(String.format(Locale.US, context.getString(R.string.text_rewarded_text), SignalUtils.getDefaultRetryCount()));
            }

        });
        anim.addListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A null handler means dismiss() already ran, so the bounce loop is not started.
                if (handler != null) {
                    handler.postDelayed(RewardedDialog.this, 3000L);
                }
            }
        });
        anim.start();
    }

    // Bounces the reward text and reschedules itself every 3 seconds while the dialog is shown.
    @Override
    public void run() {
        // When the dialog is no longer showing, nothing is reposted and the loop ends.
        if (isShowing()) {
            // Built once and reused. It moves the text up 60 pixels in 400 ms, then back in 400
            // ms, so each bounce lasts 800 ms within the 3-second cycle.
            if (animatorSet == null) {
                animatorSet = new AnimatorSet();
                animatorSet.playSequentially(
                        AnimatorUtils.animateTranslationY(rewardTextView, 400L, 0.0f, -60.0f),
                        AnimatorUtils.animateTranslationY(rewardTextView, 400L, -60.0f, 0.0f));
            }
            animatorSet.start();
            // Removing before reposting keeps exactly one pending bounce, even if run() was queued
            // twice.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 3000L);
        }
    }

    /**
     * Each flag toggles one section between shown and gone. For example, (false, true, false,
     * false) leaves only the close icon of these four.
     */
    public void setSectionsVisible(boolean showReply, boolean showClose, boolean showCheck, boolean showFlower) {
        if (showReply) {
            ViewUtils.showView(replyLayout);
        } else {
            ViewUtils.goneView(replyLayout);
        }

        if (showClose) {
            ViewUtils.showView(closeImage);
        } else {
            ViewUtils.goneView(closeImage);
        }

        if (showCheck) {
            ViewUtils.showView(neverShowCheck);
        } else {
            ViewUtils.goneView(neverShowCheck);
        }

        if (showFlower) {
            ViewUtils.showView(flowerImage);
        } else {
            ViewUtils.goneView(flowerImage);
        }
    }

    public void setRewardTitle(@StringRes int titleRes) {
        if (titleView != null) {
            titleView.setText(titleRes);
        }
    }

    public void setInviteEnabled(boolean inviteEnabled) {
        this.inviteEnabled = inviteEnabled;
    }

    /**
     * Text set here before the scale-in swap is later replaced by the retry-count message.
     */
    public void setRewardText(String text) {
        ViewUtils.setTextIfNotNull(rewardTextView, text);
    }

    public void setInviteText(String text) {
        ViewUtils.setTextIfNotNull(inviteButton, text);
    }
}
