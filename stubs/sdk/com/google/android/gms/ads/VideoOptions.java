// Stand-in for Google Mobile Ads' VideoOptions and its Builder. The builder's one boolean setter
// is called a(boolean) in the project; the placeholder ads have no video, so it changes nothing.
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {

        public Builder a(boolean option) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
