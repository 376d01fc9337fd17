/*
 * Sends debug and info messages to the Android log, under the CallRecorder tag unless the caller
 * gives another.
 */
package call.recorder.auto.acr.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "CallRecorder";

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
