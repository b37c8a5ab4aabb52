package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The admin menu's reset row empties the database and keeps its schema. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest extends BackupTestBasis {

	@Test
	public void zuruecksetzenLeertDieTabellen() throws Exception {
		Helper.savePref("syncMode", "startPause", true);
		einfuegen("cars", "carname", "Golf");
		einfuegen("posten", "name", "Parken");
		einfuegen("verlauf", "car", 1, "kosten", 5);
		MyApp.selectedCarId = 1;
		String schema = "select name from sqlite_master where type='table' order by name";
		java.util.List<String> tabellen = zeilen(schema);

		Activity v = verwaltung();
		LinearLayout liste = (LinearLayout) ((ScrollView) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		liste.getChildAt(liste.getChildCount() - 2).performClick();
		idle();
		assertEquals(v.getString(R.string.admin_msg_resetdb_txt), dialogText());
		dialogJa();
		assertEquals(v.getString(R.string.admin_msg_resetcomplete), dialogText());

		assertEquals(tabellen, zeilen(schema));
		for (String t : Arrays.asList("cars", "posten", "verlauf", "tankstellen"))
			assertEquals(t, Collections.emptyList(), zeilen("select * from " + t));
		assertTrue(zeilen("pragma table_info(verlauf)").size() > 10);
		assertEquals("off", Helper.getPref("syncMode", ""));
		assertEquals(0, MyApp.selectedCarId);
	}
}
