/*
 * Serves the "signal" content authority from SQLite: uriMatcher turns each URI into a flag code,
 * and each operation switches on that code to pick a table or view. query builds an
 * SQLiteQueryBuilder on the helper's readable database. insertRow, updateRows and deleteRows write
 * through the inherited database field, which onCreate fills through openDatabase, so writes need
 * a successful onCreate first. URIs ending in a numeric id narrow the statement to that _id. The
 * daily, monthly and yearly views can only be read. Every successful write notifies the affected
 * URI, so cursors from query can refresh.
 */
package com.veltazo.greatsignal.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.veltazo.greatsignal.utils.LogUtil;

public class GreatSignalContentProvider extends GreatSignalSqlProvider {
    private static final String logTag = GreatSignalContentProvider.class.getSimpleName();
    /**
     * Public and static, so other code can match URIs against the same codes; the static block
     * below fills it once.
     */
    public static final UriMatcher uriMatcher;

    private SQLiteOpenHelper dbHelper;
    /**
     * Each table has one code for the whole table and an _ID code for a single row; the view codes
     * have no row form.
     */
    private static final int FLAG_TRAFFIC_SYSTEM = 1;
    private static final int FLAG_TRAFFIC_SYSTEM_ID = 2;
    private static final int FLAG_VIEW_TRAFFIC_DAILY = 3;
    private static final int FLAG_VIEW_TRAFFIC_MONTHLY = 4;
    private static final int FLAG_VIEW_TRAFFIC_YEAR = 5;

    private static final int FLAG_TRAFFIC_VPN = 6;
    private static final int FLAG_TRAFFIC_VPN_ID = 7;
    private static final int FLAG_VIEW_TRAFFIC_DAILY_VPN = 8;
    private static final int FLAG_VIEW_TRAFFIC_MONTHLY_VPN = 9;
    private static final int FLAG_VIEW_TRAFFIC_YEAR_VPN = 10;

    private static final int FLAG_APP_SWITCH = 11;
    private static final int FLAG_APP_SWITCH_ID = 12;

    private static final int FLAG_INVITE = 13;
    private static final int FLAG_INVITE_ID = 14;

    static {
        // "#" matches only a numeric segment, so path segment 1 in the id cases is digits.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("signal", "traffic_statistics", FLAG_TRAFFIC_SYSTEM);
        uriMatcher.addURI("signal", "traffic_statistics/#", FLAG_TRAFFIC_SYSTEM_ID);
        uriMatcher.addURI("signal", "view_traffic_daily", FLAG_VIEW_TRAFFIC_DAILY);
        uriMatcher.addURI("signal", "view_traffic_monthly", FLAG_VIEW_TRAFFIC_MONTHLY);
        uriMatcher.addURI("signal", "view_traffic_year", FLAG_VIEW_TRAFFIC_YEAR);

        uriMatcher.addURI("signal", "traffic_statistics_vpn", FLAG_TRAFFIC_VPN);
        uriMatcher.addURI("signal", "traffic_statistics_vpn/#", FLAG_TRAFFIC_VPN_ID);
        uriMatcher.addURI("signal", "view_traffic_daily_vpn", FLAG_VIEW_TRAFFIC_DAILY_VPN);
        uriMatcher.addURI("signal", "view_traffic_monthly_vpn", FLAG_VIEW_TRAFFIC_MONTHLY_VPN);
        uriMatcher.addURI("signal", "view_traffic_year_vpn", FLAG_VIEW_TRAFFIC_YEAR_VPN);

        uriMatcher.addURI("signal", "app_switch", FLAG_APP_SWITCH);
        uriMatcher.addURI("signal", "app_switch/#", FLAG_APP_SWITCH_ID);

        uriMatcher.addURI("signal", "invite", FLAG_INVITE);
        uriMatcher.addURI("signal", "invite/#", FLAG_INVITE_ID);
    }

    /**
     * Android builds the provider through this no-argument constructor; setup waits for onCreate.
     */
    public GreatSignalContentProvider() {}

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // View URIs and unmatched URIs fall through the switch and return null; dir types name
        // whole tables and item types name single rows.
        LogUtil.error(logTag, "get type uri: " + uri);
        String mimeType = null;

