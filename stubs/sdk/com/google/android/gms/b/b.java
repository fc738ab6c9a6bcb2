// Stand-in for Play services' Task, under the obfuscated names the project uses. The stand-in tasks
// are complete when made: a(listener) calls the listener on the main looper, a() tells whether
// the task succeeded.
package com.google.android.gms.b;

import android.os.Handler;
import android.os.Looper;

public class b {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean successful;

    public b(boolean successful) {
        this.successful = successful;
    }

    public b a(final a_2 listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(b.this);
            }
        });
        return this;
    }

    public boolean a() {
        return successful;
    }
}
