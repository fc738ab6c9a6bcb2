/*
 * Stores invite records, each a JSON content blob with a publish time, type and receive fields,
 * and reads them back either synchronously or through AbsDao's async handler. Async callers pass a
 * token that convertResult uses to pick a reader. 65537 expects the full PROJECTION and yields a
 * list of Invite, while 65541 expects a single recv_valid_day column and yields a count and sum
 * Pair. Each token must therefore travel with the query shape it matches. insertIfAbsent checks
 * recv_id before delegating to insert.
 */
package com.veltazo.greatsignal.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.veltazo.greatsignal.db.GreatSignalContract;
import com.veltazo.greatsignal.db.callback.DaoCallback;
import com.veltazo.greatsignal.db.model.Invite;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteDao extends AbsDao {
    /**
     * readInvites and readInviteList read by index in this order, from 0 for _id to 5 for
     * recv_valid_day; ext is stored but never read back.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "content",
            "pubsh_time",
            "type",
            "recv_id",
            "recv_valid_day"
    };

    private ContentResolver resolver;

    public InviteDao(Context context, DaoCallback l) {
        super(context, l);

        resolver = context.getContentResolver();
    }

    @Override
    public Object convertResult(int token, Object cookie, Cursor cursor) {
        Object result = null;
        // tokens passed by the callers of the async queries
        switch (token) {
            // Any other token leaves result null, and the listener receives null.
            case 65537:
                result = readInvites(cursor);
                break;
            case 65541:
                result = readCountAndSum(cursor);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Cancelling a pending operation with the same token first lets a newer query replace one not
     * yet started. queryHandler exists only if a listener was given at construction.
     */
    private void startQuery(int token, Object cookie, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            queryHandler.cancelOperation(token);
            queryHandler.startQuery(token,
                    cookie,
                    GreatSignalContract.InviteColumns.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void queryAsync(int token, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        startQuery(token, null, PROJECTION, selection, selectionArgs, sortOrder);
    }

    public void startQueryByType(int token, String type) {
        String selection = null;
        String[] selectionArgs = null;
        // A null or empty type means no filter, so every invite is queried.
        if (!TextUtils.isEmpty(type)) {
            selection = "type = ? ";
            selectionArgs = new String[]{type};
        }
        queryAsync(token, selection, selectionArgs, null);
    }

    /**
     * Synchronous counterpart of startQueryByType; it returns an empty list when nothing matches
     * or any exception is thrown.
     */
    public List<Invite> queryByType(@Nullable String type) {
        List<Invite> list = new ArrayList<>();
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(type)) {
                selection = "type = ? ";
                selectionArgs = new String[]{type};
            }

            Cursor cursor = resolver.query(GreatSignalContract.InviteColumns.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs,
                    null);
            list = readInviteList(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public boolean insert(Invite invite) {
        boolean success = false;
        // content is required, because it is stored through toString and the column is NOT NULL.
        if (invite == null || invite.content == null) {
            return success;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder build = ContentProviderOperation.newInsert(GreatSignalContract.InviteColumns.CONTENT_URI);
        build.withValue("content", invite.content.toString());
        build.withValue("pubsh_time", invite.pubsh_time);
        build.withValue("type", invite.type);

        // Zero or negative receive values and an empty ext are left out, so the column defaults
        // apply: 0 for the receive columns and null for ext.
        if (invite.content_recv_id > 0) {
            build.withValue("recv_id", invite.content_recv_id);
        }
        if (invite.content_recv_valid_day > 0) {
            build.withValue("recv_valid_day", invite.content_recv_valid_day);
        }
        if (!TextUtils.isEmpty(invite.ext)) {
            build.withValue("ext", invite.ext);
        }
        operations.add(build.build());

        try {
            resolver.applyBatch("signal", operations);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Synchronized on this DAO, so two threads sharing one instance cannot interleave the check
     * and the insert; separate instances are not covered. It returns true when a row with the same
     * recv_id exists, since nothing needs doing. For example, recv_id 42 already stored gives
     * count 1, no insert and true.
     */
    public synchronized boolean insertIfAbsent(Invite invite) {
        boolean success = true;
        if (invite == null) {
            return false;
        }
        int count = 0;
        Cursor cursor = resolver.query(GreatSignalContract.InviteColumns.CONTENT_URI,
                new String[]{"_id"},
                "recv_id = ? ",
                new String[]{String.valueOf(invite.content_recv_id)},
                null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        if (count <= 0) {
            // Overwrites the caller's valid-day value on the passed object before inserting.
            invite.content_recv_valid_day = SignalUtils.getDefaultPingCount();
            success = insert(invite);
        }
        return success;
    }

    /**
     * Pair this with token 65541, so convertResult reads the single column as a count and a sum.
     */
    public void queryValidDaysAsync(int token) {
        String[] projection = new String[]{
                "recv_valid_day",
        };
        String selection = "type = ? ";
        String[] selectionArgs = new String[]{
                String.valueOf(Invite.TYPE_RECV)
        };

        startQuery(token, null, projection, selection, selectionArgs, null);
    }

    private List<Object> readInvites(Cursor cursor) {
        List<Object> list = new ArrayList<>();
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // A row whose content is not valid JSON is skipped, and the remaining rows
                    // still load.
                    try {
                        Invite invite = new Invite();
                        invite._id = cursor.getLong(0);
                        invite.content = new JSONObject(cursor.getString(1));
                        invite.pubsh_time = cursor.getLong(2);
                        invite.type = cursor.getInt(3);
                        invite.content_recv_id = cursor.getLong(4);
                        invite.content_recv_valid_day = cursor.getInt(5);
                        list.add(invite);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
     * Counts the rows and adds up column 0. For example, rows holding 3, 5 and 0 give Pair(3, 8),
     * and a null or empty cursor gives (0, 0).
     */
    private Pair<Integer, Integer> readCountAndSum(Cursor cursor) {
        int recv_count = 0, recv_sum = 0;
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    recv_count++;

                    recv_sum += cursor.getInt(0);
                }
            } catch (Exception e) {
                // keep the counts read so far
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return new Pair<>(recv_count, recv_sum);
    }

    /**
     * Same row mapping as readInvites, but typed as List<Invite> for the synchronous queryByType
     * path.
     */
    private List<Invite> readInviteList(Cursor cursor) {
        List<Invite> list = new ArrayList<>();
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    try {
                        Invite invite = new Invite();
                        invite._id = cursor.getLong(0);
                        invite.content = new JSONObject(cursor.getString(1));
                        invite.pubsh_time = cursor.getLong(2);
                        invite.type = cursor.getInt(3);
                        invite.content_recv_id = cursor.getLong(4);
                        invite.content_recv_valid_day = cursor.getInt(5);
                        list.add(invite);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
