/*
 * Counts down in whole seconds with an Android CountDownTimer and passes each tick to an optional
 * listener. start() replaces any running timer with a new one that runs for the seconds still
 * remaining. Each tick updates that count, so calling cancelTimer() and then start() resumes the
 * countdown instead of restarting it.
 */
package com.veltazo.greatsignal.ads;

import android.os.CountDownTimer;

public class AdCountdown {
    private static final String TAG = AdCountdown.class.getName();
    private AdCountdownTimer timer;
    private int totalSeconds;
    private int intervalSeconds;
    private int remainingSeconds;
    private AdCountdownListener countDownListener;

    public AdCountdown(int totalSeconds, int intervalSeconds) {
        // One extra second is added to the requested duration
        this.totalSeconds = totalSeconds + 1;
        this.intervalSeconds = intervalSeconds;
        this.remainingSeconds = this.totalSeconds;
    }

    private void createTimer() {
        // Cancels any existing timer first, so two timers never tick at once.
        cancelTimer();
        timer = new AdCountdownTimer(remainingSeconds * 1000, intervalSeconds * 1000);
    }

    public void start() {
        createTimer();
        timer.start();
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setCountDownListener(AdCountdownListener l) {
        this.countDownListener = l;
    }

    public interface AdCountdownListener {
        void onTick(int seconds);
        void onFinished();
    }

    private class AdCountdownTimer extends CountDownTimer {

        public AdCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millis) {
            // Integer division rounds down: with 4987 ms left, the reported value is 4.
            int seconds = (int) (millis / 1000);
            remainingSeconds = seconds;
            if (countDownListener != null) {
                countDownListener.onTick(remainingSeconds);
            }
        }

        @Override
        public void onFinish() {
            if (countDownListener != null) {
                // Sends a final tick of 0 before onFinished, so the listener always sees 0 last.
                countDownListener.onTick(0);
                countDownListener.onFinished();
            }
        }
    }
}
