// Stand-in for Google Mobile Ads' rewarded video ad, under the obfuscated names the project uses:
// a(String, c) loads, a(listener) sets the listener, a() tells whether it is loaded, b() shows,
// a(Context) destroys. Loads a placeholder video without network. b() plays it: the video counts
// as watched, and a reward is reported, only when a test has called markNextVideoWatched() before;
// otherwise it is closed without a reward. Callbacks arrive on the main looper.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.b.a_2;
import com.google.android.gms.ads.c;

public class te {

    private static boolean watchNext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private com.google.android.gms.ads.b.c listener;
    private boolean loaded;

    /**
     * Called by a test: the next video shown, by any te, is watched to the end.
     */
    public static void markNextVideoWatched() {
        watchNext = true;
    }

    public te(Context context) {
    }

    public void a(String adUnitId, c request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.a();
            }
        });
    }

    public void a(com.google.android.gms.ads.b.c listener) {
        this.listener = listener;
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        if (!loaded) return;
        loaded = false;
        final boolean watched = watchNext;
        watchNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.b();
                listener.c();
                if (watched) listener.a(new a_2("reward", 1));
                listener.d();
            }
        });
    }

    public void a(Context context) {
        listener = null;
        loaded = false;
    }
}
