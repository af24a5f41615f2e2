// Stands in for the host's library com.privolor.rztilib, which can't be had.
package com.privolor.rztilib;

import android.content.Context;

/**
 * What the host shares with its plug-ins: its Context and its log level.
 */
public class RZTGlobal {
    public static final int LOG_WARNING = 2;
    public static final int LOG_INFO = 3;

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static int getLogLevel() {
        return LOG_INFO;
    }
}
