package com.veltazo.greatsignal.activity;

import com.veltazo.greatsignal.base.BaseActivity;

/**
 * The full-screen house ad, started with the ad's bundle as extras.
 */
public class HomeFullAdActivity extends BaseActivity {
}
