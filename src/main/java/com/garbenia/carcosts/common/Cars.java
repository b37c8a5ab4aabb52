package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;

/**
 * The car list for the selection: ids and titles in the same order, and the position of the
 * selected car in it (-1 when it is not there).
 */
public class Cars {
	public int[] ids = new int[0];
	public String[] titles = new String[0];
	public int selectedPosition = -1;

	/**
	 * Loads the cars ordered by name. With alle the list starts with id 0 "all cars".
	 * filterView is accepted for the callers; every car is listed.
	 */
	public void loadData(boolean alle, boolean filterView, int selectedCarId) {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		ArrayList<String> titleList = new ArrayList<String>();
		if (alle) {
			idList.add(0);
			titleList.add(MyApp.getAppCtx().getString(R.string.carspinner_all));
		}
		Cursor c = DBZugriff.getCursor("cars", false, new String[] {"_id", "carname"}, "_id>0", "carname", null);
		while (c.moveToNext()) {
			idList.add(c.getInt(0));
			titleList.add(c.getString(1));
		}
		c.close();
		ids = new int[idList.size()];
		titles = new String[idList.size()];
		selectedPosition = -1;
		for (int i = 0; i < ids.length; i++) {
			ids[i] = idList.get(i);
			titles[i] = titleList.get(i);
			if (ids[i] == selectedCarId)
				selectedPosition = i;
		}
	}

	/**
	 * The where part selecting one car (carId > 0) or all cars (carId 0) on column spalte,
	 * prefixed with "tabelle." when a table is given: (3, "verlauf", "car") gives
	 * "verlauf.car=3", (0, null, "car") gives "car>0".
	 */
	public static String getCarWhere(int carId, String tabelle, String spalte) {
		String col = (tabelle != null && tabelle.length() > 0) ? tabelle + "." + spalte : spalte;
		if (carId > 0)
			return col + "=" + carId;
		return col + ">0";
	}
}
