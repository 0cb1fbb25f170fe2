/*
 * Tests the first screens, Intro and Splash, together with Intro's permission request. The full
 * flow is driven through Device against a ServerReplacement on stubs/data. Single screens are
 * built directly with Robolectric, after a new Device() has registered permissions and media.
 * setUp resets the static AppConfig fields the screens read and write, so each test starts from
 * the same state; tearDown stops the server.
 */
package com.fendavio.colorbookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ServerReplacement;

/**
 * The first screens as the user meets them: Intro, the permission check and Splash.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	private ServerReplacement server;

	@Before
	public void setUp() throws Exception {
		server = ServerReplacement.start(new File("stubs/data"));
		// The static fields are cleared so a device type or ready flag set by an earlier test
		// cannot leak into this one.
		AppConfig.deviceType = null;
		AppConfig.ready = false;
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void allowedPermissionLeadsThroughSplashToTheList() throws Exception {
		Device device = new Device();
		List<String> screens = new ArrayList<String>();
		List<String> versions = new ArrayList<String>();
		// Records every screen the device leaves; Splash's version text is read here because this
		// is the last moment the screen is still shown.
		device.onLeave = activity -> {
			screens.add(activity.getClass().getSimpleName());
			if (activity instanceof Splash) {
				versions.add(((TextView) activity.findViewById(ViewIdResources.version)).getText().toString());
			}
		};
		// ColorBookList is never left, and the permission dialog is not a screen change, so only
		// Intro and Splash are recorded.
		Activity list = device.launch().runUntil(Device::coversShow);

		assertEquals(List.of("Intro", "Splash"), screens);
		assertTrue(list instanceof ColorBookList);
		assertEquals(List.of("Ver : unknown-1.0"), versions);
	}

	@Test
	public void deniedPermissionKeepsTheUserAndOffersSettingsOrFinish() throws Exception {
		Device device = new Device();
		device.allow = false;
		// With allow false, the device denies the request, and the run stops at the first alert
		// dialog.
		device.launch().runUntil(activity -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The denial keeps the user on Intro, so the device's current screen is still Intro.
		Activity intro = device.screen.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertTrue(intro instanceof Intro);
		assertEquals(intro.getString(StringIdResources.sspermission_denied_message), shadowOf(dialog).getMessage().toString());
		// The positive button is expected to open this app's details in the system settings
		// without finishing Intro; idling runs the work the click posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(intro).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.fendavio.colorbookiap", settings.getDataString());
		assertFalse(intro.isFinishing());

		// The pause and resume act out a return from settings; the run then continues until a
		// dialog other than the first one appears.
		device.screen.pause().resume();
		device.runUntil(activity -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// The negative button is expected to finish Intro without starting any other screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(intro.isFinishing());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	/**
	 * The qualifiers give a landscape pad of 1280×800 dp at mdpi. The video is expected at
	 * 1280×720, which is 16:9 of the full width, centred with a top margin of (800 − 720) / 2 =
	 * 40.
	 */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void padLaysOutTheVideoForTheScreen() throws Exception {
		// Built only for its constructor's registrations of permissions and media; it is never
		// launched.
		new Device();
		ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class).create();
		Intro intro = controller.get();
		RelativeLayout root = intro.findViewById(ViewIdResources.rl_root);
		SurfaceView video = (SurfaceView) root.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();

		assertEquals("PAD", AppConfig.deviceType);
		assertEquals(1280, params.width);
		assertEquals(720, params.height);
		assertEquals(40, params.topMargin);
		assertEquals(0, params.leftMargin);
		// The second child is expected to share the video's very layout-params object, so the two
		// always line up.
		assertEquals(params, root.getChildAt(1).getLayoutParams());

		// Turning the pad keeps the one video and still.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(2, root.getChildCount());
		assertEquals(video, root.getChildAt(0));
	}

	@Test
	public void phoneHeldUprightStartsTheVideoAtOnce() throws Exception {
		// Under default qualifiers the device is taken for a phone, and the video view is expected
		// in place right after create.
		new Device();
		Intro intro = Robolectric.buildActivity(Intro.class).create().get();
		RelativeLayout root = intro.findViewById(ViewIdResources.rl_root);

		assertEquals("PHONE", AppConfig.deviceType);
		assertTrue(root.getChildAt(0) instanceof SurfaceView);
		assertEquals(2, root.getChildCount());
	}

	@Test
	public void splashWaitsForChineseAndTakesATapOrNotTheBackKey() throws Exception {
		new Device();
		// With the language "zh", Splash leaves on a timer rather than on a tap.
		AppConfig.language = "zh";
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = controller.get();
		// The back key is consumed (onKeyDown returns true), so it cannot end the Splash screen
		// early.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// No start after 1900 ms, but one by 2100 ms, which places the timer's delay between those
		// two values.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ColorBookList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// With "en", a tap on the main layout starts ColorBookList at once and finishes Splash.
		AppConfig.language = "en";
		splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.findViewById(ViewIdResources.main_layout).performClick();
		assertEquals(ColorBookList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
