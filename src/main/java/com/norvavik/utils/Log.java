/*
 * Wraps android.util.Log with varargs methods that join their arguments into one message under a
 * fixed tag, but only error-priority calls reach the platform log. Separately, appendLog and
 * clearLog append lines to, or delete, a file named after the tag in the external storage root.
 */
package com.norvavik.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class Log {

    public static final String TAG = "freesound.txt";
    private static final boolean enabled = false;
    private static final boolean fileLogging = false;

    public static void i(Object... objects) {
        if (isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(TAG, toString(objects));
        }
    }

    public static void d(Object... objects) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(TAG, toString(objects));
        }
    }

    public static void w(Object... objects) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(TAG, toString(objects));
        }
    }

    public static void e(Object... objects) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(TAG, toString(objects));
        }
    }

    public static void v(Object... objects) {
        if (isLoggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(TAG, toString(objects));
        }
    }

    /**
     * Each argument goes through StringBuilder.append with no separator, so nulls become "null";
     * for example, ("x=", 3) yields "x=3".
     */
    private static String toString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        return sb.toString();
    }

    // Only errors are logged
    private static boolean isLoggable(int priority) {
        // Because of this check, i, d, w and v return without calling android.util.Log, and only e
        // writes.
        return priority == android.util.Log.ERROR;
    }

    public static void appendLog(String text) {
        // The path joins the external storage root and TAG, so the file takes the tag's name.
        String path = Environment.getExternalStorageDirectory() + File.separator + TAG;
        File logFile = new File(path);
        if (!logFile.exists()) {
            try {
                // If creating the file fails, the error is only printed and the write below is
                // still attempted.
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            // Each call writes the text followed by a line separator, so every entry ends on its
            // own line.
            buf.append(text);
            buf.newLine();
            // Closing flushes the buffered text to the file.
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearLog() {
        String path = Environment.getExternalStorageDirectory() + File.separator + TAG;
        // The result of delete is ignored, so a missing file causes no error.
        new File(path).delete();
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
