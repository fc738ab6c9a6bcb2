package com.veltazo.greatsignal.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selbelix.lib.stat.Analytics;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.AppStatReporter;

/**
 * Sets up analytics, the remote config and the image loader, and tells the subclass when the app
 * comes back to the foreground (its first activity starts after the launch) and goes to the
 * background (its last one stops).
 */
public class BaseApplication extends Application {

    // How long a fetched remote config stays fresh, in seconds.
    private static final long CONFIG_FETCH_TIME = 3600L;

    private int startedActivities = 0;
    private boolean launched = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.init(this);
        // The defaults are parsed here, so the config is readable before the fetch ends.
        AdConfigManager.getInstance().init(R.xml.remote_config_defaults, CONFIG_FETCH_TIME);
        AppStatReporter.logParamStart(this);
        AdConfigManager.getInstance().fetchRemoteConfig(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    AppStatReporter.logParamSucc(BaseApplication.this);
                } else {
                    AppStatReporter.logParamFail(BaseApplication.this);
                }
            }
        });
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0 && launched) {
                    onAppForeground();
                }
                launched = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    onAppBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void onAppForeground() {
    }

    public void onAppBackground() {
    }
}
