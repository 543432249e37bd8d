package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransport {
    private final HttpTransport custom;

    public HttpTransport() {
        this.custom = null;
    }

    public HttpTransport(HttpTransport custom) {
        this.custom = custom;
    }

    /**
     * A given delegate opens every connection; a non-HTTP URL makes the cast throw
     * ClassCastException.
     */
    public HttpURLConnection open(String url) throws IOException {
        if (custom != null) {
            return custom.open(url);
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