        switch (uriMatcher.match(uri)) {
            case FLAG_TRAFFIC_SYSTEM :
                mimeType = "vnd.android.cursor.dir/traffic_statistics";
                break;
            case FLAG_TRAFFIC_SYSTEM_ID:
                mimeType = "vnd.android.cursor.item/traffic_statistics";
                break;

            case FLAG_TRAFFIC_VPN:
                mimeType = "vnd.android.cursor.dir/traffic_statistics_vpn";
                break;
            case FLAG_TRAFFIC_VPN_ID:
                mimeType = "vnd.android.cursor.item/traffic_statistics_vpn";
                break;
            case FLAG_APP_SWITCH:
                mimeType = "vnd.android.cursor.dir/app_switch";
                break;
            case FLAG_APP_SWITCH_ID:
                mimeType = "vnd.android.cursor.item/app_switch";
                break;
            case FLAG_INVITE:
                mimeType = "vnd.android.cursor.dir/invite";
                break;
            case FLAG_INVITE_ID:
                mimeType = "vnd.android.cursor.item/invite";
                break;
        }
        return mimeType;
    }

    /**
     * A null observer excludes no one, so every observer registered for uri is told, including the
     * cursors that query registered.
     */
    private void notifyUriChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        boolean isOpenDb = false;

        try {
            isOpenDb = openDatabase();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


        return isOpenDb;
    }

    /**
     * Keeps the helper for query's reads and stores the writable database in the inherited field
     * that the write methods use.
     */
    private boolean openDatabase() {
        dbHelper = getOpenHelper();
        database = dbHelper.getWritableDatabase();
        // A null database makes onCreate report failure.
        return database != null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {

        // Stays null for unmatched URIs, which return it from the default case without touching
        // the database.
        Cursor cursor = null;


        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        LogUtil.error(logTag, "" + uri.toString());

        // The row-id forms add their _id condition to the builder; the table and view forms return
        // whatever the caller's selection allows.
        switch (uriMatcher.match(uri)) {
            case FLAG_TRAFFIC_SYSTEM:
                qb.setTables("traffic_statistics");
                break;
            case FLAG_TRAFFIC_SYSTEM_ID:
                qb.setTables("traffic_statistics");
                qb.appendWhere("(_id" + " = " + uri.getPathSegments().get(1) + ")");
                break;
            case FLAG_VIEW_TRAFFIC_DAILY:
                qb.setTables("view_traffic_daily");
                break;
            case FLAG_VIEW_TRAFFIC_MONTHLY:
                qb.setTables("view_traffic_monthly");
                break;
            case FLAG_VIEW_TRAFFIC_YEAR:
                qb.setTables("view_traffic_year");
                break;
            case FLAG_TRAFFIC_VPN :
                qb.setTables("traffic_statistics_vpn");
                break;
            case FLAG_TRAFFIC_VPN_ID:
                qb.setTables("traffic_statistics_vpn");
                qb.appendWhere("(_id"+ "= " + uri.getPathSegments().get(1) + ")");
                break;
            case FLAG_VIEW_TRAFFIC_DAILY_VPN:
                qb.setTables("view_traffic_daily_vpn");
                break;
            case FLAG_VIEW_TRAFFIC_MONTHLY_VPN:
                qb.setTables("view_traffic_monthly_vpn");
                break;
            case FLAG_VIEW_TRAFFIC_YEAR_VPN:
                qb.setTables("view_traffic_year_vpn");
                break;
            case FLAG_APP_SWITCH :
                qb.setTables("app_switch");
                break;
            case FLAG_APP_SWITCH_ID:
                qb.setTables("app_switch");
                qb.appendWhere("(_id" + " = " + uri.getPathSegments().get(1) + ")");
                break;
            case FLAG_INVITE :
                qb.setTables("invite");
                break;
            case FLAG_INVITE_ID:
                qb.setTables("invite");
                qb.appendWhere("(_id" + " = " + uri.getPathSegments().get(1) + ")");
                break;
            default:
                LogUtil.info(logTag, "query: invalid request: " + uri);
                return cursor;

        }


        // No grouping or having is applied; reads use the helper's readable database, not the
        // stored writable one.
        cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);


        // Registers the request URI, so notifyChange calls from the write methods reach this
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        // Supplies the open helper from SignalDbHelper.getInstance for the given context.
        return SignalDbHelper.getInstance(context);
    }

    @Override
    protected void onPostCreate() {

    }

    @Override
    protected Uri insertRow(Uri uri, ContentValues values) {
        // Only the four whole-table URIs can insert; row-id and view URIs are logged and return
        // null.
        Uri resultUri = null;
        long id;

        switch (uriMatcher.match(uri)) {
            case FLAG_TRAFFIC_SYSTEM:
                // The second argument names the column that is set to NULL when values is empty,
                // so an empty insert still writes one row.
                id = database.insert("traffic_statistics", "date", values);
                break;
            case FLAG_TRAFFIC_VPN:
                id = database.insert("traffic_statistics_vpn", "date", values);
                break;
            case FLAG_APP_SWITCH:
                // app_switch uses pkg and invite uses content as that null column.
                id = database.insert("app_switch", "pkg", values);
                break;
            case FLAG_INVITE:
                id = database.insert("invite", "content", values);
                break;
            default:
                LogUtil.info(logTag, "insert error: invalid request " + uri);
                return resultUri;
        }

        if (id > 0) {
            resultUri = ContentUris.withAppendedId(uri, id);
            LogUtil.error(logTag, "insert " + resultUri + " successed");
            // notify uri changed
            notifyUriChanged(resultUri);
        } else {
            LogUtil.info(logTag, "insert faild:" + values.toString());
        }

        // Callers get null both for unmatched URIs and for failed inserts.
        return resultUri;
    }

    @Override
    protected int updateRows(Uri uri, ContentValues values, String where, String[] whereArgs) {

        // id condition taken from the uri, added to the caller's where
        String finalWhere = null;
        String tableName = null;
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case FLAG_TRAFFIC_SYSTEM:
                tableName = "traffic_statistics";
                break;
            case FLAG_TRAFFIC_SYSTEM_ID:
                tableName = "traffic_statistics";
                finalWhere = "_id" + "=" + uri.getPathSegments().get(1);
                break;
            case FLAG_TRAFFIC_VPN:
                tableName = "traffic_statistics_vpn";
                break;
            case FLAG_TRAFFIC_VPN_ID:
                tableName = "traffic_statistics_vpn";
                finalWhere = "_id" + "=" + uri.getPathSegments().get(1);
                break;
            case FLAG_APP_SWITCH:
                tableName = "app_switch";
                break;
            case FLAG_APP_SWITCH_ID:
                tableName = "app_switch";
                finalWhere = "_id" + "=" + uri.getPathSegments().get(1);
                break;
            case FLAG_INVITE:
                tableName = "invite";
                break;
            case FLAG_INVITE_ID:
                tableName = "invite";
                finalWhere = "_id" + "=" + uri.getPathSegments().get(1);
                break;
            default:
                // Unlike insertRow and deleteRows, view and unknown URIs throw here instead of
                // returning quietly.
                throw new UnsupportedOperationException("URI " + uri + " not supported");
        }

        // concatenateWhere returns the other side when one side is empty, so a where of "date=?"
        // with id 5 becomes (date=?) AND (_id=5), and a null where becomes just _id=5.
        if (finalWhere != null) {
            where = DatabaseUtils.concatenateWhere(where, finalWhere);
        }

        LogUtil.verbose(logTag, "update where :" + where);
        // whereArgs pass through unchanged, so placeholders appear only in the caller's part of
        // where.
        count = database.update(tableName, values, where, whereArgs);
        // Notifies the request URI only when some row changed; a count of zero leaves observers
        // alone.
        if (count > 0) {
            LogUtil.error(logTag, "update " + uri + " successed!" );
            // notify uri changed
            notifyUriChanged(uri);
        }
        return count;
    }

    @Override
    protected int deleteRows(Uri uri, String selection, String[] selectionArgs) {
        int id;
        int count = 0;
        String newSelection;

        switch (uriMatcher.match(uri)) {
            case FLAG_TRAFFIC_SYSTEM:
                // Whole-table deletes pass the caller's selection as it is; a null selection
                // deletes every row of the table.
                count = database.delete("traffic_statistics", selection, selectionArgs);
                break;
            case FLAG_TRAFFIC_SYSTEM_ID:
                try {
                    // The matcher lets only digits reach this point, but a run of digits beyond
                    // int range, such as 3000000000, fails to parse and is rethrown as
                    // IllegalArgumentException.
                    id = Integer.parseInt(uri.getPathSegments().get(1));
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "Bad message id: " + uri.getPathSegments().get(1));
                }

                // The id condition comes first: a selection of "date=?" gives (_id = 42) AND
                // (date=?), and selectionArgs still bind only the caller's placeholders.
                newSelection = DatabaseUtils.concatenateWhere("_id = " + id, selection);
                count = database.delete("traffic_statistics", newSelection, selectionArgs);
                break;
            case FLAG_TRAFFIC_VPN:
                count = database.delete("traffic_statistics_vpn", selection, selectionArgs);
                break;
            case FLAG_TRAFFIC_VPN_ID:

                try {
                    id = Integer.parseInt(uri.getPathSegments().get(1));
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "Bad message id: " + uri.getPathSegments().get(1));
                }
                newSelection = DatabaseUtils.concatenateWhere("_id = " + id, selection);
                count = database.delete("traffic_statistics_vpn", newSelection, selectionArgs);

                break;
            case FLAG_APP_SWITCH :
                count = database.delete("app_switch", selection, selectionArgs);
                break;
            case FLAG_APP_SWITCH_ID:

                try {
                    id = Integer.parseInt(uri.getPathSegments().get(1));
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "Bad message id: " + uri.getPathSegments().get(1));
                }
                newSelection = DatabaseUtils.concatenateWhere("_id = " + id, selection);
                count = database.delete("app_switch", newSelection, selectionArgs);

                break;
            case FLAG_INVITE :
                count = database.delete("invite", selection, selectionArgs);
                break;
            case FLAG_INVITE_ID:

                try {
                    id = Integer.parseInt(uri.getPathSegments().get(1));
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "Bad message id: " + uri.getPathSegments().get(1));
                }
                newSelection = DatabaseUtils.concatenateWhere("_id = " + id, selection);
                count = database.delete("invite", newSelection, selectionArgs);

                break;
            default:
                // An unmatched or view URI is only logged and leaves count at 0, so nothing is
                // deleted or notified.
                LogUtil.info(logTag, "invalid request: " + uri);
        }

        // The notified URI is the request URI, which carries the id for single-row deletes.
        if (count > 0) {
            notifyUriChanged(uri);
        }
        return count;
    }
}
