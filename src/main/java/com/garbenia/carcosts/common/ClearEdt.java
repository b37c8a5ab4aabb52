/*
 * Gives an EditText a clear icon at its right end and empties the field when a touch is released
 * over that icon.
 */
package com.garbenia.carcosts.common;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEdt {

	public static void add(Activity activity, int id) {
		final EditText edt = activity.findViewById(id);
		edt.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
		edt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The hit area begins one icon width left of the right padding. Any other touch
				// returns false, so normal cursor placement and editing still work.
				if (event.getAction() == MotionEvent.ACTION_UP
						&& event.getX() >= edt.getWidth() - edt.getPaddingRight()
						- edt.getCompoundDrawables()[2].getIntrinsicWidth()) {
					edt.setText("");
					return true;
				}
				return false;
			}
		});
	}
}
