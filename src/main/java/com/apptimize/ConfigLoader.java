package com.apptimize;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

final class ConfigLoader {
    private static final String TAG = ConfigLoader.class.getSimpleName();
    static final String KEY_FILE = "pairing-key";

    private ConfigLoader() {
    }

    static AppConfig load(Context context, AppConfig config) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return config;
        }
        File file = new File(dir, KEY_FILE);
        if (!file.isFile()) {
            return config;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            if (line != null) {
                config.key = line.trim();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "cannot read " + file, e);
        }
        return config;
    }
}
