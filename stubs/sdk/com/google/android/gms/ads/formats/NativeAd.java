// Stand-in for Google Mobile Ads' formats.NativeAd (the old API): the base of native ads and the
// type of their images.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public static class Image {

        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
