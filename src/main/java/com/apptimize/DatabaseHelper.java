/*
 * Provides storage over SQLite: beginRead and beginWrite each start a transaction on the writable
 * database and return a Session. A Session reads and writes a key-value table and appends, lists
 * and removes JSON records in a records table. Callers must commit and then close each session;
 * close ends the transaction, and changes are kept only if commit came first. When settings turn
 * storage off or the database cannot be opened, a NoOpSessionListener is returned in place of a
 * Session.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DatabaseHelper implements ServiceBridge {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    final Monitor openHelper;

    DatabaseHelper(Monitor openHelper) {
        this.openHelper = openHelper;
    }

    @Override
    public SessionListener beginRead() {
        return open(false);
    }

    @Override
    public WriteTransaction beginWrite() {
        return open(true);
    }

    @Override
    public void shutdown() {
        openHelper.close();
    }

    /**
     * Write sessions get an exclusive transaction and read sessions a non-exclusive one; both run
     * on the writable database.
     */
    private WriteTransaction open(boolean exclusive) {
        // Storage is skipped only when an app context exists and its settings turn storage off;
        // with no context the database is used.
        if (Apptimize.appContext != null && !Apptimize.appContext.getSettings().isStorageEnabled()) {
            return new NoOpSessionListener(openHelper);
        }
        try {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            if (exclusive) {
                db.beginTransaction();
            } else {
                db.beginTransactionNonExclusive();
            }
            return new Session(db);
        } catch (SQLiteException e) {
            Logger.error(TAG, "storage unavailable", e);
            return new NoOpSessionListener(openHelper);
        }
    }

    private static final class Session implements WriteTransaction {
        private final SQLiteDatabase db;

        Session(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public String read(String key) {
            Cursor cursor = db.query(Monitor.VALUES, new String[]{"value"}, "name = ?",
                    new String[]{key}, null, null, null);
            try {
                // A missing key reads as null.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        @Override
        public void write(String key, String value) {
            ContentValues values = new ContentValues();
            values.put("name", key);
            values.put("value", value);
            // With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced instead
            // of failing the insert.
            db.insertWithOnConflict(Monitor.VALUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void delete(String key) {
            db.delete(Monitor.VALUES, "name = ?", new String[]{key});
        }

        @Override
        public List<JSONObject> readAll() {
            return records(null);
        }

        @Override
        public JSONObject readMeta() {
            // Uses limit 1 with newest-first order, so the result is the record with the highest
            // id.
            List<JSONObject> last = records("1");
            return last.isEmpty() ? null : last.get(0);
        }

        private List<JSONObject> records(String limit) {
            List<JSONObject> result = new ArrayList<JSONObject>();
            Cursor cursor = db.query(Monitor.RECORDS, new String[]{"data"}, null, null, null, null,
                    limit == null ? "id ASC" : "id DESC", limit);
            try {
                while (cursor.moveToNext()) {
                    try {
                        result.add(new JSONObject(cursor.getString(0)));
                    } catch (JSONException e) {
                        Logger.error(TAG, "unreadable record", e);
                    }
                }
            } finally {
                cursor.close();
            }
            return result;
        }

        @Override
        public int count() {
            return (int) DatabaseUtils.queryNumEntries(db, Monitor.RECORDS);
        }

        @Override
        public void add(JSONObject record) {
            ContentValues values = new ContentValues();
            values.put("data", record.toString());
            db.insert(Monitor.RECORDS, null, values);
        }

        @Override
        public void remove(List<JSONObject> records) {
            for (JSONObject record : records) {
                // Rows are matched by their serialized text, so a record is removed only if
                // toString reproduces the stored string exactly, and every row with that text is
                // deleted.
                db.delete(Monitor.RECORDS, "data = ?", new String[]{record.toString()});
            }
        }

        @Override
        public void commit() {
            // Only marks the transaction successful; close must still be called to end it.
            db.setTransactionSuccessful();
        }

        @Override
        public void close() {
            db.endTransaction();
        }
    }
}
