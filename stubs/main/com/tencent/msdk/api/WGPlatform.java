/*
 * Stand-in for the MSDK sign-in library: it keeps what it is handed, for tests to read, and signs
 * nobody in.
 */
package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;

public class WGPlatform {
	public static Activity activity;
	public static MsdkBaseInfo baseInfo;
	public static Intent callbackIntent;

	public static void Initialized(Activity activity, MsdkBaseInfo baseInfo) {
		WGPlatform.activity = activity;
		WGPlatform.baseInfo = baseInfo;
	}

	public static void handleCallback(Intent intent) {
		callbackIntent = intent;
	}
}
