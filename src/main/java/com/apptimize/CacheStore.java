/*
 * Reads named text entries from files in a directory, under the app's files dir, named after this
 * class. loadEntry consumes the file by deleting it after reading, while loadSecondaryEntry leaves
 * it in place. Both return the content as UTF-8 text with the file's modification time, or null
 * when the file is absent or unreadable.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

final class CacheStore {
    private static final String TAG = CacheStore.class.getSimpleName();

    private CacheStore() {
    }

    static File getDirectory(Context context) {
        File directory = new File(context.getFilesDir(), CacheStore.class.getName());
        // The mkdirs result is ignored; it returns false when the directory already exists.
        directory.mkdirs();
        return directory;
    }

    static File getEntryFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static TimestampedValue loadEntry(Context context, AppContext appContext, String name) {
        return load(context, appContext, name, true);
    }

    static TimestampedValue loadSecondaryEntry(Context context, AppContext appContext, String name) {
        return load(context, appContext, name, false);
    }

    private static TimestampedValue load(Context context, AppContext appContext, String name, boolean consume) {
        // Relaxes the StrictMode thread policy for the disk access; finally restores the previous
        // policy on every path, including early returns and failures.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            File file = getEntryFile(context, name);
            if (!file.isFile()) {
                return null;
            }
            // The timestamp is taken before any delete, since lastModified on a deleted file
            // returns 0.
            Date timestamp = new Date(file.lastModified());
            byte[] content = DataCodec.readAll(new FileInputStream(file));
            if (consume) {
                file.delete();
            }
            return new TimestampedValue(timestamp, new String(content, StandardCharsets.UTF_8), null);
        } catch (IOException e) {
            Logger.warn(TAG, "entry not readable: " + name);
            appContext.getErrorReporter().report(ErrorCode.STORAGE_IO, e);
            return null;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
