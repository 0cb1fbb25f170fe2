/*
 * Plays an intro video fitted to the screen, then asks for permissions and moves on to Splash.
 * onCreate marks the device as PAD or PHONE in AppConfig.deviceType and locks the orientation. On
 * an upright screen it calls setupLayout, which picks the video and still resources and sizes a
 * SurfaceView with an ImageView over it, then startVideo. When the video completes, or 2.5 s after
 * the still is shown because playback could not start, onIntroFinished runs checkPermissions.
 * onPermissionResult then opens Splash after 500 ms.
 */
package com.fendavio.colorbookiap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageCacheManager;
import kr.co.sysavan.sspermission.PermissionActivity;
import kr.co.sysavan.sspush.PushManager;

public class Intro extends PermissionActivity {
	/**
	 * Created on the first startVideo and reused after that.
	 */
	VideoPlayer videoPlayer = null;
	SurfaceView videoSurface = null;
	
	/**
	 * videoRes and stillRes are set by setupLayout and read by startVideo, so the layout must be
	 * built first.
	 */
	int videoRes;
	int stillRes;
	private ImageView stillView;

	/**
	 * Shows the fallback picture over the video surface. The intro ends 2.5 s later even when
	 * there is no view to show it in.
	 */
	private void showStill(final int imageID) {
		if (stillView != null) {
			stillView.setVisibility(View.VISIBLE);
			stillView.setImageDrawable(CachedBitmapDrawable.create(ImageCacheManager.getInstance(),
					getResources(), imageID, false, true));
			stillView.bringToFront();	
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onIntroFinished();
			}
		}, 2500);
	}
	
	private void initPush(){
		PushManager.initialize(this, 0);
		AppConfig.pushMessage = getIntent().getStringExtra("push_msg");
	}
	
	private void initSdk() {
		AppHelper.scheduleLocalPushes();
	}
	
	@SuppressLint("NewApi")
	private void setupLayout() {
		RelativeLayout mainView = (RelativeLayout) findViewById(ViewIdResources.rl_root);
		
		videoSurface = new SurfaceView(this);
		stillView = new ImageView(this);
		
		float longSide = 0.0f;
		float shortSide = 0.0f;
		// Measures the screen with the newest API the device offers. All three branches put the
		// width in shortSide and the height in longSide, and the swaps below put them in the right
		// order.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
			shortSide = metrics.widthPixels;
			longSide = metrics.heightPixels;
		}else{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				shortSide = size.x;
				longSide = size.y;
			} else {
				@SuppressWarnings("deprecation")
				int width = display.getWidth();
				@SuppressWarnings("deprecation")
				int height = display.getHeight();
				shortSide = width;
				longSide = height;
			}
		}
		RelativeLayout.LayoutParams params = null;

		if(AppConfig.deviceType.equals("PAD")) {
			// Makes longSide hold the larger dimension, because the pad layout is landscape.
			if(shortSide >= longSide){
				float temp = shortSide;
				shortSide = longSide;
				longSide = temp;
			}

			// scaledSide: video height fitted to the screen's long side
			float scaledSide;
			float videoLongSide;
			float videoShortSide;
			// Screens longer than 1024 px get the 1920x1080 assets and smaller ones the 640x360
			// assets. On a 1280x800 pad, scaledSide = 1280 / 1920 * 1080 = 720.
			if (longSide > 1024.0){
				stillRes = DrawableResources.intro_still_1920x1080;
				videoRes = RawIdResources.intro_1920x1080;
				scaledSide = (float) (longSide / 1920.0 * 1080.0);
				videoLongSide = 1920.0f;
				videoShortSide = 1080.0f;
			}else{
				stillRes = DrawableResources.intro_still_640x360;
				videoRes = RawIdResources.intro_640x360;
				scaledSide = (float) (longSide / 640.0 * 360.0);
				videoLongSide = 640.0f;
				videoShortSide = 360.0f;
			}				

			// The scale fits the video's width to the long side and the margins centre it. At
			// 1280x800 the scale is about 0.667, the video is 720 px tall, topMargin = (800 - 720)
			// / 2 = 40 and leftMargin is 0.
			float scale = longSide / videoLongSide;
			int topMargin = (int) ((shortSide - (int) (scale * videoShortSide)) / 2.0f);
			int leftMargin = (int) ((longSide - (int) (videoLongSide * scale)) / 2.0f);

			// The still view gets the same params, so it exactly covers the video surface.
			params = new RelativeLayout.LayoutParams((int) longSide, (int) scaledSide);
			params.topMargin = topMargin;
			params.leftMargin = leftMargin;
			videoSurface.setLayoutParams(params);

			stillView.setScaleType(ScaleType.FIT_XY);
			stillView.setLayoutParams(params);
		} else {
			// The phone layout is portrait, so after this swap longSide is the height.
			if(shortSide > longSide){
				float temp = shortSide;
				shortSide = longSide;
				longSide = temp;
			}
			// scaledSide: video height fitted to the screen's short side
			float scaledSide;
			float videoLongSide;
			float videoShortSide;
			if (longSide > 1024.0){
				stillRes = DrawableResources.intro_still_1080x1920;
				videoRes = RawIdResources.intro_1080x1920;
				scaledSide = (float) (shortSide / 1080.0 * 1920.0);
				videoLongSide = 1920.0f;
				videoShortSide = 1080.0f;
			}else{
				stillRes = DrawableResources.intro_still_360x640;
				videoRes = RawIdResources.intro_360x640;
				scaledSide = (float) (shortSide / 360.0 * 640.0);
				videoLongSide = 640.0f;
				videoShortSide = 360.0f;
			}

			// The scale fits the video's width to the screen width. On a 480x800 phone the 360x640
			// assets apply, the scale is about 1.333 and the video is 853 px tall. That gives
			// topMargin = (800 - 853) / 2 = -26, so the video spills past the top and bottom
			// edges.
			float scale = shortSide / videoShortSide;
			int topMargin = (int) ((longSide - (int) (scale * videoLongSide)) / 2.0f);
			int leftMargin = (int) ((shortSide - (int) (scale * videoShortSide)) / 2.0f);

			params = new RelativeLayout.LayoutParams((int) shortSide, (int) scaledSide);
			params.topMargin = topMargin;
			params.leftMargin = leftMargin;
			videoSurface.setLayoutParams(params);

			stillView.setScaleType(ScaleType.FIT_XY);
			stillView.setLayoutParams(params);
		}
		
		// The surface is added first, so the still view is drawn on top of it.
		mainView.addView(videoSurface);
		mainView.addView(stillView);
	}
	
	private void goToSplash() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {			
				Intent intent = new Intent(Intro.this, Splash.class);
				// NO_HISTORY keeps Splash off the back stack once the user leaves it, and finish
				// removes Intro itself.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(AnimIds.fade, AnimIds.hold);
			}
		}, 500);
	}
	
	private void startVideo() {
		// CENTER_CROP replaces the FIT_XY that setupLayout set.
		stillView.setScaleType(ScaleType.CENTER_CROP);
		
		// On devices older than Gingerbread MR1 no video is played and only the still is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			showStill(stillRes);
		} else {
			if (videoPlayer == null) {
				videoPlayer = new VideoPlayer(getApplication(), videoSurface);
			}

			videoPlayer.setCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onIntroFinished();
				}
			});
			videoPlayer.setErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return true;
				}
			});

			// Playback starts 500 ms after this call. If playRawResource reports failure, the
			// still is shown instead.
			Handler hnd = new Handler();
			hnd.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(!videoPlayer.playRawResource(videoRes)) {
						showStill(stillRes);
					}
				}
			}, 500);
		}
	}
	
	@Override
	public void onPermissionResult(PermissionResult result) {
		super.onPermissionResult(result);
		// Granting all permissions, or only the required ones, is enough to continue. Any other
		// result leads nowhere from here.
		if(PermissionResult.SUCCESS_ALL == result ||
			PermissionResult.SUCCESS_REQUIRED == result){
			
			goToSplash();
		}
	}
	
	public void onIntroFinished() {
		this.checkPermissions();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Lays out and starts playback once, the first time a phone turns upright; later changes
		// keep the views and the player already there.
		if (videoSurface == null) {
			setupLayout();
			startVideo();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// AppHelper setup, locale, push and local-notification scheduling all run before
		// super.onCreate and setContentView.
		AppHelper.initialize(getApplication());
		AppHelper.applyLocale(getBaseContext());
		
		initPush();
		initSdk();
		
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.intro);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		// XLARGE screens count as pads: forced landscape and the video starts here. Phones get
		// portrait here, and the video starts here only when the screen is upright already.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// deviceType must be set before setupLayout, which reads it.
			AppConfig.deviceType = "PAD";
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
			setupLayout();
			startVideo();
		} else {
			AppConfig.deviceType = "PHONE";
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setupLayout();
				startVideo();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		stillView = null;
		// Drops the still view and then requests a garbage collection.
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns before super, so the default back handling never runs during the intro.
		if (keyCode == KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
