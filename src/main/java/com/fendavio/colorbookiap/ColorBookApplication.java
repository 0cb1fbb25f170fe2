package com.fendavio.colorbookiap;

import android.app.Application;

import java.util.Locale;

import kr.co.sysavan.sspatcher.PatchManager;

/**
 * The application of the manifest: fills the AppConfig fields the screens read and starts the
 * patcher before ColorBookList asks it for an update.
 */
public class ColorBookApplication extends Application {
	/** The cms id names the store this build is for. */
	static final String CMS_ID = "colorbook_googlemarket";
	static final String STORE_ID = "colorbookiap";

	@Override
	public void onCreate() {
		super.onCreate();

		AppConfig.language = Locale.getDefault().getLanguage();
		String installer = getPackageManager().getInstallerPackageName(getPackageName());
		AppConfig.installerPackage = (installer == null) ? "" : installer;
		// This is the music version: ColorBookList reads the per-language list data (and the ad
		// lists that ColorBook reads) only when it is set.
		AppConfig.musicVersion = true;

		PatchManager.getInstance().init(this);
		PatchManager.getInstance().start(CMS_ID, STORE_ID);
	}
}
