/*
 * Reads and writes VPN traffic rows through the app's content provider. queryTraffic starts a
 * query of the traffic URI on the queryHandler supplied by the superclass, and convertResult later
 * turns the cursor into a list of model objects chosen by that same token. The parser it picks
 * closes any non-null cursor it is given. insertTraffic applies a one-operation ContentResolver
 * batch on the calling thread and reports success as a boolean. Every parser reads columns by
 * position, so its column order must match the projection used for that token.
 */
package com.veltazo.greatsignal.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.veltazo.greatsignal.db.GreatSignalContract.TrafficVpnColumns;
import com.veltazo.greatsignal.db.callback.DaoCallback;
import com.veltazo.greatsignal.db.model.TrafficDaily;
import com.veltazo.greatsignal.db.model.TrafficMonthly;
import com.veltazo.greatsignal.db.model.TrafficYear;
import com.veltazo.greatsignal.db.model.Traffics;

import java.util.ArrayList;
import java.util.List;

public class TrafficQueryHandler extends AbsDao {
    private static final String TAG = TrafficQueryHandler.class.getSimpleName();

    /**
     * Column order is the contract with parseTraffics: index 0 is _id and index 8 is uuid. Adding
     * or reordering a column here means changing every getX(index) call there.
     */
    private static final String[] TRAFFIC_PROJECTION = new String[]{
            "_id",
            "date",
            "rx_traffic",
            "tx_traffic",
            "all_traffic",
            "net_type",
            "year_month",
            "year",
            "uuid"
    };
    /**
     * DAILY_PROJECTION, MONTHLY_PROJECTION and YEARLY_PROJECTION each give a key at index 0, a
     * total at index 1 and uuid at index 2, which is the order parseDaily, parseMonthly and
     * parseYearly read.
     */
    private static final String[] DAILY_PROJECTION = new String[]{
            "date",
            "daily_total_traffic_vpn",
            "uuid"
    };
    private static final String[] MONTHLY_PROJECTION = new String[]{
            "year_month",
            "month_total_traffic_vpn",
            "uuid"
    };
    private static final String[] YEARLY_PROJECTION = new String[]{
            "year",
            "year_total_traffic_vpn",
            "uuid"
    };
    /**
     * Taken from the context at construction and used only by insertTraffic for applyBatch.
     */
    private ContentResolver resolver;

    public TrafficQueryHandler(Context context, DaoCallback listener) {
        super(context, listener);
        resolver = context.getContentResolver();
    }

    /**
     * Chooses the parser by token: 10005 gives Traffics rows, 10006 TrafficDaily, 10007
     * TrafficMonthly and 10008 TrafficYear.
     */
    @Override
    public Object convertResult(int token, Object cookie, Cursor cursor) {
        // Stays empty for any other token; no parser runs then and the cursor is not read.
        List<Object> list = new ArrayList<>();
        switch (token) {
            case 10005:
                list = parseTraffics(cursor);
                break;
            case 10006:
                list = parseDaily(cursor);
                break;
            case 10007:
                list = parseMonthly(cursor);
                break;
            case 10008:
                list = parseYearly(cursor);
                break;
        }
        return list;
    }

    /**
     * Queries the whole table with TRAFFIC_PROJECTION and no selection, arguments or sort order.
     * convertResult switches on the same token, and only 10005 selects the parser whose column
     * order matches this projection.
     */
    public void queryTraffic(int token) {
        try {
            // Asks the handler to drop any earlier pending query with this token before the new
            // one starts.
            queryHandler.cancelOperation(token);
            queryHandler.startQuery(token, null, TrafficVpnColumns.CONTENT_URI, TRAFFIC_PROJECTION,
                    null, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every Traffics field except _id, including start_rx and start_tx, which
     * TRAFFIC_PROJECTION does not read back. Returns true only if applyBatch returns without
     * throwing.
     */
    public boolean insertTraffic(Traffics item) {
        boolean result = false;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation
                .newInsert(TrafficVpnColumns.CONTENT_URI)
                .withValue("date", item.getDate())
                .withValue("rx_traffic", item.getRx_traffic())
                .withValue("tx_traffic", item.getTx_traffic())
                .withValue("all_traffic", item.getAll_traffic())
                .withValue("start_rx", item.getStart_rx())
                .withValue("start_tx", item.getStart_tx())
                .withValue("year_month", item.getYear_month())
                .withValue("net_type", item.getNet_type())
                .withValue("year", item.getYear())
                .withValue("uuid", item.getUuid())
                .build());
        try {
            // Hands the batch to the provider registered under the authority "signal"; any
            // exception from it leaves result false.
            resolver.applyBatch("signal", ops);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one Traffics per row. An exception partway through is printed, and the rows read
     * before it are still returned. The cursor is closed here, so callers must not reuse it.
     */
    private List<Object> parseTraffics(Cursor cursor) {
        List<Object> list = new ArrayList<>();
        if (cursor != null) {
            try {
                cursor.move(-1);
                while (cursor.moveToNext()) {
                    Traffics data = new Traffics();
                    // Indexes 0 to 8 follow TRAFFIC_PROJECTION: date, year_month and year are read
                    // as ints and the three traffic counters as longs.
                    data.set_id(cursor.getString(0));
                    data.setDate(cursor.getInt(1));
                    data.setRx_traffic(cursor.getLong(2));
                    data.setTx_traffic(cursor.getLong(3));
                    data.setAll_traffic(cursor.getLong(4));
                    data.setNet_type(cursor.getString(5));
                    data.setYear_month(cursor.getInt(6));
                    data.setYear(cursor.getInt(7));
                    data.setUuid(cursor.getString(8));

                    list.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Reads date, daily total and uuid at positions 0 to 2, with the same error and close handling
     * as parseTraffics. date is read as a long here, unlike the int date in Traffics.
     */
    private List<Object> parseDaily(Cursor cursor) {
        List<Object> list = new ArrayList<>();
        if (cursor != null) {
            try {
                // Resets to before the first row, so the loop reads every row even if the cursor
                // was already moved.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    TrafficDaily data = new TrafficDaily();
                    data.setDate(cursor.getLong(0));
                    data.setDaily_total_traffic(cursor.getLong(1));
                    data.setUuid(cursor.getString(2));

                    list.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Reads year_month as an int, then the month total and uuid at positions 1 and 2. Partial
     * results are kept on error and the cursor is closed.
     */
    private List<Object> parseMonthly(Cursor cursor) {
        List<Object> list = new ArrayList<>();
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    TrafficMonthly data = new TrafficMonthly();
                    data.setYear_month(cursor.getInt(0));
                    data.setMonth_total_traffic(cursor.getLong(1));
                    data.setUuid(cursor.getString(2));

                    list.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Reads the year, the yearly total and uuid at positions 0 to 2 into TrafficYear. Same error
     * and close handling as the other parsers.
     */
    private List<Object> parseYearly(Cursor cursor) {
        List<Object> list = new ArrayList<>();
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    TrafficYear data = new TrafficYear();
                    data.setYear(cursor.getInt(0));
                    data.setTotal(cursor.getLong(1));
                    data.setUuid(cursor.getString(2));

                    list.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }
}
