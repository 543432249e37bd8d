package com.apptimize;

class DatabaseWarmupTask implements Runnable {
    final DatabaseHelper helper;

    DatabaseWarmupTask(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // The flag stays set only while the database is being opened
        helper.openHelper.warmingUp = true;
        try {
            helper.openHelper.getWritableDatabase();
        } finally {
            helper.openHelper.warmingUp = false;
        }
    }
}
