// Stand-in for firebase-perf's FirebasePerfUrlConnection (com.google.firebase:firebase-perf),
// which no registry here serves: it measures nothing and hands the connection back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
