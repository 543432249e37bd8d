/*
 * Supplies the IBinder of the given service's messenger, reading it on each get call instead of
 * caching it.
 */
package com.apptimize;

import android.os.IBinder;

class MessengerBinderProvider implements BinderSource<IBinder> {
    final ApptimizeService service;

    MessengerBinderProvider( ApptimizeService service ) { this.service=service; }
    @Override
    public IBinder get(){ return service.messenger.getBinder(); }
}
