/*
 * Each test builds ActivityMain with Robolectric. Messages are sent as the native side would send
 * them, and the main looper is idled so the UI handler runs them, while ShadowActivityMain records
 * the native calls the activity makes. Static state shared between tests (ActivityMain.instance
 * and Channel, WGPlatform.baseInfo, the shadow's counter and the media provider) is reset before
 * each test, and the process-wide crash handler the activity installs is put back after it. The
 * assertions pin the message codes: 5 and 6 for the loading dialog, 22 and 23 for video, 3 and 20
 * for the web view, and 21 for updates.
 */
package com.tencent.qqgame.qp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tencent.msdk.api.WGPlatform;
import com.tencent.qqgame.natives.ShadowActivityMain;
import com.tencent.qqgame.update.MicUpdateManager;
import com.tencent.qqgame.util.GameJNI;
import com.tencent.qqgame.util.MTTimer;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

/** Plays the native game: it launches ActivityMain and reaches it through GameJNI and the static calls. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	/**
	 * JUnit builds a fresh test object before each test, so this captures the handler before
	 * launch replaces it.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private ActivityMain activity;

	@Before
	public void reset() {
		ActivityMain.instance = null;
		ActivityMain.Channel = 0;
		WGPlatform.baseInfo = null;
		ShadowActivityMain.videoFinishCalls = 0;
		// Every data source gets 1000 ms of media and no prepare delay, so any video that is set
		// prepares and ends within one idle().
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	private ActivityMain launch() {
		// setup() runs create, start, post-create, resume and visible, and the activity is kept
		// for the helpers that read its views.
		return activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private static void idle() {
		// Two seconds covers runnables posted to the main looper, which includes runOnGLThread in
		// the stub, and the 1000 ms of shadow media.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Sends a message as the native game does, with keys and values in pairs, and lets the UI thread handle it. */
	private static void send(int what, Object... data) {
		Bundle bundle = new Bundle();
		// Integer values go in with putInt and every other value is cast to String, so x, y, width
		// and height arrive as ints and url or videoPath as strings.
		for (int i = 0; i < data.length; i += 2) {
			if (data[i + 1] instanceof Integer) {
				bundle.putInt((String) data[i], (Integer) data[i + 1]);
			} else {
				bundle.putString((String) data[i], (String) data[i + 1]);
			}
		}
		GameJNI.sendMessage(what, bundle);
		idle();
	}

	private static NetworkInfo network(boolean available) {
		// A connected Wi-Fi network whose isAvailable() is the given flag; each call makes a new
		// object, so assertSame can tell two networks apart.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, available, NetworkInfo.State.CONNECTED);
	}

	private View lastContentView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The child added last to the content frame, which is where the activity puts its video
		// and web overlays.
		return content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void launchShowsLoadingDialogAndKeepsScreenOn() {
		int[] created = {0};
		// A proxy implements every lifecycle callback and counts only onActivityCreated; the value
		// it returns is ignored for these void methods.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> method.getName().equals("onActivityCreated") ? created[0]++ : null));
		assertSame(launch(), ActivityMain.instance);
		assertEquals(1, created[0]);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The loading dialog can't be dismissed by the user, only by message 6 or by a new message
		// 5.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("正在努力为您加载资源，请稍候...", shadowOf(dialog).getMessage().toString());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void launchHandsTheBridgeWhatTheNativeGameReads() {
		NetworkInfo wifi = network(true);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertSame(launch(), GameJNI.getContext());
		// Only widthPixels is compared, because the metrics object handed to GameJNI need not be
		// the one the resources return.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, GameJNI.getDisplayMetrics().widthPixels);
		assertSame(wifi, GameJNI.getNetworkInfo());
		assertNotNull(MTTimer.GetInstance().getGLView());
		// The GL view that the stub activity's onCreate made is the one the timer was bound to.
		assertSame(Cocos2dxGLSurfaceView.getInstance(), MTTimer.GetInstance().getGLView());
	}

	@Test
	public void networkChangeReachesNativeSideOnlyWhileRegistered() {
		launch();
		ActivityMain.registerConnChangeBroadcast();
		idle();
		NetworkInfo mobile = network(true);
		// In the first pass a network reaches both GameJNI and the native side, and then the
		// receiver is unregistered. In the second pass a null network is broadcast and both must
		// still hold the first network. The second pass also unregisters a second time without
		// failing.
		for (NetworkInfo active : Arrays.asList(mobile, null)) {
			shadowOf(connectivity).setActiveNetworkInfo(active);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			assertSame(mobile, GameJNI.getNetworkInfo());
			assertSame(mobile, ShadowActivityMain.networkInfo);
			ActivityMain.unregisterConnChangeBroadcast();
			idle();
		}
	}

	@Test
	public void isNetworkAvailableFollowsActiveNetwork() {
		// The check answers true even before any activity exists.
		assertTrue(ActivityMain.isNetworkAvailable());
		launch();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(ActivityMain.isNetworkAvailable());
		shadowOf(connectivity).setActiveNetworkInfo(network(false));
		assertFalse(ActivityMain.isNetworkAvailable());
		shadowOf(connectivity).setActiveNetworkInfo(network(true));
		assertTrue(ActivityMain.isNetworkAvailable());
	}

	@Test
	public void getChannelIsZeroUntilTheGLThreadReadsIt() {
		launch();
		// The channel is read in a runnable posted to the GL thread, which in the stub is the main
		// looper, so it stays 0 until idle() runs it.
		assertEquals(0, ActivityMain.getChannel());
		idle();
		assertEquals(ShadowActivityMain.CHANNEL, ActivityMain.getChannel());
	}

	@Test
	public void bridgeHidesAndShowsOneLoadingDialog() {
		launch();
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		// 6 hides the dialog that launch showed. Each 5 dismisses the dialog that is showing and
		// shows a new one, so there is only ever one on screen.
		send(6);
		assertFalse(first.isShowing());
		send(5);
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		send(5);
		assertFalse(second.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private VideoView playVideo(String path) {
		launch();
		// Code 22 with videoPath adds a VideoView as wide as the screen.
		send(22, "videoPath", path);
		VideoView view = (VideoView) lastContentView();
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, view.getLayoutParams().width);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder never creates a surface by itself, so every registered callback is
		// called here; this is what makes VideoView build and start its player.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return view;
	}

	@Test
	public void videoPlaysAndTellsTheGameOnceWhenItEnds() {
		final int[] sources = {0};
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources[0]++;
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		playVideo("intro.mp4");
		// Exactly one data source is set, so the video is prepared once per play.
		assertEquals(1, sources[0]);
		idle();
		// After idling past the 1000 ms of media, the completion reaches nativeOnVideoFinish
		// exactly once.
		assertEquals(1, ShadowActivityMain.videoFinishCalls);
	}

	@Test
	public void disposeHidesTheVideoAndStopsIt() {
		View view = playVideo("intro.mp4");
		// Code 23 hides the view and stops the video before its 1000 ms are up; send() then idles
		// two seconds, and no finish call is made.
		send(23);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, ShadowActivityMain.videoFinishCalls);
	}

	@Test
	public void missingVideoStillAddsTheViewWithoutPlaying() {
		// A video the assets lack still gets a view added, yet even after idling nothing finishes,
		// and calling dispose on the unplayed view does not throw.
		playVideo("none.mp4").dispose();
		idle();
		assertEquals(0, ShadowActivityMain.videoFinishCalls);
	}

	@Test
	public void webViewSpansTheGivenRectAndIsReused() {
		launch();
		// With x 10, y 20, width 200 and height 200, the margins become left 10, top 20, right
		// screenWidth − 210 (10 + 200) and bottom screenHeight − 220 (20 + 200). The url name
		// "help" is loaded as an asset page.
		send(3, "url", "help", "x", 10, "y", 20, "width", 200, "height", 200);
		WebView web = activity.findViewById(R.id.gameWebview);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(Arrays.asList(10, 20, width - 210, height - 220), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		View helper = lastContentView();
		// Code 20 hides the overlay as INVISIBLE, keeping it in the layout for reuse.
		send(20);
		assertEquals(View.INVISIBLE, helper.getVisibility());
		// A second code 3 adds no new view; it reuses the same overlay and web view and shows them
		// again.
		send(3, "url", "help", "x", 0, "y", 0, "width", 100, "height", 100);
		assertSame(helper, lastContentView());
		assertSame(web, activity.findViewById(R.id.gameWebview));
		assertEquals(View.VISIBLE, helper.getVisibility());
	}

	@Test
	public void duplicateLaunchFinishesWithoutSetup() {
		// Each row gives the base activity's package, the task's activity count and whether the
		// launch is a duplicate. Rows 1 and 3 differ only in package and rows 2 and 3 only in
		// count, and each change flips the answer.
		Object[][] tasks = {{"com.tencent.qqgame.qp", 2, true}, {"com.other.app", 3, true}, {"com.other.app", 2, false}};
		for (Object[] task : tasks) {
			// @Before runs once per test, so the static state is reset here for each row.
			reset();
			ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
			info.topActivity = new ComponentName(app, ActivityMain.class);
			info.baseActivity = new ComponentName((String) task[0], "Launcher");
			info.numActivities = (Integer) task[1];
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(info));
			boolean duplicate = (Boolean) task[2];
			// A duplicate launch finishes at once, without setting instance or initializing
			// WGPlatform.
			assertEquals(duplicate, launch().isReduplicateGameActivity());
			assertEquals(duplicate, activity.isFinishing());
			assertEquals(duplicate, ActivityMain.instance == null);
			assertEquals(duplicate, WGPlatform.baseInfo == null);
		}
	}

	@Test
	public void signInGetsAppIdsLaunchIntentAndWakeUpIntent() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		assertSame(controller.get(), WGPlatform.activity);
		// The ids passed to Initialized are fixed strings, and offerId reuses the QQ app id.
		assertEquals(Arrays.asList("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY", "YOUR_WX_APP_ID", "YOUR_WX_APP_KEY", "YOUR_QQ_APP_ID"),
				Arrays.asList(WGPlatform.baseInfo.qqAppId, WGPlatform.baseInfo.qqAppKey, WGPlatform.baseInfo.wxAppId, WGPlatform.baseInfo.wxAppKey, WGPlatform.baseInfo.offerId));
		assertSame(controller.get().getIntent(), WGPlatform.callbackIntent);
		Intent wakeUp = new Intent(Intent.ACTION_VIEW);
		// A wake-up intent becomes the activity's intent and is passed to handleCallback as well.
		controller.newIntent(wakeUp);
		assertSame(wakeUp, controller.get().getIntent());
		assertSame(wakeUp, WGPlatform.callbackIntent);
	}

	/** Refuses the crash handler's System.exit; not instrumented, as Robolectric's own calls pass its checks. */
	@DoNotInstrument
	static class ExitRefused extends SecurityManager {
		/**
		 * Every other permission is granted, so only exit is refused and the manager can be
		 * removed again in finally.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void crashHandlerReportsFinishesAndEndsTheProcess() {
		launch();
		System.setSecurityManager(new ExitRefused());
		try {
			// The handler is called directly on the test thread. The refused exit shows it calls
			// System.exit(10), and the assertions after it show what it did before that.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			fail("the process must end");
		} catch (SecurityException e) {
			assertEquals("exit 10", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		Intent crash = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.fbreader.action.CRASH", crash.getAction());
		// The crash activity's data carries the exception's simple class name as its uri scheme.
		assertEquals("IllegalStateException", crash.getData().getScheme());
		assertTrue(activity.isFinishing());
		// The handler finishes the activity and kills its own process id before it exits.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private DownloadManager clickUpdate(int button) {
		launch();
		// Code 21 with a url shows the update prompt, and the dialog button to press is chosen by
		// the caller.
		send(21, "url", "http://localhost/qp.apk");
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private void downloadComplete() {
		// The shadow download manager numbers requests from 0, so id 0 is the first download
		// enqueued in the test.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
	}

	@Test
	public void updateDownloadsTheUrlAndInstallsIt() {
		DownloadManager downloads = clickUpdate(AlertDialog.BUTTON_POSITIVE);
		assertEquals("版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertEquals("http://localhost/qp.apk", shadowOf(request).getUri().toString());
		// Marking the request successful is what gives getUriForDownloadedFile a uri; otherwise it
		// stays null.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		downloadComplete();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(downloads.getUriForDownloadedFile(0), install.getData());
	}

	@Test
	public void failedDownloadAndLaterStartNothing() {
		clickUpdate(AlertDialog.BUTTON_POSITIVE);
		// Without a successful status there is no file, so no installer is started.
		downloadComplete();
		assertNull(shadowOf(app).getNextStartedActivity());
		// A second prompt answered with the negative button enqueues nothing, so the count stays
		// at the first request.
		assertEquals(1, shadowOf(clickUpdate(AlertDialog.BUTTON_NEGATIVE)).getRequestCount());
	}

	@Test
	public void micUpdateOpensTheUrlInTheBrowser() {
		new MicUpdateManager(launch(), "http://localhost/qp.apk").ShowUpdateInfo();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The browser intent is started from the activity passed as context.
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://localhost/qp.apk", browse.getDataString());
	}
}
