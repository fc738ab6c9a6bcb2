package com.veltazo.greatsignal.activity;

/**
 * Told when ProgressWheel has drawn its check mark.
 */
public interface TickListener {
    void onTick();
}
