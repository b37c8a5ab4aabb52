/*
 * Manages the fotos rows that link image file names to entries, and records each removed row in
 * the deleted table with the row's plh0 as creation stamp. Every lookup matches on the bare file
 * name, so methods that take a path or URI first reduce it through bareName. entfernen also
 * deletes the image files for every history entry matched by a where clause.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.common.Datei;

public class FotoTbl {
	public int entryId;
	public String entryType;
	public String fileName;

	public void save() {
		ContentValues values = new ContentValues();
		values.put("entry_id", entryId);
		values.put("entry_type", entryType);
		values.put("file_name", fileName);
		// The same millisecond value fills both the creation stamp and the change stamp of a new
		// row.
		String ts = String.valueOf(System.currentTimeMillis());
		values.put("plh0", ts);
		values.put("plh1", ts);
		DBZugriff.getDb().insert("fotos", null, values);
	}

	public void delete(String pathOrName) {
		SQLiteDatabase db = DBZugriff.getDb();
		String[] args = { bareName(pathOrName) };
		// The deleted entry is copied from the row itself, so it must be written before the
		// delete. If no row matches, nothing is recorded.
		db.execSQL("insert into deleted (table_name, creation_ts) select 'fotos', cast(plh0 as integer) from fotos where file_name=?", args);
		db.delete("fotos", "file_name=?", args);
	}

	/** Wie "Entfernen" in FotoView: Datei, Zeile und deleted-Eintrag jedes Fotos der Einträge, die verlaufWhere trifft */
	public static void entfernen(String verlaufWhere, String[] args) {
		// verlaufWhere is inserted into the SQL as text, and args fill its placeholders, for
		// example "car=?" with the car id.
		Cursor c = DBZugriff.getCursorRaw("select file_name from fotos where entry_type='verlauf' and entry_id in (select _id from verlauf where " + verlaufWhere + ")", args);
		while (c.moveToNext()) {
			String pfad = Datei.getPhotoFileWithPath(c.getString(0));
			// A file is deleted only when a path is returned; the row and its deleted entry are
			// removed either way.
			if (pfad != null)
				Datei.deleteFile(pfad);
			new FotoTbl().delete(c.getString(0));
		}
		c.close();
	}

	public String loadTitle(String pathOrName) {
		Cursor c = DBZugriff.getCursorRaw("select title from fotos where file_name=?", new String[]{ bareName(pathOrName) });
		// Gives an empty string both when no row matches and when the title is null.
		String ret = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		c.close();
		return ret;
	}

	public void updateTitle(String pathOrName, String newTitle) {
		ContentValues values = new ContentValues();
		values.put("title", newTitle);
		values.put("plh1", String.valueOf(System.currentTimeMillis()));
		DBZugriff.getDb().update("fotos", values, "file_name=?", new String[]{ bareName(pathOrName) });
	}

	/** ThumbView gibt Pfad oder URI heraus. */
	private static String bareName(String pathOrName) {
		String name = Datei.getImageFileNameFromPath(pathOrName);
		// Falls back to the input unchanged when no file name can be extracted from it.
		return name != null ? name : pathOrName;
	}
}
