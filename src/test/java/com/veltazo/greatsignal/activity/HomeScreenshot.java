/*
 * Draws the home screen with Robolectric's native graphics at 360x640 dp and extra-high density,
 * and writes it to target/home.png. It starts StandInServer, waits for the server list, opens
 * MainActivity and makes it visible, then waits for a broadcast whose action is
 * ServiceSyncThread's class name and idles another 500 ms. The decor view is drawn into an
 * ARGB_8888 bitmap of its own size and saved as a PNG.
 */
package com.veltazo.greatsignal.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.net.check.ServiceSyncThread;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stub.StandInServer;

/**
 * Opens the app as its launcher does, with the stand-in server running, and saves the home screen
 * with the synced server list to target/home.png: mvn -B test -Dtest=HomeScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenshot {

    @Test
    public void saveHomeScreen() throws Exception {
        StandInServer.start();
        // The application's start loads the cached or built-in list before the screen opens.
        MainLooperWait.until(() -> VpnConnectionManager.getInstance().getServiceList() != null, 15000);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Neither wait asserts: if time runs out, the screenshot is still taken, with whatever
        // list is shown.
        MainLooperWait.until(HomeScreenshot::synced, 15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; without a target folder there,
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * All broadcasts sent so far are scanned, so a sync that finished before the screen opened
     * counts too.
     */
    private static boolean synced() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ServiceSyncThread.class.getName().equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
