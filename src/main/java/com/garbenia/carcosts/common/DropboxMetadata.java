/*
 * Pairs a Dropbox file's metadata with an error message, so one call can return both.
 */
package com.garbenia.carcosts.common;

import com.dropbox.core.v2.files.FileMetadata;

/** errmsg "0": ohne Fehler */
public class DropboxMetadata {
	public FileMetadata metadata = null;
	public String errmsg = "0";
}
