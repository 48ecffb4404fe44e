/*
 * Wraps android.util.Log so that every message goes out under one tag and null messages print as
 * "null". Each level has a form taking an explicit condition and a shorter form. The short forms
 * of i, w and e follow a static debug flag set by setDebugMode. That flag starts false, so those
 * forms stay silent until it is turned on.
 */
package jp.synotia.sdk;

import android.util.Log;

/**
 * ログ
 */
class SquareLog {
    private static boolean sIsDebugMode = false;
    
    private static boolean defaultCondition() { return sIsDebugMode; }
    
    private static final String TAG = "NoahPlaySDK";
    
    public static void v(boolean condition, String log) {
        if (condition) {
            Log.v(TAG, createStr(log));
        }
    }
    
    public static void v(String log) { v(false, createStr(log)); }
    
    public static void i(boolean condition, String log) {
        if (condition) {
            Log.i(TAG, createStr(log));
        }
    }
    
    public static void i(String log) { i(defaultCondition(), createStr(log)); }
    
    public static void d(boolean condition, String log) {
        if (condition) {
            Log.d(TAG, createStr(log));
        }
    }
    
    public static void d(String log) { d(false, createStr(log)); }
    
    public static void w(boolean condition, String log) {
        if (condition) {
            Log.w(TAG, createStr(log));
        }
    }
    
    public static void w(String log) { w(defaultCondition(), createStr(log)); }
    
    public static void e(boolean condition, String log, Throwable tr) {
        if (condition) {
            Log.e(TAG, createStr(log), tr);
        }
    }
    
    /**
     * The Throwable is passed on to Log.e, so its stack trace is printed whenever the flag is on.
     */
    public static void e(String log, Throwable tr) { e(defaultCondition(), createStr(log), tr); }
    
    public static void e(boolean condition, String log) {
        if (condition) {
            Log.e(TAG, createStr(log));
        }
    }
    
    public static void e(String log) { e(defaultCondition(), createStr(log)); }
    
    /**
     * The flag is static, so it affects every later short-form call in the process.
     */
    public static void setDebugMode(boolean isEnable) {
        sIsDebugMode = isEnable;
    }
    
    private static String createStr(String log) {
        // Android's Log rejects a null message, so null becomes the text "null".
        return log == null ? "null" : log;
    }
}
