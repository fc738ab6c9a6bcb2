/*
 * Checks the records TrafficUtils creates and the notification TrafficNotification posts. One test
 * compares a record's date with today written as a yyyyMMdd integer. The other reads the posted
 * notification's big content view. It checks the speed text shown after the first update. It also
 * checks that five more updates leave the parcelled size of the views unchanged.
 */
package com.veltazo.greatsignal.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Parcel;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.veltazo.greatsignal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    @Test
    public void aTrafficRecordIsDatedToday() {
        Application app = RuntimeEnvironment.getApplication();
        // Formats today with a fixed locale and parses it as one eight-digit number, in the same
        // form that getDate is compared against.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));

        assertEquals(today, TrafficUtils.createTrafficRecord(app, "WIFI", 1, 2).getDate());
    }

    @Test
    public void theNotificationShowsSpeedSinceItsStartAndKeepsItsViewsTheSameSize() {
        Application app = RuntimeEnvironment.getApplication();
        TrafficNotification notification = new TrafficNotification();

        notification.update();
        RemoteViews first = posted(app);
        // Inflates the remote views into a throwaway parent so the speed text can be read as it
        // would appear on screen.
        TextView speed = (TextView) first.apply(app, new FrameLayout(app)).findViewById(R.id.net_speed);
        // Nothing has moved since the notification started, so both directions show the formatted
        // zero. The two parts are joined by two spaces.
        assertEquals(app.getString(R.string.label_down) + TrafficUtils.formatTraffic(app, 0, true) + "  "
                + app.getString(R.string.label_up) + TrafficUtils.formatTraffic(app, 0, true), speed.getText().toString());
        // A RemoteViews parcel grows with every action it carries. An equal size after five more
        // updates shows the posted views are not piling up actions.
        int firstSize = size(first);
        for (int i = 0; i < 5; i++) {
            notification.update();
        }
        assertEquals(firstSize, size(posted(app)));
    }

    private static RemoteViews posted(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id -1. Its bigContentView holds the views under
        // test.
        Notification notification = shadowOf(manager).getNotification(-1);
        return notification.bigContentView;
    }

    private static int size(RemoteViews views) {
        // Takes a parcel from the pool, measures how many bytes the views write, and recycles the
        // parcel before returning.
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }
}
