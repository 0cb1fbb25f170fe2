/*
 * Runs the start screen of a coloring-book app: a cover-flow list of pages with looping background
 * music, a video-preview popup, a button that launches a companion app, and an optional more-apps
 * dialog. On the first launch in a process, onCreate starts the PatchManager update, and its
 * completion listener runs the full setup chain and sets AppConfig.ready. Later instances skip the
 * patcher and run a shorter chain after 100 ms, relying on AppConfig values kept from the first
 * run. Music is paused or started from the callActive, keyguardLocked and paused flags, from
 * window focus and from audio focus. Tapping the centered cover publishes bitmap and path
 * providers in ProviderHolder, starts ColorBook and finishes this activity.
 */
package com.fendavio.colorbookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageCacheManager;
import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLogger;

import app.moreapps.MoreAppsDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view and player fields stay null until the setup chain runs, so lifecycle callbacks that
 * can fire earlier, such as onPause, check for null first.
 */
public class ColorBookList extends Activity {

	private ColorBookCoverFlow coverFlow;
	private MediaPlayer mediaPlayer;
	/**
	 * Raw resource ids set by loadSounds; playSound compares its argument against them to decide
	 * whether to stop the current track and whether the new one loops.
	 */
	private int coverSoundId;
	private int buttonSoundId;
	private ImageView playgroundButton;
	private ImageView recommendButton;
	private ImageView popupPlay;
	private ImageView popupDownload;
	private ImageButton popupClose;
	private SurfaceView popupView;
	private ProgressDialog progressDialog;
	private ColorBookAdapter adapter;
	private UserPresentReceiver userPresentReceiver;
	private RelativeLayout recommendLayout;
	/**
	 * Set on each cover tap and read by the bitmap providers only when ColorBook asks for a
	 * bitmap, so a provider decodes whichever id was stored last.
	 */
	private int pageImageId;
	private int lineImageId;
	/**
	 * Set only by the back-key dialog's confirm button; onDestroy uses it to decide whether to
	 * release the player.
	 */
	private boolean exitConfirmed;
	/**
	 * Read lazily by paintPathProvider, so the path follows the most recent tap.
	 */
	private int selectedIndex;
	private Handler dismissHandler;
	private IntentFilter userPresentFilter;
	private IntentFilter packageFilter;
	private TelephonyManager telephonyManager;
	private VideoPreviewPlayer previewPlayer;
	/**
	 * Page index read once from preferences by loadPageNo; setupCoverFlow restores the selection
	 * from it, and onItemSelected skips saving when the position equals it.
	 */
	private int savedPage;
	private SharedPreferences prefs;
	private RelativeLayout popupDialog;
	/**
	 * Each of these three flags blocks music on its own; updateMusicPlayback starts the player
	 * only when all three are false.
	 */
	private boolean callActive = false;
	private boolean keyguardLocked = false;
	private boolean paused = false;
	/**
	 * Registered for call-state events in onResume and removed in onPause, so call changes are
	 * only seen while the activity is in the foreground.
	 */
	public PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			case TelephonyManager.CALL_STATE_IDLE:
				callActive = false;
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				callActive = true;
				break;

