/*
 * Stand-in for cocos2d-x's engine activity, with only what ActivityMain calls. The engine itself is
 * not here: there is no GL thread, so runOnGLThread posts to the UI thread's looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
	private boolean mReduplicateGameActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}

	public void runOnGLThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setReduplicateGameActivity(boolean reduplicate) {
		mReduplicateGameActivity = reduplicate;
	}

	public boolean isReduplicateGameActivity() {
		return mReduplicateGameActivity;
	}
}
