/*
 * Replaces the browser step with a DownloadManager download of mUrl, saved as update.apk in the
 * app's external Downloads folder. Building the object already shows the prompt, so callers don't
 * call ShowUpdateInfo. A receiver registered per click waits for the completion broadcast,
 * unregisters itself, and opens the file with the package installer. A download with no file is
 * only logged.
 */
package com.tencent.qqgame.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.tencent.qqgame.util.Log;

/** From API 9: shows the update prompt at once; Update downloads the apk and starts the installer on it. */
public class UpdateManager extends MicUpdateManager {
	private long mDownloadId;

	public UpdateManager(Context context, String url) {
		super(context, url);
		ShowUpdateInfo();
	}

	@Override
	protected void update() {
		final DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, "update.apk");
		mDownloadId = manager.enqueue(request);
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every download in the system ends with this broadcast, so only the id in
				// mDownloadId is handled; -1 is what a broadcast without an id yields.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != mDownloadId) {
					return;
				}
				mContext.unregisterReceiver(this);
				Uri apk = manager.getUriForDownloadedFile(mDownloadId);
				if (apk == null) {
					Log.e("UpdateManager", "download failed: " + mUrl);
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(apk, "application/vnd.android.package-archive");
				// NEW_TASK lets a non-activity context start the installer, and the read grant
				// lets it open the download's content uri.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(install);
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
