/*
 * Installs Logger's single Android adapter, replacing any earlier one, so calling init again does
 * not double the output. Debug mode shows thread info and five stack frames, and logs every
 * priority. Otherwise there is no thread info, two frames are shown after skipping five, and only
 * DEBUG messages are dropped, so VERBOSE still prints.
 */
package com.lanlalix.sdk.util;

import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LogUtil {

    private static final String LOGTAG = "LanlalixSDK";

    public static void init(boolean isDebug) {
        int methodCount = 5;
        int methodOffset = 0;
        if (!isDebug) {
            methodCount = 2;
            methodOffset = 5;
        }

        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(isDebug)
                .methodCount(methodCount)
                .methodOffset(methodOffset)
                .tag(LOGTAG)
                .build();

        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                if (isDebug) {
                    return true;
                }
                // Only DEBUG is filtered out here, so VERBOSE, INFO, WARN, ERROR and ASSERT still
                // print in release.
                return priority != Log.DEBUG;
            }
        });
    }

    public static void init_disklog(boolean isDebug) {
    }
}
