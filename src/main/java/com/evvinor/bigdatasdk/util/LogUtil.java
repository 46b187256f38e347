/*
 * Logging helpers under one tag. log and logError always write, and debug writes only when the
 * needDebug switch is on.
 */
package com.evvinor.bigdatasdk.util;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "ForestDataReport";

    // 以下是日志开关
    public static boolean needDebug = false;

    /**
     * Writes at warn level whatever needDebug is set to.
     */
    public static void log(String msg) {
        Log.w(TAG, msg);
    }

    public static void debug(String msg) {
        if (needDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, "[error]" + msg);
    }

    /**
     * needDebug is public, so it can also be assigned directly.
     */
    public static void setNeedDebug(boolean isneedDebug){
        needDebug = isneedDebug;
    }
}
