package com.garbenia.carcosts.gui.verlauf;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sprit;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Editor of a refuel (verlauf.kat=0). Argument "id": 0 for a new refuel. Saving keeps the
 * consumption columns of this and the following refuels right (Verbrauch), as Sync does.
 */
public class TankenFragment extends EintragFragment {

	public interface OnFinishListener {
		void finished();
	}

	private int[] carIds;
	private int[] spritIds = new int[0];
	private int[] tankstellenIds;
	private int spritVorgabe = -1;

	public static TankenFragment newInstance(Bundle args) {
		TankenFragment frag = new TankenFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mView = inflater.inflate(R.layout.tanken_fragment, container, false);
		id = getArguments() != null ? getArguments().getInt("id", 0) : 0;
		MyApp.getPrefs();

		// Werte: gespeicherter Eintrag oder Vorgaben fuer einen neuen
		int car = MyApp.selectedCarId, tankstelle = 0, teil = 0;
		int autobahn = 34, landstrasse = 33, stadt = 33;
		String tacho = "", vol = "", kosten = "", notiz = "";
		tsm = System.currentTimeMillis();
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"car", "sprit", "tsm", "tacho", "vol0", "kosten",
					"teilbetankung", "tankstelle", "autobahn", "landstrasse", "stadt", "notiz"}, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				car = c.getInt(0);
				spritVorgabe = c.getInt(1);
				tsm = c.getLong(2);
				tacho = zahlText(c.getDouble(3));
				vol = zahlText(c.getDouble(4));
				kosten = zahlText(c.getDouble(5));
				teil = c.getInt(6);
				tankstelle = c.getInt(7);
				autobahn = c.getInt(8);
				landstrasse = c.getInt(9);
				stadt = c.getInt(10);
				notiz = notizAusDb(c.getString(11));
			}
			c.close();
		}
		if (savedInstanceState != null)
			tsm = savedInstanceState.getLong("tsm", tsm);

		((TextView) mView.findViewById(R.id.tankenTachoTv)).setText(getString(R.string.edit_tacho) + " [" + MyApp.entfEh + "]");
		((TextView) mView.findViewById(R.id.tankenKostenTv)).setText(getString(R.string.edit_kosten) + " [" + MyApp.waehrung + "]");
		((EditText) mView.findViewById(R.id.tankenTachoEdt)).setText(tacho);
		((EditText) mView.findViewById(R.id.tankenVolEdt)).setText(vol);
		((EditText) mView.findViewById(R.id.tankenKostenEdt)).setText(kosten);
		((CheckBox) mView.findViewById(R.id.tankenTeilCb)).setChecked(teil == 1);
		((EditText) mView.findViewById(R.id.tankenAutobahnEdt)).setText("" + autobahn);
		((EditText) mView.findViewById(R.id.tankenLandstrasseEdt)).setText("" + landstrasse);
		((EditText) mView.findViewById(R.id.tankenStadtEdt)).setText("" + stadt);
		((EditText) mView.findViewById(R.id.tankenNotizEdt)).setText(notiz);

		// Autos (ohne "alle")
		Cars cars = new Cars();
		cars.loadData(false, false, car);
		carIds = cars.ids;
		Spinner carSp = mView.findViewById(R.id.tankenCarSp);
		carSp.setAdapter(adapter(getActivity(), cars.titles));
		carSp.setSelection(Math.max(cars.selectedPosition, 0));
		carSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
				fillSprit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		fillSprit();

		// Tankstellen, 0 = keine
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<String> namen = new ArrayList<String>();
		ids.add(0);
		namen.add(getString(R.string.edit_keine_tankstelle));
		int pos = 0;
		Cursor c = DBZugriff.getCursor("tankstellen", false, new String[]{"_id", "name"}, null, "name", null);
		while (c.moveToNext()) {
			if (c.getInt(0) == tankstelle)
				pos = ids.size();
			ids.add(c.getInt(0));
			namen.add(c.getString(1));
		}
		c.close();
		tankstellenIds = new int[ids.size()];
		for (int i = 0; i < tankstellenIds.length; i++)
			tankstellenIds[i] = ids.get(i);
		Spinner tsSp = mView.findViewById(R.id.tankenTankstelleSp);
		tsSp.setAdapter(adapter(getActivity(), namen.toArray(new String[0])));
		tsSp.setSelection(pos);

		mView.findViewById(R.id.tankenDatumBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datumWaehlen(getActivity(), tsm, new DatumListener() {
					@Override
					public void gewaehlt(long ms) {
						tsm = ms;
						zeigeDatum();
					}
				});
			}
		});
		mView.findViewById(R.id.tankenZeitBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(tsm);
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int stunde, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, stunde);
						cal.set(Calendar.MINUTE, minute);
						tsm = cal.getTimeInMillis();
						zeigeDatum();
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), !Helper.getPrefTimeFormat().contains("a")).show();
			}
		});
		fotoButton(mView.findViewById(R.id.tankenFotoBtn), id);
		zeigeDatum();
		return mView;
	}

	private void zeigeDatum() {
		((Button) mView.findViewById(R.id.tankenDatumBtn)).setText(Datum.getDatestampFromMs(tsm));
		((Button) mView.findViewById(R.id.tankenZeitBtn)).setText(new SimpleDateFormat(Helper.getPrefTimeFormat()).format(new Date(tsm)));
	}

	/** Spritarten, die der Antrieb des gewaehlten Autos erlaubt (Helper.car_sprit_auswahl). */
	private void fillSprit() {
		Spinner spritSp = mView.findViewById(R.id.tankenSpritSp);
		int alt = spritSp.getSelectedItemPosition() >= 0 && spritSp.getSelectedItemPosition() < spritIds.length
				? spritIds[spritSp.getSelectedItemPosition()] : spritVorgabe;
		int antrieb = 0;
		if (carIds.length > 0) {
			Cursor c = DBZugriff.getCursor("cars", false, new String[]{"sprit"}, "_id=" + carIds[((Spinner) mView.findViewById(R.id.tankenCarSp)).getSelectedItemPosition()], null, null);
			if (c.moveToFirst())
				antrieb = c.getInt(0);
			c.close();
		}
		spritIds = Helper.car_sprit_auswahl[antrieb];
		String[] anzeige = getResources().getStringArray(R.array.spritart_anzeige);
		String[] namen = new String[spritIds.length];
		int pos = 0;
		for (int i = 0; i < spritIds.length; i++) {
			namen[i] = anzeige[spritIds[i]];
			if (spritIds[i] == alt)
				pos = i;
		}
		spritSp.setAdapter(adapter(getActivity(), namen));
		spritSp.setSelection(pos);
		spritSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
				// Strom wird in kWh getankt
				String eh = spritIds[position] == Sprit.STROM.intValue() ? MyApp.volBezStrom : MyApp.volBez;
				((TextView) mView.findViewById(R.id.tankenVolTv)).setText(getString(R.string.edit_menge) + " [" + eh + "]");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	boolean speichern() {
		if (carIds.length == 0) {
			Toast.makeText(getActivity(), R.string.edit_fehler_auto, Toast.LENGTH_LONG).show();
			return false;
		}
		double vol0 = zahl(R.id.tankenVolEdt);
		if (vol0 <= 0) {
			Toast.makeText(getActivity(), R.string.edit_fehler_menge, Toast.LENGTH_LONG).show();
			return false;
		}
		int autobahn = (int) zahl(R.id.tankenAutobahnEdt), landstrasse = (int) zahl(R.id.tankenLandstrasseEdt), stadt = (int) zahl(R.id.tankenStadtEdt);
		if (autobahn < 0 || landstrasse < 0 || stadt < 0 || autobahn + landstrasse + stadt != 100) {
			Toast.makeText(getActivity(), R.string.edit_fehler_strecke, Toast.LENGTH_LONG).show();
			return false;
		}
		int car = carIds[((Spinner) mView.findViewById(R.id.tankenCarSp)).getSelectedItemPosition()];
		int sprit = spritIds[((Spinner) mView.findViewById(R.id.tankenSpritSp)).getSelectedItemPosition()];
		double tacho = zahl(R.id.tankenTachoEdt);

		ContentValues val = new ContentValues();
		val.put("car", car);
		val.put("kat", 0);
		val.put("master_kat", 0);
		val.put("sprit", sprit);
		val.put("ts", Datum.getIntTimestampFromMs(tsm));
		val.put("tsm", tsm);
		val.put("tacho", tacho);
		val.put("vol0", vol0);
		val.put("kosten", zahl(R.id.tankenKostenEdt));
		val.put("teilbetankung", ((CheckBox) mView.findViewById(R.id.tankenTeilCb)).isChecked() ? 1 : 0);
		val.put("tankstelle", tankstellenIds[((Spinner) mView.findViewById(R.id.tankenTankstelleSp)).getSelectedItemPosition()]);
		val.put("autobahn", autobahn);
		val.put("landstrasse", landstrasse);
		val.put("stadt", stadt);
		val.put("notiz", notizFuerDb(R.id.tankenNotizEdt));

		// alte Lage, damit die Nachbarn dort neu gerechnet werden
		long altTsm = -1;
		int altCar = 0, altSprit = 0;
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"tsm", "car", "sprit"}, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				altTsm = c.getLong(0);
				altCar = c.getInt(1);
				altSprit = c.getInt(2);
			}
			c.close();
		}
		id = (int) schreibeEintrag(id, val);

		// wie Sync.setVerbrauch: passt der Tachostand nicht, wird der Eintrag markiert (mode 11)
		int mode = Datum.testTachostand(id, tsm, car, tacho, sprit).error > 0 ? 11 : 0;
		ContentValues m = new ContentValues();
		m.put("mode", mode);
		if (mode == 0) {
			Verbrauch.setNextFuelStop(tsm, car, tacho);
			Verbrauch.setVollBetankung(id);
			Verbrauch.setNextVollBetankung(tsm, car, sprit);
		} else {
			m.put("entfernung0", 0);
			m.put("entfernung", 0);
			m.put("vol", 0);
		}
		update(id, m);
		if (altTsm >= 0 && (altTsm != tsm || altCar != car || altSprit != sprit))
			nachfolgerNeu(altTsm, altCar, altSprit);
		return true;
	}

	void loeschen() {
		Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"tsm", "car", "sprit"}, "_id=" + id, null, null);
		if (c.moveToFirst()) {
			long altTsm = c.getLong(0);
			int altCar = c.getInt(1), altSprit = c.getInt(2);
			c.close();
			loescheEintrag(id);
			nachfolgerNeu(altTsm, altCar, altSprit);
		} else
			c.close();
	}

	/** Die Betankungen nach tsm (naechste des Autos, naechste Vollbetankung der Spritart) neu rechnen. */
	private static void nachfolgerNeu(long tsm, int car, int sprit) {
		Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"_id"}, "kat=0 AND car=" + car + " AND tsm>" + tsm, "tsm,_id", "1");
		if (c.moveToFirst())
			Verbrauch.setVollBetankung(c.getLong(0));
		c.close();
		Verbrauch.setNextVollBetankung(tsm, car, sprit);
	}

	/** Meldet das Ende des Bearbeitens: im Zweibereichs-Layout dem VerlaufContainerFragment, sonst der Activity. */
	void fertig() {
		Fragment parent = getParentFragment();
		if (parent instanceof OnFinishListener)
			((OnFinishListener) parent).finished();
		else if (getActivity() instanceof OnFinishListener)
			((OnFinishListener) getActivity()).finished();
	}
}
