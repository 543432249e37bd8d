/*
 * Bound Android service. On creation it initializes the shared session manager if that has not
 * been done, calls verifyServiceProcess and keeps the manager's Messenger; binding returns the
 * binder built by MessengerBinderProvider. It relies on setup having already created the static
 * AppContext.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class ApptimizeService extends Service {
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        SessionManager session = Apptimize.appContext.getSessionManager();
        if (!session.isInitialized()) {
            session.initialize(getApplicationContext());
        }
        session.verifyServiceProcess();
        messenger = session.getMessenger();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MessengerBinderProvider(this).get();
    }
}
