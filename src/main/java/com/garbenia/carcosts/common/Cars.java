/*
 * Loads every car, ordered by name, into parallel id and title arrays for a picker, optionally
 * with a leading "all cars" entry, and finds the position of a given car id. Also builds the SQL
 * condition that selects either one car or all cars.
 */
package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

public class Cars {
	public int[] ids = new int[0];
	public String[] titles = new String[0];
	public int selectedPosition = -1;

	/** filterView changes nothing. */
	public void loadData(boolean alle, boolean filterView, int selectedCarId) {
		Cursor c = DBZugriff.getCursor("cars", false, new String[] {"_id", "carname"}, "_id>0", "carname", null);
		// An offset of 1 reserves slot 0 for the "all" entry; its id stays 0, so a selectedCarId
		// of 0 selects it.
		int erster = alle ? 1 : 0;
		ids = new int[c.getCount() + erster];
		titles = new String[ids.length];
		if (alle)
			titles[0] = MyApp.getAppCtx().getString(R.string.carspinner_all);
		for (int i = erster; c.moveToNext(); i++) {
			ids[i] = c.getInt(0);
			titles[i] = c.getString(1);
		}
		c.close();
		// Stays -1 when the id is not in the list.
		selectedPosition = -1;
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == selectedCarId)
				selectedPosition = i;
	}

	public static String getCarWhere(int carId, String tabelle, String spalte) {
		String col = (tabelle != null && tabelle.length() > 0) ? tabelle + "." + spalte : spalte;
		// For example, carId 5 with table verlauf and column car gives "verlauf.car=5"; 0 or below
		// gives "verlauf.car>0", which matches every car.
		return col + (carId > 0 ? "=" + carId : ">0");
	}
}
