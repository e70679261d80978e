/*
 * Hosts the game's Cocos2d-x activity and connects it to Android services. Work arrives as
 * numbered messages on the UiHandler that onCreate gives to GameJNI; the handler shows or hides a
 * loading dialog, places an asset-backed WebView, plays or removes a full-screen video and opens
 * an update prompt. Calls into native code are posted with runOnGLThread so they run on the game's
 * GL thread, while receiver registration is moved to the UI thread. The static helpers work
 * through the static instance that onCreate sets, and they do nothing or return defaults until it
 * is set.
 */
package com.tencent.qqgame.qp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.qqgame.update.MicUpdateManager;
import com.tencent.qqgame.update.UpdateManager;
import com.tencent.qqgame.util.GameJNI;
import com.tencent.qqgame.util.Log;
import com.tencent.qqgame.util.MTTimer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ActivityMain extends Cocos2dxActivity implements VideoView.OnFinishListener {
	/**
	 * Loading dialog: addLoading replaces it and delLoading dismisses it, but the field is never
	 * reset to null.
	 */
	private ProgressDialog mProgressDlg = null;
	private UpdateManager downloader = null;
	private MicUpdateManager mUpdateManager  = null;

	private static final String APPID_QQ = "YOUR_QQ_APP_ID";
	private static final String APPKEY_QQ = "YOUR_QQ_APP_KEY";
	private static final String APPID_WX = "YOUR_WX_APP_ID";
	private static final String APPKEY_WX = "YOUR_WX_APP_KEY";


	/**
	 * Set only by an activity that was not finished as a duplicate, so a second launch never
	 * overwrites it.
	 */
	static ActivityMain instance = null;
	private WebView mWebView;
	private View viewforWebView;

	private VideoView videoView;

	/**
	 * Cached channel from native code; 0 means it has not been fetched yet.
	 */
	static int Channel = 0;
	// ///////////////////////////////////////////////////////飞行模式处理/////////////////////////////////////////////////////////
	public BroadcastReceiver connReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				if (instance != null) {
					GameJNI.setNetworkInfo(((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
					instance.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							nativeChangeNetworkInfo();
						}
					});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("BroadcastReceiver onReceive", "onReceive msg : " + e.getMessage());
			}
		}
	};

	/**
	 * Registration is posted to the UI thread, so callers on any thread can use it; with no
	 * instance it does nothing.
	 */
	public static void registerConnChangeBroadcast() {
		try
		{
			if (instance != null) {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						instance.registerReceiver(instance.connReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("registerConnChangeBroadcast", "registerConnChangeBroadcast msg : " + e.getMessage());
		}
	}

	public static void unregisterConnChangeBroadcast() {
		try
		{
			if (instance != null) {
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						instance.unregisterReceiver(instance.connReceiver);
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("unregisterConnChangeBroadcast", "unregisterConnChangeBroadcast msg : " + e.getMessage());
		}
	}

	/**
	 * Returns true when there is no instance or when the lookup throws. It returns false when
	 * there is no active network, and otherwise returns the network's isAvailable().
	 */
	public static boolean isNetworkAvailable() {
		boolean bResult = true;
		if (instance != null) {
			ConnectivityManager conn = (ConnectivityManager) instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = null;
			try
			{
				network = conn.getActiveNetworkInfo();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("isNetworkAvailable", "isNetworkAvailable msg : " + e.getMessage());
				return bResult;
			}

			if (network != null) {
				bResult = network.isAvailable();
			} else {
				bResult = false;
			}

		}
		return bResult;

	}
//////////////////////////////////////////////////////////飞行模式处理结束///////////////////////////////////////////////////////////////////


	static native int nativeGetChannel();

	static native void nativeChangeNetworkInfo();

	static native void nativeOnVideoFinish();

	/**
	 * The native lookup is only queued on the GL thread, so the call that starts it normally still
	 * returns 0. A later call returns the cached value once the GL thread has stored a non-zero
	 * result.
	 */
	public static int getChannel() {
		if (Channel != 0)
			return Channel;
		if (instance != null)
		{
			instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Channel = nativeGetChannel();
				}
			});
		}

		return Channel;
	}

	private void addLoading() {
		// Dismisses any earlier dialog first, so repeated calls leave only one dialog on screen.
		delLoading();
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(false); // 用户不可以取消
		mProgressDlg.setMessage("正在努力为您加载资源，请稍候...");
		mProgressDlg.show();
	}

	private void delLoading() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
	}

	private void loadPlatRes() {
		try
		{
			MsdkBaseInfo sdkBaseInfo = new MsdkBaseInfo();
			sdkBaseInfo.qqAppId = APPID_QQ;
			sdkBaseInfo.qqAppKey = APPKEY_QQ;
			sdkBaseInfo.wxAppId = APPID_WX;
			sdkBaseInfo.wxAppKey = APPKEY_WX;
			// The offer id takes the same value as the QQ app id.
			sdkBaseInfo.offerId = APPID_QQ;
			// Must run before WGPlatform.handleCallback in initMSDKMethod; errors are only logged.
			WGPlatform.Initialized(this, sdkBaseInfo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("loadPlatRes", "loadPlatRes msg : " + e.getMessage());
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Built in onCreate on the main thread, so it is bound to the main looper and handleMessage
	 * runs on the UI thread. Codes: 3 place the WebView, 5 and 6 show and hide loading, 20 hide
	 * the WebView, 21 open the update prompt, 22 play a video and 23 remove it. Other codes are
	 * ignored.
	 */
	public class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				Log.i("rogerWebView", "handler called");
				Bundle data = msg.getData();
				setWebView(data.getString("url"), data.getInt("x"), data.getInt("y"), data.getInt("width"), data.getInt("height"));
				break;
			case 5:
				addLoading();
				break;
			case 6:
				delLoading();
				break;
			case 20:
				cleanWebView();
				break;
			case 21:
				// 弹出对话框
				if (ActivityMain.instance != null) {
					Bundle dataUpdate = msg.getData();
					final String url = dataUpdate.getString("url");
					final boolean isMust = dataUpdate.getBoolean("isMust");
					// Reads the url and flag from the Bundle before posting, so the Runnable does
					// not depend on the Message after it has been handled.
					ActivityMain.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityMain.instance.ShowUpdateInfo(url, isMust);
						}
					});
				}
				break;
			case 22:
				Log.i("rogerWebView", "handler called");
				Bundle vData = msg.getData();
				playVideo(vData.getString("videoPath"));
				break;
				case 23:

					disposeVideo();
					break;
				default:
					break;
			}
		}
	}

	public void ShowUpdateInfo(String url, boolean isMust)
	{
		// Compares the parsed SDK string with API 9. Newer systems only construct UpdateManager,
		// while older ones build MicUpdateManager and call ShowUpdateInfo on it.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
		{
			downloader = new UpdateManager(this, url);
		}
		else
		{
			mUpdateManager = new MicUpdateManager(this, url);
			mUpdateManager.ShowUpdateInfo();
		}
	}


	@Override
	public void onVideoFinish() {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnVideoFinish();
			}
		});
	}

	/**
	 * A null check makes repeat calls harmless. The view is hidden with GONE and the reference is
	 * dropped, so the next playVideo builds a fresh view.
	 */
	private void disposeVideo(){
		if(videoView != null)
		{
			videoView.dispose();
			videoView.setVisibility(View.GONE);
			videoView = null;
		}
	}

	private void playVideo(String videoPath){
		videoView = new VideoView(this);
		videoView.setOnFinishListener(this);
		try {
			// The path is read from the APK assets. If opening fails, the trace is printed and the
			// view is still added with no video set.
			AssetFileDescriptor videoFd = getAssets().openFd(videoPath);
			videoView.setVideo(videoFd);

		}catch (Exception e){
			e.printStackTrace();

		}
		videoView.setZOrderMediaOverlay(true);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Sized to the full display in pixels and layered over the existing content.
		addContentView(videoView,new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));
	}
	private void cleanWebView() {
		if (mWebView != null) {
			mWebView.stopLoading();
			// The WebView is kept for reuse by setWebView. Only its loading is stopped and its
			// cache cleared.
			mWebView.clearCache(true);

		}
		if (viewforWebView != null) {
			// INVISIBLE hides the container while it keeps its place in the layout; setWebView
			// makes it visible again.
			viewforWebView.setVisibility(View.INVISIBLE);
		}
	}

	private void setWebView(String url, int x, int y, int width, int height) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The helper layout is inflated and added full-screen only once, and later calls reuse it.
		if (viewforWebView == null) {
			viewforWebView = getLayoutInflater().inflate(R.layout.webview_helper, null);
			addContentView(viewforWebView, new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));

		}
		if (viewforWebView != null) {
			viewforWebView.setVisibility(View.VISIBLE);
		}
		// One-time setup of the WebView found in the helper layout, with a transparent background
		// so the game shows around the page.
		if (mWebView == null) {
			mWebView = findViewById(R.id.gameWebview);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			}
			mWebView.clearCache(true);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		}
		if (mWebView != null) {
			RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			viewLayoutParams.topMargin = y;
			viewLayoutParams.leftMargin = x;
			// Margins frame a rectangle of x..x+width across the screen. For example, a screen 720
			// wide with x=60 and width=600 gives a right margin of 60.
			viewLayoutParams.rightMargin = displayMetrics.widthPixels - x - width;
			// The view spans x to x + width and y to y + height. For example, a screen 1280 high
			// with y=200 and height=600 gives a bottom margin of 480.
			viewLayoutParams.bottomMargin = displayMetrics.heightPixels - y - height;
			mWebView.setLayoutParams(viewLayoutParams);
			mWebView.loadUrl("file:///android_asset/" + url + ".html");
			mWebView.getSettings().setJavaScriptEnabled(false);
		}
	}

	protected void onPause() {
		super.onPause();

	}

	protected void onResume() {
		super.onResume();

	}

	protected void onStart() {
		super.onStart();

	}

	protected void onStop() {
		super.onStop();

	}

	protected void onDestroy() {
		super.onDestroy();

	}


	/**
	 * Checks up to 100 running tasks and uses the first one whose top activity belongs to this
	 * package. If that task's base activity is also from this package, it returns the full
	 * activity count; otherwise the foreign base is left out, so 3 activities give 2. If no task
	 * matches, it returns 0.
	 */
	public int getActivityNum()
	{
		int iRet = 0;
		ActivityManager actManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = actManager.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo taskInfo:runningTaskInfos)
		{
			if(taskInfo.topActivity.getPackageName().equals("com.tencent.qqgame.qp") && taskInfo.baseActivity.getPackageName().equals("com.tencent.qqgame.qp"))
			{
				iRet = taskInfo.numActivities;
				break;
			}
			else if(taskInfo.topActivity.getPackageName().equals("com.tencent.qqgame.qp") && !taskInfo.baseActivity.getPackageName().equals("com.tencent.qqgame.qp"))
			{
				iRet = taskInfo.numActivities - 1;
				break;
			}
		}

		return iRet;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 任务中已有本应用的 Activity 时，标记为重复启动
		if(getActivityNum() > 1)
		{
			setReduplicateGameActivity(true);
		}
		super.onCreate(savedInstanceState);

		if(isReduplicateGameActivity()) {
			finish();
		}
		else {
			// Runs before instance is set, so the connection receiver and static helpers still see
			// the previous value during SDK setup.
			this.initMSDKMethod();
			instance = this;
			GameJNI.setHandler(new UiHandler());
			GameJNI.setContext(this);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			GameJNI.setDisplayMetrics(dm);
			// Placed after super.onCreate, whose setup comes before the timer is given the GL
			// surface view.
			MTTimer.GetInstance().Init(Cocos2dxGLSurfaceView.getInstance());
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Setup our backup exception handler.

			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
			GameJNI.setNetworkInfo(((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());

			// Shown last. It stays up until a message with code 6 hides it.
			this.addLoading();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	public void initMSDKMethod() {
		try
		{
			Intent intent = getIntent();
			loadPlatRes();
			// 处理拉起应用时调用handleCallback获取用户登录票据Wakeup登录时使用的票据
			WGPlatform.handleCallback(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("initMSDKMethod", "initMSDKMethod msg : " + e.getMessage());
		}

	}

	// 游戏处于正常运行状态的时候调用handleCallback获取用户登录票据(QQ应用切换到游戏时用的票据)
	@Override
	protected void onNewIntent(Intent intent) {
		try
		{
			super.onNewIntent(intent);
			// Replaces the stored intent, so later getIntent calls return the newest launch
			// intent.
			this.setIntent(intent);
			WGPlatform.handleCallback(intent);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("onNewIntent", "onNewIntent msg : " + e.getMessage());
		}

	}

	/**
	 * Installed process-wide in onCreate. It logs the crash and prints the stack trace to stderr.
	 * Then it tries to start a crash activity whose Uri scheme is the exception's simple class
	 * name, finishes the activity and kills the process.
	 */
	public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		private final Context myContext;

		public UncaughtExceptionHandler(Context context) {
			myContext = context;
		}

		public void uncaughtException(Thread thread, Throwable exception) {
			Log.e("uncaughtException", "uncaughtException msg : " + exception.getMessage());
			final StringWriter stackTrace = new StringWriter();
			exception.printStackTrace(new PrintWriter(stackTrace));
			System.err.println(stackTrace);

			final Intent intent = new Intent("android.fbreader.action.CRASH", new Uri.Builder().scheme(exception.getClass().getSimpleName()).build());

			try {
				myContext.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("uncaughtException", "uncaughtException msg : " + e.getMessage());
			}

			if (myContext instanceof Activity) {
				((Activity) myContext).finish();
			}

			// Kills the process by its own pid; System.exit then follows with status 10.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	static {
		// Runs when the class is first initialised, before onCreate, so the library is loaded
		// before any activity code runs.
		System.loadLibrary("tersafe");
	}
}
