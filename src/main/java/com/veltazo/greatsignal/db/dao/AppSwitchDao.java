/*
 * Stores and reads an integer status per package in the app switch table, synchronously through
 * the content resolver. updateStatus changes an existing row and falls back to insertStatus when
 * no row matched, so it acts as an upsert. insertStatus and insertAll write through applyBatch on
 * the "signal" authority. The readers return the AppSwitch for one package, the package names with
 * a given status, or every row. convertResult returns null, so any async query result reaches a
 * listener as null.
 */
package com.veltazo.greatsignal.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.veltazo.greatsignal.app.model.AppInfo;
import com.veltazo.greatsignal.db.GreatSignalContract;
import com.veltazo.greatsignal.db.callback.DaoCallback;
import com.veltazo.greatsignal.db.model.AppSwitch;

import java.util.ArrayList;
import java.util.List;

public class AppSwitchDao extends AbsDao {
    /**
     * The readers depend on this order: pkg at index 0 and status at index 1.
     */
    private static final String[] PROJECTION = new String[]{
            "pkg",
            "status"
    };

    private static final String[] PKG_PROJECTION = new String[]{
            "pkg"
    };

    private ContentResolver resolver;

    public AppSwitchDao(Context context, DaoCallback l) {
        super(context, l);

        resolver = context.getContentResolver();
    }

    @Override
    public Object convertResult(int token, Object cookie, Cursor cursor) {
        return null;
    }

    /**
     * Returns true when a row was updated or the fallback insert succeeded; an exception thrown by
     * the update makes it false. For example, a package with no row yet gets 0 rows updated, and
     * the result of insertStatus is returned.
     */
    public boolean updateStatus(String packageName, int status) {
        boolean success = true;
        Uri uri = GreatSignalContract.AppSwitchColumns.CONTENT_URI;
        try {
            ContentValues data = new ContentValues();
            data.put("status", status);
            StringBuilder where = new StringBuilder();
            where.append("pkg").append(" = ? ");
            int rows = resolver.update(uri, data, where.toString(), new String[]{packageName});
            // Zero rows updated means this package has no row yet, so a new row is inserted.
            if (rows <= 0) {
                success = insertStatus(packageName, status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public boolean insertStatus(String pkg, int status) {
        boolean success = false;
        // A one-operation batch. It returns true only when applyBatch finishes without a
        // RemoteException or OperationApplicationException; other runtime exceptions reach the
        // caller.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(GreatSignalContract.AppSwitchColumns.CONTENT_URI)
                .withValue("pkg", pkg)
                .withValue("status", status)
                .build());

        try {
            resolver.applyBatch("signal", operations);
            success = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * All rows go in one applyBatch call. Each call adds new rows, since pkg has no unique
     * constraint, so packages already stored end up duplicated. A null list throws from the loop
     * before the try block.
     */
    public boolean insertAll(List<AppInfo> list) {
        boolean success = false;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (AppInfo info : list) {
            operations.add(ContentProviderOperation.newInsert(GreatSignalContract.AppSwitchColumns.CONTENT_URI)
                    .withValue("pkg", info.getPackageName())
                    .withValue("status", info.getStatus())
                    .build());
        }

        try {
            resolver.applyBatch("signal", operations);
            success = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null when no row matches; when several rows share the package, the last row read
     * overwrites item and wins.
     */
    public AppSwitch queryByPackage(String pkg) {
        AppSwitch item = null;

        StringBuilder where = new StringBuilder();
        where.append("pkg = ? ");

        Cursor cursor = resolver.query(GreatSignalContract.AppSwitchColumns.CONTENT_URI,
                PROJECTION,
                where.toString(),
                new String[]{pkg},
                null);
        if (cursor != null) {
            try {
                // Rewinds to before the first row, so the first moveToNext lands on row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    item = new AppSwitch();
                    String key = cursor.getString(0);
                    int status = cursor.getInt(1);
                    item.setPackagename(key);
                    item.setStatus(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    /**
     * status is bound as a string argument; the list is empty, never null, when nothing matches or
     * the query throws a SecurityException.
     */
    public List<String> queryPackagesByStatus(int status) {
        List<String> list = new ArrayList<>();

        try {
            StringBuilder where = new StringBuilder();
            where.append("status = ? ");

            Cursor cursor = resolver.query(GreatSignalContract.AppSwitchColumns.CONTENT_URI,
                    PKG_PROJECTION,
                    where.toString(),
                    new String[]{String.valueOf(status)},
                    null);
            if (cursor != null) {
                try {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(0);
                        list.add(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Unlike queryPackagesByStatus, a SecurityException from this query is not caught and reaches
     * the caller; an empty table gives an empty list.
     */
    public List<AppSwitch> queryAll() {
        List<AppSwitch> list = new ArrayList<>();
        AppSwitch app;

        Cursor cursor = resolver.query(GreatSignalContract.AppSwitchColumns.CONTENT_URI,
                PROJECTION,
                null,
                null,
                null);
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    app = new AppSwitch();
                    String key = cursor.getString(0);
                    int status = cursor.getInt(1);
                    app.setPackagename(key);
                    app.setStatus(status);
                    list.add(app);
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
