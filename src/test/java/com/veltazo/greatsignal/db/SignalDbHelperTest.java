package com.veltazo.greatsignal.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignalDbHelperTest {

    @Test
    public void createsTheTablesAndViewsOfSignalDb() {
        SQLiteDatabase db = SignalDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(Arrays.asList("app_switch", "invite", "traffic_statistics", "traffic_statistics_vpn"),
                names(db, "table"));
        assertEquals(Arrays.asList("view_traffic_daily", "view_traffic_daily_vpn", "view_traffic_monthly",
                "view_traffic_monthly_vpn", "view_traffic_year", "view_traffic_year_vpn"), names(db, "view"));
    }

    private static List<String> names(SQLiteDatabase db, String type) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE 'android%' "
                + "AND name NOT LIKE 'sqlite%' ORDER BY name", new String[]{type});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }
}
