/*
 * Checks that FeedbackTask ends in onError, and not onResult, when its upload cannot connect. For
 * this test the upload address points at a closed local port. The remote-config defaults are
 * reloaded afterwards so that later tests see the usual address.
 */
package com.veltazo.greatsignal.net.check;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.MainLooperWait;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.task.BackgroundTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTaskTest {

    @Test
    public void aFailedUploadEndsInOnError() throws Exception {
        // The app's start posted a config refresh that would put the default address back.
        shadowOf(Looper.getMainLooper()).idle();
        // Port 1 of this machine takes no connection.
        AdConfigManager.getInstance().getSignalUrl2().put("default", "http://127.0.0.1:1/");
        // The listener callbacks append to this. A single word shows that exactly one callback
        // fired.
        final StringBuilder outcome = new StringBuilder();
        try {
            FeedbackTask task = new FeedbackTask(RuntimeEnvironment.getApplication(), new JSONObject().put("content", "feedback"));
            task.setListener(new BackgroundTask.TaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Object result) {
                    outcome.append("result");
                }

                @Override
                public void onError() {
                    outcome.append("error");
                }
            });
            task.start();
            // The callback arrives later, so the test waits until something has been appended,
            // with 5000 as the limit.
            MainLooperWait.until(() -> outcome.length() > 0, 5000);
        } finally {
            // This sits in finally so the default address comes back even if the wait or the task
            // throws.
            AdConfigManager.getInstance().init(R.xml.remote_config_defaults, 0);
        }
        assertEquals("error", outcome.toString());
    }
}
