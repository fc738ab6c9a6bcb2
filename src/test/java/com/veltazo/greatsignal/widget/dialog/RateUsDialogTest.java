/*
 * Checks RateUsDialog while AdConfigManager's remote config has not yet been parsed. A four-star
 * tap must count as below the threshold of five. The dialog must then open its feedback form and
 * start no other activity. The manager singleton is swapped by reflection and put back in finally.
 */
package com.veltazo.greatsignal.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import com.selbelix.lib.stat.Analytics;
import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateUsDialogTest {

    @Test
    public void aStarTappedBeforeTheConfigIsParsedUsesTheThresholdFive() throws Exception {
        // A manager whose remote config has not been parsed yet.
        Field instance = AdConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object parsed = instance.get(null);
        // A new AdConfigManager takes the singleton's place. The parsed manager is kept so finally
        // can restore it, which lets later tests see the usual config.
        instance.set(null, new AdConfigManager());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Analytics.init(activity.getApplication());
            RateUsDialog dialog = new RateUsDialog(activity, 1);
            dialog.show();

            View star4 = dialog.findViewById(R.id.star_4);
            // A down and then an up dispatched to the star view make a click on it, as a real tap
            // would.
            star4.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            star4.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

            // Four stars are under five, so the form opens instead of the store.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.feedback_container).getVisibility());
            // No started activity means the store page was not opened.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            instance.set(null, parsed);
        }
    }
}
