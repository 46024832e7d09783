package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (the library is not
 * served here): nothing is measured; connections and streams are the plain ones.
 */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Returns the connection it is given. */
    public static Object instrument(Object connection) {
        return connection;
    }

    /** Opens the URL's stream, as {@link URL#openStream()}. */
    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
