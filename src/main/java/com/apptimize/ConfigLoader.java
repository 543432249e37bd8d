/*
 * Sets the given config's key from the first clipboard item's text, trimmed, and returns the same
 * object. When the clipboard service, the clip or its text is missing, the key keeps its current
 * value.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

final class ConfigLoader {
    private ConfigLoader() {
    }

    static AppConfig load(Context context, AppConfig config) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
            config.key = clip.getItemAt(0).getText().toString().trim();
        }
        return config;
    }
}
