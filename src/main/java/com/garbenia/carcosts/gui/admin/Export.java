/*
 * Lets the user export the history as a CSV file with chosen column and decimal separators,
 * optionally mailing it afterwards. OK opens the system create-document picker, and its result
 * arrives in onActivityResult, which hands the chosen URI to startExport. startExport reads both
 * spinners, writes the file through Datei.exportVerlauf, stores the address and separators in the
 * app preferences, may open an email chooser, and reports through showMessageDialog. The static
 * fields send, colSep and decSep carry the checkbox state and the separators between the listeners
 * and startExport.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.gui.common.Help;

import java.util.ArrayList;
import java.util.Arrays;

public class Export extends Activity {

    /**
     * Identifies the create-document result in onActivityResult; any other request code, or a
     * cancelled picker, is ignored.
     */
    private static int EXPORT_REQUEST_CODE = 992;
    /**
     * Set only by the checkbox listener and read in startExport to decide whether an email chooser
     * follows a successful export.
     */
    static boolean send;
    static String colSep = ";";
    static String decSep = ".";  					// use dot (".") by default.

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	setTheme(Helper.getDialogThemeWithTitle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export);
        setTitle("Export");
        
		// Reset because the static flag would otherwise keep the value from an earlier instance of
		// this screen.
		send = false;
	    Button cancel = (Button) findViewById(R.id.exportCancelBtn);
        Button ok = (Button) findViewById(R.id.exportOkBtn);
        final EditText email = (EditText) findViewById(R.id.exportEmailEdt);
        final TextView emailTv = (TextView) findViewById(R.id.exportEmailTv);
        CheckBox checkboxEmail = (CheckBox) findViewById(R.id.exportSendCb);
        final Spinner decSepSp = (Spinner) findViewById(R.id.exportDecSepSp);
        final Spinner colSepSp = (Spinner) findViewById(R.id.exportColSepSp);

    	ClearEdt.add(this, R.id.exportEmailEdt);

    	// get Preferences

        SharedPreferences preferences = MyApp.getPrefs();
        email.setText(preferences.getString("exportEmail", ""));
        // The marker "x" stands for a separator that was never saved; if either one is missing,
        // both are replaced by locale-derived defaults.
        colSep = preferences.getString("exportColSep","x");
        decSep = preferences.getString("exportDecSep","x");
        if (colSep.equals("x") || decSep.equals("x")) getDefaultSeparators();  
        // Moves a spinner off its initial entry only for ';' columns or ',' decimals; any other
        // stored value leaves the initial entry selected.
        if (colSep.equals(";")) colSepSp.setSelection(1);
        if (decSep.equals(",")) decSepSp.setSelection(1);
        
        // checkbox
        checkboxEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
	            	send = true;
	            	email.setVisibility(View.VISIBLE);
            		emailTv.setVisibility(View.VISIBLE);
	            }
	            else {
	            	send = false;
	            	email.setVisibility(View.GONE);
            		emailTv.setVisibility(View.GONE);
	            }
            }
        });

        // Hilfelink
		ImageView helpLink = findViewById(R.id.exportHelpIv);
        helpLink.setOnClickListener(new View.OnClickListener() {   //für Hilfetext
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(Export.this, Help.class);
        		intent.putExtra("clip","export");
        		startActivity(intent);
        	}
        });
        
	    // OK
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The export is written only after the user picks a destination, so a cancelled
				// picker exports nothing; "export.csv" is just the suggested name.
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/csv");
				intent.putExtra(Intent.EXTRA_TITLE, "export.csv");

				startActivityForResult(intent, EXPORT_REQUEST_CODE);
			}
        });
        
        // Cancel 
        cancel.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				finish();
			}
        });
        
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == EXPORT_REQUEST_CODE) {

			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) startExport(uri);
			}
		}
	}

	private void startExport(Uri uri) {
		EditText email = findViewById(R.id.exportEmailEdt);
		Spinner decSepSp = findViewById(R.id.exportDecSepSp);
		Spinner colSepSp = findViewById(R.id.exportColSepSp);

		// Separators are read again from the spinners here, so the values loaded in onCreate only
		// serve to preselect entries.
		colSep = getResources().getStringArray(R.array.col_separator)[
				colSepSp.getSelectedItemPosition()];
		decSep = getResources().getStringArray(R.array.dec_separator)[
				decSepSp.getSelectedItemPosition()];

		// The boolean result picks the success or the error dialog below.
		boolean success = Datei.exportVerlauf(uri, colSep, decSep);
		// save Values to prefs
		String emailStr = email.getText().toString();
		// Preferences are committed before the success check, so the address and separators are
		// kept even when the export fails.
		SharedPreferences preferences = MyApp.getPrefs();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("exportEmail", emailStr);
		editor.putString("exportColSep", colSep);
		editor.putString("exportDecSep", decSep);
		editor.commit();

		if (success) {
			if (send) {
				// The chooser receives the same document URI that was just written, as a
				// one-element stream list, with the typed address as recipient.
				Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailStr});
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.admin_export_subject));
				ArrayList<Uri> files = new ArrayList<>(Arrays.asList(uri));
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				i.setType("text/csv");
				this.startActivity(Intent.createChooser(i, "Select email application."));
			}
			// Shown right after starting the chooser; on success OK closes this screen, on failure
			// it stays open so the export can be tried again.
			showMessageDialog(getString(R.string.admin_export_complete), true);
		} else {
			showMessageDialog(getString(R.string.admin_export_error), false);
		}
	}
    
    // Meldungsfenster anzeigen. 
    private void showMessageDialog(String msg, final boolean finish) {
	// The finish flag decides whether OK closes the activity; dismissing the dialog with back does
	// nothing, so the screen stays open.
	Resources res = getResources();
	new AlertDialog.Builder(this) 
			.setTitle(res.getString(R.string.admin_msg)) 
			.setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
						if (finish) finish();
			     }	
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			})
			.show();
	}
    
    // get separators
    private void getDefaultSeparators() {
    	String d = Werte.DoubleToString(1.0, "0.0");
    	if (d.contains(",")) {
    		decSep = ","; 
    		colSep = ";";
    	}
    	else {
    		decSep = ".";
    		colSep = ",";
    	}
    }
    
}
