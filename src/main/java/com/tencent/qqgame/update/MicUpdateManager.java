/*
 * Asks the user whether to update; the positive button runs update(), which opens mUrl with an
 * ACTION_VIEW intent, and the negative button only closes the dialog. Subclasses replace update()
 * to fetch the file themselves.
 */
package com.tencent.qqgame.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The update prompt. Below API 9 there is no DownloadManager, so Update hands the url to the
 * browser; UpdateManager downloads it instead.
 */
public class MicUpdateManager {
	protected final Context mContext;
	protected final String mUrl;

	public MicUpdateManager(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void ShowUpdateInfo() {
		new AlertDialog.Builder(mContext)
				.setTitle("版本更新")
				.setMessage("发现新版本，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						update();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/**
	 * The intent carries no FLAG_ACTIVITY_NEW_TASK, so mContext is expected to be an activity.
	 */
	protected void update() {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
	}
}
