/*
 * Shared base of the fuel and cost/note editors. Subclasses call erstellen first (inflates the
 * view, reads the id argument, defaults tsm to now). They then load the stored row, which may
 * overwrite tsm, and call knoepfe last. The options menu dispatches to the abstract
 * speichern/loeschen and then calls fertig, which notifies whichever host implements
 * TankenFragment.OnFinishListener. tsm is the single timestamp edited by the date/time pickers and
 * kept across recreation in onSaveInstanceState.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.gui.admin.AdminListe;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** Basis der Editoren; id 0 = neuer Eintrag */
abstract class EintragFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Root of the inflated editor layout, used by every view lookup helper below.
	 */
	View mView;
	/**
	 * Row _id in table verlauf; schreibeEintrag replaces it with the value returned by the write.
	 */
	int id;
	/**
	 * Entry time in milliseconds, shared by both pickers, zeigeDatum and the row written.
	 */
	long tsm;

	abstract boolean speichern();

	abstract void loeschen();

	abstract void zeigeDatum();

	/**
	 * Must run before any helper that touches mView or id.
	 */
	void erstellen(LayoutInflater inflater, ViewGroup container, int layout) {
		setHasOptionsMenu(true);
		mView = inflater.inflate(layout, container, false);
		id = getArguments().getInt("id");
		MyApp.getPrefs();
		tsm = System.currentTimeMillis();
	}

	/** Fotos gibt es nur zu gespeicherten Einträgen */
	void knoepfe(Bundle savedInstanceState, int datumBtnId, int fotoBtnId) {
		// This runs after the subclass has loaded the row, so a date picked before a rotation wins
		// over the stored tsm.
		if (savedInstanceState != null)
			tsm = savedInstanceState.getLong("tsm", tsm);
		mView.findViewById(datumBtnId).setOnClickListener(this);
		mView.findViewById(fotoBtnId).setOnClickListener(this);
		mView.findViewById(fotoBtnId).setVisibility(id > 0 ? View.VISIBLE : View.GONE);
		zeigeDatum();
	}

	@Override
	public void onClick(View v) {
		// Pickers open on the current tsm.
		Calendar cal = kalender();
		if (v.getId() == R.id.tankenZeitBtn)
			new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), !Helper.getPrefTimeFormat().contains("a")).show();
		else if (v.getId() == R.id.tankenDatumBtn || v.getId() == R.id.postenDatumBtn)
			new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
		else {
			// The only other view registered on this listener is the photo button, so every other
			// click opens the photo screen for this entry.
			Intent intent = new Intent(v.getContext(), FotoView.class);
			intent.putExtra("entryId", id);
			v.getContext().startActivity(intent);
		}
	}

	private Calendar kalender() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(tsm);
		return cal;
	}

	@Override
	public void onDateSet(DatePicker view, int jahr, int monat, int tag) {
		Calendar cal = kalender();
		// Only year, month (zero-based on both sides) and day change; hour and minute of tsm stay
		// as they were.
		cal.set(jahr, monat, tag);
		tsm = cal.getTimeInMillis();
		zeigeDatum();
	}

	@Override
	public void onTimeSet(TimePicker view, int stunde, int minute) {
		Calendar cal = kalender();
		cal.set(Calendar.HOUR_OF_DAY, stunde);
		cal.set(Calendar.MINUTE, minute);
		tsm = cal.getTimeInMillis();
		zeigeDatum();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("tsm", tsm);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.verlauf_edit, menu);
		// A new entry (id 0) has nothing to delete.
		if (id == 0)
			menu.removeItem(R.id.menu_verlauf_edit_delete);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_verlauf_edit_save) {
			// A failed validation returns false after a toast, so the editor stays open.
			if (speichern())
				fertig();
		} else if (itemId == R.id.menu_verlauf_edit_delete) {
			loeschen();
			fertig();
		} else if (itemId == R.id.menu_verlauf_edit_cancel)
			fertig();
		else if (itemId == R.id.menu_verlauf_edit_help) {
			Intent intent = new Intent(getActivity(), HelpAssets.class);
			intent.putExtra("content", "help");
			startActivity(intent);
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/** Zweibereichs-Layout: VerlaufContainerFragment, sonst EditContainerActivity */
	void fertig() {
		// In the two-pane layout the parent fragment is notified; otherwise the hosting activity
		// is cast and notified.
		if (getParentFragment() instanceof TankenFragment.OnFinishListener)
			((TankenFragment.OnFinishListener) getParentFragment()).finished();
		else
			((TankenFragment.OnFinishListener) getActivity()).finished();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns false so speichern can report a validation error and exit in one statement.
	 */
	boolean fehler(int textId) {
		Toast.makeText(getActivity(), textId, Toast.LENGTH_LONG).show();
		return false;
	}

	void setText(int viewId, String text) {
		((TextView) mView.findViewById(viewId)).setText(text);
	}

	String text(int viewId) {
		return ((TextView) mView.findViewById(viewId)).getText().toString();
	}

	double zahl(int viewId) {
		return AdminListe.wert(text(viewId));
	}

	static String zahlText(double d) {
		// 0 shows an empty field; US symbols give a dot decimal and at most three places, e.g.
		// 12.3456 becomes "12.346" and 40.0 becomes "40".
		return d == 0 ? "" : new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	static String notizAusDb(String notiz) {
		// Reverses the newline encoding applied in schreibeEintrag; a null note becomes "".
		return notiz == null ? "" : notiz.replace("<_nl_>", "\n");
	}

	Spinner spinner(int spId, String[] werte, int pos) {
		Spinner sp = mView.findViewById(spId);
		sp.setAdapter(AdminListe.adapter(getActivity(), werte));
		sp.setSelection(pos);
		return sp;
	}

	int position(int spId) {
		return ((Spinner) mView.findViewById(spId)).getSelectedItemPosition();
	}

	/** master_kat>0 behandelt Sync gesondert */
	void schreibeEintrag(ContentValues val, int car, int kat, int notizId) {
		val.put("car", car);
		val.put("kat", kat);
		val.put("master_kat", 0);
		val.put("ts", Datum.getIntTimestampFromMs(tsm));
		val.put("tsm", tsm);
		// Line breaks are stored as the marker "<_nl_>", which notizAusDb turns back into
		// newlines.
		val.put("notiz", text(notizId).replace("\n", "<_nl_>"));
		// The returned value becomes id, which TankenFragment.speichern passes on to
		// verbrauchBuchen right after this call.
		id = (int) AdminListe.schreiben("verlauf", val, id);
	}

	void loescheEintrag() {
		// Photo rows are removed before the verlauf row itself.
		FotoTbl.entfernen("_id=?", new String[]{"" + id});
		AdminListe.loescheZeilen(DBZugriff.getDb(), "verlauf", "_id=?", new String[]{"" + id});
	}
}
