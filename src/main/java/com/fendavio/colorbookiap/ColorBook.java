/*
 * Runs one coloring page. onCreate picks the layout, orientation and reference screen size, scales
 * the root layout, reads the page number from shared preferences, loads the sounds and sets up the
 * ad frame. The drawing view is built later, on the first window focus change, once layout_canvas
 * has real dimensions. setupCanvas then loads the page's background, line and saved paint bitmaps
 * into ColorBookView and wires the buttons. The pen choice is stored per page under PEN_INFO plus
 * the page number and restored through loadPenInfo and selectPen. Sharing first asks for storage
 * permission, opens the upload popup, saves the merged image as a timestamped PNG and hands it to
 * a share target; onDestroy writes the paint layer back to the page's paint file.
 */
package com.fendavio.colorbookiap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.halib.haad.HaadConfig;
import com.halib.haad.HaadController;

import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that storage-permission results for request 1000
 * come back to onPermissionsGranted and onPermissionsDenied.
 */
public class ColorBook extends Activity implements
		EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

	/**
	 * Share targets indexed by the socialPackIndex used in shareImage and isAppInstalled. Index 0
	 * is empty, and shareImage treats it as the system chooser rather than a fixed package.
	 */
	static final String[] sharePackages = new String[]{ "", "com.facebook.katana",
			"com.twitter.android", "com.kakao.story" };

	/**
	 * Fourteen colors, one per button in setupListeners' penIds order. selectPen indexes this
	 * array with the pen index, so index 13 belongs to the eraser button; both index 0 and index
	 * 13 are white.
	 */
	public static final int[] paletteColors = new int[] { Color.rgb(255, 255, 255), Color.rgb(255,0,19), 
		Color.rgb(255,108,0), Color.rgb(255,211,0), Color.rgb(118,209,0), 
		Color.rgb(84,145,0), Color.rgb(0,192,236), Color.rgb(0,88,196), 
		Color.rgb(255,195,173), Color.rgb(235,0,139), Color.rgb(147,0,209),
		Color.rgb(159,98,0), Color.rgb(0,0,0), Color.rgb(255,255,255) };
	
	/**
	 * Read from PAGE_NO in loadPageNo. It forms the PEN_INFO key, and the value 20 switches on the
	 * page-20 branches in loadPenInfo and setupListeners.
	 */
	private int pageNo;

	private ColorBookView bookView;
	/**
	 * Filled in setupListeners in penIds order. selectPen and selectSpecialPen raise and lower
	 * these buttons by changing their top margin.
	 */
	private View[] penButtons = null;

	Bitmap penBrushBitmap = null;

	Bitmap heartBitmap = null;
	Bitmap starBitmap = null;
	public int currentPenColor = 0;
	public int brushSize = 5;

	/**
	 * Holds -1 before the first pick, 0 to 13 for a crayon or the eraser, 14 for the heart and 15
	 * for the star. Only 0 to 13 index penButtons, which is why selectPen and selectSpecialPen
	 * range-check the value before lowering a button.
	 */
	int selectedPenIndex = -1;

	SoundPool soundPool;
	/**
	 * soundIds holds the SoundPool sample IDs that playSound plays: index 0 is the draw loop and
	 * index 5 the button sound.
	 */
	int[] soundResIds, soundIds;
	/**
	 * True while the looping draw sound plays. playSound drops every request while it is set; the
	 * touch-up handler and onPause clear it after autoPause.
	 */
	boolean drawSoundActive;
	SharedPreferences prefs;
	boolean specialPenSelected;
	/**
	 * saveImage sets shareFileName, and the upload handlers then build sharePath from it.
	 */
	String sharePath, shareFileName;
	int canvasWidth, canvasHeight;
	boolean canvasReady = false;
	/**
	 * Set from saveImage's argument. Only share saves close the result dialog after two seconds; a
	 * photo-album save leaves it open until Confirm is pressed.
	 */
	boolean dismissDialogOnDone;
	/**
	 * Blocks repeat taps while a share is under way. Upload handlers clear it, and the delayed
	 * runnable in saveImage sets it back.
	 */
	boolean uploadEnabled = true;

	private HaadController cpcAdHelper = null;

	private static final String[] storagePermissions = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Indexes 1 to 3 build an ACTION_SEND aimed at that package, carrying the app name and a store
	 * link as text and the PNG as a file URI; any exception from startActivity, such as no
	 * matching activity, is swallowed. Index 0 instead opens the chooser with empty text.
	 */
	private void shareImage(int socialPackIndex, String path) {
		String sharePackage = sharePackages[socialPackIndex];
		String shareText = "";

		if (socialPackIndex != 0) {
			if (socialPackIndex == 1)
				shareText = getString(StringIdResources.bundle_name) + "\n" + getString(StringIdResources.appStoreUrl3);
			else if (socialPackIndex == 2)
				shareText = getString(StringIdResources.bundle_name) + " " + getString(StringIdResources.twitterTag) + " " + getString(StringIdResources.appStoreUrl2);
			else if (socialPackIndex == 3)
				shareText = getString(StringIdResources.bundle_name) + "\n" + getString(StringIdResources.appStoreUrl1);

			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setPackage(sharePackage);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(path)));
				shareIntent.setType("image/png");
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(shareIntent);
			} catch (Exception e) {
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			intent.setType("image/png");
			startActivity(Intent.createChooser(intent, "Share image using"));
		}

	}

	/**
	 * Writes the merged view bitmap into saveDirPath, asks the media scanner to index it and shows
	 * a success or failure dialog either way. shareFileName is assigned before the write, so a
	 * caller that reads it right after this returns gets the new name. The write runs
	 * synchronously on the calling thread.
	 */
	private void saveImage(boolean toServer) {
		dismissDialogOnDone = toServer;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(StringIdResources.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// This bitmap is recycled further down, only after the write and the scan request have
		// succeeded.
		Bitmap resultBitmap = bookView.getMergedBitmap();

		// Store the merged image as a PNG file

		try {
			File saveDir = new File(AppConfig.saveDirPath);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}

			// The pattern gives fourteen digits from year to second, followed by .png.
			shareFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";

			// The replace collapses a doubled separator when saveDirPath already ends in "/". For
			// example, "/a/b/" plus "/x.png" becomes "/a/b/x.png".
			String path = (AppConfig.saveDirPath + File.separator + shareFileName)
					.replaceAll("//", "/");

			FileOutputStream fileOutput = new FileOutputStream(path);
			resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
			fileOutput.close();

			MediaScannerConnection.scanFile(ColorBook.this,
					new String[] { path }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(final String path,
								final Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});

			resultBitmap.recycle();
			builder.setMessage(getString(StringIdResources.saveSuccess, shareFileName));
		} catch (Exception e) {
			builder.setMessage(getString(StringIdResources.saveFail, shareFileName));
		}

		final AlertDialog dialog = builder.create();
		dialog.show();

		// 2 sec

		Handler handler = new Handler();

		// The Handler is created on the UI thread, so after 2000 ms this runnable runs there and
		// may touch the views.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The kakao button is touched only when kakaoShareEnabled is set, matching the
				// listener in setupListeners, which is attached only in that case.
				if (dismissDialogOnDone)
					dialog.dismiss();

				uploadEnabled = true;
				findViewById(ViewIdResources.btn_upload_twitter).setEnabled(true);
				if (AppConfig.kakaoShareEnabled)
					findViewById(ViewIdResources.btn_upload_kakao).setEnabled(true);
				findViewById(ViewIdResources.btn_upload_facebook).setEnabled(true);
				findViewById(ViewIdResources.btn_upload_photo).setEnabled(true);
			}

		}, 2000);
	}

	/**
	 * EasyPermissions calls this method again once request 1000 is granted. That code must match
	 * the check in onPermissionsGranted.
	 */
	@AfterPermissionGranted(1000)
	private void checkPermission() {
		// If the permission is already held, the popup opens straight away. Otherwise the result
		// arrives through onRequestPermissionsResult, and a grant runs this method again.
		if (EasyPermissions.hasPermissions(this, storagePermissions))
			showUploadPopup();
		else
			EasyPermissions.requestPermissions(this, getString(StringIdResources.sspermission_allow_message), 1000,
					storagePermissions);

	}

	/**
	 * With recommendVisible set, the ad switch comes from the adStatuses entry for the current
	 * language, or for "en" when that language is not listed. Otherwise AppConfig.ready decides. A
	 * false result hides frame_cpc entirely.
	 */
	private void setupAdFrame() {
		boolean adEnabled = false;
		JSONObject adObject;
		if (AppConfig.recommendVisible) {
			int adIndex = 0;
			if (AppConfig.adLanguages.contains(AppConfig.language))
				adIndex = AppConfig.adLanguages.indexOf(AppConfig.language);
			else
				adIndex = AppConfig.adLanguages.indexOf("en");

			adEnabled = AppConfig.adStatuses.get(adIndex).booleanValue();
			adObject = AppConfig.adConfigs.get(adIndex);

		} else
			adEnabled = AppConfig.ready;

		if (adEnabled)
			showCpcAd();
		else {
			RelativeLayout frameLayout = (RelativeLayout) findViewById(ViewIdResources.frame_cpc);

			frameLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * Asks the package manager for activities in that package that accept an image/png
	 * ACTION_SEND. Any match counts as installed, so an app that is present but has no such share
	 * target returns false.
	 */
	private boolean isAppInstalled(int socialPackIndex) {
		String packageName = sharePackages[socialPackIndex];
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.setType("image/png");

		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				intent, 0);
		return resInfo != null && !resInfo.isEmpty();
	}

	/**
	 * Must run after layout. The measured width and height of layout_canvas size the ColorBookView
	 * and, through canvasWidth and canvasHeight, every page bitmap scaled in setupListeners.
	 */
	private void setupCanvas() {
		RelativeLayout layoutCanvas = (RelativeLayout) findViewById(ViewIdResources.layout_canvas);
		canvasWidth = layoutCanvas.getWidth();
		canvasHeight = layoutCanvas.getHeight();

		bookView = new ColorBookView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				canvasWidth, canvasHeight);
		bookView.setLayoutParams(params);
		layoutCanvas.setGravity(Gravity.CENTER_HORIZONTAL);
		layoutCanvas.addView(bookView);

		setupListeners();
	}

	private void setupListeners() {
		// Returning false lets the event continue to ColorBookView's own touch handling, so this
		// listener only drives sound.
		bookView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lifting the finger pauses the looping draw sound. Putting it down starts the
				// draw loop only in draw mode, or plays the button sound when the heart or star is
				// selected.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					soundPool.autoPause();
					drawSoundActive = false;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN)
					if (bookView.getDrawMode()) {
						playSound(specialPenSelected ? "BUTTON" : "DRAW");
						drawSoundActive = true;
					}

				return false;
			}
		});

		// The background and line art are scaled to the canvas size. The scaled line copy is
		// recycled right after setupLayers returns, and the scaled background after initCanvas.
		Bitmap bgBitmap = ProviderHolder.pageBitmapProvider.getBitmap();
		Bitmap scaledBgBitmap = Bitmap.createScaledBitmap(bgBitmap, canvasWidth, canvasHeight, true);

		Bitmap linesBitmap = ProviderHolder.lineBitmapProvider.getBitmap();
		Bitmap scaledLinesBitmap = Bitmap.createScaledBitmap(linesBitmap, canvasWidth, canvasHeight, true);

		bookView.setupLayers(scaledBgBitmap, scaledLinesBitmap, canvasWidth, canvasHeight);
		scaledLinesBitmap.recycle();

		Bitmap paintBitmap = null;
		// The page's paint file may not exist yet. decodeFile then yields null, and initCanvas
		// receives null.
		String paintPath = ProviderHolder.paintPathProvider.getString();
		try {			
			paintBitmap = BitmapFactory.decodeFile(paintPath);
		} catch (Exception ignored) {
		}

		bookView.initCanvas(scaledBgBitmap, paintBitmap);

		// garbage collection

		if (bgBitmap != null)
			bgBitmap.recycle();
		if (linesBitmap != null)
			linesBitmap.recycle();
		if (scaledBgBitmap != null)
			scaledBgBitmap.recycle();
		if (paintBitmap != null)
			paintBitmap.recycle();

		// These three bitmaps stay alive for the whole activity, because selectPen and the heart
		// and star buttons reuse them.
		penBrushBitmap = BitmapFactory.decodeResource(getResources(),
				DrawableResources.penbrush);

		heartBitmap = BitmapFactory.decodeResource(getResources(),
				DrawableResources.btn_heart_touch);

		starBitmap = BitmapFactory.decodeResource(getResources(),
				DrawableResources.btn_star_touch);

		int[] penIds = new int[] { ViewIdResources.btn_crayon_1, ViewIdResources.btn_crayon_2, ViewIdResources.btn_crayon_3,
			ViewIdResources.btn_crayon_4, ViewIdResources.btn_crayon_5, ViewIdResources.btn_crayon_6,
			ViewIdResources.btn_crayon_7, ViewIdResources.btn_crayon_8, ViewIdResources.btn_crayon_9,
			ViewIdResources.btn_crayon_10, ViewIdResources.btn_crayon_11, ViewIdResources.btn_crayon_12,
			ViewIdResources.btn_crayon_13, ViewIdResources.btn_eraser };

		View buttonView;

		penButtons = new View[penIds.length];

		int idx = 0;

		// Each button's tag, not its position in penIds, gives the index passed to selectPen.
		// selectPen uses that index for both paletteColors and penButtons, so the tags must run 0
		// to 13 in penIds order.
		for (int penId : penIds) {
			buttonView = findViewById(penId);
			penButtons[idx] = buttonView;

			buttonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Like most toolbar buttons, a pen does nothing while the upload popup is
					// visible.
					if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
						playSound("BUTTON");

						int penIdx = Integer.parseInt(v.getTag().toString());
						selectPen(penIdx);
					}
				}
			});

			idx++;
		}

		findViewById(ViewIdResources.btn_undo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
					playSound("UNDO");
					bookView.undo();
				}
			}
		});

		findViewById(ViewIdResources.btn_redo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
					playSound("REDO");
					bookView.redo();
				}
			}
		});

		findViewById(ViewIdResources.btn_new).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
					playSound("NEW");
					bookView.resetToWhite();
				}
			}
		});

		findViewById(ViewIdResources.btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
					playSound("BUTTON");
					Intent intent = new Intent(ColorBook.this,
							ColorBookList.class);
					startActivity(intent);
					finish();
				}
			}
		});

		// No popup check here, because showUploadPopup itself ignores the tap when the popup is
		// already showing.
		findViewById(ViewIdResources.btn_upload).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkPermission();
			}
		});

		findViewById(ViewIdResources.btn_heart).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
					playSound("BUTTON");
					bookView.setBrushBitmap(heartBitmap,
							ColorBookView.brushStamp);
					selectSpecialPen(1);
				}
			}
		});

		findViewById(ViewIdResources.btn_star).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
					playSound("BUTTON");
					bookView.setBrushBitmap(starBitmap,
							ColorBookView.brushTexture);
					selectSpecialPen(2);
				}
			}
		});

		// Closing the popup turns drawing back on, undoing what showUploadPopup switched off.
		findViewById(ViewIdResources.btn_upload_close).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(ViewIdResources.upload_popup).getVisibility() == View.VISIBLE) {
					playSound("BUTTON");
					findViewById(ViewIdResources.upload_popup).setVisibility(View.GONE);
					bookView.setDrawMode(true);
				}
			}
		});

		findViewById(ViewIdResources.btn_upload_twitter).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logging and the sound happen before the uploadEnabled check, so a repeat tap
				// still logs and beeps but shares nothing.
				WebLogger.getInstance().logEventWithData("uploadimage", "type", "twitter");

				playSound("BUTTON");

				if (isNetworkAvailable()) {
					if (!uploadEnabled)
						return;
					else
						uploadEnabled = false;

					findViewById(ViewIdResources.btn_upload_twitter).setEnabled(false);
					if (AppConfig.kakaoShareEnabled)
						findViewById(ViewIdResources.btn_upload_kakao).setEnabled(false);
					findViewById(ViewIdResources.btn_upload_facebook).setEnabled(false);
					findViewById(ViewIdResources.btn_upload_photo).setEnabled(false);

					// saveImage writes the file synchronously, so the exists check below shows
					// whether this write succeeded. The buttons stay disabled until saveImage's
					// two-second runnable enables them again, even when the share is skipped.
					saveImage(true);

					// Rebuilt with the same separator collapse as in saveImage, so the path names
					// the file that was just written.
					sharePath = (AppConfig.saveDirPath + "/" + shareFileName);							
					sharePath = sharePath.replaceAll("//", "/");
					File f = new File(sharePath);
					if (f.exists()) {
						if (isAppInstalled(2)) {
							shareImage(2, sharePath);
						} else {
							Toast.makeText(ColorBook.this,
									getString(StringIdResources.twitterneedInstall),
									Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(ColorBook.this, getString(StringIdResources.twitteruploadfail),
								Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(ColorBook.this, getString(StringIdResources.twitteruploadfail),
							Toast.LENGTH_LONG).show();
			}
		});

		if (AppConfig.kakaoShareEnabled)
			findViewById(ViewIdResources.btn_upload_kakao).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					WebLogger.getInstance().logEventWithData("uploadimage", "type", "kakao");

					playSound("BUTTON");
					if (!uploadEnabled)
						return;
					else
						uploadEnabled = false;

					findViewById(ViewIdResources.btn_upload_twitter).setEnabled(false);
					if (AppConfig.kakaoShareEnabled)
						findViewById(ViewIdResources.btn_upload_kakao).setEnabled(false);
					findViewById(ViewIdResources.btn_upload_facebook).setEnabled(false);
					findViewById(ViewIdResources.btn_upload_photo).setEnabled(false);

					saveImage(true);

					sharePath = (AppConfig.saveDirPath + "/" + shareFileName);
					if (isAppInstalled(3)) {
						shareImage(3, sharePath);
					} else {
						Toast.makeText(ColorBook.this,
								getString(StringIdResources.kakaoneedInstall),
								Toast.LENGTH_LONG).show();
					}
				}
			});

		findViewById(ViewIdResources.btn_upload_facebook).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WebLogger.getInstance().logEventWithData("uploadimage", "type", "facebook");

				playSound("BUTTON");

				if (isNetworkAvailable()) {
					if (!uploadEnabled)
						return;
					else
						uploadEnabled = false;

					findViewById(ViewIdResources.btn_upload_twitter).setEnabled(false);
					if (AppConfig.kakaoShareEnabled)
						findViewById(ViewIdResources.btn_upload_kakao).setEnabled(false);
					findViewById(ViewIdResources.btn_upload_facebook).setEnabled(false);
					findViewById(ViewIdResources.btn_upload_photo).setEnabled(false);

					saveImage(true);

					sharePath = (AppConfig.saveDirPath + "/" + shareFileName);
					sharePath = sharePath.replaceAll("//", "/");
					File f = new File(sharePath);
					if (f.exists()) {
						if (isAppInstalled(1)) {
							shareImage(1, sharePath);
						} else {
							Toast.makeText(ColorBook.this,
									getString(StringIdResources.facebookneedInstall),
									Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(ColorBook.this,
								getString(StringIdResources.facebookuploadfail),
								Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(ColorBook.this, getString(StringIdResources.facebookuploadfail),
							Toast.LENGTH_LONG).show();
			}
		});

		// Saving to the album only writes the file. saveImage(false) leaves its dialog open, while
		// the runnable still enables the buttons again after two seconds.
		findViewById(ViewIdResources.btn_upload_photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WebLogger.getInstance().logEventWithData("uploadimage", "type", "photoalbum");

				playSound("BUTTON");

				uploadEnabled = false;
				findViewById(ViewIdResources.btn_upload_twitter).setEnabled(false);
				if (AppConfig.kakaoShareEnabled)
					findViewById(ViewIdResources.btn_upload_kakao).setEnabled(false);
				findViewById(ViewIdResources.btn_upload_facebook).setEnabled(false);
				findViewById(ViewIdResources.btn_upload_photo).setEnabled(false);
				saveImage(false);
			}
		});

		// Draw mode comes on first, then loadPenInfo restores this page's pen. setLineDraw gets
		// false only on page 20.
		bookView.setDrawMode(true);
		loadPenInfo();

		bookView.setLineDraw(pageNo != 20);
	}

	private void showCpcAd() {
		// The child-directed flag is put into the shared ad config before the controller is
		// created and loads.
		HaadConfig.getInstance().put("admob_tagForChildDirectedTreatment", true);

		RelativeLayout frameLayout = (RelativeLayout) findViewById(ViewIdResources.frame_cpc);
		frameLayout.setVisibility(View.VISIBLE);
		// The frame's current layout params are copied and applied again after loadAd.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				frameLayout.getLayoutParams());

		cpcAdHelper = new HaadController(this, frameLayout);
		cpcAdHelper.loadAd();

		frameLayout.setLayoutParams(params);

	}

	/**
	 * The scale ratios come from AppHelper and depend on the updateScreenSize call made earlier in
	 * onCreate.
	 */
	private void scaleRootLayout() {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(ViewIdResources.root_layout);
		ViewScaler.scaleView(AppHelper.getWidthScale(),
				AppHelper.getHeightScale(), rootLayout, true);
	}

	@Override
	public void onRationaleAccepted(int requestCode) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Only a permanent denial opens the app settings dialog. For other denials nothing
		// happens, and the user can tap upload again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
			new AppSettingsDialog.Builder(this).build().show();
	}

	/**
	 * While the draw loop runs, every call is dropped, button taps included. Any action not
	 * matched, such as BUTTON, plays soundIds[5].
	 */
	public void playSound(String action) {
		if (!drawSoundActive) {
			if (action.equals("DRAW")) {
				// The draw sound loops forever (-1) at half rate until autoPause stops it.
				// soundIds holds the sample IDs returned by load.
				soundPool.play(soundIds[0], 1f, 1f, 0, -1, 0.5f);
			} else if (action.equals("ERASE")) {
				soundPool.play(soundIds[1], 1, 1, 0, 0, 1);
			} else if (action.equals("NEW")) {
				soundPool.play(soundIds[2], 1, 1, 0, 0, 1);
			} else if (action.equals("UNDO")) {
				soundPool.play(soundIds[3], 1, 1, 0, 0, 1);
			} else if (action.equals("REDO")) {
				soundPool.play(soundIds[4], 1, 1, 0, 0, 1);
			} else
				soundPool.play(soundIds[5], 1, 1, 0, 0, 1);
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// isAvailable reports whether connectivity on that network type is possible, which is not
		// the same as an active connection. Either type is enough.
		if (wifiInfo != null && wifiInfo.isAvailable())
			return true;
		if (mobileInfo != null && mobileInfo.isAvailable())
			return true;

		return false;
	}

	/**
	 * Makes saveCurrentPage write only once per activity.
	 */
	boolean pageSaved = false;

	/**
	 * Writes the current paint layer to the page's paint path, the same file setupListeners
	 * decodes next time, then frees the view's bitmaps. pageSaved is set even when the write
	 * throws, so a failed save is not retried.
	 */
	void saveCurrentPage() {
		if (!pageSaved) {
			Bitmap paintBitmap = bookView.getCurrentPaintBitmap();

			try {
				String paintPath = ProviderHolder.paintPathProvider.getString();
				FileOutputStream fileOutput = new FileOutputStream(paintPath);
				paintBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
				fileOutput.close();
				paintBitmap.recycle();
			} catch (IOException ignored) {
			}

			pageSaved = true;

			bookView.recycleAll();
		}
	}

	@Override
	public void onRationaleDenied(int requestCode) {

	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// This is the same request code as the AfterPermissionGranted annotation, so both routes
		// may run on a grant. showUploadPopup ignores the second call because the popup is already
		// visible, so it opens once.
		if ((requestCode == 1000)
				&& EasyPermissions.hasPermissions(this, storagePermissions))
			showUploadPopup();
	}

	public int dpToPx(int dp) {
		// The added 0.5 rounds to the nearest pixel: at density 1.5, 5 dp is 7.5 and becomes 8.
		float px = dp * getResources().getDisplayMetrics().density;
		return (int) (px + 0.5);
	}

	public void loadPageNo() {
		// The preferences file is named by installerPackage, and PAGE_NO defaults to 0 when unset.
		prefs = getSharedPreferences(AppConfig.installerPackage, Context.MODE_PRIVATE);

		pageNo = prefs.getInt("PAGE_NO", 0);
	}

	public void loadPenInfo() {
		prefs = getSharedPreferences(AppConfig.installerPackage, Context.MODE_PRIVATE);
		// A stored value outside 0 to 13, such as 20, becomes 0, or 1 on page 20. The corrected
		// index is written back before selectPen, which writes it again.
		int penInfo = prefs.getInt("PEN_INFO" + pageNo, 0);

		// page 20 hides the first crayon, so pen 0 is not used there
		if ((penInfo < 0) || (penInfo > 13))
			penInfo = (pageNo == 20) ? 1 : 0;
		else if ((penInfo == 0) && (pageNo == 20))
			penInfo = 1;

		savePenInfo(penInfo);

		if (pageNo == 20) {
			findViewById(ViewIdResources.btn_crayon_1).setVisibility(View.GONE);
		}

		selectPen(penInfo);
	}

	public void savePenInfo(int penIdx) {
		prefs = getSharedPreferences(AppConfig.installerPackage, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("PEN_INFO" + pageNo, penIdx);

		// commit writes synchronously on the calling thread and blocks until the value is stored.
		editor.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void loadSounds() {
		if (soundPool == null)
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		soundResIds = new int[7];

		soundResIds[0] = RawIdResources.draw;
		soundResIds[1] = RawIdResources.erase;
		soundResIds[2] = RawIdResources.newpage;
		soundResIds[3] = RawIdResources.undo;
		soundResIds[4] = RawIdResources.redo;
		soundResIds[5] = RawIdResources.button;

		soundIds = new int[7];

		soundIds[0] = soundPool.load(this, soundResIds[0], 1);
		soundIds[1] = soundPool.load(this, soundResIds[1], 1);
		soundIds[2] = soundPool.load(this, soundResIds[2], 1);
		soundIds[3] = soundPool.load(this, soundResIds[3], 1);
		soundIds[4] = soundPool.load(this, soundResIds[4], 1);
		soundIds[5] = soundPool.load(this, soundResIds[5], 1);

		drawSoundActive = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		AppHelper.initialize(getApplication());

		AppHelper.applyLocale(getBaseContext());

		super.onCreate(savedInstanceState);
	
		// The layout is picked by kakaoShareEnabled. The listeners in setupListeners look up the
		// share button by ID only under the same flag.
		setContentView((AppConfig.kakaoShareEnabled ?
			LayoutIds.colorbook_kt : LayoutIds.colorbook));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Extra-large screens count as pads: landscape with a 1280x800 reference size. All other
		// screens are portrait with 800x1280. deviceType is set only if empty, and selectPen uses
		// it to choose a 30 or 53 margin shift.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if ((AppConfig.deviceType == "") || (AppConfig.deviceType == null)) {
				AppConfig.deviceType = "PAD";
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			AppHelper.updateScreenSize(1280, 800);
		} else {
			if ((AppConfig.deviceType == "") || (AppConfig.deviceType == null)) {
				AppConfig.deviceType = "PHONE";
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AppHelper.updateScreenSize(800, 1280);
		}

		// scaleRootLayout needs the screen size set just above, and pageNo must be loaded before
		// the canvas is set up on first focus.
		scaleRootLayout();
		loadPageNo();
		loadSounds();
		setupAdFrame();

	}

	@Override
	protected void onDestroy() {
		// The paint layer is saved before the sound pool is released and the activity is torn
		// down.
		saveCurrentPage();
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first closes an open upload popup and turns drawing back on; only with no popup
		// does it return to the page list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(ViewIdResources.upload_popup).getVisibility() == View.VISIBLE) {
				findViewById(ViewIdResources.upload_popup).setVisibility(View.GONE);
				bookView.setDrawMode(true);
			}

			else {
				Intent intent = new Intent(ColorBook.this,
						ColorBookList.class);
				startActivity(intent);
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		// Pausing all streams and clearing drawSoundActive lets playSound work again after resume.
		if (soundPool != null) {
			soundPool.autoPause();
			drawSoundActive = false;
		}

		super.onPause();
		AppHelper.reportTimeSpent();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		// Forwarding the result lets EasyPermissions dispatch the permission callbacks and the
		// AfterPermissionGranted method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppHelper.reportTimeSpent();
	}

	/**
	 * Raises the chosen button by cutting its top margin by 30 (PAD) or 53 times the height scale,
	 * and drops the previously raised one by the same amount. The compound assignment converts the
	 * float result back to int; for example, a margin of 10 minus 79.5 becomes -69. Reselecting
	 * the current pen skips all this, but the heart and star backgrounds and specialPenSelected
	 * are still reset.
	 */
	public void selectPen(int penIdx) {
		savePenInfo(penIdx);

		findViewById(ViewIdResources.btn_heart).setBackgroundResource(
				DrawableResources.btn_heart_nonclick);
		findViewById(ViewIdResources.btn_star).setBackgroundResource(
				DrawableResources.btn_star_nonclick);

		LinearLayout.LayoutParams params;

		if (selectedPenIndex != penIdx) {
			currentPenColor = paletteColors[penIdx];

			if ((selectedPenIndex > -1) && (selectedPenIndex < 14)) {
				params = (LinearLayout.LayoutParams) penButtons[selectedPenIndex]
						.getLayoutParams();
				if (AppConfig.deviceType.equals("PAD"))
					params.topMargin += 30 * AppHelper.getHeightScale();
				else
					params.topMargin += 53 * AppHelper.getHeightScale();
				penButtons[selectedPenIndex].setLayoutParams(params);
			}

			params = (LinearLayout.LayoutParams) penButtons[penIdx]
					.getLayoutParams();
			if (AppConfig.deviceType.equals("PAD"))
				params.topMargin -= 30 * AppHelper.getHeightScale();
			else
				params.topMargin -= 53 * AppHelper.getHeightScale();
			penButtons[penIdx].setLayoutParams(params);

			selectedPenIndex = penIdx;
			brushSize = 24;

			// The last argument is false only for pen 0.
			bookView.createBrush(penBrushBitmap, currentPenColor,
					brushSize, penIdx != 0);

		}

		specialPenSelected = false;
	}

	/**
	 * Drawing is disabled while the popup is open, so touches on the canvas do not paint behind
	 * it.
	 */
	public void showUploadPopup() {
		if (findViewById(ViewIdResources.upload_popup).getVisibility() != View.VISIBLE) {
			playSound("BUTTON");
			findViewById(ViewIdResources.upload_popup).setVisibility(View.VISIBLE);
			bookView.setDrawMode(false);
		}
	}

	public void selectSpecialPen(int specialPen) {
		LinearLayout.LayoutParams params;

		// This lowers the raised crayon by the amount selectPen raises it: 30 or 53 times the height scale.
		if ((selectedPenIndex > -1) && (selectedPenIndex < 14)) {
			params = (LinearLayout.LayoutParams) penButtons[selectedPenIndex]
					.getLayoutParams();
			if (AppConfig.deviceType.equals("PAD"))
				params.topMargin += 30 * AppHelper.getHeightScale();
			else
				params.topMargin += 53 * AppHelper.getHeightScale();
			penButtons[selectedPenIndex].setLayoutParams(params);
		}

		if (specialPen == 1) {
			findViewById(ViewIdResources.btn_heart).setBackgroundResource(
					DrawableResources.btn_heart_click);
			findViewById(ViewIdResources.btn_star).setBackgroundResource(
					DrawableResources.btn_star_nonclick);
			// An index of 14 or 15 stops a later selectPen from lowering a crayon a second time.
			selectedPenIndex = 14;
		} else {
			findViewById(ViewIdResources.btn_heart).setBackgroundResource(
					DrawableResources.btn_heart_nonclick);
			findViewById(ViewIdResources.btn_star).setBackgroundResource(
					DrawableResources.btn_star_click);
			selectedPenIndex = 15;
		}

		// specialPenSelected makes a touch-down play the button sound instead of the draw loop.
		specialPenSelected = true;

	}

	/**
	 * The canvas is built on the first focus change, not in onCreate, because setupCanvas reads
	 * the laid-out width and height of layout_canvas, which are still zero before the first layout
	 * pass. canvasReady makes this run only once, so later focus changes do not add a second
	 * ColorBookView.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!canvasReady) {
			setupCanvas();
			canvasReady = true;
		}

		super.onWindowFocusChanged(hasFocus);
	}
}
