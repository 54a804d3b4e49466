/*
 * There are two paths into logcat, debugCapture for plain messages and captureException for
 * throwables. Both write under one tag, and only while console logging is on. The shorter
 * overloads just fill in defaults: DEBUG for messages, and ERROR with no message for exceptions.
 * priority maps each ErrorLevel to a logcat priority.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.util.Log;

/**
 * App-wide log: debug lines and caught exceptions go to logcat under one tag, each with its
 * level.
 */
public final class Logger {

    public enum ErrorLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    private static final String TAG = "TvClient";
    private static final boolean CONSOLE_LOGGING_ENABLED = true;

    private Logger() {
    }

    public static boolean isConsoleLoggingEnabled() {
        return CONSOLE_LOGGING_ENABLED;
    }

    public static void debugCapture(String message) {
        debugCapture(message, ErrorLevel.DEBUG);
    }

    public static void debugCapture(String message, ErrorLevel level) {
        if (CONSOLE_LOGGING_ENABLED) {
            // String.valueOf turns a null message into "null" instead of failing.
            Log.println(priority(level), TAG, String.valueOf(message));
        }
    }

    public static void captureException(Throwable throwable) {
        captureException(throwable, ErrorLevel.ERROR, null);
    }

    public static void captureException(Throwable throwable, ErrorLevel level) {
        captureException(throwable, level, null);
    }

    public static void captureException(Throwable throwable, String message) {
        captureException(throwable, ErrorLevel.ERROR, message);
    }

    public static void captureException(Throwable throwable, ErrorLevel level, String message) {
        if (CONSOLE_LOGGING_ENABLED) {
            // A message "load failed" gives "load failed", a newline, and then the stack trace. A
            // null message gives the stack trace alone.
            Log.println(priority(level), TAG, (message == null ? "" : message + "\n") + Log.getStackTraceString(throwable));
        }
    }

    private static int priority(ErrorLevel level) {
        switch (level) {
            case ERROR:
                return Log.ERROR;
            case WARNING:
                return Log.WARN;
            case INFO:
                return Log.INFO;
            // DEBUG comes here. A null level throws NullPointerException at the switch.
            default:
                return Log.DEBUG;
        }
    }
}
