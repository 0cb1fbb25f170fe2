package com.fendavio.colorbookiap;

import android.media.AudioManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Process-wide state shared between activities through static fields. Unset fields are null or
 * false; Intro, Splash, ColorBookList and ColorBook set deviceType to "PAD" or "PHONE".
 */
public class AppConfig {
	public static boolean defaultsLoaded;
	public static boolean kakaoShareEnabled;
	public static boolean audioFocusHeld;
	public static boolean jumpVisible;
	public static boolean musicVersion;
	public static String language;
	public static ArrayList<JSONObject> adConfigs;
	public static ArrayList<String> adLanguages;
	public static ArrayList<Boolean> adStatuses;
	public static String pushMessage;
	public static boolean pushEnabled;
	public static String appVersion;
	public static String deviceType;
	public static String appCode;
	public static String appName;
	public static String appId;
	public static String saveDirPath;
	public static boolean ready;
	public static boolean recommendVisible;
	public static String installerPackage;
	public static String bookPackageName;
	public static String mainClassName;
	public static String storeUrl;
	public static boolean adStatus;
	public static AudioManager audioManager;
}