			// Both ringing and off-hook count as an active call; only idle clears the flag.
			case TelephonyManager.CALL_STATE_RINGING:
				callActive = true;
				break;
			}
			// Re-evaluates playback after the flag changes, e.g. when a call ends with the screen
			// unlocked and not paused, the music starts again.
			updateMusicPlayback();
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
	/**
	 * Registered in registerReceivers for the package scheme. When a package whose name carries
	 * one of two markers is installed, added or replaced, it logs the install, switches the
	 * playground button to the installed image with direct launch, and closes the popup.
	 */
	public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// indexOf(...) > 0 matches only when the marker appears after the first character of
			// the package name.
			if (intent.getData().getSchemeSpecificPart().indexOf("bodlebookiapfree") > 0) {

				if (intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)) {
					WebLogger.getInstance().logEventWithData("bodlebook_song_installed", "item_id", intent.getData().getSchemeSpecificPart());
					Log.d("ColorBookList", "bodlebook_app_installed/" + intent.getData().getSchemeSpecificPart());
				} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					WebLogger.getInstance().logEventWithData("bodlebook_song_installed", "item_id", intent.getData().getSchemeSpecificPart());
					Log.d("ColorBookList", "bodlebook_app_added/" + intent.getData().getSchemeSpecificPart());
				} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
					WebLogger.getInstance().logEventWithData("bodlebook_song_installed", "item_id", intent.getData().getSchemeSpecificPart());
					Log.d("ColorBookList", "bodlebook_app_added/" + intent.getData().getSchemeSpecificPart());
				}

				// From here on, a tap launches the companion app directly through handleJump(true)
				// instead of opening the popup.
				CachedBitmapDrawable drawable = CachedBitmapDrawable.create(ImageCacheManager.getInstance(), getResources(), DrawableResources.after0007, false, true);
				playgroundButton.setImageDrawable(drawable);
				playgroundButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebLogger.getInstance().logEvent("bodlebook_jump");
						handleJump(true);
					}
				});
				// Closing the popup restarts the music that handleJump paused when it showed the
				// popup.
				if (popupDialog.getVisibility() == View.VISIBLE) {
					popupView.setVisibility(View.GONE);
					popupDialog.setVisibility(View.GONE);
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}

				// The server flag still decides whether the button shows; INVISIBLE keeps its
				// space in the layout while hiding it.
				if (AppConfig.jumpVisible) {
					playgroundButton.setEnabled(true);
					playgroundButton.setVisibility(View.VISIBLE);
				} else {
					playgroundButton.setEnabled(false);
					playgroundButton.setVisibility(View.INVISIBLE);
				}
			} else if (intent.getData().getSchemeSpecificPart().indexOf("bodlebookiapstory") > 0) {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)) {
					WebLogger.getInstance().logEventWithData("bodlebook_story_installed", "item_id", intent.getData().getSchemeSpecificPart());
					Log.d("ColorBookList", "bodlebook_app_installed/" + intent.getData().getSchemeSpecificPart());
				} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					WebLogger.getInstance().logEventWithData("bodlebook_story_installed", "item_id", intent.getData().getSchemeSpecificPart());
					Log.d("ColorBookList", "bodlebook_app_added/" + intent.getData().getSchemeSpecificPart());
				} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
					WebLogger.getInstance().logEventWithData("bodlebook_story_installed", "item_id", intent.getData().getSchemeSpecificPart());
					Log.d("ColorBookList", "bodlebook_app_added/" + intent.getData().getSchemeSpecificPart());
				}

				CachedBitmapDrawable drawable = CachedBitmapDrawable.create(ImageCacheManager.getInstance(), getResources(), DrawableResources.after0007, false, true);
				playgroundButton.setImageDrawable(drawable);
				playgroundButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebLogger.getInstance().logEvent("bodlebook_jump");
						handleJump(true);
					}
				});
				if (popupDialog.getVisibility() == View.VISIBLE) {
					popupView.setVisibility(View.GONE);
					popupDialog.setVisibility(View.GONE);
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}
				if (AppConfig.jumpVisible) {
					playgroundButton.setEnabled(true);
					playgroundButton.setVisibility(View.VISIBLE);
				} else {
					playgroundButton.setEnabled(false);
					playgroundButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	/**
	 * Passed to requestAudioFocus in onWindowFocusChanged and to abandonAudioFocus in onDestroy.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;
			// Only permanent loss acts. Clearing audioFocusHeld makes onWindowFocusChanged request
			// focus again on the next focus gain.
			case AudioManager.AUDIOFOCUS_LOSS:
				AppConfig.audioFocusHeld = false;
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				break;
			}
		}
	};
	
	/**
	 * With true, it launches the configured component as a launcher main activity in a new task,
	 * then moves this task back, finishes and kills its own process. A launch failure such as a
	 * missing activity is caught and printed, and the list stays open. With false, it shows the
	 * popup and plays the preview video while pausing the music.
	 */
	private void handleJump(boolean appInstalled) {
		if (appInstalled) {
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(AppConfig.bookPackageName, AppConfig.mainClassName));
				startActivity(intent);
				this.moveTaskToBack(true);
				finish();
				// Killing the process ends everything after this point, including any later
				// lifecycle callbacks of this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			WebLogger.getInstance().logEvent("bodlebook_popup");
			if (popupDialog.getVisibility() != View.VISIBLE) {
				popupPlay.setVisibility(View.VISIBLE);
				popupView.setVisibility(View.VISIBLE);
				popupDialog.setVisibility(View.VISIBLE);
				mediaPlayer.pause();
				AssetFileDescriptor afd = null;
				// The preview video follows the language: "ko" uses popup_ko, "ja" uses popup_ja,
				// and any other value, such as "zh", uses the default. AppConfig.language must be
				// non-null here.
				int popupId = 0;
				if (AppConfig.language.equals("ko")) {
					popupId = RawIdResources.popup_ko;
				} else if (AppConfig.language.equals("ja")) {
					popupId = RawIdResources.popup_ja;
				} else {
					popupId = RawIdResources.popup;
				}
				// One preview player is built per activity instance from the raw file descriptor
				// and the music player; later openings reuse it and only restart playback.
				if (previewPlayer == null) {
					afd = this.getResources().openRawResourceFd(popupId);
					previewPlayer = new VideoPreviewPlayer(this.getApplication(), popupView, popupPlay, afd, mediaPlayer);
				}
				previewPlayer.startPlayback();
			}
		}
	}

	private Boolean buildUpdateDialog() {
		PatchManager.VersionConfig config = PatchManager.getInstance().getVersionConfig();
		if (config.minVersion <= 1.0 || config.notice.length() <= 0) {
			return true;
		}

		return true;
	}
	
	/**
	 * A null player makes this a no-op. Example: a call ends while the keyguard is still up, so
	 * keyguardLocked keeps the music paused until UserPresentReceiver clears it.
	 */
	public void updateMusicPlayback() {
		if (mediaPlayer != null) {
			if (callActive || keyguardLocked || paused) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			} else {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			}
		}
	}
	
	/**
	 * When the argument is the button sound, the current music is stopped first so that the swap
	 * below always happens. For any other sound, the swap happens only when nothing is playing.
	 * The old player is reset and released, and a new one is created from the resource; only the
	 * cover sound loops.
	 */
	public void playSound(int resource) {
		if (resource == buttonSoundId) {
			mediaPlayer.stop();
		}

		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(this.getBaseContext(), resource);
			if (resource == coverSoundId) {
				mediaPlayer.setLooping(true);
			} else {
				mediaPlayer.setLooping(false);
				mediaPlayer.start();
			}
			mediaPlayer.start();
		}
	}

	/**
	 * Refreshes the flag only; callers that need playback to follow must call updateMusicPlayback
	 * themselves.
	 */
	public void updateKeyguardState() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Uses the same preferences file, named after AppConfig.installerPackage, that loadPageNo
	 * reads; commit writes synchronously before returning.
	 */
	public void savePageNo(int pageNo) {
		prefs = getSharedPreferences(AppConfig.installerPackage, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PAGE_NO", pageNo);
		editor.commit();
	}
	
	/**
	 * loadPageNo must run first so that setupCoverFlow restores the selection from the saved page.
	 */
	public void initCoverFlow() {
		loadPageNo();
		setupCoverFlow();
	}

	public void setupCoverFlow() {
		adapter = new ColorBookAdapter(this);
		coverFlow = (ColorBookCoverFlow) findViewById(ViewIdResources.colorbooklist);
		coverFlow.setAdapter(adapter);
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Stored before the popup check, so paintPathProvider sees this position even when
				// the tap is otherwise ignored.
				selectedIndex = position;
				// Taps are ignored while the video popup is on screen.
				if (popupDialog.getVisibility() != View.VISIBLE) {
					String pleaseWait = getString(StringIdResources.waitforloading);
					// only the centered item opens the coloring page
					if (position == coverFlow.getSelectedItemPosition()) {

						// The logged index is 1-based, so position 0 is logged as 1.
						WebLogger.getInstance().logEventWithData("selectimage", "index", position + 1);
						playSound(buttonSoundId);

						progressDialog = ProgressDialog.show(ColorBookList.this, "", pleaseWait, true, false);
						// The message is queued and handled after this click handler returns: it
						// dismisses the progress dialog and finishes the list, after ColorBook has
						// already been started below.
						dismissHandler.sendEmptyMessage(0);
						savePageNo(position);
						String pageName;
						String lineName;
						// Resource names are built from the position and device type, e.g.
						// position 4 on a phone gives "phone_bg_4_full" for the page and
						// "phone_bg_4" for the line art; getIdentifier returns 0 when no such
						// drawable exists.
						if (AppConfig.deviceType.equals("PAD")) {
							pageName = "pad_bg_" + position + "_full";
							lineName = "pad_bg_" + position;
						} else {
							pageName = "phone_bg_" + position + "_full";
							lineName = "phone_bg_" + position;
						}

						pageImageId = getResources().getIdentifier(pageName, "drawable", getPackageName());
						lineImageId = getResources().getIdentifier(lineName, "drawable", getPackageName());

						ProviderHolder.pageBitmapProvider = new ProviderHolder.PageBitmapProvider() {
							@Override
							public Bitmap getBitmap() {
								return BitmapFactory.decodeResource(getResources(), pageImageId);
							}
						};
						ProviderHolder.lineBitmapProvider = new ProviderHolder.LineBitmapProvider() {
							@Override
							public Bitmap getBitmap() {
								return BitmapFactory.decodeResource(getResources(), lineImageId);
							}
						};
						ProviderHolder.paintPathProvider = new ProviderHolder.StringProvider() {
							@Override
							public String getString() {
								// "%02d" pads to two digits, so index 7 gives "temp_07.png" and 12
								// gives "temp_12.png" in the app's files directory.
								return getFilesDir() + "/" + String.format("temp_%02d.png", selectedIndex);
							}
						};

						try {
							Intent intent = new Intent(ColorBookList.this, ColorBook.class);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}
		});

		// Every scroll to a new centered item is saved, so the next launch reopens at that page.
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != savedPage) {
					savePageNo(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		coverFlow.setSelection(savedPage);
		coverFlow.setEnabled(true);
		// Created here, on the main thread, before any tap can reach the click listener that sends
		// to it.
		dismissHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				finish();
			}
		};
	}
	
	/**
	 * Stores the save folder as the public DCIM directory plus "/ColorBook", collapsing doubled
	 * slashes, e.g. ".../DCIM//ColorBook" becomes ".../DCIM/ColorBook".
	 */
	public void setupStoragePath() {
		getFilesDir().getAbsolutePath();
		AppConfig.saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/ColorBook";
		AppConfig.saveDirPath = AppConfig.saveDirPath.replaceAll("//", "/");
	}

	/**
	 * Falls back to page 0 when nothing has been saved yet.
	 */
	public void loadPageNo() {
		prefs = getSharedPreferences(AppConfig.installerPackage, MODE_PRIVATE);
		savedPage = prefs.getInt("PAGE_NO", 0);
	}
	
	/**
	 * The fresh player is not playing, so playSound(coverSoundId) replaces it with a player built
	 * from the cover resource that loops.
	 */
	public void loadSounds() {
		coverSoundId = RawIdResources.cover;
		buttonSoundId = RawIdResources.button;
		mediaPlayer = new MediaPlayer();

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
			}

		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
			}
		});
		playSound(coverSoundId);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * AppHelper is initialized and the locale applied before super.onCreate and setContentView, so
	 * the layout inflates with that locale.
	 */
	public void onCreate(Bundle savedInstanceState) {
		AppHelper.initialize(this.getApplication());
		AppHelper.applyLocale(this.getBaseContext());
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.colorbooklist);
		scaleLayout();
		exitConfirmed = false;
		// An extra-large screen is treated as a pad (landscape, 1280x800 reference size); any
		// other size is treated as a phone (portrait, 800x1280). deviceType is only filled when it
		// is not already set.
		boolean isLargeLayout = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (isLargeLayout) {
			if (AppConfig.deviceType == "" || AppConfig.deviceType == null)
				AppConfig.deviceType = "PAD";
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			AppHelper.updateScreenSize(1280, 800);
		} else {
			if (AppConfig.deviceType == "" || AppConfig.deviceType == null)
				AppConfig.deviceType = "PHONE";
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AppHelper.updateScreenSize(800, 1280);
		}

		// The short path omits the server config, notice and patch popup, and uses the AppConfig
		// values kept from the first run in this process.
		if (!AppConfig.ready) {
			startPatcher();
		} else {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadDefaultConfig();
					setupPopupAndRecommend();
					setupPlaygroundButton();
					setupStoragePath();
					initCoverFlow();
					loadSounds();
					registerReceivers();
				}
			}, 100);
		}
	}
	
	/**
	 * Points WebLogger at the collector and flushes queued logs only when the patcher produced a
	 * version config.
	 */
	private void configureServer() {
		WebLogger webLogger = WebLogger.getInstance();
		webLogger.setServerUrl("http://collector.example/q.php");

		if (PatchManager.getInstance().getVersionConfig() != null) {
			webLogger.sendLogsToServer();
		}
	}

	/**
	 * Configures the shared PatchManager to show progress and suppress its own popup, and to
	 * accept every diff, then starts the update.
	 */
	private void startPatcher() {
		PatchManager.getInstance().setActivity(this);
		PatchManager.getInstance().setShowProgress(true);
		PatchManager.getInstance().setPopupSuppressed(true);

		PatchManager.getInstance().setDiffProcessor(new PatchManager.DiffProcessor() {
			public Boolean processDiff(String startVersion, String endVersion, PatchManager.FileDiffList diffList) {
				return true;
			}
		});

		// Order matters here: defaults load before applyServerConfig so server values override
		// them; popup, recommend and playground setup read those values; receivers register last
		// because the package receiver touches the views; ready is set last so later instances
		// take the short path.
		PatchManager.getInstance().setCompleteListener(new PatchManager.CompleteListener() {
			@Override
			public void onComplete() {
				if (PatchManager.getInstance().getVersionConfig() != null) {
					WebLogger.getInstance().sendLogsToServer();
				}
				configureServer();
				buildUpdateDialog();
				showPatchPopup();
				showNotice();
				loadDefaultConfig();
				applyServerConfig();
				setupPopupAndRecommend();
				setupPlaygroundButton();
				setupStoragePath();
				initCoverFlow();
				loadSounds();
				registerReceivers();
				AppConfig.ready = true;
			}
		});

		PatchManager.getInstance().retryUpdate();
	}

	/**
	 * onDestroy unregisters both receivers only when AppConfig.ready is set.
	 */
	private void registerReceivers() {
		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addDataScheme("package");
		registerReceiver(packageReceiver, packageFilter);

		userPresentFilter = new IntentFilter();
		userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
		userPresentReceiver = new UserPresentReceiver();
		registerReceiver(userPresentReceiver, userPresentFilter);
	}
	
	/**
	 * The patcher popup is attached inside the list's main layout.
	 */
	private void showPatchPopup() {
		PatchManager.getInstance().setActivity(this);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(ViewIdResources.list_main);
		PatchManager.getInstance().showPopup(mainLayout);
	}

	/**
	 * With musicVersion, keys are chosen by a language prefix: "ja" reads "ja_isVisibleJump",
	 * "ja_jump_url" and so on, while any language other than ko, ja or zh, such as "fr", reads the
	 * unprefixed keys. Missing keys yield false or an empty string, which overwrites the defaults.
	 */
	private void applyServerConfig() {
		// 서버에서 받아온 정보를 읽는다 ( jump url 정보 )
		String jsonString = PatchManager.getInstance().getLatestListData().data;
		// Empty or missing list data leaves the defaults from loadDefaultConfig in place.
		if (jsonString == null || jsonString.length() == 0) {
			// 쓰지 않는다.
			return;
		} else {
			try {
				JSONObject listData = new JSONObject(jsonString);

				if (AppConfig.musicVersion) {
					// 새 버전 - 음악 버전
					if (AppConfig.language == null) {
						// A null language is filled from the device locale, e.g. "ko", and stays
						// set for later calls.
						AppConfig.language = Locale.getDefault().getLanguage();
					}
					if (AppConfig.language.equals("ko")) {
						AppConfig.jumpVisible = listData.optBoolean("ko_isVisibleJump");
						AppConfig.storeUrl = listData.optString("ko_jump_url");
						AppConfig.bookPackageName = listData.optString("ko_jump_package");
						AppConfig.mainClassName = listData.optString("ko_jump_class");
						AppConfig.recommendVisible = listData.optBoolean("ko_isVisibleRecommend");
					} else if (AppConfig.language.equals("ja")) {
						AppConfig.jumpVisible = listData.optBoolean("ja_isVisibleJump");
						AppConfig.storeUrl = listData.optString("ja_jump_url");
						AppConfig.bookPackageName = listData.optString("ja_jump_package");
						AppConfig.mainClassName = listData.optString("ja_jump_class");
						AppConfig.recommendVisible = listData.optBoolean("ja_isVisibleRecommend");
					} else if (AppConfig.language.equals("zh")) {
						AppConfig.jumpVisible = listData.optBoolean("zh_isVisibleJump");
						AppConfig.storeUrl = listData.optString("zh_jump_url");
						AppConfig.bookPackageName = listData.optString("zh_jump_package");
						AppConfig.mainClassName = listData.optString("zh_jump_class");
						AppConfig.recommendVisible = listData.optBoolean("zh_isVisibleRecommend");
					} else {
						AppConfig.jumpVisible = listData.optBoolean("isVisibleJump");
						AppConfig.storeUrl = listData.optString("jump_url");
						AppConfig.bookPackageName = listData.optString("jump_package");
						AppConfig.mainClassName = listData.optString("jump_class");
						AppConfig.recommendVisible = listData.optBoolean("isVisibleRecommend");
					}
					// An empty or missing "ad" array yields one placeholder entry, "en" with false, in
					// adLanguages and adStatuses, while adConfigs stays empty; otherwise all three
					// lists get one entry per element, in order.
					JSONArray adArray = listData.optJSONArray("ad");
					AppConfig.adLanguages = new ArrayList<String>();
					AppConfig.adStatuses = new ArrayList<Boolean>();
					AppConfig.adConfigs = new ArrayList<JSONObject>();
					if (adArray == null || adArray.length() < 1) {
						AppConfig.adLanguages.add("en");
						AppConfig.adStatuses.add(false);
					} else {
						for (int i = 0; i < adArray.length(); i++) {
							// getJSONObject throws when an element is not an object; the catch
							// below then leaves the lists holding only the entries added before
							// it.
							JSONObject adEntry = adArray.getJSONObject(i);
							AppConfig.adLanguages.add(adEntry.optString("lang"));
							AppConfig.adStatuses.add(adEntry.optBoolean("status"));
							AppConfig.adConfigs.add(adEntry.optJSONObject("config"));
						}
					}
				} else {
					// 구 버전
					AppConfig.jumpVisible = listData.optBoolean("isVisibleJump");
					AppConfig.storeUrl = listData.optString("jump_url");
					AppConfig.bookPackageName = listData.optString("jump_package");
					AppConfig.mainClassName = listData.optString("jump_class");
					AppConfig.recommendVisible = listData.optBoolean("isVisibleRecommend");
					// This branch requires an "ad" object; if it is missing, the exception is
					// caught below after the other four fields have already been assigned.
					AppConfig.adStatus = listData.getJSONObject("ad").optBoolean("status");
				}
			} catch (JSONException e) {
				// Values assigned before the failure remain in AppConfig.
				AppLog.error("ColorBookList", "", e);
			}
		}
	}

	/**
	 * Rescales the whole main layout by AppHelper's width and height factors; it runs right after
	 * setContentView, before the orientation is chosen.
	 */
	private void scaleLayout() {
		RelativeLayout layout = (RelativeLayout) findViewById(ViewIdResources.list_main);
		ViewScaler.scaleView(AppHelper.getWidthScale(), AppHelper.getHeightScale(), layout, true);
	}

	private void loadDefaultConfig() {
		// Runs only while defaultsLoaded is false and then sets it, so the resource defaults are
		// applied once per process and later calls leave server-provided values untouched.
		if (!AppConfig.defaultsLoaded) {
			AppConfig.bookPackageName = getString(StringIdResources.bodlebook_pkgname);
			AppConfig.storeUrl = getString(StringIdResources.bodlebook_store);
			AppConfig.mainClassName = getString(StringIdResources.bodlebook_mainclass);
			AppConfig.adStatus = false;
			AppConfig.defaultsLoaded = true;
		}
	}

	/**
	 * Shows the pushed message only when it is non-empty; the single confirm button just dismisses
	 * the dialog.
	 */
	private void showNotice() {
		if (AppConfig.pushMessage != null && AppConfig.pushMessage.length() > 0) {// 시스템 메시지가 있으면
			new AlertDialog.Builder(this).setTitle(getString(StringIdResources.app_name)).setMessage(AppConfig.pushMessage).setPositiveButton(StringIdResources.confirm, null).show();
		}
	}

	private void setupPopupAndRecommend() {
		popupDialog = (RelativeLayout) findViewById(ViewIdResources.popup_dialog);
		popupPlay = (ImageView) findViewById(ViewIdResources.popup_play);
		popupView = (SurfaceView) findViewById(ViewIdResources.popup_view);
		popupClose = (ImageButton) findViewById(ViewIdResources.popup_close);
		popupDownload = (ImageView) findViewById(ViewIdResources.popup_download);
		// Closing restarts the music that handleJump paused when it opened the popup.
		popupClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebLogger.getInstance().logEvent("bodlebook_popupclose");
				if (popupDialog.getVisibility() == View.VISIBLE) {
					popupView.setVisibility(View.GONE);
					popupDialog.setVisibility(View.GONE);
					mediaPlayer.start();
				}
			}
		});

		popupDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					WebLogger.getInstance().logEvent("bodlebook_appstore");
					// A missing handler for the store URL is caught and printed, so the popup
					// stays open.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.storeUrl)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (AppConfig.recommendVisible) {
			recommendLayout = (RelativeLayout) findViewById(ViewIdResources.recommend);
			recommendButton = (ImageView) findViewById(ViewIdResources.btn_recommend);
			recommendButton.setVisibility(View.VISIBLE);
			recommendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					WebLogger.getInstance().logEvent("moreapps_btn");
					// The button stays disabled until the dialog's close handler re-enables it, so
					// repeated taps cannot stack dialogs.
					view.setEnabled(false);
					MoreAppsDialog moreAppsDialog = new MoreAppsDialog(ColorBookList.this, recommendLayout);
					moreAppsDialog.setCloseHandler(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							view.setEnabled(true);
						}
					});
					// Marker substrings in installerPackage map to store codes 1 or 2; everything
					// else, including the third marker, gives 3.
					int installer = 3;
					if (AppConfig.installerPackage.indexOf("tstore") > 0) {
						installer = 1;
					} else if (AppConfig.installerPackage.indexOf("ozstore") > 0) {
						installer = 2;
					} else if (AppConfig.installerPackage.indexOf("googlemarket") > 0) {
						installer = 3;
					}
					moreAppsDialog.show(installer, "http://apps.example/recommend_app/" + AppConfig.installerPackage, Configuration.ORIENTATION_PORTRAIT);
				}
			});
		} else {
			recommendLayout = (RelativeLayout) findViewById(ViewIdResources.recommend);
			recommendButton = (ImageView) findViewById(ViewIdResources.btn_recommend);
			recommendButton.setVisibility(View.GONE);
		}
		// Runs in both branches, so the button is enabled even when hidden.
		recommendButton.setEnabled(true);
	}
	
	/**
	 * Asks the package manager whether the configured companion component resolves. If it does,
	 * the button gets the installed image and launches it directly; otherwise it gets the
	 * not-installed image and opens the popup. The button view is looked up only once.
	 */
	private void setupPlaygroundButton() {
		Intent intent = new Intent(Intent.ACTION_MAIN);

		intent.setComponent(new ComponentName(AppConfig.bookPackageName, AppConfig.mainClassName));
		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			if (playgroundButton == null)
				playgroundButton = (ImageView) findViewById(ViewIdResources.playground);
			CachedBitmapDrawable drawable = CachedBitmapDrawable.create(ImageCacheManager.getInstance(), getResources(), DrawableResources.new_after, false, true);
			playgroundButton.setImageDrawable(drawable);
			playgroundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebLogger.getInstance().logEvent("bodlebook_jump");
					handleJump(true);
				}
			});

		} else {
			if (playgroundButton == null)
				playgroundButton = (ImageView) findViewById(ViewIdResources.playground);
			CachedBitmapDrawable drawable = CachedBitmapDrawable.create(ImageCacheManager.getInstance(), getResources(), DrawableResources.new_before, false, true);
			playgroundButton.setImageDrawable(drawable);
			playgroundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebLogger.getInstance().logEvent("bodlebook_jump");
					handleJump(false);
				}
			});
		}
		if (AppConfig.jumpVisible) {
			playgroundButton.setEnabled(true);
			playgroundButton.setVisibility(View.VISIBLE);
		} else {
			playgroundButton.setEnabled(false);
			playgroundButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * USER_PRESENT arrives when the user unlocks the device, which is the only place
	 * keyguardLocked is cleared apart from updateKeyguardState.
	 */
	private class UserPresentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				keyguardLocked = false;
				updateMusicPlayback();
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Detaches view resources before the view fields are nulled.
		ViewCleaner.clean(this.getWindow().getDecorView());
		playgroundButton = null;
		recommendButton = null;
		popupPlay = null;
		popupDownload = null;
		popupClose = null;

		popupView = null;

		// The player is released when the activity finishes: after the user confirms exit from the
		// back-key dialog, or when a page opens.
		if (exitConfirmed || isFinishing()) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		// The focus this activity asked for goes with it, so the next instance asks again.
		if (AppConfig.audioFocusHeld) {
			AppConfig.audioManager.abandonAudioFocus(focusListener);
			AppConfig.audioFocusHeld = false;
		}
		// Receivers are registered only by the setup chain, so they are unregistered only once
		// ready is set; nulling them keeps a second destroy from unregistering twice.
		if (AppConfig.ready) {
			if (packageReceiver != null) {
				unregisterReceiver(packageReceiver);
				packageReceiver = null;
			}
			if (userPresentReceiver != null) {
				unregisterReceiver(userPresentReceiver);
				userPresentReceiver = null;
			}
		}
		System.gc();
	}

	/**
	 * Back shows a non-cancelable confirm dialog; confirming marks the exit, finishes and kills
	 * the process. Every key returns false, including back after the dialog is shown.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exitConfirmed = true;
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};

			new AlertDialog.Builder(this).setTitle(StringIdResources.terminate).setPositiveButton(StringIdResources.yes, exitListener).setNegativeButton(StringIdResources.no, null)
					.setCancelable(false).show();

		}
		return false;
	}

	/**
	 * Stops call tracking, hides the popup and its video surface, pauses music and marks the
	 * activity paused, so later phone events keep the music off.
	 */
	protected void onPause() {
		super.onPause();
		
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}

		if (popupView != null) {
			popupView.setVisibility(View.GONE);
		}

		if (popupDialog != null) {
			popupDialog.setVisibility(View.GONE);
		}
		AppHelper.reportTimeSpent();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		paused = true;
		updateKeyguardState();
	}

	/**
	 * Resumes call tracking and clears paused, but does not start the music itself;
	 * onWindowFocusChanged does that when focus returns.
	 */
	protected void onResume() {

		super.onResume();
		AppHelper.reportTimeSpent();
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		paused = false;
		updateKeyguardState();
	}

	/**
	 * On focus gain, it shows the play button again if the popup is open, requests audio focus
	 * once per holder, and starts the player without checking the three flags; a later phone-state
	 * or unlock event reapplies them through updateMusicPlayback. On focus loss, it pauses the
	 * music.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (popupDialog != null && popupDialog.getVisibility() == View.VISIBLE) {
				popupPlay.setVisibility(View.VISIBLE);
			}
			if (!AppConfig.audioFocusHeld) {
				AppConfig.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				AppConfig.audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				AppConfig.audioFocusHeld = true;
			}
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		} else {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
