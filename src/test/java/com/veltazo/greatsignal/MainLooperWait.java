package com.veltazo.greatsignal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Background work reports through the main looper: this runs it until the condition holds or the
 * time is up, and tells which.
 */
public final class MainLooperWait {

    public static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}
