/*
 * Opens a read stream for a fixed URL, failing after 20 seconds without a connection or 40 seconds
 * without data.
 */
package com;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class UrlStreamOpener {

    UrlStreamOpener(URL url) {
        this.url = url;
    }

    InputStream open() throws IOException {
        final URLConnection connection = url.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(40000);
        return connection.getInputStream();
    }

    final URL url;
}
