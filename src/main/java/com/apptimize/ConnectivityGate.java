/*
 * Keeps a process-wide offline switch and answers whether the network should be treated as
 * offline. The constructor loads the switch from PreferenceStore, and a non-null constructor
 * argument overwrites it through setEnabled. setEnabled also posts a change message through a
 * proxy handler that runs on the app context's callback executor, and writes the value back to
 * preferences. isNetworkOffline reports offline when the switch is on; otherwise it asks
 * ConnectivityManager, but only if the permission check passes. After construction, every method
 * that reads or writes the flag synchronizes on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityGate implements Stopwatch {
    private static final String TAG;

    private final Context context;
    private boolean enabled = false;
    private ProxyHandle handler;
    private AppContext appContext;

    private static final String[] MESSAGES;

    /**
     * A non-null isEnabledIfUnSet is applied even when a stored value exists: it replaces the
     * stored value, notifies the handler and is persisted. Null keeps the stored value, which
     * defaults to false.
     */
    public ConnectivityGate(Context context, Boolean isEnabledIfUnSet, AppContext appContext) {
        // Keeping the application context avoids holding on to a shorter-lived component context
        // that may have been passed in.
        this.context = context.getApplicationContext();

        this.appContext = appContext;

        try {
            // The proxy dispatches registered messages on appContext.callbackExecutor(). If the
            // method lookup throws, the error is logged and handler stays null.
            handler = new ProxyFactory(this).registerMethod(MESSAGES[8], ConnectivityGate.class.getDeclaredMethod("", boolean.class)).createProxy(appContext.callbackExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, MESSAGES[6], e);
        }

        //we are stored in preferences globally
        this.enabled = PreferenceStore.getInstance().getBoolean(context, MESSAGES[7], false);
        if (isEnabledIfUnSet != null) {
            setEnabled(isEnabledIfUnSet);
        }
    }

    @Override
    public synchronized long elapsedMillis() {
        // Reuses the Stopwatch contract as a flag reader: it returns 1 when the switch is on and 0
        // otherwise, and setEnabled sends this value with each change.
        return this.enabled ? 1L : 0L;
    }

    /**
     * Returns true when the switch is on, or when the permission check passes and there is no
     * active network or it is neither connected nor connecting. Without the permission it returns
     * false, so the device is assumed to be online.
     */
    public synchronized boolean isNetworkOffline() {
        if (this.enabled) {
            Logger.verbose(TAG, MESSAGES[2]);
            return true;
        }
        //skip the connectivity test if we don't have permission
        if (context.getApplicationContext().checkCallingOrSelfPermission(MESSAGES[5]) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(MESSAGES[4]);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, and that case
            // counts as offline here.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                Logger.verbose(TAG, MESSAGES[3]);
                return true;
            }
            return false;
        }
        return false;
    }

    public synchronized boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void stop() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void start() {

    }

    private synchronized void setEnabledInternal(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        // The field is updated first so that elapsedMillis below already reflects the new value;
        // for example, setEnabled(true) sends 1 together with Boolean.TRUE.
        setEnabledInternal(enabled);
        handler.send(MESSAGES[0], elapsedMillis(), new Object[]{Boolean.valueOf(enabled)});
        PreferenceStore.getInstance().putBoolean(context, MESSAGES[1], enabled);
    }

    static {
        // Each entry is decoded by XOR-ing every character with the key for its position modulo 5,
        // then interned and stored into MESSAGES at the same index.
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // every character is XOR-ed with a five-value key; the first one is always decoded
            int position = 0;
            if (chars.length > 0) do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 77;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        MESSAGES = decoded;
        TAG = ConnectivityGate.class.getSimpleName();
    }
}
