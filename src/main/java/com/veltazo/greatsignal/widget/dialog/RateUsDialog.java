/*
 * Shows a five-star rating dialog that first plays a hint: the stars fade in one after another,
 * then a finger image fades in, shakes and fades out. A tap on a star stops any running hint,
 * lights stars through selectStar and reports the choice to the StarClickListener. A rating at or
 * above the configured go-to-play threshold opens the store page and marks the app as rated, while
 * a lower one expands a feedback form. Submitting that form sends device, app and comment fields
 * through a FeedbackTask and then closes the dialog. The hint animators are kept in fields so that
 * any user action can stop them.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.MainActivity;
import com.veltazo.greatsignal.animation.AnimListenerAdapter;
import com.veltazo.greatsignal.animation.ScaleTouchListener;
import com.veltazo.greatsignal.animation.ThresholdAnimatorListener;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.model.RateInfo;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.net.check.FeedbackTask;
import com.veltazo.greatsignal.net.response.FeedBackResponse;
import com.veltazo.greatsignal.utils.AnimatorUtils;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.NetworkHelper;
import com.veltazo.greatsignal.utils.RateManager;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.ViewUtils;
import com.veltazo.greatsignal.widget.ads.AdDialog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class RateUsDialog extends AdDialog implements View.OnClickListener {

    /**
     * Lit state of each star, keyed by its view. initViews fills it with false for all five stars
     * and setStarStates rewrites it, so get() on any star view unboxes a non-null value.
     */
    private Map<ImageView, Boolean> starStates;
    private RelativeLayout rootLayout;
    private LinearLayout feedbackContainer;
    private ImageView finger;
    private ImageView closeView;
    private TextView cancelView;
    private TextView submitView;

    /**
     * Star views in the order star_1 to star_5; indices 0 to 4 drive both the fade-in cascade and
     * selectStar.
     */
    private ImageView[] stars;

    /**
     * Caller-supplied origin that is passed back unchanged with every onStarSelected call; the
     * constructor always overwrites the default of 1.
     */
    private int source = 1;
    private MainActivity.StarClickListener starClickListener;
    /**
     * Index of the star whose fade-in is being chained. animateStar raises it once per threshold
     * callback, and the finger hint starts once it reaches the last index.
     */
    private int animIndex = 0;
    /**
     * Fade-in length for the next star, which grows by 50 ms per star: 100, 150, 200, 250 and 300
     * ms for stars 0 to 4.
     */
    private int animDuration = 100;
    /**
     * The three hint animators are null until their step starts and are cleared again by
     * cancelHintAnimations.
     */
    private AnimatorSet shakeAnimator;

    private Animator fadeOutAnimator;
    private NetworkHelper networkChecker;
    private EditText feedbackInput;
    private View dividerView;
    private Animator fadeInAnimator;

    /**
     * Passed to setRepeatCount on both shake animators; with 0, each offset sequence plays once.
     */
    private int repeatCount = 0;
    /**
     * Each shake array holds 24 translation steps. The left X set swings negative first and the
     * right X set swings positive first, while both Y sets are identical, so only the horizontal
     * motion is mirrored.
     */
    float[] leftShakeX = new float[]{
            -5f, -10f, -15f, -20f, -25f, -30f, -25f, -20f, -15f, -10f, -5f,
            0f, 5f, 10f, 15f, 20f, 25f, 30f, 25f, 20f, 15f, 10f, 5f, 0f
    };
    float[] leftShakeY = new float[]{
            -5f, -10f, -15f, -20f, -25f, -30f, -25f, -20f, -15f, -10f, -5f,
            0f, 5f, 10f, 15f, 20f, 25f, 30f, 25f, 20f, 15f, 10f, 5f, 0f
    };
    float[] rightShakeX = new float[]{
            5f, 10f, 15f, 20f, 25f, 30f, 25f, 20f, 15f, 10f, 5f,
            0f, -5f, -10f, -15f, -20f, -25f, -30f, -25f, -20f, -15f, -10f, -5f, 0f
    };

    float[] rightShakeY = new float[]{
            -5f, -10f, -15f, -20f, -25f, -30f, -25f, -20f, -15f, -10f, -5f,
            0f, 5f, 10f, 15f, 20f, 25f, 30f, 25f, 20f, 15f, 10f, 5f, 0f
    };

    /**
     * Left shake is the default. animateStar swaps in the right set when
     * DeviceInfo.isRtlLocale() is true.
     */
    float[] currentShakeX = leftShakeX;
    float[] currentShakeY = leftShakeY;

    /**
     * Read from the ad config on every star tap, with 5 as the value when no trigger time is
     * configured; a selection at or above it goes to the store.
     */
    private int goToPlay = 0;
    /**
     * The last selection as a RateInfo constant; it starts at RATE_STAR_NON and only selectStar
     * changes it.
     */
    private int selectedStars = RateInfo.RATE_STAR_NON;

    public RateUsDialog(@NonNull Context context, int source) {
        super(context);
        this.source = source;
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_rate_us);
        // The map and the array must exist before the star lookups and the touch listeners below,
        // which use them.
        starStates = new Hashtable<>();
        stars = new ImageView[5];

        // submitFeedback uses this both to refuse sending while offline and to report the network
        // type.
        networkChecker = new NetworkHelper(context);
        stars[0] = (ImageView) findViewById(R.id.star_1);
        stars[1] = (ImageView) findViewById(R.id.star_2);
        stars[2] = (ImageView) findViewById(R.id.star_3);
        stars[3] = (ImageView) findViewById(R.id.star_4);
        stars[4] = (ImageView) findViewById(R.id.star_5);

        starStates.put(stars[0], false);
        starStates.put(stars[1], false);
        starStates.put(stars[2], false);
        starStates.put(stars[3], false);
        starStates.put(stars[4], false);

        rootLayout = (RelativeLayout) findViewById(R.id.start_container_root);
        feedbackContainer = (LinearLayout) findViewById(R.id.feedback_container);
        finger = (ImageView) findViewById(R.id.rate_finger);
        closeView = (ImageView) findViewById(R.id.rate_close);
        cancelView = (TextView) findViewById(R.id.rate_cancel);
        submitView = (TextView) findViewById(R.id.rate_submit);

        dividerView = findViewById(R.id.feed_star_bottom_divider);
        feedbackInput = (EditText) findViewById(R.id.feed_back_content);

        setClickListeners(this, cancelView, submitView, closeView);

        // Stars act on touch release through StarTouchListener rather than through click
        // listeners, and each star gets its own instance.
        stars[0].setOnTouchListener(new StarTouchListener());
        stars[1].setOnTouchListener(new StarTouchListener());
        stars[2].setOnTouchListener(new StarTouchListener());
        stars[3].setOnTouchListener(new StarTouchListener());
        stars[4].setOnTouchListener(new StarTouchListener());

        //first
        animateStar(stars[0]);

        closeView.setColorFilter(context.getResources().getColor(R.color.color_main_green));
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Every button press stops the hint first, so the finger does not keep moving over the
        // chosen action.
        cancelHintAnimations();
        switch (id) {
            case R.id.rate_close:
                dismiss();

                break;
            case R.id.rate_cancel:
                // Cancel collapses the form and clears every star but leaves the dialog open, so a
                // new choice can be made.
                setFeedbackVisible(false);
                setStars(false, false, false, false, false);
                AppStatReporter.logFeedbackCancel(context);
                break;
            case R.id.rate_submit:
                submitFeedback();
                break;
            default:
                break;
        }
    }

    /**
     * Stops whichever step of the hint chain is running. Each animator is cancelled only while it
     * runs, and its field is then cleared, so repeated calls skip it.
     */
    private void cancelHintAnimations() {
        if (fadeInAnimator != null && fadeInAnimator.isRunning()) {
            fadeInAnimator.cancel();
            fadeInAnimator = null;
        }
        if (shakeAnimator != null && shakeAnimator.isRunning()) {
            shakeAnimator.cancel();
            shakeAnimator = null;
        }
        if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) {
            fadeOutAnimator.cancel();
            fadeOutAnimator = null;
        }
    }

    public void setStarClickListener(MainActivity.StarClickListener listener) {
        starClickListener = listener;
    }

    /**
     * 反馈窗口展现隐藏
     */
    private void setFeedbackVisible(boolean isVisible) {
        // Only a repeated show is skipped; a hide always runs the collapse animation.
        if (isVisible && feedbackContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        if (isVisible) {
            //显示反馈
            ViewUtils.showView(feedbackContainer);
            ViewUtils.showView(dividerView);
            // The area switches to a plain white background while the form is expanded, and the
            // end of the collapse restores the rounded drawable.
            rootLayout.setBackgroundColor(context.getResources().getColor(R.color.color_white));
            animateFeedback(isVisible);


        } else {
            ViewUtils.goneView(dividerView);
            animateFeedback(isVisible);
        }
        // The finger is hidden whenever the form opens or closes.
        ViewUtils.goneView(finger);
    }

    /**
     * Sets all five star images and stores the same flags in starStates, so selectStar can read
     * back which stars are lit.
     */
    private void setStars(boolean isStar1Selected, boolean isStar2Selected, boolean isStar3Selected,
                          boolean isStar4Selected, boolean isStar5Selected) {
        stars[0].setImageResource(isStar1Selected ? R.drawable.img_on_small_star : R.drawable.img_off_star);
        stars[1].setImageResource(isStar2Selected ? R.drawable.img_on_small_star : R.drawable.img_off_star);
        stars[2].setImageResource(isStar3Selected ? R.drawable.img_on_small_star : R.drawable.img_off_star);
        stars[3].setImageResource(isStar4Selected ? R.drawable.img_on_small_star : R.drawable.img_off_star);
        stars[4].setImageResource(isStar5Selected ? R.drawable.img_on_small_star : R.drawable.img_off_star);
        setStarStates(isStar1Selected, isStar2Selected, isStar3Selected, isStar4Selected, isStar5Selected);
    }

    private void animateFeedback(boolean expand) {
        // true makes the children share the set's interpolator, and the duration set on the set
        // below applies to each child.
        AnimationSet aniSet = new AnimationSet(true);
        if (expand) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

            // Grows the height from 0 to full about an absolute pivot at y = 0, so the form
            // unrolls downward from its top edge; the width is unchanged.
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1f, 1f, 0f, 1f, 1f, 0f);

            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0f
            );

            aniSet.addAnimation(scaleAnimation);
            aniSet.addAnimation(alphaAnimation);
            aniSet.setDuration(400);
            aniSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The input gets focus only once the form has finished expanding.
                    feedbackInput.setFocusable(true);
                    feedbackInput.requestFocus();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            feedbackContainer.startAnimation(aniSet);
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

            // The reverse of the expand: the height shrinks to 0 toward the top edge while the
            // form fades out.
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1f, 1f, 1f, 0f, 1f, 0f);
            aniSet.addAnimation(alphaAnimation);
            aniSet.addAnimation(scaleAnimation);

            aniSet.setDuration(400);
            aniSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The container is hidden and its text cleared only after the collapse ends,
                    // so the fade stays visible and a reopened form starts empty.
                    ViewUtils.goneView(feedbackContainer);
                    feedbackInput.setText("");
                    rootLayout.setBackgroundResource(R.drawable.bg_bottom_rect_4dp);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            feedbackContainer.startAnimation(aniSet);
        }
    }

    /**
     * Chain: fade in for 400 ms, then X and Y offsets together for 1500 ms, then fade out for 400
     * ms, then clear all stars. Each step is kept in a field so cancelHintAnimations() can cancel
     * it.
     */
    private void shakeFinger(final float[] offsetsX, final float[] offsetsY) {
        fadeInAnimator = AnimatorUtils.animateAlpha(finger, 400, 0, 1);
        fadeInAnimator.addListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationDone(Animator animation) {
                // The X and Y animators come from the current offset arrays and start from 0, and
                // playTogether below runs both over the same 1500 ms.
                ObjectAnimator animatorX = AnimatorUtils.animateTranslationX(finger, 0, offsetsX);
                animatorX.setRepeatCount(repeatCount);
                ObjectAnimator animatorY = AnimatorUtils.animateTranslationY(finger, 0, offsetsY);
                animatorY.setRepeatCount(repeatCount);

                shakeAnimator = new AnimatorSet();
                shakeAnimator.playTogether(animatorX, animatorY);
                shakeAnimator.setDuration(1500);

                shakeAnimator.addListener(new AnimListenerAdapter() {
                    @Override
                    public void onAnimationDone(Animator animation) {
                        fadeOutAnimator = AnimatorUtils.animateAlpha(finger, 400, 1, 0);
                        fadeOutAnimator.addListener(new AnimListenerAdapter() {
                            @Override
                            public void onAnimationDone(Animator animation) {
                                setStars(false, false, false, false, false);
                            }
                        });
                        fadeOutAnimator.start();
                    }
                });

                shakeAnimator.start();
            }
        });
        fadeInAnimator.start();
    }

    /**
     * 五角星的浮现
     *
     * @param view 单个五角星
     */
    private void animateStar(View view) {
        ViewUtils.showView(view);
        // Starts at 0.2 alpha rather than 0, so each star rises from faint to full over the
        // current animDuration.
        ObjectAnimator animator = AnimatorUtils.animateAlpha(view, animDuration, 0.2f, 1);
        animator.addUpdateListener(new ThresholdAnimatorListener() {
            @Override
            public void onThresholdReached(ValueAnimator animation) {
                // The next star starts from the threshold callback, before this star's fade ends,
                // so the fades overlap; the bound check stops the chain after index 4.
                animIndex++;
                if (animIndex < stars.length) {
                    animDuration += 50;
                    ImageView next = stars[animIndex];
                    ViewUtils.showView(next);
                    animateStar(next);
                }
            }

            @Override
            public void onProgress(ValueAnimator animation) {
            }
        });

        animator.addListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationDone(Animator animation) {
                // Every star's animator reaches this end callback, but the finger hint starts only
                // from callbacks that see animIndex at the last index.
                if (animIndex == (stars.length - 1)) {
                    ViewUtils.showView(finger);

                    if (DeviceInfo.isRtlLocale()) {
                        currentShakeX = rightShakeX;
                        currentShakeY = rightShakeY;
                    }

                    shakeFinger(currentShakeX, currentShakeY);
                }
            }
        });
        animator.start();
    }

    /**
     * 选中某一个星星
     */
    private void selectStar(View v, boolean checked) {
        // checked is the tapped star's lit state before the tap. Stars 1 and 5 always set a fixed
        // pattern. If stars 2 to 4 were unlit, the tap lights everything up to them. If they were
        // already lit, the stars below keep their state and the tapped star takes the state of the
        // star above it, and everything higher goes dark.
        if (v == stars[0]) {
            setStars(true, false, false, false, false);
            selectedStars = RateInfo.RATE_STAR_1;
        } else if (v == stars[1]) {
            if (checked) {
                // With stars 1 to 3 lit, tapping the lit star 2 gives on, on (taken from star 3),
                // off. With only stars 1 and 2 lit, the same tap gives on, off, so star 2 goes
                // dark.
                setStars(starStates.get(stars[0]), starStates.get(stars[2]), false, false, false);
            } else {
                setStars(true, true, false, false, false);
            }
            // selectedStars is set to the tapped star's constant even when the tap turned that
            // star off.
            selectedStars = RateInfo.RATE_STAR_2;
        } else if (v == stars[2]) {
            if (checked) {
                setStars(starStates.get(stars[0]), starStates.get(stars[1]), starStates.get(stars[3]), false, false);
            } else {
                setStars(true, true, true, false, false);
            }
            selectedStars = RateInfo.RATE_STAR_3;
        } else if (v == stars[3]) {
            if (checked) {
                setStars(starStates.get(stars[0]), starStates.get(stars[1]), starStates.get(stars[2]), starStates.get(stars[4]), false);
            } else {
                setStars(true, true, true, true, false);
            }
            selectedStars = RateInfo.RATE_STAR_4;
        } else if (v == stars[4]) {
            setStars(true, true, true, true, true);
            selectedStars = RateInfo.RATE_STAR_5;
        }
        // The listener hears only selections above zero and gets source back unchanged.
        if (selectedStars > 0 && starClickListener != null) {
            starClickListener.onStarSelected(selectedStars, source);
        }
    }

    private void onStarClicked(View v) {
        if (v instanceof ImageView) {
            // Read again on every tap, so a config change between taps takes effect; a null
            // trigger time falls back to 5.
            goToPlay = AdConfigManager.getInstance().getTriggerTime() == null ? 5 : AdConfigManager.getInstance().getTriggerTime().getGo_to_play();
            // This lookup gives the state before selectStar rewrites it.
            selectStar(v, starStates.get(v));
            // With the fallback of 5, only a selection whose constant is at least 5 opens the
            // store. Anything lower opens the feedback form and logs that it was shown.
            if (selectedStars >= goToPlay) {
                submitRatingInStore();
            } else {
                setFeedbackVisible(true);
                AppStatReporter.logFeedbackShow(context);
            }
        }
    }

    private void submitRatingInStore() {
        setFeedbackVisible(false);
        // Opens the store listing for this package id through DeviceInfo.
        DeviceInfo.openUrl(context,
                "https://play.google.com/store/apps/details?id=com.veltazo.greatsignal");
        // A rating in the store counts as rated for later prompts.
        RateManager rateManager = new RateManager(context);
        RateInfo rateInfo = rateManager.loadRateInfo();
        // The stored RateInfo is loaded, flagged and saved back, so its other fields are kept.
        rateInfo.had_rate = true;
        rateManager.saveRateInfo(rateInfo);
        // Reported as five stars whatever was tapped. selectStar has already sent the tapped
        // value, so the listener gets two calls on this path.
        if (starClickListener != null) {
            starClickListener.onStarSelected(RateInfo.RATE_STAR_5, source);
        }
    }

    private void setStarStates(boolean star1, boolean star2, boolean star3, boolean star4, boolean star5) {
        starStates.put(stars[0], star1);
        starStates.put(stars[1], star2);
        starStates.put(stars[2], star3);
        starStates.put(stars[3], star4);
        starStates.put(stars[4], star5);
    }


    private void submitFeedback() {
        //没有网络提示
        if (!networkChecker.isConnected()) {
            // While offline only a toast appears, and the dialog stays open with the typed text.
            Toast.makeText(context, R.string.tip_no_network_desc, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // The device and app fields are filled before the comment is checked, so an empty
                // comment discards them.
                JSONObject params = new JSONObject();
                params.put("dev_id", SignalUtils.getDeviceId(context));
                params.put("dev_model", DeviceInfo.getModel());
                params.put("dev_manufacturer", DeviceInfo.getManufacturer());
                params.put("dev_lang", DeviceInfo.getLanguage());
                params.put("dev_os", DeviceInfo.getOsVersion());
                params.put("dev_country", DeviceInfo.getCountry());

                params.put("app_package", context.getPackageName());
                params.put("app_ver_name", DeviceInfo.getVersionName(context));
                params.put("app_ver_code", DeviceInfo.getVersionCode(context));
                params.put("user_network", networkChecker.getNetworkType());

                String contentText = feedbackInput.getText().toString();
                // An empty comment closes the dialog without sending anything and without the
                // success toast.
                if (TextUtils.isEmpty(contentText)) {
                    dismiss();
                    return;
                }
                params.put("comment", contentText);
                // The task listener only logs the outcome, and any result that is not a
                // FeedBackResponse counts as a failure.
                BackgroundTask task = new FeedbackTask(context, params);
                task.setListener(new BackgroundTask.TaskListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(Object obj) {
                        if (obj instanceof FeedBackResponse) {
                            AppStatReporter.logFeedbackResult(context, true);
                        } else {
                            AppStatReporter.logFeedbackResult(context, false);
                        }
                    }

                    @Override
                    public void onError() {
                        AppStatReporter.logFeedbackResult(context, false);
                    }
                });

                // The task runs in the background, and the code after the try does not wait for
                // it.
                task.start();


            } catch (Exception e) {
                // A JSON or setup error is only printed, and the flow still goes on to the toast
                // below.
                e.printStackTrace();
            }

            // The success toast and a dismiss posted 200 ms later follow as soon as the task
            // starts, before any result arrives; new Handler() binds to the looper of the clicking
            // thread.
            Toast.makeText(context, R.string.tip_fb_succ, Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 200);
        }
    }

    /**
     * Handles taps on stars. The press and cancel hooks of ScaleTouchListener are left empty, and
     * only release acts: it stops the hint before handling the star.
     */
    private class StarTouchListener extends ScaleTouchListener {

        @Override
        public void onPress(View v) {

        }

        @Override
        public void onCancel(View v) {

        }

        @Override
        public void onRelease(View v) {
            cancelHintAnimations();
            onStarClicked(v);
        }
    }
}
