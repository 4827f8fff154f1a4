/*
 * Thin static wrappers over android.util.Log: one-argument methods log under TAG, two-argument
 * ones under the given tag, and the long names forward to the short ones. Messages go through
 * String.valueOf, so a null message is logged as "null". trace logs the calling class, method and
 * line number at verbose level.
 */
package com.elvaren.base.util.log;

import android.util.Log;

/**
 * The app's log: every level writes to android.util.Log under one tag, or under the tag given
 * as the first of two arguments. trace() also names the calling method.
 */
public final class Logger {
    public static final String TAG = "Camera";

    private Logger() {
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(msg);
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        i(msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        d(msg);
    }

    public static void log(String msg) {
        d(msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void trace() {
        trace("");
    }

    public static void trace(String msg) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        while (i < stack.length - 1 && Logger.class.getName().equals(stack[i].getClassName())) i++;
        StackTraceElement caller = stack[i];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber() + " " + msg);
    }
}
