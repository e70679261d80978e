/*
 * A single instance, made when the class loads, keeps the GL view given to Init, and getGLView
 * gives null until Init runs.
 */
package com.tencent.qqgame.util;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** The game's timer, bound to the GL view that it runs on. */
public class MTTimer {
	private static final MTTimer sInstance = new MTTimer();
	private Cocos2dxGLSurfaceView mGLView;

	public static MTTimer GetInstance() {
		return sInstance;
	}

	public void Init(Cocos2dxGLSurfaceView glView) {
		mGLView = glView;
	}

	public Cocos2dxGLSurfaceView getGLView() {
		return mGLView;
	}
}
