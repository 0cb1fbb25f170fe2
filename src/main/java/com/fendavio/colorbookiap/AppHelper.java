/*
 * Keeps app-wide static state for a single Application. initialize stores the Application and its
 * context, and updateScreenSize, applyLocale and scheduleLocalPushes all use them, so it has to
 * run first. updateScreenSize compares the real display size with a reference layout size and
 * stores width and height factors, which the scale getters return. The class also sets the UI
 * locale from AppConfig.language, books two weekly reminder notifications, and logs the time
 * between reportTimeSpent calls to WebLogger.
 */
package com.fendavio.colorbookiap;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import kr.co.sysavan.sspatcher.WebLogger;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
	private static Context context;
	private static int screenWidth;
	private static int screenHeight;
	private static float widthScale;
	private static float heightScale;
	/**
	 * Millisecond time of the previous reportTimeSpent call; 0 means no baseline has been set yet.
	 */
	public static long lastEventTime;
	private static Application application;

	public static float getHeightScale() {
		return AppHelper.heightScale;
	}
	
	/**
	 * width and height are the reference layout size, not the screen. For example, a 1080x1920
	 * display against 720x1280 gives scales of 1.5 and 1.5. A zero argument gives an infinite
	 * float scale rather than an exception.
	 */
	public static void updateScreenSize(int width, int height) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	
		// Display.getSize exists from API 13 onward; older systems fall back to the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else {
			screenWidth = display.getWidth ();
			screenHeight = display.getHeight ();
		}
		
		widthScale = screenWidth * (1f / width);
		heightScale = screenHeight * (1f / height);
	}
	
	public static void initialize(Application app){
		application = app;
		context = application.getApplicationContext();
	}
	
	@SuppressWarnings("deprecation")
	public static void applyLocale(Context context) {
	    Resources resources = context.getResources();
	    Configuration configuration = resources.getConfiguration();
	    
	    // A null or empty language leaves the current locale unchanged, but the configuration is
	    // still pushed below.
	    if(AppConfig.language != null && !AppConfig.language.equals("")) {
		    configuration.locale = new Locale(AppConfig.language);	    	
	    }
	    resources.updateConfiguration(configuration, application.getBaseContext().getResources().getDisplayMetrics());
	}

	public static float getWidthScale() {
		return AppHelper.widthScale;
	}
	
	public static void scheduleLocalPushes() {
        ArrayList<Integer> reminders = new ArrayList<Integer>();
        reminders.add(StringIdResources.localpush1);
        reminders.add(StringIdResources.localpush2);
        reminders.add(StringIdResources.localpush3);
        reminders.add(StringIdResources.localpush4);        		
		
		ArrayList<Integer> permutation = new ArrayList<Integer>();
		Random rand = new Random();
		// clear 2 weeks
		int notificationId = 2001;
		// Clears ids 2001 and 2002, the same ids reused below, so a repeat call replaces the
		// reminders instead of stacking them.
		for (int i = 0; i < 2; ++i) {
			SSLocalPush.cancelLocalPush(application, notificationId++);
		}

		notificationId = 2001;
		for (int i = 0; i < 2; ++i) {
			// The list is filled once at i = 0 and picks are never removed from it. Both reminders
			// therefore choose independently among the four strings and can end up with the same
			// text.
			if (permutation.size() < 1) {
				Log.d("SSLocalPush", "Reset" + i);				
				permutation.addAll(reminders);
			}
			int pick = rand.nextInt(permutation.size());

			Calendar trigger = Calendar.getInstance();
			trigger.setTimeInMillis(System.currentTimeMillis());
			// For i = 0 the reminder lands 7 days ahead, and for i = 1 it lands 14 days ahead.
			// Each is set to 10:00, then shifted by nextInt(60) - 30, which ranges from 30 minutes
			// earlier to 29 minutes later; seconds keep their current value.
			trigger.add(Calendar.DAY_OF_YEAR, (i + 1) * 7);
			trigger.set(Calendar.HOUR_OF_DAY, 10);
			trigger.set(Calendar.MINUTE, 0);
			trigger.add(Calendar.MINUTE, rand.nextInt(60) - 30); // -/+ 30m

			String message = application.getString(permutation.get(pick));

			SSLocalPush.scheduleLocalPush(application, notificationId++, trigger, message, "");
		}
		for (LocalPushItem push : SSLocalPush.getScheduledPushes(application)) {
			Log.i("SSLocalPush", "before " + push.getInfo().toString());
		}
	}
	
	public static void reportTimeSpent() {
		long currentTime = System.currentTimeMillis();
		long duration = -1;
		
		// The first call only sets the baseline. Each later call reports the gap since the
		// previous call in whole seconds, so 2500 ms becomes 2.
		if (lastEventTime == 0) {
			lastEventTime = currentTime;
			
		} else {	
			duration = currentTime - lastEventTime;
			lastEventTime = currentTime;
	
			try {
				JSONObject logEntry = new JSONObject();
				logEntry.put("event", "tts");
				logEntry.put("time", WebLogger.currentTimestamp());
				logEntry.put("stime", duration / 1000);
				
				WebLogger.getInstance().enqueueLog(logEntry.toString());
			} catch (JSONException e) {
			}				
		}
	}
	
}
