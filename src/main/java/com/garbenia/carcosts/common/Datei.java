/*
 * Moves the app's data between its SQLite database carcosts.db, local storage and a user-chosen
 * Storage Access Framework tree: it exports the verlauf table as CSV, copies the database to and
 * from backups, copies photos and attachments, and prunes old backups. Almost every operation
 * branches on getSafDirAsString. The value "0" selects plain File paths from getBackupPath or
 * getPhotoPath; any other value is parsed as a tree URI and resolved through
 * getSafDirAsDocumentFile to <tree>/SAF_MAIN_DIR/<subdir>. restoreDatabase needs a strict order:
 * close the database, delete it, copy the backup over it, reload it, then reset bookkeeping
 * columns and preferences.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Datei {
    public static String dir = "carcosts";

    /**
     * Static CSV separators shared by the whole class; exportVerlauf overwrites both at the start
     * of each call, so after any export they hold that export's values rather than these initial
     * ones.
     */
    public static String colSeparator = ";";
    public static String decSeparator = ",";

    /**
     * Collects lookup maps from posten, cars and tankstellen, then writes a header row and one row
     * per verlauf entry (ordered by tsm) to the document at csvUri. Every field is wrapped in
     * double quotes and joined with csvSeparator. Returns true only when the writer closes without
     * an IOException. On an IOException it prints the stack trace and returns false.
     */
    public static boolean exportVerlauf(Uri csvUri, String csvSeparator, String csvDecSeparator) {
        Datei.decSeparator = csvDecSeparator;
        Datei.colSeparator = csvSeparator;

        // Only a German locale gets German headers; every other language falls back to English,
        // e.g. "fr" becomes "en". substring(0,2) assumes a language code of at least two
        // characters.
        String language = Locale.getDefault().getLanguage();
        language = language.substring(0,2).toLowerCase();
        if (! language.equals ("de")) language = "en";

        // Kategorie Anzeigen
        HashMap<Integer, String> hm_posten = new HashMap<>();
        // hm_kats maps a verlauf kat value to its group label, hm_katnrs maps it to the group
        // number written in the first column, and hm_posten maps it to the item name. Kat 0 and
        // kat -2 do not come from posten, so both are put in by hand.
        HashMap<Integer, String> hm_kats = new HashMap<>();
        HashMap<Integer, Integer> hm_katnrs = new HashMap<>();

        HashMap<Integer, String> hm_cars = new HashMap<>();
        HashMap<Integer, String> hm_tankstellen = new HashMap<>();

        // Kat 0 is a refuelling entry: it gets the katspinner_tanken label and group number 1.
        hm_kats.put(0, MyApp.getAppCtx().getString(R.string.katspinner_tanken));
        hm_katnrs.put(0, 1);

        Cursor cursor = DBZugriff.getCursor ("posten", false, new String[] {"_id", "name", "master_kat"}, "", "_id", null);
        while (cursor.moveToNext ()) {
            int _id = cursor.getInt(0);
            String name = cursor.getString(1);
            // master_kat is 1-based here: the label comes from index master_kat - 1 of
            // master_kat_anzeige, while the exported group number is master_kat + 1, which keeps 1
            // free for refuelling. Example: master_kat 3 gives the label at index 2 and group
            // number 4.
            String master_kat = MyApp.getAppCtx().getResources().getStringArray(R.array.master_kat_anzeige)[cursor.getInt(2) - 1];

            hm_posten.put(_id,name);
            hm_kats.put(_id,master_kat);
            hm_katnrs.put(_id,(cursor.getInt(2) + 1));
        }
        cursor.close ();

        // Kat -2 marks a note entry and is exported with group number 10.
        hm_kats.put(-2, MyApp.getAppCtx().getString(R.string.katspinner_notiz));
        hm_katnrs.put(-2, 10);

        cursor = DBZugriff.getCursor ("cars", false, new String[] {"_id", "carname"}, "", "_id", null);
        while (cursor.moveToNext ()) {
            int _id = cursor.getInt(0);
            String carname = cursor.getString(1);

            hm_cars.put(_id,carname);
        }
        cursor.close ();

        cursor = DBZugriff.getCursor ("tankstellen", false, new String[] {"_id", "name"}, "", "_id", null);
        while (cursor.moveToNext ()) {
            int _id = cursor.getInt(0);
            String name = cursor.getString(1);

            hm_tankstellen.put(_id,name);
        }
        cursor.close ();

        // try-with-resources closes the writer on every exit, so buffered rows reach the content
        // URI before the method returns true.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(MyApp.getAppCtx().getContentResolver().openOutputStream(csvUri)))) {

            StringBuilder stringBuilder = new StringBuilder();
            if (language.equals("de")) {
                stringBuilder.append("\"Postengruppe Nr." + "\"" + colSeparator);
                stringBuilder.append("\"Zeit" + "\"" + colSeparator);
                stringBuilder.append("\"Postengruppe" + "\"" + colSeparator);
                stringBuilder.append("\"Posten" + "\"" + colSeparator);
                stringBuilder.append("\"Auto" + "\"" + colSeparator);
                stringBuilder.append("\"Tacho" + "\"" + colSeparator);
                stringBuilder.append("\"Strecke" + "\"" + colSeparator);
                stringBuilder.append("\"Notiz" + "\"" + colSeparator);
                stringBuilder.append("\"Kosten" + "\"" + colSeparator);
                stringBuilder.append("\"Tankstelle" + "\"" + colSeparator);
                stringBuilder.append("\"Spritsorte" + "\"" + colSeparator);
                stringBuilder.append("\"Fuellmenge" + "\"" + colSeparator);
                stringBuilder.append("\"Teilfuellung" + "\"" + colSeparator);
                stringBuilder.append("\"Autobahn %" + "\"" + colSeparator);
                stringBuilder.append("\"Landstrasse %" + "\"" + colSeparator);
                stringBuilder.append("\"Stadt %" + "\"");
            } else {
                stringBuilder.append("\"Group No." + "\"" + colSeparator);
                stringBuilder.append("\"timestamp" + "\"" + colSeparator);
                stringBuilder.append("\"item group" + "\"" + colSeparator);
                stringBuilder.append("\"item type" + "\"" + colSeparator);
                stringBuilder.append("\"car" + "\"" + colSeparator);
                stringBuilder.append("\"odometer" + "\"" + colSeparator);
                stringBuilder.append("\"distance" + "\"" + colSeparator);
                stringBuilder.append("\"notes" + "\"" + colSeparator);
                stringBuilder.append("\"costs" + "\"" + colSeparator);
                stringBuilder.append("\"filling station" + "\"" + colSeparator);
                stringBuilder.append("\"fuel type" + "\"" + colSeparator);
                stringBuilder.append("\"filling quantity" + "\"" + colSeparator);
                stringBuilder.append("\"partial filling" + "\"" + colSeparator);
                stringBuilder.append("\"freeway %" + "\"" + colSeparator);
                stringBuilder.append("\"country road %" + "\"" + colSeparator);
                stringBuilder.append("\"city %" + "\"");
            }
            bw.write(stringBuilder.toString() + "\n");
            // All columns are selected, so each value below is read by name through
            // getColumnIndex; the rows come out ordered by tsm.
            cursor = DBZugriff.getCursor ("verlauf", false, new String[] {"*"}, "", "tsm", null);
            while (cursor.moveToNext ()) {
                stringBuilder = new StringBuilder();

                // Double quotes inside a note become single quotes, and both real line breaks and
                // the "<_nl_>" marker become "; ". This keeps each note inside its quoted field
                // and on one CSV line.
                String notiz = cursor.getString(cursor.getColumnIndex("notiz")).replace ("\"", "'").replace ("\n", "; ").replace("<_nl_>", "; ");
                int katnr = cursor.getInt (cursor.getColumnIndex("kat"));
                String kat = MyApp.getAppCtx().getString(R.string.betankung);

                // Group label and number are looked up by the raw kat value; kat 0 and kat -2
                // resolve to the entries added by hand before the posten loop.
                String master_kat = hm_kats.get (cursor.getInt (cursor.getColumnIndex("kat")));
                int master_katnr = hm_katnrs.get(cursor.getInt (cursor.getColumnIndex("kat")));

                // The item text defaults to the refuelling string; a positive kat is replaced by
                // the posten name and -2 by the note label.
                if (katnr > 0) {
                    kat = hm_posten.get(cursor.getInt (cursor.getColumnIndex("kat")));
                }
                if (katnr == -2) {
                    kat = MyApp.getAppCtx().getString(R.string.katspinner_notiz);
                }

                String autoname = hm_cars.get(cursor.getInt(cursor.getColumnIndex("car")));
                // Car id 0 is exported as the "all cars" label instead of a name from the cars
                // table.
                if (cursor.getInt(cursor.getColumnIndex("car")) == 0) {
                    autoname = MyApp.getAppCtx().getString(R.string.carspinner_all);
                }

                // A station name is looked up only for a positive id; otherwise the field is "-".
                String tankstelle = "-";
                int tankstelleId = cursor.getInt (cursor.getColumnIndex("tankstelle"));
                if (tankstelleId > 0) {
                    tankstelle = hm_tankstellen.get(cursor.getInt (cursor.getColumnIndex("tankstelle")));
                }

                String sprit = "-";
                // Fuel type is filled only for refuelling rows (kat 0). The sprit value indexes
                // spritart_anzeige directly, so it is 0-based, unlike master_kat.
                if (katnr == 0) {
                    sprit = MyApp.getAppCtx().getResources().getStringArray(R.array.spritart_anzeige)[cursor.getInt(cursor.getColumnIndex("sprit"))];
                }

                // Quantity and costs use two decimals, odometer and distance use one. The decimal
                // mark produced here is handled in the next step.
                String vol0 = Werte.DoubleToString(cursor.getDouble(cursor.getColumnIndex("vol0")), "0.00");
                String kosten = Werte.DoubleToString(cursor.getDouble(cursor.getColumnIndex("kosten")), "0.00");
                String tacho = Werte.DoubleToString(cursor.getDouble(cursor.getColumnIndex("tacho")), "0.0");
                String dist = Werte.DoubleToString(cursor.getDouble(cursor.getColumnIndex("entfernung0")), "0.0");

                // The decimal mark is detected from vol0 alone and then replaced in all four
                // values by decSeparator. Example: with decSeparator ",", "42.50" becomes "42,50"
                // and "12345.0" becomes "12345,0". If vol0 has no ".", any "," in each value is
                // replaced instead.
                if (vol0.contains(".")) {
                    vol0 = vol0.replace(".", decSeparator);
                    kosten = kosten.replace(".", decSeparator);
                    tacho = tacho.replace(".", decSeparator);
                    dist = dist.replace(".", decSeparator);
                } else {
                    vol0 = vol0.replace(",", decSeparator);
                    kosten = kosten.replace(",", decSeparator);
                    tacho = tacho.replace(",", decSeparator);
                    dist = dist.replace(",", decSeparator);
                }

                // Field order must match the header order above, because the header is written
                // once and never checked against the rows.
                stringBuilder.append("\"" + master_katnr + "\"" + colSeparator);
                stringBuilder.append("\"" + cursor.getString(cursor.getColumnIndex("ts")) + "\"" + colSeparator);
                stringBuilder.append("\"" + master_kat + "\"" + colSeparator);
                stringBuilder.append("\"" + kat + "\"" + colSeparator);
                stringBuilder.append("\"" + autoname + "\"" + colSeparator);
                stringBuilder.append("\"" + tacho + "\"" + colSeparator);
                stringBuilder.append("\"" + dist + "\"" + colSeparator);
                stringBuilder.append("\"" + notiz + "\"" + colSeparator);
                stringBuilder.append("\"" + kosten + "\"" + colSeparator);
                stringBuilder.append("\"" + tankstelle + "\"" + colSeparator);
                stringBuilder.append("\"" + sprit + "\"" + colSeparator);
                stringBuilder.append("\"" + vol0 + "\"" + colSeparator);
                // Partial-fill flag and the three road-share percentages are written as plain
                // integers, without decimal handling.
                stringBuilder.append("\"" + cursor.getInt(cursor.getColumnIndex("teilbetankung")) + "\"" + colSeparator);
                stringBuilder.append("\"" + cursor.getInt(cursor.getColumnIndex("autobahn")) + "\"" + colSeparator);
                stringBuilder.append("\"" + cursor.getInt(cursor.getColumnIndex("landstrasse")) + "\"" + colSeparator);
                stringBuilder.append("\"" + cursor.getInt(cursor.getColumnIndex("stadt")) + "\"");

                bw.write(stringBuilder.toString() + "\n");
            }
            cursor.close ();
        } catch (IOException e) {
            e.printStackTrace();
            cursor.close ();
            return false;
        }
        return true;
    }

    /**
     * True only when primary shared external storage reports MEDIA_MOUNTED.
     */
    public static boolean isSdPresent () {
        return Environment.getExternalStorageState ().equals (Environment.MEDIA_MOUNTED);
    }

    /**
     * Asks for the state of the storage volume that holds pathToCheck. A path outside external
     * storage reports MEDIA_UNKNOWN, so the result is false.
     */
    public static boolean isPathPresent (String pathToCheck) {
        File file = new File(pathToCheck);
        return Environment.getExternalStorageState (file).equals (Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns 0 on success or a MyApp error code. Without a SAF tree, the backup path's volume
     * must be mounted, and carcosts.db is copied to getBackupPath()/filename, replacing any file
     * of that name. With a SAF tree, the copy goes to SAF_BACKUP_DIR. There ret starts as
     * errSafDirPerm and becomes 0 only after the copy finishes, so an unreachable directory or any
     * exception reports that code.
     */
    public static int backupDatabase (String filename) {
        int ret = 0;
        String safDirString = getSafDirAsString ();

        if (safDirString.equals("0")) {
            if (! isPathPresent (Datei.getBackupPath ()))
                return MyApp.errSdNotPresent;

            try {
                // The raw database file is copied byte by byte, so Helper.flushWalInDB runs before
                // the copy starts.
                Helper.flushWalInDB ();
                String dbPath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();

                File backupdir = new File (Datei.getBackupPath ());
                // Below Android 11 (API 30) the directory is created here; getBackupPath also
                // creates it on those versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    backupdir.mkdirs ();

                File backupFile = null;
                backupFile = new File (backupdir, filename);

                try (InputStream myInput = new FileInputStream (dbPath); OutputStream myOutput = new FileOutputStream (backupFile)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // A FileInputStream read into a 1024-byte buffer returns 0 only for an empty
                    // buffer, so ending on "> 0" still copies to end of file.
                    while ((length = myInput.read (buffer)) > 0)
                        myOutput.write (buffer, 0, length);

                    myOutput.flush ();
                }
            } catch (Exception e) {
                Log.w ("cc", "exception beim Schreiben:" + e);
                // On failure the exception text is stored in MyApp.exceptionErrorText next to the
                // returned error code.
                ret = MyApp.errPrintException;
                MyApp.exceptionErrorText = e.toString ();
            }
        } else {
            ret = MyApp.errSafDirPerm;
            DocumentFile backupDirFd = getSafDirAsDocumentFile(safDirString, MyApp.SAF_BACKUP_DIR, true);
            if (backupDirFd != null) {
                try {
                    // delete old file first
                    DocumentFile oldFile = backupDirFd.findFile(filename);
                    if (oldFile != null)
                        oldFile.delete();

                    // create new file
                    DocumentFile childFileDocFd = backupDirFd.createFile(MyApp.MIMETYPE_BACKUP, filename);

                    // write database to file
                    Helper.flushWalInDB();
                    String dbPath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();

                    try (InputStream myInput = new FileInputStream(dbPath);
                         OutputStream myOutput = MyApp.getAppCtx().getContentResolver().openOutputStream(childFileDocFd.getUri())) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = myInput.read(buffer)) != -1)
                            myOutput.write(buffer, 0, length);

                        myOutput.flush();
                    }

                    // Reached only after both streams have closed without an exception.
                    ret = 0;
                } catch (FileNotFoundException e) {
                    Log.e("SAF BACKUP ERROR", "" + e.toString());
                } catch (Exception e) {
                    Log.e("SAF BACKUP ERROR", "" + e.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Copies carcosts.db into an already existing document at newDocUri. Returns 0 on success and
     * errUnknown on any failure. A null URI returns errUnknown without reading or writing
     * anything.
     */
    public static int writeDBToNewDocumentFile (Uri newDocUri) {
        int ret = MyApp.errUnknown;

        if (newDocUri != null) {
            try {
                Helper.flushWalInDB();
                String dbPath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();

                try (InputStream myInput = new FileInputStream(dbPath);
                     OutputStream myOutput = MyApp.getAppCtx().getContentResolver().openOutputStream(newDocUri)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) != -1)
                        myOutput.write(buffer, 0, length);

                    myOutput.flush();
                }

                ret = 0;
            } catch (FileNotFoundException e) {
                ret = MyApp.errUnknown;
                Log.e("SAF BACKUP ERROR", "" + e.toString());
            } catch (Exception e) {
                ret = MyApp.errUnknown;
                Log.e("SAF BACKUP ERROR", "" + e.toString());
            }
        }
        return ret;
    }

    /**
     * Opens dbPath read-only and counts sqlite_master entries named 'posten'. The result is false
     * when SQLite cannot open the file (SQLiteException) or when the count is 0. Example: a backup
     * made by this app contains posten, so the count is 1 and the result is true; an empty SQLite
     * file gives 0 and false. If the count query returns no row, the result stays true.
     */
    public static boolean isValidDatabase (String dbPath) {
        boolean ret = false;
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase (dbPath, null, SQLiteDatabase.OPEN_READONLY);

            Cursor c = db.query (false, "sqlite_master", new String[] {"count()"}, "name='posten'", null , null, null, "", "");

            ret = true;
            if ((c.moveToFirst()) && (c.getInt (0) == 0)) ret = false;

            c.close ();
        } catch (SQLiteException e) {
        } finally {
            // The handle is closed in finally, so a file rejected with an exception is not left
            // open.
            if (db != null)
                db.close ();
        }

        return ret;
    }

    /**
     * backupFile is a bare file name. TEMP_DB_NAME and ATTACHED_DB_NAME are read from the app's
     * files dir; every other name is read from the backup path. Only TEMP_DB_NAME skips the
     * mounted-storage check. Returns 0 when the copy, reload, column resets and preference change
     * all succeed, and errUnknown otherwise.
     */
    public static int restoreDatabase(String backupFile) {
        String backupDir = getBackupPath();
        if ((! backupFile.equals(MyApp.TEMP_DB_NAME)) && (! isPathPresent(backupDir)))
            return MyApp.errSdNotPresent;

        int ret = MyApp.errUnknown;
        try {
            String inFileName = "";
            String dbPath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();
            if ((backupFile.equals(MyApp.TEMP_DB_NAME)) || (backupFile.equals(MyApp.ATTACHED_DB_NAME))) {
                inFileName = MyApp.getAppCtx().getFilesDir() + "/" + backupFile;
            } else {
                inFileName = backupDir + backupFile;
            }

            DBZugriff dbZugriff = new DBZugriff(MyApp.getAppCtx());
            // The backup is opened before the live database is touched. A missing file therefore
            // throws FileNotFoundException here and leaves carcosts.db untouched.
            try (InputStream myInput = new FileInputStream(inFileName)) {
                // The open connection is closed before the file is deleted and overwritten.
                // deleteDatabase also removes the journal, -wal and -shm companions, so no stale
                // write-ahead data is applied to the restored file.
                dbZugriff.closeDatabase();
                MyApp.appCtx.deleteDatabase("carcosts.db");
                try (OutputStream myOutput = new FileOutputStream(dbPath)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }

                    myOutput.flush();
                }
            }

            // ret is set to 0 here, but any exception from the updates below is caught and turns
            // it back into errUnknown.
            dbZugriff.reloadDatabase();
            ret = 0;

            Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
            SQLiteDatabase db = datenbank.getWritableDatabase();
            // After a restore, sync state is reset: last_sync and plh0 in sync are set to 0, and
            // in each data table both plh0 and plh1 are set to the row's own _id.
            String sql = "update sync set last_sync=0,plh0=0";
            db.execSQL(sql);
            sql = "update verlauf set plh0=_id,plh1=_id";
            db.execSQL(sql);
            sql = "update cars set plh0=_id,plh1=_id";
            db.execSQL(sql);
            sql = "update posten set plh0=_id,plh1=_id";
            db.execSQL(sql);
            sql = "update tankstellen set plh0=_id,plh1=_id";
            db.execSQL(sql);
            sql = "update alarms set plh0=_id,plh1=_id";
            db.execSQL(sql);
            sql = "update reminders set plh0=_id,plh1=_id";
            db.execSQL(sql);
            db.close();
            datenbank.close();

            // Sync is switched off in the default preferences file (package name + "_preferences",
            // MODE_PRIVATE). commit writes synchronously, so the setting is stored before the
            // method returns.
            SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("syncMode", "off");
            editor.commit();

            // The selected car is reset to 0 and stored through Helper.saveStdCar, so no car id
            // from the previous database stays selected.
            MyApp.selectedCarId = 0;
            Helper.saveStdCar();

            // The temporary copy is deleted only after a restore with no exception; on failure it
            // stays in the files dir.
            if (backupFile.equals(MyApp.TEMP_DB_NAME)) {
                File fd = new File(inFileName);
                fd.delete();
            }
        } catch (Exception e) {
            ret = MyApp.errUnknown;
        }
        return ret;
    }

    /**
     * Uploads through the helper returned by Helper.driveSignInWithEmail. Nothing happens when
     * sign-in returns null or when verlauf has fewer than 2 rows, e.g. 1 row means no upload.
     */
    private static void gdrive_backup() {
        // Backup to Google Drive
        DriveServiceHelper driveHelper = Helper.driveSignInWithEmail(MyApp.getAppCtx());
        if (driveHelper != null) {
            boolean uploadDatabase = true;
            Cursor c = DBZugriff.getCursorRaw("select count(_id) from verlauf");
            if (c.moveToFirst()) {
                if (c.getInt(0) < 2) {
                    uploadDatabase = false;
                    Log.w("GDRIVE", "Weniger als 2 Einträge => kein Backup!");
                }
            }
            c.close();
            if (uploadDatabase)
                driveHelper.uploadData();
        }
    }

    /**
     * Without a SAF tree, existence is tested by opening a FileReader on getBackupPath()/filename;
     * a FileNotFoundException means the file is absent. With a tree, the check is delegated to
     * safFileExists in SAF_BACKUP_DIR.
     */
    public static boolean testFileExists (String filename) {
        boolean ret = false;

        if (getSafDirAsString().equals("0")) {
            try {
                File backupDirFd = new File(Datei.getBackupPath());
                if (backupDirFd.canWrite()) {
                    try {
                        File file = new File(backupDirFd, filename);
                        FileReader reader = new FileReader(file);
                        reader.close();

                        ret = true;
                    } catch (FileNotFoundException fntExcp) {
                        ret = false;
                    }
                } else {
                    ret = true;
                }
            } catch (IOException e) {
                ret = false;
            }
        } else {
            ret = safFileExists(filename, MyApp.SAF_BACKUP_DIR);
        }
        return ret;
    }

    /**
     * Walks <tree>/SAF_MAIN_DIR/subdir/filename without creating anything. A missing or
     * non-existent level at any step gives false.
     */
    public static boolean safFileExists (String filename, String subdir) {
        boolean fileExists = false;

        Uri safUri = Uri.parse(getSafDirAsString ());
        DocumentFile pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), safUri);
        if ((pickedDir != null) && (pickedDir.exists())) {
            DocumentFile mainDirFd = pickedDir.findFile(MyApp.SAF_MAIN_DIR);
            if ((mainDirFd != null) && (mainDirFd.exists())) {
                DocumentFile subDirFd = mainDirFd.findFile (subdir);
                if ((subDirFd != null) && (subDirFd.exists())) {
                    DocumentFile childFileFd = subDirFd.findFile (filename);
                    if ((childFileFd != null) && (childFileFd.exists())) {
                        fileExists = true;
                    }
                }
            }
        }
        return fileExists;
    }

    /**
     * On Android 11 and later this creates nothing. Below that, the directory is made as a side
     * effect of getBackupPath.
     */
    public static void createBackupDir () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // getBackupPath creates the directory
            Datei.getBackupPath();
        }
    }

    /**
     * Copies the content at contentUri into the app's files dir as newFileName. FileOutputStream
     * replaces any existing file of that name.
     */
    public static boolean saveAttachmentFromUriToFilesDir (Uri contentUri, String newFileName) {
        boolean ret = false;

        try {
            File newFile = new File(MyApp.getAppCtx().getFilesDir(), newFileName);
            OutputStream myOutput = new FileOutputStream(newFile);

            InputStream myInput = MyApp.getAppCtx().getContentResolver().openInputStream(contentUri);

            int length;
            byte[] buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            ret = true;
        }
        return ret;
    }

    /**
     * Copies the local file at sourceFile into the app's files dir as targetFileName, replacing
     * any file of that name.
     */
    public static boolean copyFileToFilesDir (String sourceFile, String targetFileName) {
        boolean ret = false;

        try {
            File newFile = new File(MyApp.getAppCtx().getFilesDir(), targetFileName);
            OutputStream myOutput = new FileOutputStream(newFile);

            InputStream myInput = new FileInputStream(sourceFile);
            int length;
            byte[] buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            ret = true;
        }
        return ret;
    }

    public static boolean copyFileFromContentResolver (Uri contentUri, String backupDocName) {
        boolean ret = false;

        try {
            // With MODE_PRIVATE an existing file of that name in the app's files dir is
            // replaced. True is returned only after the full copy.
            FileOutputStream myOutput = MyApp.getAppCtx().openFileOutput (backupDocName, Context.MODE_PRIVATE);

            InputStream myInput = MyApp.getAppCtx().getContentResolver().openInputStream(contentUri);
            int length;
            byte[] buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
            ret = true;
        } catch (Exception e) {
            Log.e("Copy", "error:" + e);
        }
        return ret;
    }

    /**
     * Without a SAF tree, writes to getPhotoPath()/toFileName and returns false on any exception.
     * With a tree, an existing same-named document in SAF_PHOTO_DIR is deleted, a new one is
     * created with contentType, and the content is copied into it; exceptions there are only
     * printed.
     */
    public static boolean copyFileFromContentResolverToFotoDir (Uri contentUri, String toFileName, String contentType) {
        String photoDirString = getSafDirAsString ();

        if (photoDirString.equals("0")) {
            try {
                File dirFd = new File(Datei.getPhotoPath ());
                // Below Android 11 the photo directory is created explicitly before the file is
                // opened.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    dirFd.mkdirs ();

                File photoFile = new File (dirFd, toFileName);
                OutputStream myOutput = new FileOutputStream (photoFile);

                InputStream myInput = MyApp.getAppCtx().getContentResolver().openInputStream(contentUri);
                int length;
                byte[] buffer = new byte[1024];
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
                myOutput.close();
                myInput.close();
            } catch (Exception e) {
                Log.e("Copy", "error:" + e);
                return false;
            }
        } else {
            DocumentFile safPhotoDirFd = getSafDirAsDocumentFile(photoDirString, MyApp.SAF_PHOTO_DIR, true);
            if (safPhotoDirFd != null) {
                try {
                    // delete old file first
                    DocumentFile oldFile = safPhotoDirFd.findFile(toFileName);
                    if (oldFile != null) {
                        oldFile.delete();
                    }

                    // create new file
                    DocumentFile childFileDocFd = safPhotoDirFd.createFile(contentType, toFileName);
                    // createFile may return null, e.g. when the provider refuses it; then nothing
                    // is copied.
                    if (childFileDocFd != null) {
                        OutputStream myOutput = MyApp.getAppCtx().getContentResolver().openOutputStream(childFileDocFd.getUri());
                        InputStream myInput = MyApp.getAppCtx().getContentResolver().openInputStream(contentUri);
                        int length;
                        byte[] buffer = new byte[1024];
                        while ((length = myInput.read(buffer)) != -1) {
                            myOutput.write(buffer, 0, length);
                        }

                        myInput.close();
                        myOutput.flush();
                        myOutput.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Copies the local file fromDir/fromFilename into <tree>/SAF_MAIN_DIR/safSubdir, creating
     * missing directories. An existing document of that name is replaced only when
     * overwriteIfExists is true; otherwise it is left alone. Returns null on success or skip, and
     * otherwise an error message.
     */
    public static String copyFileToSAF (String fromDir, String fromFilename, Uri safDirUri, String safSubdir, String contentType, boolean overwriteIfExists) {
        String ret = null;
        DocumentFile safSubdirFd = getSafDirAsDocumentFile(safDirUri.toString (), safSubdir, true);
        if (safSubdirFd != null) {
            try {
                // find or create a new childFileDocFd
                boolean doCopy = false;
                DocumentFile childFileDocFd = safSubdirFd.findFile(fromFilename);
                if (childFileDocFd != null) {
                    if (overwriteIfExists == true) {
                        doCopy = true;
                    }
                } else {
                    doCopy = true;
                }

                // copy file
                if (doCopy) {
                    // delete old file first
                    if (childFileDocFd != null) {
                        childFileDocFd.delete();
                    }

                    // Add "/" at the end of "fromDir"
                    if (! fromDir.endsWith("/")) fromDir = fromDir + "/";

                    // create new file
                    childFileDocFd = safSubdirFd.createFile(contentType, fromFilename);
                    OutputStream myOutput = MyApp.getAppCtx().getContentResolver().openOutputStream(childFileDocFd.getUri());

                    InputStream myInput = new FileInputStream(fromDir + fromFilename);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) != -1) {
                        myOutput.write(buffer, 0, length);
                    }

                    myInput.close();
                    myOutput.flush();
                    myOutput.close();
                }
            } catch (FileNotFoundException fileExcp) {
                ret = fileExcp.getMessage ();
            } catch (Exception e) {
                ret = e.getMessage ();
            }
        } else {
            ret = "Error accessing destination directory " + safSubdir;
        }
        return ret;
    }

    /**
     * Copies each document whose name ends in fileSuffix from <old tree>/SAF_MAIN_DIR/safSubdir to
     * the same subdir in the new tree. The destination is created if needed; the source is not.
     * Per-file failures are only logged, so errMsg is non-null only when a directory cannot be
     * reached.
     */
    public static String copyFilesFromOldSAFToNewSAF (Uri safDirUriOld, Uri safDirUriNew, String safSubdir, String contentType, String fileSuffix) {
        String errMsg = null;
        DocumentFile safSrcDirFd = Datei.getSafDirAsDocumentFile(safDirUriOld.toString (), safSubdir, false);

        if (safSrcDirFd != null) {
            DocumentFile safDestDirFd = Datei.getSafDirAsDocumentFile(safDirUriNew.toString(), safSubdir, true);
            if (safDestDirFd != null) {
                // copy all matching files to the new URI
                for (DocumentFile dbItemFd : safSrcDirFd.listFiles()) {
                    String fileName = dbItemFd.getName();
                    // Only names ending in fileSuffix are copied. An existing destination file is
                    // replaced for MIMETYPE_BACKUP and kept for every other type.
                    if ((fileName != null) && (fileName.endsWith(fileSuffix))) {
                        try {
                            // find or create a new childFileDocFd
                            DocumentFile existingDestFile = safDestDirFd.findFile(fileName);
                            if (existingDestFile != null) {
                                // if file exists and is a database, delete old file, otherwise skip it
                                if (contentType.equals(MyApp.MIMETYPE_BACKUP)) {
                                    existingDestFile.delete();
                                } else {
                                    continue;
                                }
                            }

                            // create new file
                            DocumentFile childFileDocFd = safDestDirFd.createFile(contentType, fileName);
                            if (childFileDocFd != null) {
                                OutputStream myOutput = MyApp.getAppCtx().getContentResolver().openOutputStream(childFileDocFd.getUri());

                                InputStream myInput = MyApp.getAppCtx().getContentResolver().openInputStream(dbItemFd.getUri());
                                if (myInput != null && myOutput != null) {
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = myInput.read(buffer)) > 0) {
                                        myOutput.write(buffer, 0, length);
                                    }

                                    myOutput.flush();
                                    myOutput.close();
                                    myInput.close();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("COPY ERROR", "Error copying " + fileName + ": " + e);
                        }
                    }
                }
            } else {
                errMsg = "Error accessing dest dir";
            }
        } else {
            // A subfolder missing from a reachable old tree leaves nothing to copy for this step
            DocumentFile oldTree = DocumentFile.fromTreeUri(MyApp.getAppCtx(), safDirUriOld);
            if ((oldTree == null) || !oldTree.isDirectory())
                errMsg = "Error accessing source dir";
        }
        return errMsg;
    }

    /**
     * Copies suffix-matching documents from <tree>/safSrcDirNextChild into
     * <tree>/SAF_MAIN_DIR/safSrcDirNextChild within the same tree, and leaves the source documents
     * in place. The source directory is created if it is missing, so a missing source gives an
     * empty listing and no copies. A per-file failure sets "Copy error", but the loop carries on
     * with the remaining files.
     */
    public static String moveDirInSAF (Uri toDirUri, String safSrcDirNextChild, String contentType, String fileSuffix) {
        String errMsg = null;
        // source: child dir directly below the SAF root,
        // destination: dir of the same name below MyApp.SAF_MAIN_DIR
        DocumentFile safSrcDirDocFd = Datei.getSafRootNextChildDirAsDocumentFile(toDirUri.toString(), safSrcDirNextChild, true);
        if (safSrcDirDocFd != null) {
            DocumentFile safDestDirFd = Datei.getSafDirAsDocumentFile(toDirUri.toString(), safSrcDirNextChild, true);
            if (safDestDirFd != null) {
                // copy all matching files to the destination dir
                for (DocumentFile pdfItemFd : safSrcDirDocFd.listFiles()) {
                    String pdfFileName = pdfItemFd.getName();
                    if ((pdfFileName != null) && (pdfFileName.endsWith(fileSuffix))) {
                        try {
                            // find or create a new childFileDocFd
                            DocumentFile existingDestPdfFile = safDestDirFd.findFile(pdfFileName);
                            // Same replace rule as copyFilesFromOldSAFToNewSAF: a backup of the
                            // same name is replaced, and any other type that already exists is
                            // skipped.
                            if (existingDestPdfFile != null) {
                                // if file exists and is a database, delete old file, otherwise skip it
                                if (contentType.equals(MyApp.MIMETYPE_BACKUP)) {
                                    existingDestPdfFile.delete();
                                } else {
                                    continue;
                                }
                            }

                            // create new file
                            DocumentFile childFileDocFd = safDestDirFd.createFile(contentType, pdfFileName);
                            if (childFileDocFd != null) {
                                OutputStream myOutput = MyApp.getAppCtx().getContentResolver().openOutputStream(childFileDocFd.getUri());

                                InputStream myInput = MyApp.getAppCtx().getContentResolver().openInputStream(pdfItemFd.getUri());
                                if (myInput != null && myOutput != null) {
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = myInput.read(buffer)) > 0) {
                                        myOutput.write(buffer, 0, length);
                                    }

                                    myOutput.flush();
                                    myOutput.close();
                                    myInput.close();
                                }
                            }
                        } catch (Exception e) {
                            errMsg = "Copy error";
                            Log.e ("COPY ERROR", "Error copying " + pdfFileName + ": " + e);
                        }
                    }
                }
            } else {
                errMsg = "Error accessing dest dir";
            }
        } else {
            errMsg = "Error accessing source dir";
        }
        return errMsg;
    }

    /**
     * Keeps the saveFileCnt newest backups, judged by lastModified among names starting with
     * BACKUP_PREFIX and ending in ".db", and deletes the rest. Example: 8 matching files sorted
     * newest first lose indices 5, 6 and 7. The local branch only lists a writable directory; if
     * listing fails, files stays null and nothing is deleted.
     */
    public static void deleteBackups () {
        int saveFileCnt = 5; // This number of newest files will not be deleted
        String backupPrefix = MyApp.BACKUP_PREFIX;
        String safDirString = getSafDirAsString ();

        if (safDirString.equals ("0")) {
            File backupDir = null;
            File[] files = null;

            try {
                backupDir = new File(Datei.getBackupPath());
                if (backupDir.canWrite()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                        backupDir.mkdirs();

                    files = backupDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".db") && filename.startsWith(backupPrefix);
                        }
                    });
                    // Sorts newest first by comparing o2 to o1, so the first saveFileCnt entries
                    // are the ones kept.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                        }
                    });
                }
            } catch (Exception e) {}

            if ((files != null) && (files.length > saveFileCnt)) {
                for (int i = saveFileCnt; i < files.length; i++) {
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The SAF branch passes createDir false, so a missing backup folder means there is
            // nothing to delete.
            DocumentFile backupDirDocFile = getSafDirAsDocumentFile (safDirString, MyApp.SAF_BACKUP_DIR, false);
            if (backupDirDocFile != null) {
                DocumentFile[] dbItemsFd = backupDirDocFile.listFiles();

                ArrayList<DocumentFile> finalDbFileList = new ArrayList<>();

                for (DocumentFile dbItemFd : dbItemsFd) {
                    String fileName = dbItemFd.getName ();
                    if (fileName != null) {
                        if (fileName.endsWith (".db") && fileName.startsWith (backupPrefix)) {
                            finalDbFileList.add(dbItemFd);
                        }
                    }
                }

                DocumentFile[] filesBackup = finalDbFileList.toArray(new DocumentFile[0]);
                Arrays.sort(filesBackup, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile o1, DocumentFile o2) {
                        // Same newest-first order as the local branch, here using Long.compare on
                        // the document timestamps.
                        return Long.compare(o2.lastModified(), o1.lastModified());
                    }
                });

                if ((filesBackup != null) && (filesBackup.length > saveFileCnt)) {
                    for (int i = saveFileCnt; i < filesBackup.length; i++) {
                        try {
                            filesBackup[i].delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans only the local backup path, never a SAF tree, and returns the largest integer found as
     * the second "-"-separated part of a matching name. Example: a second part "12" yields 12,
     * while "12.db" fails parseInt and is skipped. Returns 1 when nothing parses or every value is
     * 0 or less.
     */
    public static int getLastBackupId () {
        String backupPrefix = MyApp.BACKUP_PREFIX;
        File backupDir = null;
        File[] files = null;

        try {
            backupDir = new File(Datei.getBackupPath ());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                backupDir.mkdirs ();
            files = backupDir.listFiles (new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".db") && filename.startsWith(backupPrefix);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        int maxId = 0;
        if (files != null) {
            for (int i=0;i<files.length;i++) {
                String[] idx = files[i].getName ().split("-");
                if (idx != null && idx.length > 1) {
                    try {
                        int id = Integer.parseInt (idx[1]);
                        if (id > maxId) maxId = id;
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }

        if (maxId <= 0)  maxId = 1;
        return maxId;
    }

    // returns name of the most recently modified backup file in backup dir
    public static String getLastBackup () {
        String backupPrefix = MyApp.BACKUP_PREFIX;
        File backupDir = null;
        File[] files  = null;

        try {
            backupDir = new File(Datei.getBackupPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                backupDir.mkdirs();

            files = backupDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".db") && filename.startsWith(backupPrefix);
                }
            });
            // Sorted newest first, so index 0 is the latest. An empty string means no match or a
            // failed listing; only the local backup path is searched.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
            });
        } catch (Exception e) {}

        if (files != null && files.length > 0) {
            return files[0].getName ();
        }
        return "";
    }

    /**
     * The argument is read as a file path when no SAF tree is set and as a single-document URI
     * otherwise. In SAF mode only an existing file document is deleted; a directory or missing
     * document returns false.
     */
    public static boolean deleteFile(String pathOrUri) {
        boolean ret = false;

        if (getSafDirAsString ().equals ("0")) {
            ret = new File(pathOrUri).delete();
        } else {
            DocumentFile sourceFd = DocumentFile.fromSingleUri(MyApp.getAppCtx(), Uri.parse(pathOrUri));
            if ((sourceFd != null) && (sourceFd.exists()) && (sourceFd.isFile())) {
                ret = sourceFd.delete();
            }
        }
        return ret;
    }

    /**
     * Turns a storage path into a display string. "primary:" becomes the internal-storage label
     * plus "/", and "/storage/emulated/0" becomes that label. Otherwise the text up to the first
     * ":" is replaced by the external label plus "/", e.g. "ABCD-EF01:Backups" becomes
     * "<external>/Backups". A path with no ":" is left unchanged, because pathItems[0] + ":" is
     * not found in it.
     */
    public static String formatStoragePath (String systemPath) {
        if (systemPath != null) {
            if (systemPath.contains ("primary:"))
                systemPath = systemPath.replace("primary:", MyApp.getAppCtx().getString (R.string.admin_storage_internal) + "/");
            else if (systemPath.contains("/storage/emulated/0"))
                systemPath = systemPath.replace("/storage/emulated/0", MyApp.getAppCtx().getString(R.string.admin_storage_internal));
            else {
                String[] pathItems = systemPath.split(":");
                if (pathItems.length > 0) {
                    systemPath = systemPath.replace (pathItems[0] + ":", MyApp.getAppCtx().getString(R.string.admin_storage_external) + "/");
                }
            }
        }
        return systemPath;
    }

    /**
     * The root is the app-specific external files dir, unless the stdDataDir preference is
     * "external" or that dir is unavailable; then the root of shared external storage is used.
     * MyApp.backupDir is appended as is. Below Android 11 the directory is created on every call.
     */
    public static String getBackupPath() {
        String root = null;
        File extFilesDir = MyApp.getAppCtx().getExternalFilesDir (null);
        if (extFilesDir != null) {
            root = extFilesDir.getAbsolutePath();
        }

        if ((Datei.isStdDataDirExternal()) || (root == null)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        String ret = root + MyApp.backupDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            new File(ret).mkdirs();
        return ret;
    }

    /**
     * Same root choice as getBackupPath, with MyApp.rootDir and "photos/" appended; the result
     * ends in "/", so callers append a bare file name.
     */
    public static String getPhotoPath() {
        String root = null;
        String ret = null;

        File extFilesDir = MyApp.getAppCtx().getExternalFilesDir (null);
        if (extFilesDir != null) {
            root = extFilesDir.getAbsolutePath();
        }

        if ((Datei.isStdDataDirExternal()) || (root == null)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        ret = root + MyApp.rootDir + "photos/";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            new File(ret).mkdirs();
        return ret;
    }

    /**
     * True when the stdDataDir preference is "external" or absent, since "external" is the
     * default; any other value, or null, gives false.
     */
    public static boolean isStdDataDirExternal() {
        boolean ret = true;

        String stdStorage = Helper.getPref("stdDataDir", "external");
        if (stdStorage != null && stdStorage.equals ("external"))
            ret = true;
        else
            ret = false;
        return ret;
    }

    /**
     * Resolves <picked tree>/SAF_MAIN_DIR/dirOrFile and, with createDir, creates each level that is missing.
     * Returns null if the tree is not an accessible directory, if an entry exists as a file, if
     * creation fails, or on any exception.
     */
    public static DocumentFile getSafDirAsDocumentFile (String safDirString, String dirOrFile, boolean createDir) {
        Uri uri = Uri.parse(safDirString);
        DocumentFile retDocFile = null;
        String subDir1 = MyApp.SAF_MAIN_DIR;
        DocumentFile mainDir = null;
        try {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), uri);
            if ((pickedDir != null) && (pickedDir.exists()) && (pickedDir.isDirectory())) {

                mainDir = pickedDir.findFile(subDir1);
                // SAF_MAIN_DIR is created only when it is missing and createDir is set; an
                // existing entry of that name that is not a directory makes the method return
                // null.
                if (mainDir == null && createDir) {
                    mainDir = pickedDir.createDirectory(subDir1);
                }
                if ((mainDir != null) &&  (mainDir.isDirectory())) {
                    DocumentFile subdirDir = mainDir.findFile(dirOrFile);
                    if (subdirDir == null && createDir) {
                        subdirDir = mainDir.createDirectory(dirOrFile);
                    }
                    // Besides the cases in the method doc, null is also returned when the subdir
                    // is missing and createDir is false.
                    if ((subdirDir == null) ||  (subdirDir.isDirectory())) {
                        retDocFile = subdirDir;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retDocFile;
    }

    /**
     * Same lookup and creation rules as getSafDirAsDocumentFile, but for a directory directly
     * below the picked tree, without SAF_MAIN_DIR in between. An existing non-directory of that
     * name gives null.
     */
    public static DocumentFile getSafRootNextChildDirAsDocumentFile (String safDirString, String dirOrFile, boolean createDir) {
        Uri uri = Uri.parse(safDirString);
        DocumentFile retDocFile = null;

        try {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), uri);
            if ((pickedDir != null) && (pickedDir.exists()) && (pickedDir.isDirectory())) {
                DocumentFile subdirDir = pickedDir.findFile(dirOrFile);
                if (subdirDir == null && createDir) {
                    subdirDir = pickedDir.createDirectory(dirOrFile);
                }
                if ((subdirDir == null) ||  (subdirDir.isDirectory())) {
                    retDocFile = subdirDir;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retDocFile;
    }

    /**
     * Builds prefix_<current millis>.<ext>, where ext is the text after the last dot of
     * origFilename, e.g. "photo.JPG" with "IMG" gives "IMG_<millis>.JPG". A name with no dot
     * yields itself as the extension, so "scan" gives "IMG_<millis>.scan". Two calls in the same
     * millisecond give the same name.
     */
    public static String createFilename (String origFilename, String prefix) {
        String newFilename = "";
        String suffix;

        String[] filenameArr = origFilename.split("\\.");
        suffix = filenameArr[(filenameArr.length - 1)];

        newFilename = prefix + "_" + System.currentTimeMillis ();
        if (suffix != null && suffix.length () > 0)
            newFilename += "." + suffix;

        return newFilename;
    }

    /**
     * Same scheme without parsing: prefix, "_", current millis, ".", suffix.
     */
    public static String createFilenameFromTimestamp (String prefix, String suffix) {
        return prefix + "_" + System.currentTimeMillis () + "." + suffix;
    }

    /**
     * For content URIs the provider's DISPLAY_NAME is used, since it keeps the real extension. For
     * other schemes, or when no row comes back, the text after the last "/" of the URI path is
     * used.
     */
    public static String getFileNameFromUri(Uri uri) {
        String filename = null;
        boolean isContentUri = uri.getScheme ().equals ("content");

        if (isContentUri) {
            // find real filename with evtl. file-extension
            Cursor filenameCursor = MyApp.getAppCtx().getContentResolver().query(uri, null, null, null, null);
            try {
                if (filenameCursor != null && filenameCursor.moveToFirst()) {
                    filename = filenameCursor.getString(filenameCursor.getColumnIndex (OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (filenameCursor != null) {
                    filenameCursor.close();
                }
            }
        }

        if (filename == null) {
            filename = uri.getPath ();
            int lastSlash = filename.lastIndexOf('/');
            if (lastSlash != -1) {
                filename = filename.substring(lastSlash + 1);
            }
        }
        return filename;
    }

    public static String getImageFileNameFromPath (String path) {
        String fileName = null;

        if (path != null) {
            // Matches from the first IMG_, CAR_ or PDF_ up to a dot and three non-digit characters
            // at the very end. Example: "/x/photos/IMG_123.jpg" gives "IMG_123.jpg"; "IMG_1.jpeg"
            // does not match, so the result is null. The match is greedy from the first prefix, so
            // "/IMG_a/CAR_b.png" gives "IMG_a/CAR_b.png".
            Pattern ptn = Pattern.compile("((IMG_|CAR_|PDF_).*\\.\\D{3}$)");
            Matcher matcher = ptn.matcher(path);
            if (matcher.find()) {
                fileName = matcher.group(1);
            }
        }
        return fileName;
    }

    /**
     * Returns a local path string without a SAF tree, and a document URI string otherwise. In
     * local mode the file is not checked for existence. In SAF mode null comes back when the photo
     * folder or the file is missing, because the folder is not created here.
     */
    public static String getPhotoFileWithPath (String fotofile) {
        String safPhotoDirString = getSafDirAsString ();
        String fullPhotoPath = null;
        if (safPhotoDirString.equals("0")) {
            fullPhotoPath = Datei.getPhotoPath() + fotofile;
        } else {
            DocumentFile folderPtr = getSafDirAsDocumentFile(safPhotoDirString, MyApp.SAF_PHOTO_DIR, false);
            if (folderPtr != null) {
                DocumentFile file = folderPtr.findFile(fotofile);
                if (file != null)
                    fullPhotoPath = file.getUri().toString();
            }
        }
        return fullPhotoPath;
    }

    /**
     * False when no tree is set. True only when the stored tree URI resolves to a directory the
     * app can write to.
     */
    public static boolean safHasPermission () {
        boolean ret = false;
        String safDirString = getSafDirAsString ();
        if (! safDirString.equals("0")) {
            DocumentFile safDirDocFile = DocumentFile.fromTreeUri(MyApp.getAppCtx(), Uri.parse(safDirString));
            if ((safDirDocFile != null) && (safDirDocFile.isDirectory()) && safDirDocFile.canWrite()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * "0" is the default meaning "no SAF tree chosen"; every local-versus-SAF branch in this class
     * compares against that value.
     */
    public static String getSafDirAsString () {
        return Helper.getPref("saf_dir", "0");
    }

    /**
     * Local mode: subdir only picks the folder, with "photos" meaning the photo path and anything
     * else the backup path; existence is tested by opening a FileReader. SAF mode: the file is
     * looked up in <tree>/SAF_MAIN_DIR/subdir, and that folder is created if missing.
     */
    public static boolean localFileExists (String subdir, String fileName) {
        boolean ret = false;

        if (getSafDirAsString ().equals("0")) {
            try {
                // photos are kept in the photo dir, everything else in the backup dir
                File backupDirFd;
                if (subdir.equals("photos"))
                    backupDirFd = new File(Datei.getPhotoPath());
                else
                    backupDirFd = new File(Datei.getBackupPath());

                try {
                    File file = new File(backupDirFd, fileName);
                    FileReader reader = new FileReader(file);
                    reader.close();

                    ret = true;
                } catch (FileNotFoundException fntExcp) {
                    ret = false;
                }
            } catch (IOException e) {
                ret = false;
            }
        } else {
            DocumentFile backupDirDocFile = getSafDirAsDocumentFile (getSafDirAsString (), subdir, true);
            if (backupDirDocFile != null) {
                DocumentFile docFile = backupDirDocFile.findFile(fileName);
                if (docFile != null) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Does no work and always returns 0.
     */
    public static int autoBackup() {
        return 0;
    }

}
