/*
 * First step of a CSV import: the user picks a file, or an attachment is preset, then separators,
 * a header flag, a car and a cost category, and continues from the options menu. The picked
 * document is copied locally through Datei and its name kept in selectedFileName; Continue refuses
 * to proceed while that is null. ContinueClicked sends all choices as extras to ImportCsv2 for the
 * fuel entry or to ImportCsvZahlungen for any other category. pIds maps category spinner positions
 * to category ids, with position 0 reserved for fuel.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.Help;

public class ImportCsv extends Activity {

    /**
     * Matches the open-document result in onActivityResult; other results are ignored.
     */
    private static int OPEN_REQUEST_CODE = 991;

    String[] fileNames = new String[1];
    String[] fileNamesFinal;
    /**
     * Holds the "file" extra; the value "attachment" switches to attachment mode, where the picker
     * row is hidden.
     */
    String defaultFile = "";
    /**
     * Parallel to the category spinner entries: pIds[i] is the id for entry i, with 0 at position
     * 0 for fuel.
     */
    int[] pIds;
    int fileAnz = 0;
    Menu mMenu;
    Spinner colSepSp;
    Spinner decSepSp;
    Spinner kostenSp;
    static String colSep = ";";
    static String decSep = ".";
    TextView selectedFileTv;
    /**
     * Null until a file is picked or attachment mode presets it; the continue menu item checks it.
     */
    private String selectedFileName = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(Helper.getApplicationTheme());
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.import_csv);
        Bundle extras = getIntent().getExtras();    
        if(extras != null) {
        	defaultFile = extras.getString("file");
        }
        Button select = (Button) findViewById(R.id.importSelectFileBtn);
        TableRow selectTr = (TableRow) findViewById(R.id.importSelectFileRow);
        setTitle(getResources().getString(R.string.import_title));
    	Spinner carSp = (Spinner) findViewById(R.id.importCarSp);
    	kostenSp = (Spinner) findViewById(R.id.importPostenSp);
        colSepSp = (Spinner) findViewById(R.id.importColSepSp);
        decSepSp = (Spinner) findViewById(R.id.importDecSepSp);
        selectedFileTv = findViewById(R.id.importSelectedFileTv);

        if (defaultFile.equals("attachment")) {
			setTitle(getString(R.string.app_name) + " - " + getString(R.string.import_title));
            ((TableRow) findViewById(R.id.import1HelpRow)).setVisibility(View.GONE);
            // Presetting the name lets Continue pass without the picker, which is hidden along
            // with the help row.
            selectedFileName = "attachment.csv";
            selectTr.setVisibility(View.GONE);
		}

        // Unlike the export screen, separators here always come from the locale default, never
        // from stored preferences.
        getDefaultSeparators();
        if (colSep.equals(";")) colSepSp.setSelection(1);
        if (decSep.equals(",")) decSepSp.setSelection(1);

        // autos
        DBZugriff zugriff = new DBZugriff(this);
         	String[] sfrom = { "_id", "carname" };
        // The cursor includes _id, which SimpleCursorAdapter needs and which later becomes the
        // selected item id passed as the car.
        Cursor cur = zugriff.getCursor("cars", sfrom, "", "_id");
        startManagingCursor(cur);
		// Create an array to specify the fields we want to display in the list (only carname)
        String[] from = new String[]{"carname"};
         // and an array of the fields we want to bind those fields to (in this case just text1)
        int[] to = new int[]{android.R.id.text1};
        // Now create a simple cursor adapter and set it to display
    	SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cur, from, to);  
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	carSp.setAdapter(adapter);

    	// kostenposition spinner
		Cursor postenCur = new DBZugriff(this).getCursor("posten", new String[]{ "_id", "name" }, "", "");
		int additional = 1;  // Tanken
	    // Both arrays get one extra slot for the fixed fuel entry. Example: three rows in posten
	    // give pIds {0, id1, id2, id3} and names {fuel label, name1, name2, name3}.
	    pIds = new int[postenCur.getCount() + additional];
		String[] postenNamen = new String[postenCur.getCount() + additional];
		// text for getting category, prepended to spinner
		pIds[0] = 0; 
		postenNamen[0] = getString(R.string.katspinner_tanken);
		int posNr = additional;  
		// Rows fill positions from 1 on; column 0 is _id and column 1 is name, in the order
		// requested above.
		while (postenCur.moveToNext()) {
	    	pIds[posNr] = postenCur.getInt(0);
	    	postenNamen[posNr] = postenCur.getString(1);
	    	posNr ++;
		}
		postenCur.close();
    	ArrayAdapter <String>postenAdapter = new ArrayAdapter <>(this, android.R.layout.simple_spinner_item, postenNamen);  
    	postenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	kostenSp.setAdapter(postenAdapter);

         //Hilfelink
         ImageView helpLink = (ImageView)findViewById(R.id.import1HelpIv);
         helpLink.setOnClickListener(new View.OnClickListener() {
         	@Override
         	public void onClick(View v) {
         		Intent intent = new Intent(ImportCsv.this,Help.class);
         		intent.putExtra("clip","import1");
         		startActivity(intent);
         	}
         });

         select.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Choose a file from the system dialog
				 Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				 intent.addCategory(Intent.CATEGORY_OPENABLE);
				 intent.setType("text/*");
				 startActivityForResult(intent, OPEN_REQUEST_CODE);
			 }
		 });

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.importing, menu);
		// The start item is removed, leaving cancel and continue on this first screen.
		menu.removeItem(R.id.menu_import_start);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_import_cancel:
				finish();
				return true;
			case R.id.menu_import_continue:
				if (selectedFileName != null) {
					ContinueClicked();
				} else {
					Toast.makeText(this, getText(R.string.import_msg_selectFile), Toast.LENGTH_SHORT).show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == OPEN_REQUEST_CODE) {

            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
					// The name from the URI is assigned first and then used as the local copy's
					// name, so the label and the later extras carry that same name.
					Datei.copyFileFromContentResolver(uri, selectedFileName = Datei.getFileNameFromUri(uri));
					selectedFileTv.setText(selectedFileName);
                }
            }
        }
    }

    private void ContinueClicked() {

        // Id 0 comes only from the prepended fuel entry, which selects ImportCsv2.
        int postenId = pIds[kostenSp.getSelectedItemPosition()];

		// Intent fill
		Resources res = getResources();
        Intent importCsv;
        Spinner carSp = (Spinner) findViewById(R.id.importCarSp);
		CheckBox headerCb = findViewById(R.id.importHeaderCb);
        //Kostenposition Tanken
        if (postenId == 0) importCsv = new Intent(this, ImportCsv2.class);
        else importCsv = new Intent(this, ImportCsvZahlungen.class);

		String[] separators = res.getStringArray(R.array.col_separator);
		// The column separator travels as a single char, the first character of the array entry,
		// while the decimal separator travels as a String; receivers must read them with matching
		// types.
		importCsv.putExtra("colSep", separators[colSepSp.getSelectedItemPosition()].charAt(0));
		separators = res.getStringArray(R.array.dec_separator);
		importCsv.putExtra("decSep", separators[decSepSp.getSelectedItemPosition()]);
		// In attachment mode the name is fixed to the value preset in onCreate.
		if (defaultFile.equals("attachment")) {
			importCsv.putExtra("fileName", "attachment.csv");
		} else {
			importCsv.putExtra("fileName", selectedFileName);
		}
        importCsv.putExtra("header",headerCb.isChecked());
        // With a SimpleCursorAdapter the selected item id is the car row's _id, narrowed to int.
        importCsv.putExtra("car",(int) carSp.getSelectedItemId());
        importCsv.putExtra("cat",pIds[kostenSp.getSelectedItemPosition()]);
        startActivity(importCsv);
    }
    
    // get separators
    private void getDefaultSeparators() {
    	// Example: if 1.0 formats as "1,0", decimals use ',' and columns ';'; otherwise '.' and
    	// ',' so the two separators never coincide.
    	String d = Werte.DoubleToString(1.0, "0.0");
    	if (d.contains(",")) {
            colSep = ";";
    		decSep = ",";
    	}
    	else {
            colSep = ",";
    		decSep = ".";
    	}
    }
}
