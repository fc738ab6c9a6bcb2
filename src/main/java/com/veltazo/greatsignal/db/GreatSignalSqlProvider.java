/*
 * Base ContentProvider that builds its SQLiteOpenHelper once in onCreate, then passes insert,
 * update and delete straight to the abstract row methods a subclass supplies. onPostCreate runs
 * right after the helper exists, so a subclass can use getOpenHelper there to set the shared
 * database field that its row methods work on. Query and getType stay abstract, as ContentProvider
 * leaves them.
 */
package com.veltazo.greatsignal.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A provider over one SQLite database: the subclass names the open helper and does the row work
 * on database, which it opens.
 */
public abstract class GreatSignalSqlProvider extends ContentProvider {

    private SQLiteOpenHelper openHelper;
    /**
     * Protected so subclasses read and assign it directly; null until a subclass sets it.
     */
    protected SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // Created before onPostCreate runs, so getOpenHelper already returns it inside that hook.
        openHelper = createOpenHelper(getContext());
        onPostCreate();
        // Reports the provider as loaded whatever onPostCreate did.
        return true;
    }

    public SQLiteOpenHelper getOpenHelper() {
        return openHelper;
    }

    protected abstract SQLiteOpenHelper createOpenHelper(Context context);

    protected abstract void onPostCreate();

    protected abstract Uri insertRow(Uri uri, ContentValues values);

    protected abstract int updateRows(Uri uri, ContentValues values, String where, String[] whereArgs);

    protected abstract int deleteRows(Uri uri, String selection, String[] selectionArgs);

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // The Uri returned is whatever insertRow gives, null included.
        return insertRow(uri, values);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // The count of changed rows comes from updateRows unchanged.
        return updateRows(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return deleteRows(uri, selection, selectionArgs);
    }
}
