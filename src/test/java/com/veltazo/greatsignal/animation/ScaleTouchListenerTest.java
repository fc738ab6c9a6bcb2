/*
 * Drives ScaleTouchListener with touch events on a 100 by 100 view and records which of its press,
 * cancel and release callbacks fire. Three gestures run back to back: a drag that leaves the view,
 * a tap inside it, and a gesture ended by ACTION_CANCEL. Together they check that one gesture's
 * state does not carry into the next.
 */
package com.veltazo.greatsignal.animation;

import static org.junit.Assert.assertEquals;

import android.animation.AnimatorSet;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScaleTouchListenerTest {

    /**
     * Holds callback names in the order they fire. The anonymous listener fills it and the final
     * assertion reads it.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void eachGestureIsJudgedOnItsOwnAndACancelCancels() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 100);
        ScaleTouchListener listener = new ScaleTouchListener() {
            @Override
            public void onPress(View v) {
                calls.add("press");
            }

            @Override
            public void onCancel(View v) {
                calls.add("cancel");
            }

            @Override
            public void onRelease(View v) {
                calls.add("release");
            }
        };

        // Released outside the view, then a plain tap, then a gesture the parent takes over.
        touch(listener, view, MotionEvent.ACTION_DOWN, 50);
        // An x of 150 lies outside the 0..100 bounds laid out above. The up that follows must
        // therefore report cancel, not release.
        touch(listener, view, MotionEvent.ACTION_MOVE, 150);
        touch(listener, view, MotionEvent.ACTION_UP, 150);
        // A fresh down at x 50 must press again, even though the previous gesture ended outside
        // the view.
        touch(listener, view, MotionEvent.ACTION_DOWN, 50);
        touch(listener, view, MotionEvent.ACTION_UP, 50);
        touch(listener, view, MotionEvent.ACTION_DOWN, 50);
        touch(listener, view, MotionEvent.ACTION_CANCEL, 50);

        assertEquals(Arrays.asList("press", "cancel", "press", "release", "press", "cancel"), calls);
        // The last scale plays only its own two animators.
        AnimatorSet last = ReflectionHelpers.getField(listener, "animatorSet");
        assertEquals(2, last.getChildAnimations().size());
    }

    private static void touch(ScaleTouchListener listener, View view, int action, float x) {
        // y is fixed at 50, inside the view, so only x decides whether the point is inside. The
        // event is recycled once the listener has handled it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 50, 0);
        listener.onTouch(view, event);
        event.recycle();
    }
}
