/*
 * Static fields hold what the activity sets and the native game reads: context, display metrics,
 * network info and the handler of the UI thread. Each field keeps only the last value given. The
 * setters have to run before the native side calls the getters or sendMessage, since nothing
 * checks for null and sendMessage fails without a handler.
 */
package com.tencent.qqgame.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

/**
 * Where the activity and the native game meet: the activity hands over what the native side reads,
 * and the native side reaches the UI through sendMessage.
 */
public class GameJNI {
	private static Handler mHandler;
	private static Context mContext;
	private static DisplayMetrics mDisplayMetrics;
	private static NetworkInfo mNetworkInfo;

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static void setDisplayMetrics(DisplayMetrics displayMetrics) {
		mDisplayMetrics = displayMetrics;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return mDisplayMetrics;
	}

	public static void setNetworkInfo(NetworkInfo networkInfo) {
		mNetworkInfo = networkInfo;
	}

	public static NetworkInfo getNetworkInfo() {
		return mNetworkInfo;
	}

	/** Posts a message with the code and data that the UI handler reads (see ActivityMain.UiHandler). */
	public static void sendMessage(int what, Bundle data) {
		// obtainMessage sets this handler as the target, so the message runs on the handler's
		// thread rather than the caller's.
		Message msg = mHandler.obtainMessage(what);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
