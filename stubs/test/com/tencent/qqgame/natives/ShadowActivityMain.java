/*
 * Stand-in for the game's native library (libtersafe): a Robolectric shadow that implements
 * ActivityMain's native methods as the native game would answer them.
 */
package com.tencent.qqgame.natives;

import android.net.NetworkInfo;

import com.tencent.qqgame.qp.ActivityMain;
import com.tencent.qqgame.util.GameJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityMain.class)
public class ShadowActivityMain extends ShadowActivity {
	public static final int CHANNEL = 10001;
	public static NetworkInfo networkInfo;
	public static int videoFinishCalls;

	@Implementation
	protected static int nativeGetChannel() {
		return CHANNEL;
	}

	@Implementation
	protected static void nativeChangeNetworkInfo() {
		networkInfo = GameJNI.getNetworkInfo();
	}

	@Implementation
	protected static void nativeOnVideoFinish() {
		videoFinishCalls++;
	}
}
