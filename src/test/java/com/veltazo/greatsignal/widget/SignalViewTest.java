/*
 * Checks SignalView's stop and finish sequences and a ProgressWheel reset. Each view draws to a
 * 1080 by 1920 bitmap canvas while the main looper's clock is advanced. play() draws both before
 * and after advancing the clock, because the next animation is started by a draw.
 */
package com.veltazo.greatsignal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalViewTest {

    /**
     * A single 1080 by 1920 canvas that every draw in this test goes to.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));

    @Test
    public void aFinishAfterAStopEndsAtOnce() {
        SignalView view = scanning();

        // stop() ends the rings at once. A finish asked for afterwards must not leave the view
        // running.
        view.stop();
        view.startFinish();
        assertFalse(view.isRunning());
    }

    @Test
    public void aFinishAfterAStopRequestLeavesTheNextStartRunning() {
        SignalView view = scanning();

        // requestStop() only asks for a stop. After the finish has played for 1100 ms the view
        // must not be running. The start that follows must still bring it back to running.
        view.requestStop();
        view.startFinish();
        play(view, 1100);
        assertFalse(view.isRunning());
        view.start();
        play(view, 1100);
        assertTrue(view.isRunning());
    }

    @Test
    public void aWheelResetWhileDrawingStaysBlankAndTicksNot() {
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication());
        wheel.layout(0, 0, 200, 200);
        // The count lives in a one-element array so the lambda can change it.
        int[] ticks = {0};
        wheel.setTickListener(() -> ticks[0]++);

        wheel.start();
        play(wheel, 500);
        // The wheel is reset while it is running. Six more half-second plays must still fire no
        // tick.
        wheel.reset();
        for (int i = 0; i < 6; i++) {
            play(wheel, 500);
        }
        assertEquals(0, ticks[0]);
    }

    /**
     * A laid-out view whose rings have played for half a second.
     */
    private SignalView scanning() {
        SignalView view = new SignalView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 1920);
        view.start();
        play(view, 500);
        return view;
    }

    /**
     * Draws a frame, which starts the animation that is due, then lets it run.
     */
    private void play(View view, long millis) {
        view.draw(canvas);
        // Advances the main looper's clock by the given time, running the animation frames that
        // fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.draw(canvas);
    }
}
