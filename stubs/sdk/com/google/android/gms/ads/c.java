// Stand-in for Google Mobile Ads' ad request of a rewarded video, under the obfuscated names the
// project uses: c is the request, c.a_2 its builder (a(Class, Bundle) adds a mediation adapter's
// extras, a() builds). The stand-in video needs nothing from a request.
package com.google.android.gms.ads;

import android.os.Bundle;

public class c {

    public static class a_2 {

        public a_2 a(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public c a() {
            return new c();
        }
    }
}
