package com.welbenia.goodfeet.util;

// Logging is disabled in this build; all methods are no-ops
public class Logger {

    public static void v(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    /**
     * Errors are discarded as well, so failures surface only through return values and callbacks.
     */
    public static void e(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }
}
