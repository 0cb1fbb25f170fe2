/*
 * Drives ColorBookList against a ServerReplacement that serves files from a temporary folder.
 * start() writes the list data and a version manifest carrying its MD5 checksum, launches the list
 * and runs the Device until the covers show. Device.screen holds the controller of the list, so a
 * test must destroy it before calling start() again. AppConfig and ProviderHolder are static, so
 * setUp clears the fields the list sets, and tests reset AppConfig.ready before relaunching. Cover
 * taps are real touch events followed by frame-by-frame looper runs, because the gallery's scroll
 * only moves as the clock advances.
 */
package com.fendavio.colorbookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.ServerReplacement;

/**
 * The coloring book list once the update check completes: the covers, the remembered page, the
 * playground and recommend buttons the list data sets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColorBookListTest {
	/**
	 * Package of the companion app: the jump keys in data() name it, and installCompanion()
	 * registers its Intro activity as launchable.
	 */
	private static final String COMPANION = "com.fendavio.bodlebookiapfree";

	/**
	 * Root directory for ServerReplacement: start() writes the files the update check fetches
	 * under it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ServerReplacement server;
	private Device device;

	@Before
	public void setUp() throws Exception {
		// The server is started before any list activity exists and is shut down in tearDown.
		server = ServerReplacement.start(folder.getRoot());
		AppConfig.ready = false;
		AppConfig.defaultsLoaded = false;
		AppConfig.deviceType = null;
		AppConfig.pushMessage = null;
		AppConfig.jumpVisible = false;
		AppConfig.recommendVisible = false;
		ProviderHolder.pageBitmapProvider = null;
		ProviderHolder.lineBitmapProvider = null;
		ProviderHolder.paintPathProvider = null;
		device = new Device();
		AppHelper.initialize(RuntimeEnvironment.getApplication());
		// Fixes the screen size AppHelper works from, so covers lay out the same in every test.
		AppHelper.updateScreenSize(800, 1200);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void tappingTheMiddleCoverOpensItsPage() throws Exception {
		AppConfig.pushMessage = "New pages to color!";
		// The push message is shown as an alert once the list is up; position 0 is selected at
		// first among 21 covers.
		ColorBookList list = start(data(true, true));
		assertEquals("New pages to color!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Gallery covers = list.findViewById(ViewIdResources.colorbooklist);
		assertEquals(21, covers.getCount());
		assertEquals(0, covers.getSelectedItemPosition());

		// Gallery children are indexed from the first visible position, so cover 1 is child 1 -
		// getFirstVisiblePosition(). Tapping a cover that is not selected only selects it and
		// starts nothing.
		tap(covers, covers.getChildAt(1 - covers.getFirstVisiblePosition()));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(1, covers.getSelectedItemPosition());

		// Tapping the selected cover opens it. Positions match page numbers, so position 1 sets
		// the providers to page 1's two pictures and to temp_01.png, and the list finishes.
		tap(covers, covers.getSelectedView());
		Intent started = shadowOf(list).peekNextStartedActivity();
		assertEquals(ColorBook.class.getName(), started.getComponent().getClassName());
		Resources resources = list.getResources();
		// sameAs compares the bitmaps' size, config and pixels, so the provider must decode
		// exactly these drawables.
		assertTrue(ProviderHolder.pageBitmapProvider.getBitmap().sameAs(BitmapFactory.decodeResource(resources, R.drawable.phone_bg_1_full)));
		assertTrue(ProviderHolder.lineBitmapProvider.getBitmap().sameAs(BitmapFactory.decodeResource(resources, R.drawable.phone_bg_1)));
		assertEquals(new File(list.getFilesDir(), "temp_01.png").getPath(), ProviderHolder.paintPathProvider.getString());
		assertTrue(list.isFinishing());
		// The "en" ad entry has status true, so the coloring screen shows its ad frame.
		assertAdFrame(View.VISIBLE);

		// A Korean user's list reads the ko_ keys, and ColorBook the "ko" ad entry.
		device.screen.pause().stop().destroy();
		// ready is cleared so that the ad frame checked at the end reflects only this second
		// start. With language "ko" the ko_ keys turn the recommend button on, and the "ko" ad
		// entry, whose status is false, keeps the frame GONE.
		AppConfig.ready = false;
		AppConfig.language = "ko";
		list = start(data(true, true));
		assertEquals(View.VISIBLE, list.findViewById(ViewIdResources.btn_recommend).getVisibility());
		covers = list.findViewById(ViewIdResources.colorbooklist);
		tap(covers, covers.getSelectedView());
		assertAdFrame(View.GONE);
	}

	private void assertAdFrame(int visibility) throws Exception {
		// Runs until the list has handed over to a ColorBook. Window focus is given, and the
		// merged bitmap is checked to have a width, before the frame's visibility is read.
		ColorBook book = (ColorBook) device.runUntil(activity -> activity instanceof ColorBook);
		device.screen.windowFocusChanged(true);
		assertTrue(ColorBookScreen.canvas(book).getMergedBitmap().getWidth() > 0);
		assertEquals(visibility, book.findViewById(ViewIdResources.frame_cpc).getVisibility());
	}

	@Test
	public void theMiddlePageIsSelectedAgainAtTheNextStart() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.installerPackage, Context.MODE_PRIVATE);
		// A stored PAGE_NO of 5 makes position 5 the selected cover at start.
		prefs.edit().putInt("PAGE_NO", 5).commit();
		ColorBookList list = start(data(true, false));
		Gallery covers = list.findViewById(ViewIdResources.colorbooklist);
		assertEquals(5, covers.getSelectedItemPosition());

		// Selecting cover 6 stores PAGE_NO as 6 straight away, without opening the page, and the
		// next start selects it.
		tap(covers, covers.getChildAt(6 - covers.getFirstVisiblePosition()));
		assertEquals(6, prefs.getInt("PAGE_NO", -1));
		device.screen.pause().stop().destroy();

		list = start(data(true, false));
		assertEquals(6, ((Gallery) list.findViewById(ViewIdResources.colorbooklist)).getSelectedItemPosition());
	}

	@Test
	public void listDataSetsThePlaygroundAndRecommendButtons() throws Exception {
		// Jump on and recommend off: the playground shows and the recommend button is GONE. With
		// no companion installed, tapping the playground opens the popup.
		ColorBookList list = start(data(true, false));
		View playground = list.findViewById(ViewIdResources.playground);
		View popup = list.findViewById(ViewIdResources.popup_dialog);
		assertEquals(View.VISIBLE, playground.getVisibility());
		assertEquals(View.GONE, list.findViewById(ViewIdResources.btn_recommend).getVisibility());
		playground.performClick();
		assertEquals(View.VISIBLE, popup.getVisibility());
		// Play tapped before the video's surface exists, then a video that can't be read: the
		// play button stays up.
		View play = list.findViewById(ViewIdResources.popup_play);
		// Play is tapped before the surface exists. The surface is then created while the media
		// info provider returns null, so the video cannot be read and the play button stays
		// visible.
		play.performClick();
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) list.findViewById(ViewIdResources.popup_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertEquals(View.VISIBLE, play.getVisibility());
		// Any media prepared later in this test gets a readable 1000 ms duration again.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		installCompanion();
		// Installing the companion and broadcasting PACKAGE_ADDED for it closes the popup within
		// 100 ms. After that the playground launches the companion's Intro activity instead.
		list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + COMPANION)));
		idle(100);
		assertEquals(View.GONE, popup.getVisibility());
		playground.performClick();
		assertEquals(new ComponentName(COMPANION, COMPANION + ".Intro"), shadowOf(list).getNextStartedActivity().getComponent());
		device.screen.pause().stop().destroy();

		// List data without an ad array gives the placeholder entry.
		AppConfig.ready = false;
		// Jump off and recommend on, with the "ad" key removed. adLanguages then holds only the
		// placeholder "en", the playground is INVISIBLE rather than GONE, and the recommend button
		// shows.
		JSONObject noAd = new JSONObject(data(false, true));
		noAd.remove("ad");
		list = start(noAd.toString());
		assertEquals(List.of("en"), AppConfig.adLanguages);
		assertEquals(View.INVISIBLE, list.findViewById(ViewIdResources.playground).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(ViewIdResources.btn_recommend).getVisibility());
	}

	@Test
	public void recommendOpensTheStorePageAndItsLinks() throws Exception {
		installCompanion();
		ColorBookList list = start(data(true, true));
		// Set after the list is up, so the recommend page address is built with this installer
		// package and language en.
		AppConfig.installerPackage = "com.example.tstore";
		View recommend = list.findViewById(ViewIdResources.btn_recommend);
		recommend.performClick();
		// The recommend button stays disabled while its dialog is open, and is enabled again once
		// the dialog closes.
		assertFalse(recommend.isEnabled());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = dialog.findViewById(app.moreapps.ViewIds.wv_main);
		assertEquals("http://apps.example/recommend_app/com.example.tstore?language=en", shadowOf(page).getLastLoadedUrl());

		// The page's client takes over this link (returns true). About 600 ms later the dialog is
		// closed, the button is enabled, and a store intent for app id 42 is started.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fendavio-dummy://api?action=open&appid=42"));
		idle(600);
		assertFalse(dialog.isShowing());
		assertTrue(recommend.isEnabled());
		assertEquals(Uri.parse("tstore://PRODUCT_VIEW/42/0"), shadowOf(list).getNextStartedActivity().getData());

		// With the companion installed, the playground launches its Intro activity directly.
		list.findViewById(ViewIdResources.playground).performClick();
		assertEquals(new ComponentName(COMPANION, COMPANION + ".Intro"), shadowOf(list).getNextStartedActivity().getComponent());
	}

	private ColorBookList start(String data) throws Exception {
		// The list data travels as a JSON string nested under "data", so the text written is
		// doubly encoded.
		String list = new JSONObject().put("data", data).toString();
		// MD5 of exactly the bytes written below. A signum of 1 keeps the number positive, and
		// %032x restores leading zeros, so a digest starting with a 0x0a byte still gives 32 hex
		// digits.
		String checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(list.getBytes(StandardCharsets.UTF_8))));
		String version = new JSONObject()
				.put("app_info", new JSONObject().put("version", 1.0).put("force_update", 0).put("notice", ""))
				.put("listdata", new JSONObject().put("url", "https://files.patcher.example/app/list/colorbook_googlemarket.json")
						.put("checksum", checksum).put("localpath", "colorbook_googlemarket_list.json"))
				.toString();
		// The list file sits at the path part of the manifest's listdata url. The same manifest is
		// written under both version names, so the check finds it whichever of the two it fetches.
		write("app/list/colorbook_googlemarket.json", list);
		write("app/version/colorbook_googlemarket_gals", version);
		write("app/version/colorbook_googlemarket_galtab", version);
		device.screen = Robolectric.buildActivity(ColorBookList.class).setup();
		// Returns only once Device::coversShow holds for the current activity, that is, after the
		// update check has finished and the covers are laid out.
		return (ColorBookList) device.runUntil(Device::coversShow);
	}

	/** List data for English (unprefixed keys) and Korean (ko_ keys); the ad is on for "en" only. */
	private static String data(boolean jump, boolean recommend) throws JSONException {
		JSONObject data = new JSONObject();
		// Both languages get identical jump and recommend keys. Only the ad entries differ: "en"
		// has status true and "ko" false, both with an empty config.
		for (String prefix : new String[] { "", "ko_" }) {
			data.put(prefix + "isVisibleJump", jump).put(prefix + "jump_url", "market://details?id=" + COMPANION)
					.put(prefix + "jump_package", COMPANION).put(prefix + "jump_class", COMPANION + ".Intro")
					.put(prefix + "isVisibleRecommend", recommend);
		}
		JSONArray ad = new JSONArray().put(new JSONObject().put("lang", "en").put("status", true).put("config", new JSONObject()))
				.put(new JSONObject().put("lang", "ko").put("status", false).put("config", new JSONObject()));
		return data.put("ad", ad).toString();
	}

	private void write(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		// Creates the nested app/list or app/version directories under the server root before
		// writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void installCompanion() throws Exception {
		ComponentName intro = new ComponentName(COMPANION, COMPANION + ".Intro");
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// An activity plus a MAIN/LAUNCHER filter, so the package manager reports the companion as
		// installed with a launchable Intro.
		packageManager.addActivityIfNotPresent(intro);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(intro, launcher);
	}

	private static void tap(Gallery covers, View cover) {
		// Aims at the middle of the part of the cover inside the gallery: a cover at left 700 and
		// right 1000 in an 800-wide gallery is tapped at x 750.
		float x = (cover.getLeft() + Math.min(cover.getRight(), covers.getWidth())) / 2f;
		float y = (cover.getTop() + cover.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		covers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up come 50 ms apart at the same point, which makes a tap. runFrames then lets
		// the resulting scroll or launch finish.
		covers.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		runFrames(1000);
	}

	/**
	 * Runs the main looper a frame at a time: the covers' scroll posts itself again at once and
	 * moves only as the clock does, which idling alone never advances.
	 */
	private static void runFrames(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 1000 ms gives 62 frames of 16 ms. In each frame, at most 20 due tasks run, so a scroll
		// that reposts itself cannot spin forever within one frame.
		for (long frames = ms / 16; frames > 0; frames--) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int tasks = 0; tasks < 20 && !looper.isIdle(); tasks++) {
				looper.runOneTask();
			}
		}
	}

	private static void idle(long ms) {
		// idleFor advances the clock by ms and runs every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
