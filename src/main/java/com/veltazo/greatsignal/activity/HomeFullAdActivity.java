package com.veltazo.greatsignal.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.ads.AdCountdown;
import com.veltazo.greatsignal.base.BaseActivity;
import com.veltazo.greatsignal.widget.ads.StartNativeAd;

/**
 * The full-screen house ad, started with the ad's bundle as extras. It closes itself when the
 * countdown ends; the countdown stops while the screen is paused and goes on from there.
 */
public class HomeFullAdActivity extends BaseActivity implements AdCountdown.AdCountdownListener {

    private TextView countdownText;
    private AdCountdown countdown;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_full_ad);
        countdownText = findViewById(R.id.home_ad_countdown);
        // The ad view opens the bundle's ad_click when its action text is tapped.
        StartNativeAd adView = findViewById(R.id.home_ad_view);
        adView.setBundle(getIntent().getExtras());
        adView.setAdChoices(null);
        countdown = new AdCountdown(5, 1);
        countdown.setCountDownListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        countdown.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        countdown.cancelTimer();
    }

    @Override
    public void onTick(int seconds) {
        countdownText.setText(String.valueOf(seconds));
    }

    @Override
    public void onFinished() {
        finish();
    }
}
