package com.garbenia.carcosts.backup;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's ContentResolver hands a query(uri, projection, selection, args, sort) straight to
 * the provider, where a DocumentsProvider refuses that form; a device goes through the Bundle form.
 * This shadow passes it on the way the device does, so DocumentFile works with the storage stand-in.
 * Registered for every run (tests and the start) in src/test/resources/robolectric.properties.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {

	@RealObject
	private DocumentsProvider real;

	@Implementation
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return real.query(uri, projection, (Bundle) null, null);
	}
}
