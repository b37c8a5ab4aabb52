/*
 * Edits a payment, repair or note row of table verlauf. The itemType argument decides which
 * sections are shown and which cost items the item spinner offers. onCreateView loads the existing
 * row into the fields and fills the car and item spinners. speichern validates the fields and
 * writes through EintragFragment.schreibeEintrag.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;

/** Editor einer Zahlung, Reparatur (master_kat 2) oder Notiz (kat -2) */
public class PostenFragment extends EintragFragment {

	/**
	 * Lets a host listen for this editor under its own type while receiving the same finished()
	 * callback.
	 */
	public interface OnFinishListener extends TankenFragment.OnFinishListener {
	}

	/**
	 * KAT_NOTIZ is the kat stored for notes; MASTER_REPARATUR is the posten.master_kat value that
	 * VerlaufFragment also maps to itemType.posten_reparatur.
	 */
	static final int KAT_NOTIZ = -2, MASTER_REPARATUR = 2;

	private VerlaufContainerFragment.itemType type;
	private int[] carIds;
	/**
	 * Kept parallel to the item spinner rows: postenIds holds each row's posten _id and
	 * postenTacho whether that item asks for an odometer reading; both stay empty for notes.
	 */
	private int[] postenIds = new int[0];
	private boolean[] postenTacho = new boolean[0];

	public static PostenFragment newInstance(Bundle args) {
		PostenFragment frag = new PostenFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		erstellen(inflater, container, R.layout.posten_fragment);
		// The row's type is not read from the database; it comes from the caller's argument.
		type = (VerlaufContainerFragment.itemType) getArguments().getSerializable("type");
		int car = MyApp.selectedCarId, kat = 0;
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"car", "kat", "tsm", "kosten", "tacho", "notiz"}, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				car = c.getInt(0);
				kat = c.getInt(1);
				tsm = c.getLong(2);
				setText(R.id.postenKostenEdt, zahlText(c.getDouble(3)));
				setText(R.id.postenTachoEdt, zahlText(c.getDouble(4)));
				setText(R.id.postenNotizEdt, notizAusDb(c.getString(5)));
			}
			c.close();
		}
		setText(R.id.postenKostenTv, getString(R.string.edit_kosten) + " [" + MyApp.waehrung + "]");

		Cars cars = new Cars();
		cars.loadData(type == VerlaufContainerFragment.itemType.notiz, false, car);
		carIds = cars.ids;
		// An unknown car yields a negative selectedPosition, so the first car is preselected
		// instead.
		spinner(R.id.postenCarSp, cars.titles, Math.max(cars.selectedPosition, 0));

		// Notes have neither cost item nor odometer, so both sections are hidden and fillPosten is
		// skipped.
		if (type == VerlaufContainerFragment.itemType.notiz) {
			mView.findViewById(R.id.postenPostenLl).setVisibility(View.GONE);
			mView.findViewById(R.id.postenTachoLl).setVisibility(View.GONE);
		} else
			fillPosten(kat);
		knoepfe(savedInstanceState, R.id.postenDatumBtn, R.id.postenFotoBtn);
		return mView;
	}

	void zeigeDatum() {
		setText(R.id.postenDatumBtn, Datum.getDatestampFromMs(tsm));
	}

	private void fillPosten(int kat) {
		// Repairs list only items with master_kat 2; payments list every other master category.
		String where = "master_kat" + (type == VerlaufContainerFragment.itemType.posten_reparatur ? "=" : "<>") + MASTER_REPARATUR;
		Cursor c = DBZugriff.getCursor("posten", false, new String[]{"_id", "name", "tacho_erf"}, where, "name", null);
		String[] namen = new String[c.getCount()];
		postenIds = new int[c.getCount()];
		postenTacho = new boolean[c.getCount()];
		// The stored kat is preselected; a new entry or an item no longer in the list falls back
		// to row 0.
		int pos = 0;
		while (c.moveToNext()) {
			postenIds[c.getPosition()] = c.getInt(0);
			postenTacho[c.getPosition()] = c.getInt(2) == 1;
			namen[c.getPosition()] = c.getString(1);
			if (c.getInt(0) == kat)
				pos = c.getPosition();
		}
		c.close();
		spinner(R.id.postenPostenSp, namen, pos).setOnItemSelectedListener(this);
		// Called directly so the odometer row already matches the preselected item before any
		// spinner callback.
		onItemSelected(null, null, pos, 0);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
		// The bounds check covers an empty item list, e.g. position 0 with no rows hides the
		// odometer row.
		mView.findViewById(R.id.postenTachoLl).setVisibility(position < postenTacho.length && postenTacho[position] ? View.VISIBLE : View.GONE);
	}

	boolean speichern() {
		ContentValues val = new ContentValues();
		// Notes keep kat -2 and tacho 0 and write no cost column.
		int kat = KAT_NOTIZ;
		double tacho = 0;
		if (type != VerlaufContainerFragment.itemType.notiz) {
			// Cost entries need at least one car and one cost item; otherwise a toast is shown and
			// nothing is written.
			if (carIds.length == 0)
				return fehler(R.string.edit_fehler_auto);
			if (postenIds.length == 0)
				return fehler(R.string.edit_fehler_posten);
			int pos = position(R.id.postenPostenSp);
			kat = postenIds[pos];
			// The odometer is only stored for items flagged tacho_erf=1; otherwise 0 is written
			// even if the hidden field has text.
			if (postenTacho[pos])
				tacho = zahl(R.id.postenTachoEdt);
			val.put("kosten", zahl(R.id.postenKostenEdt));
		}
		val.put("tacho", tacho);
		schreibeEintrag(val, carIds[position(R.id.postenCarSp)], kat, R.id.postenNotizEdt);
		return true;
	}

	void loeschen() {
		loescheEintrag();
	}
}
