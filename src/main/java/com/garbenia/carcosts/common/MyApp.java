/*
 * Holds app-wide state in static fields: constants for file names, directories, MIME types and
 * preference keys, plus mutable flags and selections that any screen can read or change. onCreate
 * stores the running Application in app, appCtx and instance, so the getters and getPrefs give
 * usable results only after it has run. getPrefs reloads the unit and currency labels from
 * settings on every call. A lifecycle callback recreates an activity when it starts again if the
 * theme it was created with is no longer the current one.
 */
package com.garbenia.carcosts.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.admin.Einstellungen;

import java.util.WeakHashMap;

public class MyApp extends Application {

	public static final String APP_TAG = "Carcosts";
	/**
	 * Refers to the same object as appCtx and instance once onCreate has run; it is null before
	 * that.
	 */
	public static Context app;
	private static MyApp instance;
	/**
	 * These suffix and MIME strings are public and not final, so any code may reassign them.
	 * ImageHelper uses MIMETYPE_PHOTO for new SAF documents and for the gallery view intent.
	 */
	public static String FILESSUFFIX_PHOTO = ".jpg";
	public static String FILESUFFIX_BACKUP = ".db";
	public static String TEMP_DB_NAME = "temp.db";
	public static String SAF_MAIN_DIR = "carcosts";
	public static String SAF_PHOTO_DIR = "photos";
	public static String SAF_BACKUP_DIR = "backup";
	public static String BACKUP_PREFIX = "ccbk-";
	public static String ATTACHED_DB_NAME = "attachment.db";
	public static final String FOTO_DIR = "photos";
	public static String MIMETYPE_PHOTO = "image/jpg";
	public static String MIMETYPE_PDF = "application/pdf";
	public static String MIMETYPE_BACKUP = "application/octet-stream";
	
	public static ContextWrapper appCtx;

	public static final String SYNC_COMPLETE_BROADCAST = "syncCompleted";
	public static final int ID_REQUEST_INVITES = 9999;
	
	public static final String DRIVE_FOLDER_APP_ROOT    = "CarCosts_";
	public static final String DRIVE_FOLDER_DB          = "db";
	public static final String DRIVE_FOLDER_PHOTOS      = "photos";
	public static final String DRIVE_FILENAME_DB        = "gdrive.db";
	public static final String PREFS_DRIVE_EMAIL        = "drive_signin_email";
		
	public final static int theme      = android.R.style.Theme_Light_NoTitleBar;
	public final static int themeDark  = R.style.CustomTheme;
	public final static int themeLight = R.style.CustomTheme_Light;
	
	public final static String defaultTimeFormat  = "H:mm";
	public final static String defaultDateFormat  = "yyyy-MM-dd";
	public final static String defaultPrefsTheme  = "light";

	public final static String EXTRA_FROM_REMINDER = "from_reminder";
	public final static String PREFS_INVITEBUTTON_DISPLAYED = "invitebutton_displayed";
	public final static String PREFS_ADDONBUTTON_DISPLAYED  = "addonbutton_displayed";
	public final static String PREFS_DRIVE_ID_APPROOT_FOLDER  = "drive_id_approot_folder";
	public final static String PREFS_DRIVE_NAME_APPROOT_FOLDER = "drive_name_approot_folder";
	public final static String PREFS_DRIVE_ID_PHOTOS_FOLDER  = "drive_id_photos_folder";
	public final static String PREFS_DRIVE_ID_DB_FOLDER  = "drive_id_db_folder";
	public final static String PREFS_DRIVE_ID_DB_FILE  = "drive_id_db_file";

