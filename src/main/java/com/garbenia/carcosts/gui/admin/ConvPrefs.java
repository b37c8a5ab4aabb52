/*
 * Currency-conversion settings screen built in code, with an editable source URL, an update entry
 * and a category listing the stored rates. Tapping update runs XMLParser, and when it finishes the
 * listing is rebuilt from the rates table. The update entry's summary then shows the rates' date
 * or a no-rates text.
 */
package com.garbenia.carcosts.gui.admin;

import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.XMLParser;
import com.garbenia.carcosts.db.DBZugriff;

public class ConvPrefs extends Einstellungen {

	private Preference update;
	private PreferenceCategory kurse;

	@Override
	void einrichten() {
		setTitle(R.string.addons_conv);
		PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(ps);
		EditTextPreference url = new EditTextPreference(this);
		url.setKey("conv_url");
		url.setTitle(R.string.conv_url);
		url.setDefaultValue(XMLParser.URL);
		url.setSummary(Helper.getPref("conv_url", XMLParser.URL));
		ps.addPreference(url);
		update = new Preference(this);
		update.setKey("conv_update");
		// Not persistent, so tapping it only starts the download and writes no value.
		update.setPersistent(false);
		update.setTitle(R.string.conv_update);
		update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				new XMLParser(ConvPrefs.this) {
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						zeigeKurse();
					}
				}.execute(new Void[0]);
				return true;
			}
		});
		ps.addPreference(update);
		kurse = new PreferenceCategory(this);
		kurse.setTitle(R.string.conv_rates);
		ps.addPreference(kurse);
		zeigeKurse();
	}

	private void zeigeKurse() {
		// Clears first so that repeated calls do not add duplicate rows.
		kurse.removeAll();
		// Ends up holding the date_xml of the last row read in currency order, and stays null when
		// the table is empty.
		String datum = null;
		Cursor c = DBZugriff.getCursor("rates", false, new String[] { "currency", "rate", "date_xml" }, null, "currency", null);
		while (c.moveToNext()) {
			datum = c.getString(2);
			Preference p = new Preference(this);
			p.setTitle(c.getString(0) + ": " + c.getDouble(1));
			p.setSelectable(false);
			kurse.addPreference(p);
		}
		c.close();
		update.setSummary(datum == null ? getString(R.string.conv_noRates) : getString(R.string.conv_ratesDate, datum));
	}
}
