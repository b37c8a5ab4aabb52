package com.garbenia.carcosts.common;

import com.dropbox.core.v2.files.FileMetadata;

/** Ergebnis der Metadaten-Abfrage der Dropbox-Datei: errmsg "0" heisst ohne Fehler. */
public class DropboxMetadata {
	public FileMetadata metadata = null;
	public String errmsg = "0";
}