	public final static String PREFS_SHOW_TANKSTELLE   = "history_showTankstelle";
	public final static String PREFS_SHOW_STRECKE      = "history_showStrecke";
	public final static String PREFS_SHOW_LITER        = "history_showLiter";
	public final static String PREFS_SHOW_TACHO        = "history_showTacho";
	public final static String PREFS_SHOW_FUEL_NOTES   = "history_showFuelNotes";
	public final static String PREFS_SHOW_REPAIR_NOTES = "history_showRepairNotes";
	public final static String PREFS_SHOW_OTHER_NOTES  = "history_showPostenNotes";
	public final static String PREFS_SHOW_FUEL_DETAILS = "history_showFuelDetails";
	public final static String MARK_FOTOS       = "history_mark_fotos";
	public final static String CONV_SHOW        = "conv_showDuringInput";
	public final static String CONV_ORIG        = "conv_showOrigAmounts";
	public final static String THUMBS_COMPLETET = "thumbs_completed";
	public final static String PREFS_APP_STARTS = "app_starts";
	public final static String PREFS_DROPBOX_NEWLOGIN_SHOWN = "dropbox_newlogin_shown";
	public final static String PREFS_DROPBOX_API2 = "dropboxAPI2";
	public final static String PREFS_DATADIR_ACCESS_LOST_MSG_SHOW = "datadir_access_lost_msg_show";
	public final static String PREFS_DATADIR_ACCESS_LOST_MSG_TS   = "datadir_access_lost_msg_ts";
	public final static String PREFS_BACKUP_WARNING_COUNTER = "backup_warning_counter";
	public final static String PREFS_SYNCMODE_TMP = "syncModeTmp";
	public static String rootDir = "/carcosts/";
	public static String backupDir = "/carcosts/backup/";
	public static String DEMO_AUTOBACKUP_NAME = "auto_backup_demo.db";
	/**
	 * Unit and currency labels. They are null until getPrefs first runs and are overwritten on
	 * each later call.
	 */
	public static String volBez, 
	    				 verbrBez, 
	    				 entfEh,
	    				 verbrEh,
	    				 volBezStrom,
	    				 verbrBezStrom,
	    				 volEh,
	    				 waehrung,
	    				 exceptionErrorText;
	public static boolean backup = true;
	public static int errPrintException = -1;
	public static int errSdNotPresent = 1;
	public static int errSafDirPerm   = 2;
	public static int errUnknown      = 99;
	/**
	 * 1000 * 60 * 15 = 900000 ms. The product is computed in int and then widened to long, and it
	 * fits well within the int range.
	 */
	public static final long DATADIR_REMINDER_INTERVAL_MS = 1000 * 60 * 15;  // 15 minutes
	public static long addonReminderDisplayTs = 0;
	public static int selectedCarId = 0;
	
	public static ZeitraumParam
	  zeitraumParamVerlauf    = new ZeitraumParam(),
	  zeitraumParamStatistik  = new ZeitraumParam();
	
	public static boolean sync = true,
						  syncRunning          = false,
						  bitmapTaskRunning    = false,
						  copySAFTaskRunning   = false,
						  permissionRequestInProgress = false,
						  chartDisplayFrag     = false,
					      statistikZeitraumLoaded = false,
						  verlaufZeitraumLoaded = false;
	
	public static int backup_warnings_max = 15;   // Number of backup-reminders
	
	public static boolean
		DRIVE_DB_UPLOAD_IN_PROGRESS = false,
		DRIVE_PHOTO_UPLOAD_IN_PROGRESS = false;

	public static String datePattern = "";
	public static String timePattern = "";
	
	public static final String[] charts = {
		"verbrauch", "reichweite",
		"kostenMonatlichLinien", "kostenLinien",  // Spritkosten, Kosten
		"spritkostenMonatlich",
		"kostenKuchen",
		"tachoLinien", "spritpreisLinien",
		"kmSpritKosten", "kmKosten",              // Für je gefahrener km
		"monthlyDistanceLine"
	};

	public static boolean syncDialogShowing = false;
	
	public static boolean databaseChanged = false;

