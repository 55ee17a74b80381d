// Stand-in for Firebase Performance (not served): hands the connection back uninstrumented.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static Object instrument(URLConnection connection) {
        // No instrumentation added.
        return connection;
    }
}
