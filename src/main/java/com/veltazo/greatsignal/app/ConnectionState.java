/*
 * Names six connection states: idle, connecting, connected, failed, cancelled and disconnected.
 */
package com.veltazo.greatsignal.app;

public enum ConnectionState {
    IDLE, CONNECTING, CONNECTED, FAIL, CANCEL, DISCONNECT
}
