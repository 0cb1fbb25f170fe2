/*
 * Tests the upload popup of the coloring screen. Each test starts on page 3 with a red stroke
 * already drawn, so a saved picture has content. The upload button first asks for external storage
 * permission with request code 1000, and the popup shows only once the permission is held. From
 * the popup, a picture is saved into AppConfig.saveDirPath, or saved and sent to a share target
 * when a network is up. A permanent denial leads to the easypermissions settings dialog. The popup
 * also blocks drawing and crayon choice until it is closed, and the back key closes it first.
 */
package com.fendavio.colorbookiap;

import static com.fendavio.colorbookiap.ColorBookScreen.Y;
import static com.fendavio.colorbookiap.ColorBookScreen.assertPixel;
import static com.fendavio.colorbookiap.ColorBookScreen.canvas;
import static com.fendavio.colorbookiap.ColorBookScreen.click;
import static com.fendavio.colorbookiap.ColorBookScreen.open;
import static com.fendavio.colorbookiap.ColorBookScreen.raisedPen;
import static com.fendavio.colorbookiap.ColorBookScreen.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/**
 * Saving and sharing a colored page from the coloring screen's upload popup (issue 6).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColorBookShareTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final int RED = ColorBook.paletteColors[1];

	private ColorBook book;

	@Before
	public void setUp() {
		ColorBookScreen.reset();
		book = open(3).get();
		click(book, ViewIdResources.btn_crayon_2);
		stroke(book, 200, 500, Y);
	}

	@Test
	public void allowedPermissionSavesThePageToTheAlbum() {
		click(book, ViewIdResources.btn_upload);
		ShadowActivity.PermissionsRequest request = shadowOf(book).getLastRequestedPermission();
		// Without the permission the popup stays GONE. Delivering a granted result for code 1000
		// is what shows it.
		assertEquals(1000, request.requestCode);
		assertEquals(View.GONE, popup());
		shadowOf(book.getApplication()).grantPermissions(STORAGE);
		book.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(View.VISIBLE, popup());

		click(book, ViewIdResources.btn_upload_photo);
		File saved = onlyPicture();
		// Exactly one file appears, named with fourteen digits and .png. It holds the merged
		// picture and is passed to the media scanner.
		assertTrue(saved.getName(), saved.getName().matches("\\d{14}\\.png"));
		assertTrue(BitmapFactory.decodeFile(saved.getPath()).sameAs(canvas(book).getMergedBitmap()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved " + saved.getName() + " to the photo album.", shadowOf(dialog).getMessage().toString());

		// The save button is disabled for about 2 s. Unlike the share flow below, the confirmation
		// dialog stays open after that.
		assertFalse(book.findViewById(ViewIdResources.btn_upload_photo).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(book.findViewById(ViewIdResources.btn_upload_photo).isEnabled());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void shareNeedsNetworkAndTheTargetApp() throws Exception {
		ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
		ShadowPackageManager packages = shadowOf(book.getPackageManager());
		// Registers the share target's composer with an ACTION_SEND filter for image/png, so the
		// package manager can resolve it.
		packages.addActivityIfNotPresent(composer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/png");
		packages.addIntentFilterForActivity(composer, filter);
		network(false);
		showPopup();

		// With no network the share fails with a toast before anything is saved. The album folder
		// is not even created, so list() returns null.
		click(book, ViewIdResources.btn_upload_twitter);
		assertEquals("Could not share to Twitter.", ShadowToast.getTextOfLatestToast());
		assertNull(new File(AppConfig.saveDirPath).list());
		assertNull(shadowOf(book).getNextStartedActivity());

		network(true);
		// With a network up, the picture is saved first and then sent with ACTION_SEND to that one
		// package. The intent carries the file's Uri as EXTRA_STREAM and the app's text as
		// EXTRA_TEXT.
		click(book, ViewIdResources.btn_upload_twitter);
		File saved = onlyPicture();
		Intent share = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.twitter.android", share.getPackage());
		assertEquals("image/png", share.getType());
		assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("ColorBook #ColorBook https://play.google.com/store/apps/details?id=com.fendavio.colorbookiap",
				share.getStringExtra(Intent.EXTRA_TEXT));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// After a share the dialog closes by itself within 2 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());

		// The second target is not registered, so a toast reports it missing and no intent is
		// started.
		click(book, ViewIdResources.btn_upload_facebook);
		assertEquals("Facebook is not installed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(book).getNextStartedActivity());
	}

	@Test
	public void deniedForGoodOpensAppSettings() {
		click(book, ViewIdResources.btn_upload);
		String[] asked = shadowOf(book).getLastRequestedPermission().requestedPermissions;
		// The permission request also shows up as a started activity. Reading it here consumes it,
		// so later getNextStartedActivity() calls see only what the denials start.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(book).getNextStartedActivity().getAction());
		int[] denied = { PackageManager.PERMISSION_DENIED };
		ShadowPackageManager packages = shadowOf(book.getPackageManager());

		packages.setShouldShowRequestPermissionRationale(STORAGE, true);
		// While a rationale may still be shown, a denial starts nothing, so the user can be asked
		// again.
		book.onRequestPermissionsResult(1000, asked, denied);
		assertNull(shadowOf(book).getNextStartedActivity());

		packages.setShouldShowRequestPermissionRationale(STORAGE, false);
		// With no rationale left the denial counts as permanent: the settings dialog holder is
		// started and the popup stays GONE.
		book.onRequestPermissionsResult(1000, asked, denied);
		Intent settings = shadowOf(book).getNextStartedActivity();
		assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(View.GONE, popup());

		// The holder is started with the same intent, which shows the permissions dialog. Its
		// positive button opens this app's details screen in the system settings.
		Activity holder = Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings).setup().get();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Permissions Required", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Open the app settings screen"));
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(holder).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
		assertEquals(Uri.parse("package:com.fendavio.colorbookiap"), opened.getData());
	}

	@Test
	public void popupStopsDrawingUntilClosedAndBackKeyHidesIt() {
		showPopup();
		// While the popup is up, strokes leave the page white and a crayon click does not move the
		// raised pen off 1, btn_crayon_2's tag.
		stroke(book, 200, 500, Y + 60);
		click(book, ViewIdResources.btn_crayon_8);
		assertPixel(Color.WHITE, book, 300, Y + 60);
		assertEquals(1, raisedPen(book));

		click(book, ViewIdResources.btn_upload_close);
		assertEquals(View.GONE, popup());
		stroke(book, 200, 500, Y + 60);
		assertPixel(RED, book, 300, Y + 60);

		showPopup();
		// The first back press only hides the popup, with no finish and no new activity. Drawing
		// then works again. The second press goes back to the list and finishes the screen.
		pressBack();
		assertEquals(View.GONE, popup());
		assertFalse(book.isFinishing());
		assertNull(shadowOf(book).getNextStartedActivity());
		stroke(book, 200, 500, Y - 30);
		assertPixel(RED, book, 300, Y - 30);

		pressBack();
		assertEquals(ColorBookList.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		assertTrue(book.isFinishing());
	}

	private void showPopup() {
		// Granted before the click, so upload shows the popup at once and no permission request is
		// recorded.
		shadowOf(book.getApplication()).grantPermissions(STORAGE);
		click(book, ViewIdResources.btn_upload);
		assertNull(shadowOf(book).getLastRequestedPermission());
		assertEquals(View.VISIBLE, popup());
	}

	private void network(boolean up) {
		ConnectivityManager connectivity = book.getSystemService(ConnectivityManager.class);
		// Both Wi-Fi and mobile are set together, so the screen sees either all networks up or all
		// down.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED
					: DetailedState.DISCONNECTED, type, 0, up, up ? State.CONNECTED : State.DISCONNECTED));
		}
	}

	private int popup() {
		return book.findViewById(ViewIdResources.upload_popup).getVisibility();
	}

	private void pressBack() {
		// Both key events are sent, so a handler acting on either the press or the release sees
		// the back key.
		book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static File onlyPicture() {
		File[] pictures = new File(AppConfig.saveDirPath).listFiles();
		// Fails unless exactly one picture was saved. A missing folder makes listFiles() return
		// null and this line throw.
		assertEquals(1, pictures.length);
		return pictures[0];
	}
}
