/*
 * Static helpers shared across the app's screens, centred on the preferences returned by
 * Einstellungen.getPreferences and on static fields of MyApp. The "themes" preference drives the
 * theme lookups, the HTML help-text rewriting and the alert dialogs' look. setDefaultPrefs seeds
 * units, currency and formats from the device locale on first run. loadDefaultSelection and
 * loadVerlaufDefaultSelection copy stored defaults into MyApp's period and car fields, so the
 * first must run before the second, which reads MyApp.selectedCarId. The remaining methods run
 * small queries on the verlauf, cars and fotos tables, or build a Google Drive client from a
 * stored account email.
 */
package com.garbenia.carcosts.common;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.MenuItem;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.gui.common.About;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Helper {

	public static String EH_VOL="eh_vol",EH_STROM="eh_strom", EH_CNG="eh_cng"; // Hilfskonstanten für Einheiten
	public static double[] convToKwh={9.8,8.9,6.9,1};
	
	/* Zuordnung Autos Sprit */	
	public static int[][] car_sprit_auswahl = {
		{Sprit.DIESEL},{Sprit.BENZIN},{Sprit.BENZIN, Sprit.LPG},{Sprit.STROM},{Sprit.BENZIN, Sprit.STROM},
		{Sprit.DIESEL,Sprit.STROM}};
	
	/* Einheiten für jeden Sprit */
	public static String[] sprit_eh = {EH_VOL,EH_VOL,EH_VOL,EH_STROM}; 

	/**
	 * Missing preference falls back to "light", so the theme getters below reach their 0 branch
	 * only for a stored value other than "light" or "dark".
	 */
	public static String getPrefTheme() {
		SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
		String theme = prefs.getString("themes", "light");
		return theme;
    }

    /**
     * Any other value yields 0 instead of a style resource id, so callers get 0 in that case.
     */
    public static int getApplicationTheme(){
		String theme = Helper.getPrefTheme();

		if (theme.equals("light")) {
			return R.style.CustomTheme_Light;
		} else if (theme.equals("dark")) {
			return R.style.CustomTheme;
		} else {
			return 0;  // default theme
		}
	}

    public static int getAppCompatTheme(){
		String theme = Helper.getPrefTheme();
		if(theme.equals("light")){
			return R.style.Base_Theme_AppCompat_Light;
		} else if(theme.equals("dark")){
			return R.style.Base_Theme_AppCompat;
		} else {
			return 0; //default theme
		}
	}

   /**
    * Unlike getCustomDialogTheme, the light branch uses the platform Holo dialog style rather than
    * an app style; the dark branch returns the same style in both methods.
    */
   public static int getDialogTheme(){
		String theme = Helper.getPrefTheme();
		if(theme.equals("light")){
			return android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
		} else if(theme.equals("dark")){
			return R.style.CustomDialogTheme_Dark;
		} else {
			return 0;  // default theme
		}
	}

	public static int getCustomDialogTheme(){
		String theme = Helper.getPrefTheme();
		if(theme.equals("light")){
			return R.style.CustomDialogTheme_Light;
		} else if(theme.equals("dark")){
			return R.style.CustomDialogTheme_Dark;
		} else {
			return 0;  // default theme
		}
	}

	public static int getDialogThemeWithTitle(){
		String theme = Helper.getPrefTheme();
		if(theme.equals("light")){
			return R.style.CustomDialogThemeWithTitle_Light;
		} else if(theme.equals("dark")){
			return R.style.CustomDialogThemeWithTitle_Dark;
		} else {
			return 0;  // default theme
		}
	}


	/* Standard-Datumsformat */
    public static String getPrefDateFormat(){
    	SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
    	String format = prefs.getString("dateFormat", "yyyy-MM-dd"); // default iso	
    	return format;
    }
    
	/* Standard-Zeitformat */
    public static String getPrefTimeFormat(){
    	SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
    	String timeFormat = prefs.getString("timeFormat", "H:mm"); // default 24h	
    	return timeFormat;
    }
    
	/**
	 * Acts only while selectedZrPos is still -1, so once a period is chosen later calls keep the
	 * in-memory selection. "stdCar" is stored as a string (see saveStdCar) and parsed with
	 * Integer.valueOf; a non-numeric value would throw NumberFormatException, and an absent key
	 * gives car 0.
	 */
	public static void loadDefaultSelection() {
		if(MyApp.selectedZrPos == -1) {
			// default Zeitraum holen
			SharedPreferences prefs = MyApp.getPrefs();
			MyApp.selectedZrPos = prefs.getInt("defaultPeriod", 0);
			MyApp.fromMs = prefs.getLong("fromMs",  0);
			MyApp.toMs = prefs.getLong("toMs",  0);
			String carid = prefs.getString("stdCar", "0"); 
			MyApp.selectedCarId = Integer.valueOf(carid);
		}
	}

	/**
	 * Looks up the history period for MyApp.selectedCarId, so that id must already be set; the
	 * chosen position and the from/to milliseconds are copied into the verlauf fields of MyApp.
	 */
	public static void loadVerlaufDefaultSelection () {
		// default Zeitraum aus Tabelle zeitraumDefault
		ZeitraumDefault zrDefault = new ZeitraumDefault();
		zrDefault.load(MyApp.selectedCarId, ZeitraumDefault.Categories.history.toString(), "-");
		MyApp.verlaufSelectedZrPos = zrDefault.getSelectedPosition();
		MyApp.verlaufFromMs = zrDefault.msFrom;
		MyApp.verlaufToMs = zrDefault.msTo;

	}

    /**
     * Writes only when the user enabled "saveStdCar". The id is stored as a string because
     * loadDefaultSelection reads it back with getString; commit blocks until the write is on disk.
     */
    public static void saveStdCar() {
		SharedPreferences prefs = MyApp.getPrefs();
    	// Entsprechende Einstellung holen
    	boolean saveStd = prefs.getBoolean("saveStdCar", false);
    	if(saveStd) {
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putString("stdCar",""+MyApp.selectedCarId);
    		edit.commit();
    	}
    }


	/**
	 * Both listeners are empty, so OK and cancel only close the dialog.
	 */
	public static void showMessageDialog(final Context ctx, String msg) {
		// Popup Message anzeigen
		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setTitle(ctx.getString(R.string.admin_msg));
		adb.setMessage(msg);
		adb.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

		    }
		});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		adb.show();
	}

	public static void showSyncOffMsg (final Context ctx) {
		// Popup Message anzeigen
		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setTitle(ctx.getString(R.string.admin_msg_sync_off_title));
		String msg;
		msg = ctx.getString(R.string.admin_msg_sync_off);
		adb.setMessage(msg);
		adb.setPositiveButton(ctx.getString(R.string.dropbox_upgradeFailedCancelBtn), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// The negative button opens the help screen on its "sync_help" content, while the positive
		// button only closes the dialog.
		adb.setNegativeButton(ctx.getString(R.string.admin_msg_open_sync_help_btn), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ctx, HelpAssets.class);
				intent.putExtra("content","sync_help");
				ctx.startActivity(intent);
			}
		});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		adb.show();
	}

	public static void showSAFDirChangedMsg (final Context ctx) {
		// Popup Message anzeigen
		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setTitle(ctx.getString(R.string.perm_missing_safdir_title));
		// Back and outside taps cannot dismiss this dialog, so the user must choose between
		// opening the settings and cancelling.
		adb.setCancelable(false);
		adb.setMessage(ctx.getString(R.string.perm_missing_safdir_msg));
		// Start Einstellungen
		adb.setPositiveButton(ctx.getResources().getString(R.string.perm_missing_safdir_gotoprefs), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ctx, Einstellungen.class);
				ctx.startActivity(intent);
			}
		});
		// Abbruch
		adb.setNegativeButton(ctx.getResources().getString(R.string.perm_missing_safdir_cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		adb.show();
	}

	/**
	 * True when at least one activity is registered for the action under MATCH_DEFAULT_ONLY, so
	 * callers can test before starting such an intent.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> resolveInfo =
	            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (resolveInfo.size() > 0) {
	        return true;
	    }
	    return false;
	}

	public static void createFotoDir() {
		// Foto-Verzeichnis einrichten
		String appdir = Datei.getSafDirAsString();
		// The directory is created only when no SAF directory is set ("0") and the device runs
		// below Android 11 (API 30); with SAF the photo location is not a plain File path. The
		// result of mkdirs is not checked.
		if (appdir.equals("0") && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// nur für nicht SAF-Pfad
			File fotodir = new File(Datei.getPhotoPath());
			if (!fotodir.exists()) {
				fotodir.mkdirs();
			}
		}

	}

	public static void setDefaultPrefs() {
		// Setzt ein paar Preferences bei Erststart der App
		boolean reset = false;
		SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
		String vol = prefs.getString("vol", "xxx");
		// A missing "vol" preference returns the sentinel "xxx", which marks first start; since
		// the block writes "vol", later calls skip it.
		if(vol.equals("xxx")) reset = true;  // Erststart der App

		if(reset) {
			String land = Locale.getDefault().getCountry();
			// Maßeinheiten UK und Commonwealth
			boolean eh_uk = Pattern.matches("UK|GB|AU|IE|CA|IN|MY|NZ",land);
			// Maßeinheiten US
			boolean eh_us = Pattern.matches("US", land);

			// Defaults des Europäischen Kontinental

			String volEH="l", vbrEH="l/100km", entfernung = "km", waehrung="EUR";
			// Traced: country "GB" gives mi, galuk, mpguk and, below, GBP; "US" gives mi, galus,
			// mpgus, USD; "CA" takes the UK units with CAD; "DE" keeps km, l, l/100km, EUR.
			if(eh_uk || eh_us) {
				entfernung = "mi";
				if(eh_uk) {volEH="galuk"; vbrEH="mpguk";}
				else		// US
					if(eh_us) {volEH="galus"; vbrEH="mpgus";waehrung="USD";}
			}
			if (land.equals("AU")) {
				waehrung="AUD";
			}
			if (land.equals("UK") || land.equals("GB")) {
				waehrung="GBP";
			}
			if (land.equals("IN")) {
				waehrung="INR";
			}
			if (land.equals("RU")) {
				waehrung="RUR";
			}
			if (land.equals("NZ")) {
				waehrung="NZD";
			}
			if (land.equals("CA")) {
				waehrung="CAD";
			}
			if (land.equals("CN")) {
				waehrung="CNY";
			}

			// Datumsformat im deutschen Raum, ansonsten iso
			String timeFormat = "h:mma";	// default US -> 12h
			String dateFormat="yyyy-MM-dd"; // default US,Int
			if(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase().equals("de")) {
				dateFormat = "dd.MM.yyyy";
				timeFormat = "H:mm";
			}
			// Numbering continues after the highest existing backup, e.g. last id 4 gives 5.
			int backupId = Datei.getLastBackupId() +1;

			SharedPreferences.Editor edit = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
			edit.putBoolean("autoBackup",false);
			edit.putString("waehrung", waehrung);
			edit.putString("entfernung",entfernung);
			edit.putString("vol",volEH);
			edit.putString("verbrauch",vbrEH);
			edit.putString("dateFormat",dateFormat);
			edit.putString("timeFormat",timeFormat);
			edit.putInt("backupId",backupId);
			edit.commit();
		}
	}
	

	/**
	 * Rewrites history rows of category 0 whose three road flags are all 1 into a 34/33/33 split
	 * that sums to 100; the database is closed in finally even if the update throws.
	 */
	public static void setStreckenprofil() {
		ContentValues val = new ContentValues();
		val.put("autobahn", 34);
		val.put("stadt", 33);
		val.put("landstrasse", 33);
		Datenbank db = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase sd = db.getWritableDatabase();
		try {
			sd.update("verlauf", val, "kat=0 AND autobahn=1 AND stadt=1 AND landstrasse=1", null);
		} finally {
			sd.close();
		}
		
	}

	/**
	 * Asset name is content + "_" + language + ".html", with any language other than German mapped
	 * to English: "help" on a French device loads help_en.html. Lines are joined without line
	 * breaks, and on IOException the trace is printed and an empty string goes through the
	 * replacements.
	 */
	public static String readAssetText(String content) {
		String filename = content;
		String lang = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
    	if(!lang.equals("de")) {
    		lang = "en";	// default
   	   	}
		filename = filename + "_" + lang + ".html";
		StringBuilder buf = new StringBuilder();
		InputStream file = null;

		try {
			file = MyApp.getAppCtx().getAssets().open(filename);
			BufferedReader in =	new BufferedReader(new InputStreamReader(file, "ISO-8859-1"));
			String line;
			while ((line = in.readLine()) != null)
				buf.append(line);
			in.close();
		  } catch (IOException e) {
			e.printStackTrace();
		  }

    	String template = buf.toString();
		// Anpassungen für Dark Theme, Daten unabhängig von CSS dort schlecht lesbar
	    String theme = getPrefTheme();
         // The text is then adapted to the current theme: black backgrounds become transparent and
         // 13px fonts become 11pt in both spellings.
         String html = template.replace("background-color:black;", "background-color:transparent;");
		html = html.replace("font-size:13px","font-size:11pt");
		html = html.replace("font-size: 13px","font-size:11pt");
	    if(theme.equals("light")){
         html = html.replace("color:white;","color:black;");  // Text bei Light Mode schwarz
		// The non-greedy pattern removes a link rule such as "a { color:...}" up to its first
		// closing brace, so links take the surrounding text colour.
		html = html.replaceAll("a \\{ color:.*?\\}","");             // Link bei Light Mode wie Standard-Schriftfarbe
		} else {
		html = html.replace("color:white;","color:#bdbdbd;");  
		}

		return html;
	}

	/**
	 * Same colour substitutions as readAssetText but with 13pt fonts, and without the background
	 * and link changes.
	 */
	public static String replaceHelpstringCss(String template) {
		String html = template;
		String theme = getPrefTheme();
		html = html.replace("font-size:13px","font-size:13pt");
		html = html.replace("font-size: 13px","font-size:13pt");
		if(theme.equals("light")){
			html = html.replace("color:white;","color:black;");  // Text bei Light Mode schwarz
		} else {
			html = html.replace("color:white;","color:#bdbdbd;");  //grau im Dark Theme  
		}
		return html;
	}
	
	/**
	 * Only the six German umlauts and ß become HTML entities; all other characters pass through
	 * unchanged.
	 */
	public static String replaceUmlaute(String umlaute) {
	    String tmp = umlaute;
	    tmp = tmp.replace("ä", "&auml;");
	    tmp = tmp.replace("Ä", "&Auml;");
	    tmp = tmp.replace("ü", "&uuml;");
	    tmp = tmp.replace("Ü", "&Uuml;");
	    tmp = tmp.replace("ö", "&ouml;");
	    tmp = tmp.replace("Ö", "&Ouml;");
	    tmp = tmp.replace("ß", "&szlig;");
	    return tmp;
	}

	/**
	 * The four menu ids are distinct, so at most one branch sets the intent. MyApp.sync is cleared
	 * just before the activity starts. Returns false for other items or a null context, so the
	 * caller can go on handling the item itself.
	 */
	public static boolean handleCommonMenuItems(Context ctx, MenuItem item) {
		// Kommon Menüpunkte, die immer gleich sind, in allen Aktivitäten
		Intent intent = null;
		boolean returnCode = false;
		int itemid = item.getItemId();
		// About
		if(itemid == R.id.menu_verlauf_about) {
			 intent = new Intent(ctx,About.class);
		}
		// Verwaltung
		if(itemid == R.id.menu_verlauf_admin) {
			 intent = new Intent(ctx,Verwaltung.class);
		}
		// Einstellungen
		if(itemid == R.id.menu_verlauf_prefs) {
			 intent = new Intent(ctx,Einstellungen.class);
		}
		// Hilfe
		if(itemid == R.id.menu_verlauf_help) {
			intent = new Intent(ctx,HelpAssets.class);
			intent.putExtra("content", "help");  	// Default
		}
		
		if(ctx != null && intent != null) {
			MyApp.sync=false;
			ctx.startActivity(intent);
			returnCode=true;
		}
		
		return(returnCode);	 
	}

	/**
	 * Math.random() * 100 lies in [0, 100), so percent 30 yields true about 30 % of the time, 0
	 * never and 100 or more always.
	 */
	public static boolean getBooleanWithPossibility (int percent) {
		// Zufälliger Boolean Wert je nachdem, wie hoch die mögliche Wahrscheinlichkeit ist, dass der Wert true ist.
		double random = (Math.random() * 100);
		boolean status = random < percent;
		return status;
	}

	public static int getAppStartsFromPrefs() {
		int value = 0;
		SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
		value = prefs.getInt("app_starts", 0);
		return value;
	}

	public static void saveAppStartsToPrefs(int value) {
		SharedPreferences.Editor editor = Einstellungen.getPreferences(MyApp.getAppCtx()).edit();
		editor.putInt("app_starts", value);
		editor.commit();
	}

	/**
	 * An absent key returns 0, the same as a stored 0.
	 */
	public static int getIntvalueFromPrefs(String key) {
		int value = 0;
		SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
		value = prefs.getInt(key, 0);
		return value;
	}

	public static void saveIntvalueToPrefs(String key, int value) {
		SharedPreferences.Editor editor = Einstellungen.getPreferences(MyApp.getAppCtx()).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static boolean getPref(String key, boolean defaultval) {
		return Einstellungen.getPreferences(MyApp.getAppCtx()).getBoolean(key,defaultval);
	}

	public static int getPref(String key, int defaultval) {
		return Einstellungen.getPreferences(MyApp.getAppCtx()).getInt(key,defaultval);
	}

	public static long getPref(String key, long defaultval) {
		return Einstellungen.getPreferences(MyApp.getAppCtx()).getLong(key,defaultval);
	}

	public static String getPref(String key, String defaultval) {
		return Einstellungen.getPreferences(MyApp.getAppCtx()).getString(key,defaultval);
	}

	public static void saveBooleanvalueToPrefs(String key, boolean value) {
		SharedPreferences.Editor editor = Einstellungen.getPreferences(MyApp.getAppCtx()).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * apply writes to disk asynchronously and returns at once; the boolean, long and int variants
	 * below do the same.
	 */
	public static void savePref(String key, String value) {
		//non-UI Thread
		Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putString(key, value).apply();
	}

	/**
	 * sync_wait picks commit, which blocks until written, over the asynchronous apply.
	 */
	public static void savePref(String key, String value, boolean sync_wait) {

		SharedPreferences prefs = Einstellungen.getPreferences(MyApp.getAppCtx());
		if (sync_wait) {
			prefs.edit().putString(key, value).commit();
		} else {
			prefs.edit().putString(key, value).apply();
		}
	}

	public static void savePref(String key, boolean value) {
		//non-UI Thread
		Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putBoolean(key, value).apply();
	}

	public static void savePref(String key, long value) {
		//non-UI Thread
		Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putLong(key, value).apply();
	}

	public static void savePref(String key, int value) {
		//non-UI Thread
		Einstellungen.getPreferences(MyApp.getAppCtx()).edit().putInt(key, value).apply();
	}


	public static void flushWalInDB() {
        Datenbank db = new Datenbank(MyApp.getApp());
        SQLiteDatabase sd = db.getWritableDatabase();
        Cursor c = sd.rawQuery("PRAGMA wal_checkpoint(2)",null);
        while(c.moveToNext()) {
        }
        c.close();
        sd.close();
        db.close();

	}

	/**
	 * Because the loop keeps the last match, "eh_vol" returns 2, "eh_strom" returns 3 and an
	 * unknown key returns -1.
	 */
	public static int getSpritArtIndex(String sprit) {
		// Index-Nummer von gegebener Sprit-Art ermitteln (letzter Treffer)
		int index = -1;
		for(int i=0; i< sprit_eh.length; i++) {
			if(sprit_eh[i].equals(sprit)) {
				index=i;
			}
		}
		return index;
	}

    public static boolean isSpritArtInSelect(String sprit, String where) {
    	// Prüft ob die Spritart im where der DB vorkommt
	    String wherex = where + " AND "+ "sprit="+getSpritArtIndex(sprit);
	    Cursor c = DBZugriff.getCursor("verlauf", false,new String[]{"_id"}, wherex,null, null);
        boolean ehexists = c.moveToNext();
        c.close();
        return ehexists;
    }

	 /**
	  * The car's sprit column is used as a row index into car_sprit_auswahl; a car with no row
	  * gives false, and a value outside 0 to 5 would throw ArrayIndexOutOfBoundsException.
	  */
	 public static boolean isHybridCar(int id) {
	// Prüft ob car_id hybrid ist (> 1 Spritart)
		boolean hybrid = false;
			Cursor c = DBZugriff.getCursor("cars", false,new String[]{"sprit"}, "_id="+id,null, null);
		if (c.moveToFirst()) {
			int spritIndex = c.getInt(0);
			if (car_sprit_auswahl[spritIndex].length > 1) {
				hybrid = true;
			}
		}
		c.close();
		return hybrid;
	}
		/**
		 * The file name is bound as a query argument, and any matching fotos row gives true.
		 */
		public static boolean isFotoInDB(String filename) {
			Datenbank db = new Datenbank(MyApp.getApp());
			SQLiteDatabase sd = db.getWritableDatabase();
			Cursor c = sd.rawQuery("select _id from fotos where file_name=?", new String[]{filename});
			boolean isFotoInDB = c.moveToNext();
			c.close();
			sd.close();
			db.close();
			return isFotoInDB;
		}

	/**
	 * Returns null when no account email is stored, so callers must check for null before use. The
	 * drive.file scope limits access to files the app created or opened, and the credential acts
	 * for the stored account.
	 */
	public static DriveServiceHelper driveSignInWithEmail(Context context) {
		// Nur dann auf das Google-Laufwerk zugreifen, wenn eine Email hinterlegt ist.
		String driveSignInEmail = Helper.getPref("drive_signin_email",null);
		if (driveSignInEmail == null) return null;
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
		credential.setSelectedAccountName(driveSignInEmail);
		// Get a Drive client service.
		Drive googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(),
				credential)
				.setApplicationName("CarCostsComplete")
				.build();

		return new DriveServiceHelper(googleDriveService);
	}

	/**
	 * The counter is persisted and cycles 0, 1, ..., backup_warnings_max - 1, so true comes on
	 * every backup_warnings_max-th call. With max 3: 0 gives true and stores 1, 1 gives false and
	 * stores 2, 2 gives false and wraps to 0. With max 1 or less, every call returns true.
	 */
	public static boolean shouldRequestStoragePermission() {
		// true nur, wenn der Zähler bei 0 steht; Zähler läuft bis backup_warnings_max und beginnt dann wieder bei 0
		boolean requestStoragePermission = true;
		int warningCounter = Helper.getPref("backup_warning_counter",0);
		if (warningCounter != 0) requestStoragePermission = false;
		warningCounter++;
		if (warningCounter >= MyApp.backup_warnings_max) warningCounter = 0;
		Helper.savePref("backup_warning_counter",warningCounter);

		return requestStoragePermission;
	}

}
