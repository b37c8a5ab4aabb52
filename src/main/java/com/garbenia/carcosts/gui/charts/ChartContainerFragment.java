/*
 * Fragment that shows the list of chart titles and, after a tap, one chart in place of the list.
 * Which chart is open is kept in the MyApp fields chartDisplayFrag and chartSelectedItemPos, so
 * onResume can reopen it, and finished() clears them and brings the list back. The selection line
 * opens the data selection screen; its result updates MyApp.zeitraumParamStatistik, which
 * getZeitraum and zeigeChart read when the fragment resumes.
 */
package com.garbenia.carcosts.gui.charts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.verlauf.VerlaufFragment;

/** Liste der Diagramme und das gewählte; Auswahl wie im Statistik-Tab */
public class ChartContainerFragment extends Fragment implements HostActivity.OnChartsFinishListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final int DATENAUSWAHL_ID = 1;
	private View mView;
	private ChartView chartView;

	public static ChartContainerFragment newInstance() {
		return new ChartContainerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.chart_container, container, false);
		ListView chartList = mView.findViewById(R.id.chartList);
		// The list position is later used as an index into MyApp.charts, so chart_titel and
		// MyApp.charts must be in the same order.
		chartList.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.chart_titel)));
		chartList.setOnItemClickListener(this);
		mView.findViewById(R.id.chartAuswahlTv).setOnClickListener(this);
		return mView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		zeigeChart(position);
	}

	@Override
	public void onClick(View v) {
		// One handler serves the selection line and both step buttons; any other view id steps
		// forward.
		if (v.getId() == R.id.chartAuswahlTv) {
			startActivityForResult(VerlaufFragment.datenAuswahl(getActivity(), ZeitraumDefault.Categories.statistic,
					MyApp.zeitraumParamStatistik), DATENAUSWAHL_ID);
			return;
		}
		// chartView exists here because the step buttons only get this listener in zeigeChart,
		// right after chartView is set.
		if (v.getId() == R.id.chartPrevBtn)
			chartView.prevDataPoint();
		else
			chartView.nextDataPoint();
		chartView.setDataPointTv();
		chartView.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getZeitraum runs first so the car id and period are current before a chart is reopened
		// with them.
		getZeitraum();
		if (MyApp.chartDisplayFrag && MyApp.chartSelectedItemPos >= 0)
			zeigeChart(MyApp.chartSelectedItemPos);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled selection changes nothing; an accepted one is stored before onResume
		// redraws.
		if (requestCode == DATENAUSWAHL_ID && resultCode == Activity.RESULT_OK) {
			VerlaufFragment.zeitraumUebernehmen(MyApp.zeitraumParamStatistik, data);
			MyApp.statistikZeitraumLoaded = true;
		}
	}

	@Override
	public void finished() {
		// Clearing both fields stops onResume from reopening the chart.
		MyApp.chartDisplayFrag = false;
		MyApp.chartSelectedItemPos = -1;
		ViewGroup frame = mView.findViewById(R.id.chartDisplayFrame);
		frame.removeAllViews();
		frame.setVisibility(View.GONE);
		mView.findViewById(R.id.chartListLayout).setVisibility(View.VISIBLE);
	}

	private void zeigeChart(int pos) {
		ViewGroup frame = mView.findViewById(R.id.chartDisplayFrame);
		// Removing old children keeps repeated calls from stacking chart layouts in the frame.
		frame.removeAllViews();
		getLayoutInflater().inflate(R.layout.chart_display, frame, true);
		chartView = frame.findViewById(R.id.chartView);
		chartView.setDatenTyp(MyApp.charts[pos]);
		chartView.setParam(MyApp.selectedCarId, MyApp.zeitraumParamStatistik);
		chartView.setKostenMode(MyApp.kostenMode);
		chartView.setPrefs(MyApp.defaultYScaleLevel, MyApp.defaultShowNull);
		// Data points are reset only after type, parameters and preferences are set.
		chartView.resetDataPoints();
		frame.findViewById(R.id.chartPrevBtn).setOnClickListener(this);
		frame.findViewById(R.id.chartNextBtn).setOnClickListener(this);
		MyApp.chartDisplayFrag = true;
		MyApp.chartSelectedItemPos = pos;
		mView.findViewById(R.id.chartListLayout).setVisibility(View.GONE);
		frame.setVisibility(View.VISIBLE);
	}

	private void getZeitraum() {
		Cars cars = new Cars();
		cars.loadData(true, true, MyApp.selectedCarId);
		// When the stored car is not in the loaded list, the selection falls back to id 0.
		if (cars.selectedPosition < 0)
			MyApp.selectedCarId = 0;
		// Stored defaults are loaded only while the period is not yet set, so a period chosen
		// earlier is kept.
		if (!MyApp.zeitraumParamStatistik.isSet)
			MyApp.zeitraumParamStatistik = new ZeitraumDefault().load(MyApp.selectedCarId, ZeitraumDefault.Categories.statistic.toString(), "-");
		((TextView) mView.findViewById(R.id.chartAuswahlTv)).setText(
				Zeitraum.datenAuswahlString(cars.ids, cars.titles, MyApp.zeitraumParamStatistik, "-"));
	}
}
