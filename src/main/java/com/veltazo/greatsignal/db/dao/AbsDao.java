/*
 * Base for DAOs that read and write through the content resolver and can also run operations
 * asynchronously. When a listener is given, the constructor creates a QueryHandler whose
 * completion callbacks forward each outcome to that listener. A query cursor first passes through
 * the subclass's convertResult, so the listener receives a ready object rather than a cursor.
 * Without a listener, queryHandler stays null, so a subclass must not start async operations in
 * that case.
 */
package com.veltazo.greatsignal.db.dao;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.veltazo.greatsignal.db.callback.DaoCallback;

public abstract class AbsDao {
    protected DaoCallback listener;
    protected QueryHandler queryHandler;
    protected Context context;

    public AbsDao(Context context, DaoCallback l) {
        if (context == null) {
            throw new NullPointerException("could not create AbsDao!");
        }
        this.context = context;
        this.listener = l;
        if (this.listener != null) {
            // AsyncQueryHandler is a Handler, so its callbacks run on the Looper of the thread
            // that constructs the DAO, and that thread needs a Looper.
            queryHandler = new QueryHandler(this.context.getContentResolver());
        }
    }

    /**
     * Turns an async query's cursor into the object handed to onQueryComplete. The token tells
     * which query produced it.
     */
    public abstract Object convertResult(int token, Object cookie, Cursor cursor);

    class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            if (listener != null) {
                // convertResult runs on the same thread, and this handler does not close the
                // cursor, so closing it is left to convertResult.
                Object result = convertResult(token, cookie, cursor);
                listener.onQueryComplete(token, cookie, result);
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            if (listener != null) {
                listener.onInsertComplete(token, cookie, uri);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            if (listener != null) {
                listener.onUpdateComplete(token, cookie, result);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            if (listener != null) {
                listener.onDeleteComplete(token, cookie, result);
            }
        }
    }
}
