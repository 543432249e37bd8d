package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Executor;

public class Monitor extends SQLiteOpenHelper {
    private static final String TAG = Monitor.class.getSimpleName();
    static final String VALUES = "entries";
    static final String RECORDS = "records";

    volatile boolean warmingUp = false;

    /**
     * Schema version 1; raising it runs onUpgrade, which drops all stored data.
     */
    private Monitor(Context context, TrackerType type) {
        super(context.getApplicationContext(), type.databaseName(), null, 1);
    }

    public static EventTracker create(Context context, TrackerType type, Executor executor) {
        Monitor monitor = new Monitor(context, type);
        DatabaseHelper database = new DatabaseHelper(monitor);
        // Queues a warm-up task on executor; create returns without waiting for it.
        executor.execute(new DatabaseWarmupTask(database));
        return new EventTracker(database, monitor);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so each name holds at most one value.
        db.execSQL("CREATE TABLE " + VALUES + " (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + RECORDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades discard both tables instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + VALUES);
        db.execSQL("DROP TABLE IF EXISTS " + RECORDS);
        onCreate(db);
    }

    public void flush() {
        try {
            // rawQuery runs lazily; moveToFirst makes the checkpoint actually execute.
            Cursor cursor = getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } catch (SQLiteException e) {
            Logger.error(TAG, "flush failed", e);
        }
    }
}
