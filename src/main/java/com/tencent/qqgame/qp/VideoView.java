/*
 * setVideo has to come before the surface is created, because surfaceCreated is the only place a
 * player is built and it reads mVideo just then. The listener is read only on completion, so it
 * can be set any time before the video ends. mPlayer holds the player from surfaceCreated until
 * dispose releases and clears it.
 */
package com.tencent.qqgame.qp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.qqgame.util.Log;

/** Plays one asset video on its surface once the surface exists, and tells the listener when it ends. */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	public interface OnFinishListener {
		void onVideoFinish();
	}

	private OnFinishListener mListener;
	private AssetFileDescriptor mVideo;
	private MediaPlayer mPlayer;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		mListener = listener;
	}

	public void setVideo(AssetFileDescriptor video) {
		mVideo = video;
	}

	public void dispose() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// With no video nothing is built, and if a player already exists, a repeated
		// surfaceCreated does not start a second one.
		if (mVideo == null || mPlayer != null) {
			return;
		}
		mPlayer = new MediaPlayer();
		mPlayer.setDisplay(holder);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mListener != null) {
					mListener.onVideoFinish();
				}
			}
		});
		try {
			mPlayer.setDataSource(mVideo.getFileDescriptor(), mVideo.getStartOffset(), mVideo.getLength());
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			// A failed setDataSource or prepare is only logged, and the unstarted player stays in
			// mPlayer until dispose.
			Log.e("VideoView", "play msg : " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
