package com.apptimize;

import android.os.IBinder;

class MessengerBinderProvider implements BinderSource<IBinder> {
    final ApptimizeService service;

    MessengerBinderProvider( ApptimizeService s ) { service=s; }
    @Override
    public IBinder get(){ return service.messenger.getBinder(); }
}