	public static int  defaultYScaleLevel = 2;
	public static boolean defaultShowNull = false;
	public static int  selectedZrPos = -1;
	public static int  verlaufSelectedZrPos = -1;  // Zeitraum while browsing VerlaufFrag
	public static long verlaufFromMs = 0;
	public static long verlaufToMs   = 0;
	public static long verlaufSelectedItemId = 0;
	public static int  verlaufScrollPos = -1;
	public static int  chartSelectedItemPos = -1;
	public static long fromMs;
	public static long toMs;
	public static String kostenMode = "gesamt";
	public static boolean verlaufEditFrag = false;
	public static int visibleFragment;
	
	public static int appVersion = 0;
	public static boolean autoImport = false;
	
	/**
	 * Returns null before onCreate has run, whereas getInstance throws in that case.
	 */
	public static Context getApp() {
		return app;
	}
	public static ContextWrapper getAppCtx() {
		return appCtx;
	}
	public static MyApp getInstance() {
		checkInstance();
		return instance;
	}
	/**
	 * Backs getInstance: throws IllegalStateException while instance is still unset, that is,
	 * before onCreate.
	 */
	private static void checkInstance() {
		if (instance == null)
			throw new IllegalStateException("Application not created yet!");
	}

	/**
	 * Reads settings through instance and refreshes the static unit labels as a side effect, so
	 * volBez, verbrBez, entfEh and waehrung hold current values only after this has run.
	 */
	public static SharedPreferences getPrefs() {
		SharedPreferences settings = Einstellungen.getPreferences(instance);
		volEh = settings.getString("vol", "l");
		// Any volume unit that begins with "gal" is shortened to "gal"; the default "l" stays "l".
		volBez = volEh.startsWith("gal") ? "gal" : volEh;
		volBezStrom = "kWh";

		// Worked cases: a value starting with "mpg" gives verbrBez "mpg" and, because it starts
		// with "mp", verbrBezStrom "mpkWh". "km/l" gives "km/kWh". Anything else, including the
		// default "l/100km", keeps "kWh/100km".
		verbrEh = settings.getString("verbrauch", "l/100km");
		verbrBez = verbrEh.startsWith("mpg") ? "mpg" : verbrEh;
		verbrBezStrom = "kWh/100km";
		if (verbrEh.startsWith("mp")) verbrBezStrom = "mpkWh";
		else if (verbrEh.equals("km/l")) verbrBezStrom = "km/kWh";

		entfEh = settings.getString("entfernung", "km");
		waehrung = settings.getString("waehrung", "EUR");  // Fallback
		return settings;
	}
	@Override
	public void onCreate() {
		// The statics are assigned here, and Application.onCreate runs before any activity of the
		// process is created.
		super.onCreate();		
		app    = this;
		appCtx = this;
		instance = this;		
		registerActivityLifecycleCallbacks(new ThemaWechsel());
	}

	/** Nach einem Wechsel des Themas in den Einstellungen zeigen die Bildschirme, zu denen man zurückkehrt, das neue */
	private static class ThemaWechsel implements ActivityLifecycleCallbacks {
		/**
		 * Weak keys let entries for discarded activities disappear without any removal in
		 * onActivityDestroyed. Each value is the theme id that was current when that activity was
		 * created.
		 */
		private final WeakHashMap<Activity, Integer> themen = new WeakHashMap<Activity, Integer>();

		public void onActivityCreated(Activity a, Bundle b) {
			// Records the current theme for this Activity instance. recreate() produces a new
			// instance that passes through here again, so it records the new theme.
			themen.put(a, Helper.getApplicationTheme());
		}

		public void onActivityStarted(Activity a) {
			// An activity with no entry is never checked. If the recorded theme differs from the
			// current one, recreate() rebuilds the activity so that it shows the new theme.
			Integer thema = themen.get(a);
			if (thema != null && thema != Helper.getApplicationTheme())
				a.recreate();
		}

		/**
		 * The remaining callbacks are empty, because only creation and start take part in the
		 * theme check.
		 */
		public void onActivityResumed(Activity a) {}
		public void onActivityPaused(Activity a) {}
		public void onActivityStopped(Activity a) {}
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		public void onActivityDestroyed(Activity a) {}
	}
	
}
