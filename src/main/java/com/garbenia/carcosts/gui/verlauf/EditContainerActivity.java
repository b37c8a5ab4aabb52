/*
 * Hosts a single editor fragment when the editing screen runs as its own activity. The fragment's
 * finished() callback closes the activity with RESULT_OK.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

public class EditContainerActivity extends FragmentActivity implements TankenFragment.OnFinishListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_container);
		// After a recreation the fragment manager restores the existing fragment, so a new one is
		// added only on first creation to avoid stacking two editors.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			// All intent extras (id, type) become the fragment's arguments; only itemType.tanken
			// gets the fuel editor, every other type the cost/note editor.
			Fragment f = args.getSerializable("type") == VerlaufContainerFragment.itemType.tanken
					? TankenFragment.newInstance(args) : PostenFragment.newInstance(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.editActivityContainer, f, "EditFragment").commit();
		}
	}

	@Override
	public void finished() {
		// RESULT_OK lets the caller know an entry may have changed.
		setResult(RESULT_OK);
		finish();
	}
}
