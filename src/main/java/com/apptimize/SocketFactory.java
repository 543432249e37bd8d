/*
 * Creates a transport for a URI that reports its events to the given handler and takes the given
 * header pairs.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;
import java.util.Map;

interface SocketFactory {
    Transport createTransport(URI uri, SocketEventHandler handler, List<Map.Entry<String, String>> headers);
}
