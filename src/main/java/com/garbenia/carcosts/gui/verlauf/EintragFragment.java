package com.garbenia.carcosts.gui.verlauf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.AdminListe;
import com.garbenia.carcosts.gui.admin.CarList;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** Gemeinsames der Eintrags-Editoren: Eintrag id (0 = neu), sein Zeitpunkt tsm und das Menü Speichern/Löschen/Abbrechen/Hilfe */
abstract class EintragFragment extends Fragment {

	View mView;
	int id;
	long tsm;

	abstract boolean speichern();

	abstract void loeschen();

	abstract void fertig();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("tsm", tsm);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.verlauf_edit, menu);
		if (id == 0)
			menu.removeItem(R.id.menu_verlauf_edit_delete);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_verlauf_edit_save) {
			if (speichern())
				fertig();
			return true;
		} else if (itemId == R.id.menu_verlauf_edit_delete) {
			loeschen();
			fertig();
			return true;
		} else if (itemId == R.id.menu_verlauf_edit_cancel) {
			fertig();
			return true;
		} else if (itemId == R.id.menu_verlauf_edit_help) {
			Intent intent = new Intent(getActivity(), HelpAssets.class);
			intent.putExtra("content", "help");
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	double zahl(int viewId) {
		return zahl(((EditText) mView.findViewById(viewId)).getText().toString());
	}

	//+ Helpers of both editors

	static double zahl(String s) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String zahlText(double d) {
		return d == 0 ? "" : new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	/** Notizen speichern Zeilenumbrueche als "<_nl_>". */
	static String notizAusDb(String notiz) {
		return notiz == null ? "" : notiz.replace("<_nl_>", "\n");
	}

	String notizFuerDb(int viewId) {
		return ((EditText) mView.findViewById(viewId)).getText().toString().replace("\n", "<_nl_>");
	}

	static ArrayAdapter<String> adapter(Context ctx, String[] werte) {
		ArrayAdapter<String> a = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, werte);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return a;
	}

	interface DatumListener {
		void gewaehlt(long ms);
	}

	/** Datumsauswahl; die Uhrzeit von ms bleibt. */
	static void datumWaehlen(Context ctx, long ms, final DatumListener l) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int jahr, int monat, int tag) {
				cal.set(jahr, monat, tag);
				l.gewaehlt(cal.getTimeInMillis());
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** Fotos/PDFs gibt es nur zu einem gespeicherten Eintrag. */
	static void fotoButton(View btn, final int entryId) {
		btn.setVisibility(entryId > 0 ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), FotoView.class);
				intent.putExtra("entryId", entryId);
				v.getContext().startActivity(intent);
			}
		});
	}

	/** Legt an (id 0, plh0 und plh1 = jetzt) oder aendert (plh1 = jetzt); gibt die id zurueck. */
	static long schreibeEintrag(long id, ContentValues val) {
		id = AdminListe.schreiben("verlauf", val, id);
		MyApp.databaseChanged = true;
		return id;
	}

	static void update(long id, ContentValues val) {
		SQLiteDatabase db = new Datenbank(MyApp.getAppCtx()).getWritableDatabase();
		try {
			db.update("verlauf", val, "_id=?", new String[]{"" + id});
		} finally {
			db.close();
		}
	}

	/** Loescht den Eintrag und seine Fotos-Zeilen und traegt ihn fuer Sync in deleted ein. */
	static void loescheEintrag(long id) {
		SQLiteDatabase db = new Datenbank(MyApp.getAppCtx()).getWritableDatabase();
		try {
			CarList.loescheZeilen(db, "verlauf", "_id=?", new String[]{"" + id});
			db.delete("fotos", "entry_type='verlauf' AND entry_id=?", new String[]{"" + id});
		} finally {
			db.close();
		}
		MyApp.databaseChanged = true;
	}
}
