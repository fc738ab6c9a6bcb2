// Stand-in for Google Mobile Ads' VideoOptions and its Builder. The placeholder ads have no video,
// so setStartMuted changes nothing.
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {

        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
