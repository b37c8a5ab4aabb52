package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.MyApp;

/**
 * Eine Zeile der Tabelle fotos: Foto oder PDF eines Eintrags (entry_type 'verlauf' oder 'car').
 * file_name haelt nur den Dateinamen; delete, loadTitle und updateTitle nehmen auch den Pfad oder
 * die URI, die ThumbView herausgibt.
 */
public class FotoTbl {
	public int entryId;
	public String entryType;
	public String fileName;

	public void save() {
		ContentValues values = new ContentValues();
		values.put("entry_id", entryId);
		values.put("entry_type", entryType);
		values.put("file_name", fileName);
		String ts = String.valueOf(System.currentTimeMillis());
		values.put("plh0", ts);
		values.put("plh1", ts);
		Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = datenbank.getWritableDatabase();
		db.insert("fotos", null, values);
		db.close();
		datenbank.close();
	}

	public void delete(String pathOrName) {
		Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = datenbank.getWritableDatabase();
		String[] args = new String[]{ bareName(pathOrName) };
		// fuer Sync: geloeschte Zeilen mit ihrem plh0 in deleted vermerken
		db.execSQL("insert into deleted (table_name, creation_ts) select 'fotos', cast(plh0 as integer) from fotos where file_name=?", args);
		db.delete("fotos", "file_name=?", args);
		db.close();
		datenbank.close();
	}

	public String loadTitle(String pathOrName) {
		String ret = "";
		Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = datenbank.getReadableDatabase();
		Cursor c = db.rawQuery("select title from fotos where file_name=?", new String[]{ bareName(pathOrName) });
		if (c.moveToFirst() && c.getString(0) != null)
			ret = c.getString(0);
		c.close();
		db.close();
		datenbank.close();
		return ret;
	}

	public void updateTitle(String pathOrName, String newTitle) {
		ContentValues values = new ContentValues();
		values.put("title", newTitle);
		values.put("plh1", String.valueOf(System.currentTimeMillis()));
		Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
		SQLiteDatabase db = datenbank.getWritableDatabase();
		db.update("fotos", values, "file_name=?", new String[]{ bareName(pathOrName) });
		db.close();
		datenbank.close();
	}

	/** Pfad oder URI auf den gespeicherten Dateinamen kuerzen; ein blosser Name bleibt. */
	private static String bareName(String pathOrName) {
		String name = Datei.getImageFileNameFromPath(pathOrName);
		return name != null ? name : pathOrName;
	}
}
