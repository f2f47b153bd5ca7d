/*
 * Thin wrappers that write debug messages to the system log under the app's single tag; the second
 * formats its arguments first.
 */
package kr.co.bridarel.blecarkey;

import android.util.Log;

import kr.co.bridarel.blecarkey.common.Config;

public class Logger {
    public static void d(String message) {
        Log.d(Config.__LOGTAG, message);
    }

    public static void d(String format, Object... args) {
        Log.d(Config.__LOGTAG, String.format(format, args));
    }
}
