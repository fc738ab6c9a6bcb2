/*
 * Shows a connection timer as hours, minutes and seconds plus a traffic total, revealed by a flip
 * animation of its container. The view is its own Runnable: each run adds a second, splits the
 * count into fields, refreshes the text and reposts itself one second later. start zeroes the
 * count and may replace it with the seconds since a time held in PreferenceStore; stop zeroes it
 * and cancels the tick. Each text refresh also reads traffic from SignalHelper and reports the
 * elapsed seconds to the registered listener.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.MainActivity;
import com.veltazo.greatsignal.animation.AnimListenerAdapter;
import com.veltazo.greatsignal.app.FlipAnimation;
import com.veltazo.greatsignal.app.model.ConnectedTimeInfo;
import com.veltazo.greatsignal.utils.PreferenceStore;
import com.veltazo.greatsignal.utils.TrafficUtils;
import com.veltazo.greatsignal.utils.ViewUtils;
import com.veltazo.lib.SignalHelper;

import java.util.Locale;

public class TimeView extends FrameLayout implements Runnable {
    private final static String TAG = TimeView.class.getSimpleName();

    private Context context;
    /**
     * Created without a Looper, so ticks run on the thread that built the view, the same one that
     * updates the TextViews.
     */
    private Handler handler = new Handler();
    /**
     * Seconds counted since start or since the stored time after a sync; the source for the split
     * fields and getCurrentTime.
     */
    private volatile int elapsedSeconds = 0;
    private int days, hours, minutes, seconds;
    /**
     * Set by start and cleared by stop; the flip animation checks it so the timer is started once.
     */
    private boolean running = false;
    private boolean animating = false;

    private RelativeLayout timeContainer;
    private LinearLayout timeLayout, trafficLayout;
    private TextView hourView, minuteView, secondView;
    private TextView trafficView, trafficUnitView;

    private FlipAnimation flipAnimation;
    private AnimListenerAdapter animListener;

    private MainActivity.TimeViewListener timeListener;

    public TimeView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public TimeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void run() {
        elapsedSeconds++;

        // An int cannot exceed Integer.MAX_VALUE, so this fires only when the count reaches it,
        // and counting begins again from 0.
        if (elapsedSeconds >= Integer.MAX_VALUE) {
            reset();
        }

        splitElapsedTime();

        // Any other pending copy of this runnable is dropped before queuing the next tick, so this
        // call schedules exactly one follow-up.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
    }

    private void initViews() {
        context = getContext();

        elapsedSeconds = 0;

        // Inflates into this FrameLayout itself, so the child ids below are found on this view.
        LayoutInflater.from(context).inflate(R.layout.view_main_time, this, true);

        timeContainer = (RelativeLayout) findViewById(R.id.time_container);

        timeLayout = (LinearLayout) findViewById(R.id.time_layout);
        hourView = (TextView) findViewById(R.id.time_hour);
        minuteView = (TextView) findViewById(R.id.time_minute);
        secondView = (TextView) findViewById(R.id.time_second);

        trafficLayout = (LinearLayout) findViewById(R.id.time_traffic_layout);
        trafficView = (TextView) findViewById(R.id.main_traffic);
        trafficUnitView = (TextView) findViewById(R.id.main_traffic_unit);
    }

    public void start() {
        running = true;
        // reset shows 00:00:00 first; syncElapsedTime may then overwrite the count, and the
        // display catches up at the first tick a second later.
        reset();
        syncElapsedTime();

        handler.postDelayed(this, 1000);
    }

    public void stop() {
        running = false;
        reset();
        handler.removeCallbacks(this);
    }

    public void resume() {
        // Recomputes the count from the stored time and restarts the tick without zeroing the
        // display.
        syncElapsedTime();

        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
    }

    private void updateTimeText() {
        if (days == 0 && hours == 0) {
            hourView.setText("00");

        } else {
            if (days > 0) {
                // Hours absorb whole days, so 2 days 3 hours shows 51; this changes the field
                // itself, which the next split recomputes.
                hours += days * 24;
            }
            hourView.setText(String.format(Locale.US, "%02d", hours));
        }
        if (minutes == 0) {
            minuteView.setText("00");

        } else {
            minuteView.setText(String.format(Locale.US, "%02d", minutes));
        }
        if (seconds == 0) {
            secondView.setText("00");

        } else {
            secondView.setText(String.format(Locale.US, "%02d", seconds));
        }

        updateTraffic();
    }

    private void updateTraffic() {
        int[] traffic = SignalHelper.getInstance().getStat();
        if (traffic != null && traffic.length >= 2) {
            // The two stat entries are added as long so their sum cannot overflow int; a null or
            // shorter array shows zero traffic.
            long sum = (long) traffic[0] + traffic[1];
            trafficView.setText(TrafficUtils.formatTraffic(context, sum, false));
        } else {
            trafficView.setText(TrafficUtils.formatTraffic(context, 0, false));
        }

        if (timeListener != null) {
            // Runs on every refresh, including reset, so the listener also sees 0 after start and
            // stop.
            timeListener.progressChanged(elapsedSeconds);
        }
    }

    private void splitElapsedTime() {
//        2 days, 3 hours, 4 minutes and 20 seconds
        if (elapsedSeconds >= 24 * 3600) {
            // For 183860 seconds: days = 2, hours = (183860 - 172800) / 3600 = 3, minutes = 260 /
            // 60 = 4 and seconds = 260 % 60 = 20.
            days = elapsedSeconds / (24 * 3600);
            hours = (elapsedSeconds - days * 24 * 3600) / 3600;
            minutes = (elapsedSeconds - days * 24 * 3600 - hours * 3600) / 60;
            seconds = (elapsedSeconds - days * 24 * 3600 - hours * 3600) % 60;

        } else if (elapsedSeconds < 24 * 3600 && elapsedSeconds >= 3600) {
            days = 0;
            hours = elapsedSeconds / 3600;
            minutes = (elapsedSeconds - hours * 3600) / 60;
            seconds = (elapsedSeconds - hours * 3600) % 60;

        } else if (elapsedSeconds < 3600 && elapsedSeconds >= 60) {
            days = 0;
            hours = 0;
            minutes = elapsedSeconds / 60;
            seconds = elapsedSeconds % 60;

        } else {
            days = 0;
            hours = 0;
            minutes = 0;
            // Under a minute the whole count is the seconds field.
            seconds = elapsedSeconds;
        }

        updateTimeText();
    }

    private void reset() {
        elapsedSeconds = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;
        updateTimeText();
    }

    public void playFlipAnimation(final float from, final float to) {
        // Both layouts stay hidden for the first half of the flip and reappear once onProgress
        // passes 0.5.
        ViewUtils.hideView(timeLayout);
        ViewUtils.hideView(trafficLayout);

        flipAnimation = createFlipAnimation(from, to);
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // Passes null as the Animator, so the listener set by setSignalAnimListener must
                // not rely on it.
                if (animListener != null) animListener.onAnimationDone(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        flipAnimation.setListener(new FlipAnimation.AnimationListener() {
            @Override
            public void onProgress(float interpolatedTime) {
                if (interpolatedTime > 0.5f) {
                    // running is false until start, so the first frame past the midpoint shows the
                    // layouts and starts the timer, and later frames do nothing.
                    if (!running) {
                        ViewUtils.showView(timeLayout);
                        ViewUtils.showView(trafficLayout);
                        start();
                    }
                }
            }
        });

        timeContainer.startAnimation(flipAnimation);
    }

    @Override
    public void startLayoutAnimation() {
        ViewUtils.showView(timeLayout);
        ViewUtils.showView(trafficLayout);
    }

    private FlipAnimation createFlipAnimation(float from, float to) {
        FlipAnimation animation = new FlipAnimation(from, to, true);
        // fillAfter keeps the container in its final flipped state after the animation ends.
        animation.setFillAfter(true);
        animation.setAnimationListener(null);
        return animation;
    }

    public int getCurrentTime() {
        return elapsedSeconds;
    }

    private void syncElapsedTime() {
        ConnectedTimeInfo timeInfo = PreferenceStore.getUnexpKill(context);
        if (timeInfo != null) {
            // Seconds between now and the stored kill_time_millis; with nothing stored the count
            // is left unchanged.
            elapsedSeconds = (int) ((System.currentTimeMillis() - timeInfo.kill_time_millis) / 1000);
        }
    }

    /**
     * The listener receives the elapsed seconds on every text refresh.
     */
    public void setOnTimeViewListener(MainActivity.TimeViewListener listener) {
        this.timeListener = listener;
    }

    public void setSignalAnimListener(AnimListenerAdapter listener) {
        this.animListener = listener;
    }
}
