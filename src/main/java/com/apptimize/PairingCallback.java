/*
 * Socket factory whose transports are Connector instances built from the given URI, event handler
 * and header list.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;
import java.util.Map;

class PairingCallback implements SocketFactory {

    PairingCallback(SdkInitTask task) {
    }

    @Override
    public Transport createTransport(URI uri, SocketEventHandler handler, List<Map.Entry<String, String>> headers) {
        return new Connector(uri, handler, headers);
    }
}
