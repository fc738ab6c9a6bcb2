/*
 * Receives the outcome of asynchronous content-provider operations, each tagged with the caller's
 * token and cookie, so one listener can tell its requests apart.
 */
package com.veltazo.greatsignal.db.callback;

import android.net.Uri;

public interface DaoCallback {
    public void onQueryComplete(int token, Object cookie, Object result);

    public void onInsertComplete(int token, Object cookie, Uri uri);

    public void onUpdateComplete(int token, Object cookie, int result);

    public void onDeleteComplete(int token, Object cookie, int result);
}
