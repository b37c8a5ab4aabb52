package com.garbenia.carcosts.gui.verlauf;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

/**
 * Hosts TankenFragment or PostenFragment in one-pane layouts (extras "id" and "type") and closes
 * when the editor finishes.
 */
public class EditContainerActivity extends FragmentActivity implements TankenFragment.OnFinishListener, PostenFragment.OnFinishListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_container);

		// After recreation the fragment manager restores the editor itself.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			VerlaufContainerFragment.itemType type = (VerlaufContainerFragment.itemType) extras.getSerializable("type");
			Bundle args = new Bundle();
			args.putInt("id", extras.getInt("id", 0));
			Fragment f;
			if (type == null || type == VerlaufContainerFragment.itemType.tanken)
				f = TankenFragment.newInstance(args);
			else {
				args.putSerializable("type", type);
				f = PostenFragment.newInstance(args);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.editActivityContainer, f, "EditFragment").commit();
		}
	}

	@Override
	public void finished() {
		setResult(RESULT_OK);
		finish();
	}
}
