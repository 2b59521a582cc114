/*
 * Logs the tags map's text and the throwable's stack trace as one entry under "GARREVO_ERROR", for
 * example "{screen=main}" followed by the trace on the next line.
 */
package me.garrevo.android.sdk.core.util;

import android.util.Log;

import java.util.Map;

public class ErrorReporter {

    /**
     * Writes the tags and the stack trace to Android's log at the given priority.
     */
    public static void report(int priority, Map<String, String> tags, Throwable throwable) {
        Log.println(priority, "GARREVO_ERROR", tags + "\n" + Log.getStackTraceString(throwable));
    }
}
