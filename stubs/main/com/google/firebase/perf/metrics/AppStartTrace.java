// Stand-in for firebase-perf's AppStartTrace (com.google.firebase:firebase-perf), which no registry
// here serves: it records when each named activity reached onCreate, onStart and onResume.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppStartTrace {

    // the time of each stage, as "activity:stage" -> milliseconds since boot.
    private static final Map<String, Long> s_times = new ConcurrentHashMap<>();

    public static void setLauncherActivityOnCreateTime(String activity) {
        s_times.put(activity + ":onCreate", SystemClock.elapsedRealtime());
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        s_times.put(activity + ":onStart", SystemClock.elapsedRealtime());
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        s_times.put(activity + ":onResume", SystemClock.elapsedRealtime());
    }
}
