/*
 * Writes info and debug messages to the Android log under the single tag SymeVan; the two-argument
 * debug joins its parts with one space.
 */
package util;

import android.util.Log;

public class Logger {

    private static final String TAG = "SymeVan";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, String detail) {
        Log.d(TAG, message + " " + detail);
    }
}
