/*
 * Wraps a database bridge with helpers that read or write one key, each in its own transaction.
 */
package com.apptimize;

public class EventTracker {
    private final ServiceBridge database;
    private final Monitor openHelper;

    EventTracker(ServiceBridge database, Monitor openHelper) {
        this.database = database;
        this.openHelper = openHelper;
    }

    public ServiceBridge getDatabase() {
        return database;
    }

    public Monitor getOpenHelper() {
        return openHelper;
    }

    String read(String key) {
        SessionListener session = database.beginRead();
        try {
            String value = session.read(key);
            // The read transaction is committed before the value is returned. It is closed in
            // finally even if read or commit throws.
            session.commit();
            return value;
        } finally {
            session.close();
        }
    }

    void write(String key, String value) {
        WriteTransaction session = database.beginWrite();
        try {
            // A null value deletes the key, so write(key, null) clears the entry instead of
            // storing null.
            if (value == null) {
                session.delete(key);
            } else {
                session.write(key, value);
            }
            session.commit();
        } finally {
            session.close();
        }
    }
}
