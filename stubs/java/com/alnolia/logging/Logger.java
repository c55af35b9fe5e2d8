/*
 * Stand-in for the maker's logging library, which can't be had: only what this project calls,
 * written through android.util.Log with the class's simple name as tag.
 */
package com.alnolia.logging;

import android.util.Log;

public final class Logger {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void debug(String format, Object... args) {
        Log.d(mTag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(mTag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(mTag, format(format, args));
    }

    private Logger(String tag) {
        mTag = tag;
    }

    // Each "{}" takes the next argument in turn; placeholders past the last argument stay.
    private static String format(String format, Object[] args) {
        StringBuilder message = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int index = format.indexOf("{}", start);
            if (index < 0) {
                break;
            }
            message.append(format, start, index).append(arg);
            start = index + 2;
        }
        return message.append(format.substring(start)).toString();
    }

    private final String mTag;
}
