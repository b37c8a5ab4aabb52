/*
 * Screen for choosing car and period, plus category and search text when opened for history. It is
 * started with extras category, period, periodPos, fromMs, toMs and, for history, kat and search;
 * on OK it returns the same keys, stores the choice via ZeitraumDefault.save and makes the chosen
 * car the current MyApp.selectedCarId. Each car has its own period list from ZeitraumParam, so
 * changing the car rebuilds the period spinner, and the date buttons are shown only while the
 * custom period is selected.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.gui.admin.AdminListe;

import java.util.ArrayList;
import java.util.Calendar;

/** History: "kat" -1 all, 0 refuels, then categories and notes. */
public class DatenAuswahl extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	private String category;
	private boolean verlauf;
	private int[] carIds;
	private ZeitraumParam zp;
	/**
	 * 0 means no limit: from the start, or up to today.
	 */
	private long fromMs, toMs;
	private Spinner carSp, zrSp, katSp;
	private Button vonBtn, bisBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daten_auswahl);
		setTitle(R.string.da_title);
		Intent in = getIntent();
		// The category extra is required; without it the equals call below fails.
		category = in.getStringExtra("category");
		verlauf = category.equals(ZeitraumDefault.Categories.history.toString());
		fromMs = in.getLongExtra("fromMs", 0);
		toMs = in.getLongExtra("toMs", 0);

		carSp = findViewById(R.id.daCarSp);
		zrSp = findViewById(R.id.daZrSp);
		katSp = findViewById(R.id.daKatSp);
		vonBtn = findViewById(R.id.daVonBtn);
		bisBtn = findViewById(R.id.daBisBtn);

		Cars cars = new Cars();
		cars.loadData(true, true, MyApp.selectedCarId);
		carIds = cars.ids;
		carSp.setAdapter(AdminListe.adapter(this, cars.titles));
		// With no selected car (position -1), the first car is used for both the spinner and the
		// period list.
		carSp.setSelection(Math.max(cars.selectedPosition, 0));
		fillPeriods(carIds[Math.max(cars.selectedPosition, 0)], in.getStringExtra("period"), in.getIntExtra("periodPos", 0));
		carSp.setOnItemSelectedListener(this);
		zrSp.setOnItemSelectedListener(this);
		vonBtn.setOnClickListener(this);
		bisBtn.setOnClickListener(this);
		findViewById(R.id.daOkBtn).setOnClickListener(this);
		showDates();

		findViewById(R.id.daVerlaufLl).setVisibility(verlauf ? View.VISIBLE : View.GONE);
		if (verlauf) {
			ArrayList<String> kats = new ArrayList<String>();
			kats.add(getString(R.string.katspinner_all));
			kats.add(getString(R.string.katspinner_tanken));
			for (String s : getResources().getStringArray(R.array.master_kat_anzeige))
				kats.add(s);
			kats.add(getString(R.string.katspinner_notiz));
			katSp.setAdapter(AdminListe.adapter(this, kats.toArray(new String[0])));
			// Spinner position is kat + 1: -1 all gives 0, 0 refuels gives 1, master categories
			// follow and notes are last; a missing extra selects all.
			katSp.setSelection(in.getIntExtra("kat", -1) + 1);
			((EditText) findViewById(R.id.daSucheEt)).setText(in.getStringExtra("search"));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == carSp)
			fillPeriods(carIds[position], zp.zeitraumWerte.get(zrSp.getSelectedItemPosition()), 0);
		else
			showCustom();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.daOkBtn)
			ok();
		else
			pickDate(v == vonBtn);
	}

	private void fillPeriods(int carId, String period, int pos) {
		zp = new ZeitraumParam();
		zp.fill(carId);
		// The period is matched by value first, then by position if in range, else 0: with no
		// period and pos 3 of 5 entries, 3 is selected; with pos 7, 0.
		int p = period == null ? -1 : zp.zeitraumWerte.indexOf(period);
		if (p < 0)
			p = (pos >= 0 && pos < zp.zeitraumWerte.size()) ? pos : 0;
		// The history list has its own display texts, but both lists share the indexes of
		// zeitraumWerte.
		zrSp.setAdapter(AdminListe.adapter(this, (verlauf ? zp.zeitraumAnzeigeVerlauf : zp.zeitraumAnzeige).toArray(new String[0])));
		zrSp.setSelection(p);
		showCustom();
	}

	private void showCustom() {
		boolean custom = zp.zeitraumWerte.get(zrSp.getSelectedItemPosition()).equals(Zeitraum.P_CUSTOM);
		findViewById(R.id.daCustomLl).setVisibility(custom ? View.VISIBLE : View.GONE);
	}

	private void showDates() {
		vonBtn.setText(fromMs == 0 ? getString(R.string.ds_vonanfang) : Datum.getDatestampFromMs(fromMs));
		bisBtn.setText(toMs == 0 ? getString(R.string.ds_heute) : Datum.getDatestampFromMs(toMs));
	}

	private void pickDate(final boolean von) {
		Calendar c = Calendar.getInstance();
		long ms = von ? fromMs : toMs;
		// With no date set yet, the picker opens on today.
		if (ms > 0)
			c.setTimeInMillis(ms);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar t = Calendar.getInstance();
				// clear() zeroes the time fields, so the start is local midnight.
				t.clear();
				t.set(year, month, day);
				if (von)
					fromMs = t.getTimeInMillis();
				else
					toMs = t.getTimeInMillis() + 86400000L - 1;
				showDates();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void ok() {
		int pos = zrSp.getSelectedItemPosition();
		String period = zp.zeitraumWerte.get(pos);
		// Dates only count for the custom period; all others return 0 for both.
		if (!period.equals(Zeitraum.P_CUSTOM)) {
			fromMs = 0;
			toMs = 0;
		}
		MyApp.selectedCarId = carIds[carSp.getSelectedItemPosition()];
		Helper.saveStdCar();
		Intent data = new Intent().putExtra("period", period).putExtra("periodPos", pos)
				.putExtra("fromMs", fromMs).putExtra("toMs", toMs);
		String suche = "";
		if (verlauf) {
			suche = ((EditText) findViewById(R.id.daSucheEt)).getText().toString().trim();
			// Reverses the kat + 1 mapping from onCreate.
			data.putExtra("kat", katSp.getSelectedItemPosition() - 1);
			data.putExtra("search", suche);
		}
		// Outside history the saved search is empty.
		ZeitraumDefault.save(category, pos, fromMs, toMs, suche);
		setResult(RESULT_OK, data);
		finish();
	}
}
