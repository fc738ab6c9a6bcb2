/*
 * Builds and upgrades the SQLite database "signal.db" at schema version 2. It holds two parallel
 * traffic tables, plain and vpn, each with daily, monthly and yearly views that sum all_traffic
 * per uuid, plus an app_switch table of package status flags and an invite table. getInstance
 * hands out one shared helper. onCreate runs all four create steps, while onUpgrade from version 1
 * adds only the invite table, so that table is built in both paths.
 */
package com.veltazo.greatsignal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltazo.greatsignal.utils.LogUtil;

public class SignalDbHelper extends SQLiteOpenHelper {
    private static final String TAG = SignalDbHelper.class.getSimpleName();
    /**
     * Shared helper, created lazily under the class lock in getInstance; the constructor stays
     * public, so separate helpers can still be made.
     */
    private static SignalDbHelper instance = null;

    public SignalDbHelper(Context context) {
        // SQLiteOpenHelper compares version 2 with the version stored in the file to choose
        // onCreate or onUpgrade, so raising it needs a matching branch in onUpgrade.
        super(context, "signal.db", null, 2);
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two helpers; the
     * context from the first call is the one kept.
     */
    public static synchronized SignalDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SignalDbHelper(context);
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.debug(TAG, "db oncreate...");
        createTrafficTables(db);
        createVpnTrafficTables(db);
        createAppSwitchTable(db);
        createInviteTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.debug(TAG, "db upgrade old version=" + oldVersion + ",new version=" + newVersion);
        // A version 1 database lacks only the invite table, so only that table is created and the
        // other tables keep their rows; a database already at version 2 never reaches this method.
        if (oldVersion < 2) {
            createInviteTable(db);
        }
    }

    private void createTrafficTables(SQLiteDatabase db) {
        // Dropping before creating lets this run on a database that already has these objects, at
        // the cost of any stored traffic rows.
        db.execSQL("DROP TABLE IF EXISTS traffic_statistics;");
        db.execSQL("DROP VIEW IF EXISTS view_traffic_daily;");
        db.execSQL("DROP VIEW IF EXISTS view_traffic_monthly;");
        db.execSQL("DROP VIEW IF EXISTS view_traffic_year;");

        db.execSQL("CREATE TABLE traffic_statistics ("
                + "_id INTEGER PRIMARY KEY , "
                + "date  INTEGER NOT NULL , "
                + "tx_traffic LONG NOT NULL , "
                + "rx_traffic  LONG NOT NULL , "
                + "all_traffic LONG NOT NULL , "
                + "net_type TEXT NOT NULL , "
                + "start_rx LONG , "
                + "start_tx LONG , "
                + "year_month INTEGER , "
                + "year INTEGER , "
                + "uuid TEXT NOT NULL "
                + " );");

        // TOTAL always yields a floating-point sum, unlike SUM, which can yield an integer or
        // null, so readers of daily_total_traffic get a real value.
        db.execSQL("CREATE VIEW view_traffic_daily AS "
                + "SELECT date , "
                + "uuid , "
                + " TOTAL( all_traffic ) AS "
                + "daily_total_traffic FROM traffic_statistics"
                + " GROUP BY date, uuid");

        // year_month and year are nullable, so rows inserted without them fall into one NULL group
        // per uuid in the monthly and yearly views.
        db.execSQL("CREATE VIEW view_traffic_monthly AS "
                + "SELECT year_month , "
                + "uuid , "
                + " TOTAL( all_traffic ) AS "
                + "month_total_traffic FROM traffic_statistics"
                + " GROUP BY year_month, uuid");

        db.execSQL("CREATE VIEW view_traffic_year AS "
                + "SELECT year , "
                + "uuid , "
                + " TOTAL( all_traffic ) AS "
                + "year_total_traffic FROM traffic_statistics"
                + " GROUP BY year, uuid");
    }

    private void createVpnTrafficTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS traffic_statistics_vpn;");
        db.execSQL("DROP VIEW IF EXISTS view_traffic_daily_vpn;");
        db.execSQL("DROP VIEW IF EXISTS view_traffic_monthly_vpn;");
        db.execSQL("DROP VIEW IF EXISTS view_traffic_year_vpn;");

        // Same columns as traffic_statistics; only the table, view and sum-column names differ,
        // each with a _vpn suffix.
        db.execSQL("CREATE TABLE traffic_statistics_vpn ("
                + "_id INTEGER PRIMARY KEY , "
                + "date  INTEGER NOT NULL , "
                + "tx_traffic LONG NOT NULL , "
                + "rx_traffic  LONG NOT NULL , "
                + "all_traffic LONG NOT NULL , "
                + "net_type TEXT NOT NULL , "
                + "start_rx LONG , "
                + "start_tx LONG , "
                + "year_month INTEGER , "
                + "year INTEGER , "
                + "uuid TEXT NOT NULL "
                + " );");

        db.execSQL("CREATE VIEW view_traffic_daily_vpn AS "
                + "SELECT date , "
                + "uuid , "
                + " TOTAL( all_traffic ) AS "
                + "daily_total_traffic_vpn FROM traffic_statistics_vpn"
                + " GROUP BY date, uuid");

        db.execSQL("CREATE VIEW view_traffic_monthly_vpn AS "
                + "SELECT year_month , "
                + "uuid , "
                + " TOTAL( all_traffic ) AS "
                + "month_total_traffic_vpn FROM traffic_statistics_vpn"
                + " GROUP BY year_month, uuid");

        db.execSQL("CREATE VIEW view_traffic_year_vpn AS "
                + "SELECT year , "
                + "uuid , "
                + " TOTAL( all_traffic ) AS "
                + "year_total_traffic_vpn FROM traffic_statistics_vpn"
                + " GROUP BY year, uuid");
    }

    private void createAppSwitchTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS app_switch;");

        // status falls back to 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE app_switch ("
                + "_id INTEGER PRIMARY KEY , "
                + "pkg TEXT NOT NULL, "
                + "status INTEGER DEFAULT 0 "
                + " );");
    }

    private void createInviteTable(SQLiteDatabase db) {
        // Because onUpgrade calls this too, any invite rows already present are dropped.
        db.execSQL("DROP TABLE IF EXISTS invite;");

        db.execSQL("CREATE TABLE invite ("
                + "_id INTEGER PRIMARY KEY , "
                + "content TEXT NOT NULL , "
                + "pubsh_time INTEGER , "
                + "type INTEGER DEFAULT 0 , "
                + "recv_id INTEGER DEFAULT 0 , "
                + "recv_valid_day INTEGER DEFAULT 0 , "
                + "ext TEXT "
                + " );");
    }
}
