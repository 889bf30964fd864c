/*
 * A thin tagged wrapper over android.util.Log with one method for each level. Each instance keeps
 * its tag for life.
 */
package com.velvitec.utils;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the class it was made for.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        // Uses the simple name, so two classes with the same simple name in different packages
        // share a tag.
        return new Logger(clazz.getSimpleName());
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
