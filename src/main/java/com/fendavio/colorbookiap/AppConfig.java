package com.fendavio.colorbookiap;

import android.media.AudioManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Process-wide state shared between activities through static fields. Unset fields are null or
 * false; Intro and Splash set deviceType to "PAD" or "PHONE".
 */
public class AppConfig {
	public static boolean debugMode;
	public static boolean firstRun;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static String language;
	public static ArrayList<JSONObject> jsonList;
	public static ArrayList<String> stringList;
	public static ArrayList<Boolean> booleanList;
	public static String pushMessage;
	public static boolean pushEnabled;
	public static String appVersion;
	public static String deviceType;
	public static String appCode;
	public static String appName;
	public static String appId;
	public static String lastOpened;
	public static boolean ready;
	public static boolean adEnabled;
	public static String installerPackage;
	public static String bookPackageName;
	public static String mainClassName;
	public static String storeName;
	public static boolean adStatus;
	public static AudioManager audioManager;
}
