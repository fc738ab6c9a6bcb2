package com.veltazo.greatsignal.utils.server;

import android.content.Intent;

/**
 * What VpnConnectionManager tells the screens that registered with addListener.
 */
public interface VpnStatusListener {
    // VPN permission is needed; the intent asks the user for it.
    void onPrepare(Intent intent);

    void onConnecting();

    void onConnected();

    void onIdle();

    void onServerChanged();

    void onStateChanged();

    // false while a disconnect runs, true once it has ended
    void onConnectionChanged(boolean enabled);
}
