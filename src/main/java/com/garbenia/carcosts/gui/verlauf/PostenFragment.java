package com.garbenia.carcosts.gui.verlauf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;

/**
 * Editor of a payment (type posten), repair (posten_reparatur: cost items of master category 2)
 * or note (notiz, kat -2). Arguments "id" (0 = new) and "type".
 */
public class PostenFragment extends EintragFragment {

	public interface OnFinishListener {
		void finished();
	}

	private static final int KAT_NOTIZ = -2, MASTER_REPARATUR = 2;

	private VerlaufContainerFragment.itemType type;
	private int[] carIds;
	private int[] postenIds = new int[0];
	private boolean[] postenTacho = new boolean[0];

	public static PostenFragment newInstance(Bundle args) {
		PostenFragment frag = new PostenFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mView = inflater.inflate(R.layout.posten_fragment, container, false);
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		id = args.getInt("id", 0);
		type = (VerlaufContainerFragment.itemType) args.getSerializable("type");
		if (type == null)
			type = VerlaufContainerFragment.itemType.posten;
		MyApp.getPrefs();

		int car = MyApp.selectedCarId, kat = 0;
		String kosten = "", tacho = "", notiz = "";
		tsm = System.currentTimeMillis();
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"car", "kat", "tsm", "kosten", "tacho", "notiz"}, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				car = c.getInt(0);
				kat = c.getInt(1);
				tsm = c.getLong(2);
				kosten = zahlText(c.getDouble(3));
				tacho = zahlText(c.getDouble(4));
				notiz = notizAusDb(c.getString(5));
			}
			c.close();
		}
		if (savedInstanceState != null)
			tsm = savedInstanceState.getLong("tsm", tsm);

		((TextView) mView.findViewById(R.id.postenKostenTv)).setText(getString(R.string.edit_kosten) + " [" + MyApp.waehrung + "]");
		((EditText) mView.findViewById(R.id.postenKostenEdt)).setText(kosten);
		((EditText) mView.findViewById(R.id.postenTachoEdt)).setText(tacho);
		((EditText) mView.findViewById(R.id.postenNotizEdt)).setText(notiz);

		// Autos, Position 0 = alle Autos
		Cars cars = new Cars();
		cars.loadData(true, false, car);
		carIds = cars.ids;
		Spinner carSp = mView.findViewById(R.id.postenCarSp);
		carSp.setAdapter(adapter(getActivity(), cars.titles));
		carSp.setSelection(Math.max(cars.selectedPosition, 0));

		if (type == VerlaufContainerFragment.itemType.notiz) {
			mView.findViewById(R.id.postenPostenLl).setVisibility(View.GONE);
			mView.findViewById(R.id.postenTachoLl).setVisibility(View.GONE);
		} else
			fillPosten(kat);

		mView.findViewById(R.id.postenDatumBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datumWaehlen(getActivity(), tsm, new DatumListener() {
					@Override
					public void gewaehlt(long ms) {
						tsm = ms;
						((Button) mView.findViewById(R.id.postenDatumBtn)).setText(Datum.getDatestampFromMs(tsm));
					}
				});
			}
		});
		((Button) mView.findViewById(R.id.postenDatumBtn)).setText(Datum.getDatestampFromMs(tsm));
		fotoButton(mView.findViewById(R.id.postenFotoBtn), id);
		return mView;
	}

	/** Kostenposten: Reparaturen (master_kat 2) oder alle anderen; der Tachostand wird nur bei tacho_erf abgefragt. */
	private void fillPosten(int kat) {
		String where = type == VerlaufContainerFragment.itemType.posten_reparatur ? "master_kat=" + MASTER_REPARATUR : "master_kat<>" + MASTER_REPARATUR;
		ArrayList<String> namen = new ArrayList<String>();
		Cursor c = DBZugriff.getCursor("posten", false, new String[]{"_id", "name", "tacho_erf"}, where, "name", null);
		postenIds = new int[c.getCount()];
		postenTacho = new boolean[c.getCount()];
		int pos = 0;
		while (c.moveToNext()) {
			postenIds[c.getPosition()] = c.getInt(0);
			postenTacho[c.getPosition()] = c.getInt(2) == 1;
			if (c.getInt(0) == kat)
				pos = c.getPosition();
			namen.add(c.getString(1));
		}
		c.close();
		Spinner sp = mView.findViewById(R.id.postenPostenSp);
		sp.setAdapter(adapter(getActivity(), namen.toArray(new String[0])));
		sp.setSelection(pos);
		zeigeTacho(pos);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
				zeigeTacho(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void zeigeTacho(int pos) {
		boolean zeigen = pos >= 0 && pos < postenTacho.length && postenTacho[pos];
		mView.findViewById(R.id.postenTachoLl).setVisibility(zeigen ? View.VISIBLE : View.GONE);
	}

	boolean speichern() {
		ContentValues val = new ContentValues();
		int kat = KAT_NOTIZ;
		double tacho = 0;
		if (type != VerlaufContainerFragment.itemType.notiz) {
			int pos = ((Spinner) mView.findViewById(R.id.postenPostenSp)).getSelectedItemPosition();
			if (pos < 0 || pos >= postenIds.length) {
				Toast.makeText(getActivity(), R.string.edit_fehler_posten, Toast.LENGTH_LONG).show();
				return false;
			}
			kat = postenIds[pos];
			if (postenTacho[pos])
				tacho = zahl(R.id.postenTachoEdt);
			val.put("kosten", zahl(R.id.postenKostenEdt));
		}
		val.put("car", carIds.length > 0 ? carIds[((Spinner) mView.findViewById(R.id.postenCarSp)).getSelectedItemPosition()] : 0);
		val.put("kat", kat);
		// master_kat bleibt 0: Sync behandelt Eintraege mit master_kat>0 gesondert
		val.put("master_kat", 0);
		val.put("ts", Datum.getIntTimestampFromMs(tsm));
		val.put("tsm", tsm);
		val.put("tacho", tacho);
		val.put("notiz", notizFuerDb(R.id.postenNotizEdt));
		id = (int) schreibeEintrag(id, val);
		return true;
	}

	void loeschen() {
		loescheEintrag(id);
	}

	void fertig() {
		Fragment parent = getParentFragment();
		if (parent instanceof OnFinishListener)
			((OnFinishListener) parent).finished();
		else if (getActivity() instanceof OnFinishListener)
			((OnFinishListener) getActivity()).finished();
	}
}
