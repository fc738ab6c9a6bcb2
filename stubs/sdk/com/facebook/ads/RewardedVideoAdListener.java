// Stand-in for Facebook Audience Network's RewardedVideoAdListener: the AdListener callbacks plus
// a watched video and a closed one.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
