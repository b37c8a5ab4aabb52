/*
 * Lists the rows of table verlauf matching the current filter and lets the parent fragment open
 * one for editing. The time-period filter lives in MyApp.zeitraumParamVerlauf and is loaded lazily
 * by getZeitraum. The category (katPos) and search text (suche) are static fields. A tap on the
 * header opens DatenAuswahl, and onActivityResult copies its result into these fields. laden
 * rebuilds the header text and list on every onResume and on finishedSignal, and lesen turns the
 * filter into one SQL query with bound parameters.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sprit;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.DatenAuswahl;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Die Einträge zur Auswahl (Auto, Zeitraum, Kategorie, Suchtext), neueste zuerst */
public class VerlaufFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Implemented by the parent fragment; onItemClick casts getParentFragment() to it.
	 */
	public interface OnItemSelectedListener {
		void itemSelected(int id, VerlaufContainerFragment.itemType type);
	}

	private static final int DATENAUSWAHL_ID = 41;

	/** -1 alle, 0 Tanken, 1..n Hauptkategorie, n+1 Notizen */
	static int katPos = -1;
	/**
	 * Static like katPos, so the filter outlives fragment instances; an empty string means no text
	 * search.
	 */
	static String suche = "";

	private View mView;

	static class Eintrag {
		int id;
		VerlaufContainerFragment.itemType typ;
		String datum, art, kosten, detail;

		/**
		 * ArrayAdapter writes toString() into verlaufItemDatumTv, so it returns the date; getView
		 * fills the other fields.
		 */
		public String toString() {
			return datum;
		}
	}

	/**
	 * The arguments are ignored; the fragment takes its whole state from the static filter and
	 * MyApp.
	 */
	public static VerlaufFragment newInstance(Bundle args) {
		return new VerlaufFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.verlauf_fragment, container, false);
		mView.findViewById(R.id.verlaufAuswahlTv).setOnClickListener(this);
		((ListView) mView.findViewById(R.id.verlaufLv)).setOnItemClickListener(this);
		return mView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
		Eintrag e = (Eintrag) parent.getItemAtPosition(position);
		((OnItemSelectedListener) getParentFragment()).itemSelected(e.id, e.typ);
	}

	@Override
	public void onResume() {
		super.onResume();
		laden();
	}

	public void finishedSignal() {
		// A signal that arrives before onCreateView has nothing to refresh; onResume loads the
		// list later.
		if (mView != null)
			laden();
	}

	private ZeitraumParam getZeitraum() {
		// The stored default period, including its search text, is loaded at most once until
		// MyApp's flags are cleared or the period is unset.
		if (!MyApp.verlaufZeitraumLoaded || !MyApp.zeitraumParamVerlauf.isSet) {
			ZeitraumDefault zd = new ZeitraumDefault();
			zd.load(MyApp.selectedCarId, ZeitraumDefault.Categories.history.toString(), "-");
			suche = zd.suche;
			MyApp.zeitraumParamVerlauf = zd;
			MyApp.verlaufZeitraumLoaded = true;
		}
		return MyApp.zeitraumParamVerlauf;
	}

	@Override
	public void onClick(View v) {
		Intent intent = datenAuswahl(getActivity(), ZeitraumDefault.Categories.history, getZeitraum());
		intent.putExtra("kat", katPos);
		intent.putExtra("search", suche);
		startActivityForResult(intent, DATENAUSWAHL_ID);
	}

	/** DatenAuswahl, vorbelegt mit zp (auch für die Diagramme) */
	public static Intent datenAuswahl(Activity a, ZeitraumDefault.Categories category, ZeitraumParam zp) {
		// Every caller, including the charts, goes through this method, so MyApp.sync is always
		// cleared before DatenAuswahl opens.
		MyApp.sync = false;
		Intent intent = new Intent(a, DatenAuswahl.class);
		intent.putExtra("category", category.toString());
		intent.putExtra("periodPos", zp.selectedPosition);
		intent.putExtra("period", zp.period);
		intent.putExtra("fromMs", zp.msFrom);
		intent.putExtra("toMs", zp.msTo);
		return intent;
	}

	public static void zeitraumUebernehmen(ZeitraumParam zp, Intent data) {
		// neuFuellen runs first and the returned fields then override it; missing extras give
		// position 0 and times 0.
		zp.neuFuellen(MyApp.selectedCarId);
		zp.period = data.getStringExtra("period");
		zp.selectedPosition = data.getIntExtra("periodPos", 0);
		zp.msFrom = data.getLongExtra("fromMs", 0);
		zp.msTo = data.getLongExtra("toMs", 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DATENAUSWAHL_ID && resultCode == Activity.RESULT_OK) {
			zeitraumUebernehmen(getZeitraum(), data);
			// The result is applied here and shown by the onResume that follows the activity
			// result.
			katPos = data.getIntExtra("kat", katPos);
			suche = data.getStringExtra("search");
		}
	}

	private void laden() {
		MyApp.getPrefs();
		ZeitraumParam zp = getZeitraum();
		Cars cars = new Cars();
		cars.loadData(true, true, MyApp.selectedCarId);
		((TextView) mView.findViewById(R.id.verlaufAuswahlTv)).setText(
				Zeitraum.verlaufAuswahlString(cars.ids, cars.titles, new HashMap<Integer, String>(), katPos, 0, suche, zp));

		List<Eintrag> eintraege = lesen(zp);
		((ListView) mView.findViewById(R.id.verlaufLv)).setAdapter(new ArrayAdapter<Eintrag>(getActivity(), R.layout.verlauf_item, R.id.verlaufItemDatumTv, eintraege) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Eintrag e = getItem(position);
				((TextView) v.findViewById(R.id.verlaufItemArtTv)).setText(e.art);
				((TextView) v.findViewById(R.id.verlaufItemKostenTv)).setText(e.kosten);
				TextView detail = v.findViewById(R.id.verlaufItemDetailTv);
				detail.setText(e.detail);
				detail.setVisibility(e.detail.length() > 0 ? View.VISIBLE : View.GONE);
				return v;
			}
		});
		mView.findViewById(R.id.verlaufLeerTv).setVisibility(eintraege.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private List<Eintrag> lesen(ZeitraumParam zp) {
		// "1=1" lets every filter be appended uniformly with " AND ...", and args keep the same
		// order as the placeholders.
		String where = "1=1";
		ArrayList<String> args = new ArrayList<String>();
		if (MyApp.selectedCarId > 0) {
			where += " AND v.car=?";
			args.add("" + MyApp.selectedCarId);
		}
		if (!Zeitraum.P_ALL.equals(zp.period)) {
			StartStopMillis ssm = new StartStopMillis();
			ssm.getStartStopMillis(zp, MyApp.selectedCarId);
			where += " AND v.tsm>=? AND v.tsm<=?";
			args.add("" + ssm.start);
			args.add("" + ssm.stop);
		}
		// With n master categories in master_kat_anzeige, katPos n+1 selects notes (kat -2) and
		// 1..n match p.master_kat; for n = 3, katPos 2 selects master category 2 and katPos 4
		// selects notes.
		if (katPos == 0)
			where += " AND v.kat=0";
		else if (katPos > getResources().getStringArray(R.array.master_kat_anzeige).length)
			where += " AND v.kat=-2";
		else if (katPos > 0) {
			where += " AND v.kat>0 AND p.master_kat=?";
			args.add("" + katPos);
		}
		// The same %text% pattern is bound three times, once each for note, cost item name and
		// station name.
		if (suche.length() > 0) {
			where += " AND (v.notiz LIKE ? OR p.name LIKE ? OR t.name LIKE ?)";
			for (int i = 0; i < 3; i++)
				args.add("%" + suche + "%");
		}

		String[] spritAnzeige = getResources().getStringArray(R.array.spritart_anzeige);
		DecimalFormat df = new DecimalFormat("0.00");
		DecimalFormat df1 = new DecimalFormat("0.#");
		List<Eintrag> liste = new ArrayList<Eintrag>();
		// Left joins keep rows whose cost item, car or station is missing; those columns then read
		// null.
		Cursor c = DBZugriff.getCursorRaw("select v._id,v.kat,v.tsm,v.kosten,v.notiz,v.tacho,v.vol0,v.entfernung,v.vol,v.entfernung0,"
				+ "v.sprit,v.teilbetankung,v.mode,p.name,p.master_kat,c.carname,t.name from verlauf v"
				+ " left join posten p on v.kat=p._id left join cars c on v.car=c._id left join tankstellen t on v.tankstelle=t._id"
				+ " where " + where + " order by v.tsm desc, v._id desc", args.toArray(new String[0]));
		while (c.moveToNext()) {
			Eintrag e = new Eintrag();
			e.id = c.getInt(0);
			int kat = c.getInt(1);
			e.datum = Datum.getDatestampFromMs(c.getLong(2));
			// Notes show no amount; every other entry shows the cost with two decimals and the
			// currency.
			e.kosten = kat == -2 ? "" : df.format(c.getDouble(3)) + " " + MyApp.waehrung;
			StringBuilder d = new StringBuilder();
			// Only the all-cars view (selectedCarId 0) prefixes the car name.
			if (MyApp.selectedCarId == 0 && c.getString(15) != null)
				d.append(c.getString(15)).append("\n");
			if (kat == 0) {
				e.typ = VerlaufContainerFragment.itemType.tanken;
				int sprit = c.getInt(10);
				boolean strom = sprit == Sprit.STROM.intValue();
				e.art = getString(R.string.betankung) + " (" + spritAnzeige[sprit] + ")";
				d.append(df.format(c.getDouble(6))).append(" ").append(strom ? MyApp.volBezStrom : MyApp.volBez);
				// Fill-up detail: volume, then odometer and extra distance when positive, then
				// either the partial-fill note or the consumption if both distance and volume are
				// positive.
				if (c.getDouble(5) > 0)
					d.append(", ").append(df1.format(c.getDouble(5))).append(" ").append(MyApp.entfEh);
				if (c.getDouble(9) > 0)
					d.append(", +").append(df1.format(c.getDouble(9))).append(" ").append(MyApp.entfEh);
				// A partial fill-up shows its marker instead of a consumption figure.
				if (c.getInt(11) == 1)
					d.append(", ").append(getString(R.string.verlauf_teilbetankung));
				else if (c.getDouble(7) > 0 && c.getDouble(8) > 0)
					d.append(", ").append(df.format(Verbrauch.kalkVerbrauch(c.getDouble(8), c.getDouble(7), sprit)))
							.append(" ").append(strom ? MyApp.verbrBezStrom : MyApp.verbrBez);
				if (c.getString(16) != null)
					d.append("\n").append(c.getString(16));
				if (c.getInt(12) == 11)
					d.append("\n").append(getString(R.string.verlauf_tacho_fehler));
			} else if (kat == -2) {
				e.typ = VerlaufContainerFragment.itemType.notiz;
				e.art = getString(R.string.katspinner_notiz);
			} else {
				// Cost entries are typed by their item's master category so a tap opens the
				// matching editor variant.
				e.typ = c.getInt(14) == PostenFragment.MASTER_REPARATUR ? VerlaufContainerFragment.itemType.posten_reparatur : VerlaufContainerFragment.itemType.posten;
				// Without a matching posten row the generic payment label is shown.
				e.art = c.getString(13) != null ? c.getString(13) : getString(R.string.verlauf_zahlung);
				if (c.getDouble(5) > 0)
					d.append(df1.format(c.getDouble(5))).append(" ").append(MyApp.entfEh);
			}
			// The note goes after a newline and trim() drops leading and trailing breaks, so an
			// entry with no details ends up with an empty detail that getView hides.
			e.detail = d.append("\n").append(EintragFragment.notizAusDb(c.getString(4))).toString().trim();
			liste.add(e);
		}
		c.close();
		return liste;
	}
}
