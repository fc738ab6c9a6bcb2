package com.veltazo.greatsignal.activity;

import com.veltazo.greatsignal.base.BaseActivity;

/**
 * The home screen, opened by the launcher and by the traffic notification.
 */
public class MainActivity extends BaseActivity {

    /**
     * Result of ServerPinger: a server answered, or none did ("conn_fail") or the ping was
     * stopped ("conn_cancel").
     */
    public interface NetWorkStatusListener {
        void onConnected();

        void onFailed(String event, int code, String message);
    }

    // The buttons of NoNetworkDialog.
    public interface NetworkListener {
        void onExit();

        void onSetting();
    }

    // The star picked in RateUsDialog, and where the dialog was opened from.
    public interface StarClickListener {
        void onStarSelected(int position, int source);
    }

    // Every tick of TimeView, and 0 when it resets.
    public interface TimeViewListener {
        void progressChanged(int elapsedSeconds);
    }
}
