package com.veltazo.greatsignal.activity;

import com.veltazo.greatsignal.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-app VPN switches.
 */
public class AppListActivity extends BaseActivity {

    // Packages whose switch was tapped, package name to package name.
    public static Map<String, String> selectedApps = new HashMap<>();
}
