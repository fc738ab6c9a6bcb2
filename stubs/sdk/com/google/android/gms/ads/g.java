// Stand-in for Google Mobile Ads' entry point to rewarded video, under the obfuscated name the
// project uses: a(Context) gives the rewarded video ad (com.google.android.gms.internal.te).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.internal.te;

public class g {

    public static te a(Context context) {
        return new te(context);
    }
}
