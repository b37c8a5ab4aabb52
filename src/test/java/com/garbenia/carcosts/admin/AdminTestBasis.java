package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Device storage, database and dialog helpers of the admin tests. */
public abstract class AdminTestBasis extends AppStart {

	LocalDocumentsProvider speicher;

	@Before
	public void basis() {
		speicher = speicherEinrichten();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void eingeben(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	static void knopf(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Taps a list screen's Add button; its dialog is shown. */
	static void neu(Activity a) {
		a.findViewById(com.garbenia.carcosts.R.id.adminListAddBtn).performClick();
		idle();
	}

	static void ja() {
		knopf(DialogInterface.BUTTON_POSITIVE);
	}

	/** The texts of a list screen's rows. */
	static List<String> liste(Activity a) {
		ListView lv = (ListView) a.findViewById(com.garbenia.carcosts.R.id.adminListLv);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(lv.getAdapter().getItem(i).toString());
		return out;
	}

	/** Taps the admin menu row showing text; returns the screen it started, or null. */
	static Activity verwaltungZeile(Verwaltung v, String text) {
		finde(v.getWindow().getDecorView(), text).performClick();
		idle();
		Intent next = shadowOf(v).getNextStartedActivity();
		return next == null ? null : starten(next);
	}

	/** The row (parent of the TextView) whose text starts with text. */
	private static View finde(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = finde(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
