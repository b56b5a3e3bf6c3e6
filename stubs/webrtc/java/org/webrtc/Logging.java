// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import android.util.Log;

/** The engine's log, written to the Android log once enabled. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity minSeverity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) { log(Severity.LS_INFO, tag, message); }

    public static void w(String tag, String message) { log(Severity.LS_WARNING, tag, message); }

    public static void e(String tag, String message) { log(Severity.LS_ERROR, tag, message); }

    static void log(Severity severity, String tag, String message) {
        if (severity == Severity.LS_NONE || severity.ordinal() < minSeverity.ordinal()) return;
        int priority = severity == Severity.LS_ERROR ? Log.ERROR : severity == Severity.LS_WARNING ? Log.WARN
                : severity == Severity.LS_INFO ? Log.INFO : Log.VERBOSE;
        Log.println(priority, tag, message);
    }
}
