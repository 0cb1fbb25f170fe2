/*
 * Title screen shown between Intro and ColorBookList. onCreate sets deviceType if it is unset,
 * fixes the orientation, scales the layout and shows the store and version. It then swings the
 * title image back and forth, or waits 2 s when the language is "zh", and both paths end in
 * launchColorBookList. A tap on the root layout launches at once. launchColorBookList removes the
 * pending runnables, so timers still queued cannot start a second launch.
 */
package com.fendavio.colorbookiap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Splash extends Activity {
	Handler animateHandler;
	Runnable finishRunnable;
	Runnable animateRunnable;
	Handler finishHandler;
	Handler launchHandler;
	Runnable launchRunnable;
	Handler delayHandler;
	Runnable delayRunnable;
	ImageView titleView;
	AnimationSet animationSet;
	RotateAnimation rotateAnimation;
	int frameCount;
	int startAngle;
	int endAngle;
	boolean frameFlag;
	boolean rotatingForward;
	/**
	 * Set by the tap handler. The animation runnable checks it before reposting itself, which
	 * stops the swing.
	 */
	boolean skipped = false;
	RelativeLayout rootLayout;

	private void setupMainLayout() {
		RelativeLayout mainView = (RelativeLayout) findViewById(ViewIdResources.main_layout);
		ViewScaler.scaleView(AppHelper.getWidthScale(), AppHelper.getHeightScale(), mainView, true);
	}

	/**
	 * Each frame turns the title 5 degrees over 50 ms, with frames 30 ms apart. There are 8 frames
	 * from 0 up to 40, 16 back down to -40, then 8 up to 0, for 32 in all. After frame 32 it
	 * pauses 800 ms, and the next run sees frameCount at 32 and calls scheduleLaunch.
	 */
	public void startPongAnimation()
	{
		startAngle = 0;
		endAngle = 5;
		frameCount = 0;
		rotatingForward = true;

		if (animateHandler == null)
		{
			animateHandler = new Handler();
		}
		if (animateRunnable == null)
		{
			animateRunnable = new Runnable()
			{

				public void run()
				{
					if (frameCount < 32)
					{
						// Each frame gets a new animation. setFillAfter holds the title at the end
						// angle, which the next frame uses as its start.
						titleView = (ImageView) findViewById(ViewIdResources.main_title_pong);

						animationSet = new AnimationSet(true);
						rotateAnimation = new RotateAnimation(startAngle, endAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f);
						rotateAnimation.setFillAfter(true);

						rotateAnimation.setDuration(50);
						animationSet.addAnimation(rotateAnimation);
						titleView.startAnimation(animationSet);
						if (rotatingForward)
						{
							// At 40 the start and end angles swap, so the next frame turns from 40
							// back to 35 and the direction flips; -40 mirrors this below.
							if (endAngle == 40)
							{
								int temp = endAngle;
								endAngle = startAngle;
								startAngle = temp;
								rotatingForward = false;
							}
							else
							{
								startAngle = endAngle;
								endAngle = startAngle + 5;
							}
						}
						else
						{
							if (endAngle == -40)
							{
								int temp = endAngle;
								endAngle = startAngle;
								startAngle = temp;
								rotatingForward = true;
							}
							else
							{
								startAngle = endAngle;
								endAngle = startAngle - 5;
							}
						}

						frameFlag = false;
						frameCount = frameCount + 1;
						if (frameCount == 32 || frameCount == 64)
						{
							if (skipped)
							{
								return;
							}
							animateHandler.postDelayed(animateRunnable, 800L);
						}
						else
						{
							if (skipped)
							{
								return;
							}
							animateHandler.postDelayed(animateRunnable, 30L);
						}
					}
					else
					{
						scheduleLaunch();
					}
				}
			};
		}
		animateHandler.post(animateRunnable);
	}

	/**
	 * Posts the launch to run after the current message. The handler and runnable are created once
	 * and reused.
	 */
	public void scheduleLaunch()
	{
		if (launchHandler == null)
		{
			launchHandler = new Handler();
		}
		if (launchRunnable == null)
		{
			launchRunnable = new Runnable()
			{
				public void run()
				{
					launchColorBookList();
				}
			};
		}
		launchHandler.post(launchRunnable);
	}

	/**
	 * Used for "zh". It launches after 2000 ms unless a tap launches first.
	 */
	public void scheduleDelayedLaunch()
	{
		if (delayHandler == null)
		{
			delayHandler = new Handler();
		}
		if (delayRunnable == null)
		{
			delayRunnable = new Runnable()
			{
				public void run()
				{
					launchColorBookList();
				}
			};
		}
		delayHandler.postDelayed(delayRunnable, 2000L);
	}

	public String getStoreName()
	{
		// Looks for a store keyword in the installer package name, in this order. indexOf > 0
		// requires the keyword to start after the first character, so a name that begins with it
		// gives "unknown". installerPackage must be non-null.
		if (AppConfig.installerPackage.indexOf("googlemarket") > 0)
		{
			return "googlemarket";
		}
		else if (AppConfig.installerPackage.indexOf("tstore") > 0)
		{
			return "tstore";
		}
		else if (AppConfig.installerPackage.indexOf("ozstore") > 0)
		{
			return "ozstore";
		}
		else if (AppConfig.installerPackage.indexOf("ssapps") > 0)
		{
			return "ssapps";
		}
		else if (AppConfig.installerPackage.indexOf("nstore") > 0)
		{
			return "nstore";
		}
		else
		{
			return "unknown";
		}
	}

	/**
	 * Returns null when the package lookup fails, and showVersion then prints "null".
	 */
	public String getVersionName()
	{
		String version = null;
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return version;
	}

	public void showVersion()
	{
		TextView textView = (TextView) findViewById(ViewIdResources.version);
		textView.setText("Ver : " + getStoreName() + "-" + getVersionName());
	}

	public void launchColorBookList()
	{
		// Removes every pending animation, launch and delayed-launch callback, so no timer can
		// start ColorBookList again.
		if ((animateHandler != null) && (animateRunnable != null))
		{
			animateHandler.removeCallbacks(animateRunnable);
		}
		if ((finishHandler != null) && (finishRunnable != null))
		{
			finishHandler.removeCallbacks(finishRunnable);
		}
		if ((launchHandler != null) && (launchRunnable != null))
		{
			launchHandler.removeCallbacks(launchRunnable);
		}
		if ((delayHandler != null) && (delayRunnable != null))
		{
			delayHandler.removeCallbacks(delayRunnable);
		}

		try
		{
			Intent intent = new Intent(Splash.this, ColorBookList.class);
			// CLEAR_TOP with SINGLE_TOP reuses a ColorBookList already on the stack instead of
			// creating a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppHelper.initialize(getApplication());
		AppHelper.applyLocale(getBaseContext());
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// XLARGE screens become landscape pads and all other sizes portrait phones, and a
		// deviceType already set by Intro is kept. updateScreenSize receives 1280x800 or 800x1200
		// before setupMainLayout reads AppHelper's scales.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			if (AppConfig.deviceType == "" || AppConfig.deviceType == null)
			{
				AppConfig.deviceType = "PAD";
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			AppHelper.updateScreenSize(1280, 800);
		}
		else
		{
			if (AppConfig.deviceType == "" || AppConfig.deviceType == null)
			{
				AppConfig.deviceType = "PHONE";
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AppHelper.updateScreenSize(800, 1200);
		}

		setupMainLayout();
		// AppConfig.language must be set by now. "zh" replaces the animation with a plain 2 s
		// wait.
		if (!AppConfig.language.equals("zh"))
		{
			startPongAnimation();
		}
		else
		{
			scheduleDelayedLaunch();
		}
		showVersion();
		rootLayout = (RelativeLayout) findViewById(ViewIdResources.main_layout);
		rootLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Setting skipped stops the animation from reposting, and disabling the layout
				// ignores further taps.
				skipped = true;
				rootLayout.setEnabled(false);
				launchColorBookList();
			}

		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and ignored on this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		// Views are released and animation references dropped only when the activity is finishing.
		// A pause without finishing keeps the screen as it is.
		if (this.isFinishing())
		{
			ViewCleaner.releaseViews(getWindow().getDecorView());
			titleView = null;
			animationSet = null;
			rotateAnimation = null;
			System.gc();
		}
		super.onPause();
	}
}
