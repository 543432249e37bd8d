package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceMigration {
    public void migrate(SharedPreferences oldPreferences, SharedPreferences.Editor newPreferencesEditor);
}
