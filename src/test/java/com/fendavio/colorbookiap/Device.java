/*
 * Drives the app's activities under Robolectric the way a phone would. The constructor registers
 * platform permissions and playable media, and it must run before launch(). launch() brings up the
 * launcher activity, and runUntil() then steps the main looper in 100 ms slices until a test
 * passes. After each slice it re-applies the requested orientation, hands surfaces to shown
 * SurfaceViews, reports video sizes and handles any started intent. The players, surfaces and
 * handled collections carry state between those steps: the create listener fills players,
 * createSurfaces fills surfaces, and the identity set makes sure each callback and player is told
 * only once.
 */
package com.fendavio.colorbookiap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Does for the start and the tests what a device would: turns the screen to the orientation an
 * activity asks for, answers permission requests (as a user who allows, unless told to deny),
 * lets the raw resources' media play, gives shown SurfaceViews their surfaces, runs the main
 * looper on and follows each activity started.
 */
class Device {
	/**
	 * Each loop step advances the main looper's virtual clock by 100 ms, so LIMIT_MS allows at
	 * most 1200 steps before runUntil fails.
	 */
	private static final long STEP_MS = 100;
	private static final long LIMIT_MS = 120000;
	/**
	 * Every media source reports a duration of 3000 ms, whether it was registered by URI or
	 * answered by the fallback provider.
	 */
	private static final int MEDIA_MS = 3000;
	/**
	 * Dangerous permissions of the platform, which a device knows and Robolectric's package
	 * manager does not (it knows the app's own and a few others).
	 */
	private static final String[] PLATFORM_DANGEROUS_PERMISSIONS = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.CAMERA,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.READ_PHONE_STATE,
	};

	/** Whether the user allows what the app asks for. */
	boolean allow = true;
	/** Hears each screen before it gives way to the next one. */
	Consumer<Activity> onLeave = activity -> { };
	/**
	 * Null until launch(); runUntil replaces it whenever it follows a started activity, so it
	 * always holds the screen now shown.
	 */
	ActivityController<? extends Activity> screen;

	/**
	 * Filled by the ShadowMediaPlayer create listener and never emptied, so announceVideoSizes
	 * rescans every player created so far on each step.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Compares by identity, so two objects that are equal by equals() still each get notified; it
	 * holds both surface callbacks and players, and since nothing is removed each is notified at
	 * most once for this device's life.
	 */
	private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	/**
	 * Lets announceVideoSizes find the view behind a player's holder, to take its width and
	 * height.
	 */
	private final Map<SurfaceHolder, SurfaceView> surfaces = new HashMap<SurfaceHolder, SurfaceView>();

	/**
	 * Both registrations change global package-manager and ShadowMediaPlayer state, so the device
	 * must be built before the first activity is created.
	 */
	Device() throws IllegalAccessException {
		Application application = RuntimeEnvironment.getApplication();
		definePlatformPermissions(application);
		allowMedia(application);
	}

	/**
	 * Launches the manifest's launcher activity.
	 */
	Device launch() throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		assertNotNull("the manifest names no launcher activity", intent);
		screen = bringUp(intent);
		return this;
	}

	/**
	 * Runs the device on until the screen shown passes the test.
	 */
	Activity runUntil(Predicate<Activity> done) throws Exception {
		long elapsed = 0;
		// The test is checked before any idling, so a screen that already passes is returned
		// without advancing time.
		while (!done.test(screen.get())) {
			// Elapsed counts virtual looper time, not wall time; the real time per step is roughly
			// the 10 ms sleep plus the work done.
			assertTrue("not reached after " + LIMIT_MS + " ms; last screen " + screen.get().getClass().getSimpleName(), elapsed < LIMIT_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			elapsed += STEP_MS;
			// Real time for the background threads (downloads, logs).
			Thread.sleep(10);

			// Orientation is re-read every step because an activity may request a new one after it
			// starts; passing the controller lets configurationChange reach it.
			turnScreen(screen, screen.get().getRequestedOrientation());
			Activity activity = screen.get();
			createSurfaces(activity.getWindow().getDecorView());
			announceVideoSizes();

			// Reading the next started intent consumes it, so each intent is acted on exactly
			// once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				// The system's permission dialog: the activity pauses under it, hears the
				// answer and resumes.
				screen.pause();
				// This runs while the activity is paused, so it hears the result between onPause
				// and onResume, as it would under a dialog.
				answerPermissions(activity);
				screen.resume();
			} else if (next != null) {
				// The listener runs before pause, while the screen is still resumed and drawn, so
				// a picture taken here shows the screen as the user saw it.
				onLeave.accept(activity);
				screen.pause();
				// The next activity is set up before the old one stops, in the same order the
				// platform uses: the new one resumes first.
				ActivityController<? extends Activity> following = bringUp(next);
				screen.stop();
				// An activity that has not finished is only stopped and then dropped from screen,
				// as one left on the back stack would be.
				if (activity.isFinishing()) {
					screen.destroy();
				}
				screen = following;
			}
		}
		return screen.get();
	}

	/**
	 * Creates the intent's activity on a screen turned as its manifest entry asks, and shows it.
	 */
	private ActivityController<? extends Activity> bringUp(Intent intent) throws ClassNotFoundException {
		// Resolving through the package manager means only activities declared in the manifest can
		// be brought up; any other intent fails the assertion below.
		ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity handles " + intent, resolved);
		ActivityInfo info = resolved.activityInfo;
		// No controller is passed because nothing exists yet to be told; only the qualifiers
		// change, so the activity is created already turned.
		turnScreen(null, info.screenOrientation);

		Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start, post-create and resume, and makes it
		// visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		System.out.println(type.getSimpleName());
		return controller;
	}

	/**
	 * Turns the screen to a portrait or landscape orientation and tells the activity, which
	 * handles the change itself or is made again, as its manifest entry says.
	 */
	private static void turnScreen(ActivityController<? extends Activity> controller, int orientation) {
		String wanted;
		// Any orientation that is not fixed portrait or landscape, such as unspecified or sensor,
		// returns here and leaves the screen as it is.
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
			wanted = "port";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
			wanted = "land";
			break;
		default:
			return;
		}

		int current = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation;
		// For example, a current ORIENTATION_PORTRAIT maps to "port"; if "land" is wanted the
		// strings differ and the screen is turned, otherwise nothing changes.
		if (wanted.equals(current == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port")) {
			return;
		}
		// The "+" prefix adds to the existing qualifiers instead of replacing them, so size and
		// density set by @Config stay in force.
		RuntimeEnvironment.setQualifiers("+" + wanted);
		System.out.println("  screen turned to " + (wanted.equals("port") ? "portrait" : "landscape"));
		if (controller != null) {
			// The controller either recreates the activity or calls its onConfigurationChanged,
			// depending on the configChanges in its manifest entry.
			controller.configurationChange();
		}
	}

	/**
	 * Each permission is added under package "android" with the dangerous protection level, so
	 * permission lookups find it as a runtime permission.
	 */
	private static void definePlatformPermissions(Application application) {
		for (String name : PLATFORM_DANGEROUS_PERMISSIONS) {
			PermissionInfo info = new PermissionInfo();
			info.name = name;
			info.packageName = "android";
			info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
			shadowOf(application.getPackageManager()).addPermissionInfo(info);
		}
	}

	/**
	 * Answers the latest permission request as a user who allows, or denies, everything asked.
	 */
	private void answerPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// A new int array is all zeros, which equals PERMISSION_GRANTED, so the allowing path
		// needs no fill; granting first makes permission checks agree with the results.
		int[] results = new int[request.requestedPermissions.length];
		if (allow) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		} else {
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		System.out.println("  " + (allow ? "allowed " : "denied ") + String.join(", ", request.requestedPermissions));
		// The callback is invoked directly with the request's own code and names, the way the
		// platform answers a requestPermissions call.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/**
	 * Lets the raw resources play: MediaPlayer.create names them by resource URI, while one
	 * opened with openRawResourceFd is named after its new file descriptor, known only then.
	 */
	private void allowMedia(Application application) throws IllegalAccessException {
		for (Field field : R.raw.class.getFields()) {
			String uri = "android.resource://" + application.getPackageName() + "/" + field.getInt(null);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		}
		// The fallback provider answers every other source, such as one opened by file descriptor,
		// whose name is not known until it is opened.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Gives every shown SurfaceView its surface, as the window system does.
	 */
	private void createSurfaces(View view) {
		// A view that is hidden or not yet laid out (zero width) is skipped here and tried again
		// on a later step.
		if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			surfaces.put(holder, (SurfaceView) view);
			// The callbacks are copied first, because a callback may add or remove callbacks while
			// it runs.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				// add() returns false for a callback seen before, so surfaceCreated and
				// surfaceChanged reach each callback only once.
				if (handled.add(callback)) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		}
		// Descends the whole view tree, so surfaces nested at any depth are found.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				createSurfaces(group.getChildAt(i));
			}
		}
	}

	/**
	 * A prepared video player showing on a surface reports its video's size (the surface's), as
	 * the device's player does.
	 */
	private void announceVideoSizes() {
		for (MediaPlayer player : players) {
			// Reflection reads the player's private holder and listener fields because the
			// framework exposes no public getters for them.
			SurfaceHolder holder = ReflectionHelpers.getField(player, "mSurfaceHolder");
			SurfaceView surface = surfaces.get(holder);
			// handled.add is evaluated last, so a player that is not yet prepared or not on a
			// known surface stays unmarked and is retried on the next step.
			if (surface != null && shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED && handled.add(player)) {
				MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
				if (listener != null) {
					// The video size reported is the surface's own width and height.
					listener.onVideoSizeChanged(player, surface.getWidth(), surface.getHeight());
				}
			}
		}
	}

	/**
	 * True only on ColorBookList once its list view has an adapter and at least one child laid
	 * out, meaning the covers are on screen.
	 */
	static boolean coversShow(Activity activity) {
		if (!(activity instanceof ColorBookList)) {
			return false;
		}
		AdapterView<?> covers = activity.findViewById(ViewIdResources.colorbooklist);
		return covers != null && covers.getAdapter() != null && covers.getChildCount() > 0;
	}

	/**
	 * Saves a picture of the activity's screen as a PNG file.
	 */
	static void savePicture(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a zero width or height, so the activity must already be
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
