/*
 * Both methods pass tag and message unchanged to android.util.Log, at error and info level.
 */
package com.tencent.qqgame.util;

/** The game's log, passed on to android.util.Log. */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
