/*
 * Receives the outcome of a rewarded ad: reward earned or ad closed.
 */
package com.veltazo.greatsignal.utils.reward;

public interface RewardCallback {
    void onRewarded();
    void onDismissed();
}
