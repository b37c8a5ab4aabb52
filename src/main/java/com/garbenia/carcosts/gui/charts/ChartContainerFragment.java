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
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.gui.common.DatenAuswahl;
import com.garbenia.carcosts.gui.common.HostActivity;

/**
 * Dritte Seite der HostActivity: Liste der Diagramme (MyApp.charts) und Anzeige des gewaehlten
 * Diagramms (Layout chart_display mit ChartView und Fusszeile). MyApp.chartDisplayFrag ist true,
 * solange ein Diagramm angezeigt wird, MyApp.chartSelectedItemPos ist dann dessen Listenposition.
 * Auto und Zeitraum sind dieselbe Auswahl wie im Statistik-Tab (MyApp.zeitraumParamStatistik).
 */
public class ChartContainerFragment extends Fragment implements HostActivity.OnChartsFinishListener {
	private static final int DATENAUSWAHL_ID = 1;
	private View mView = null;
	private ChartView chartView = null;
	private int carIds[] = new int[0];
	private String carNames[] = new String[0];

	public static ChartContainerFragment newInstance() {
		return new ChartContainerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.chart_container, container, false);
		ListView chartList = (ListView)mView.findViewById(R.id.chartList);
		chartList.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.chart_titel)));
		chartList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				zeigeChart(position);
			}
		});
		mView.findViewById(R.id.chartAuswahlTv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				starteDatenAuswahl();
			}
		});
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getZeitraum();
		// ein angezeigtes Diagramm mit evtl. geaenderten Daten neu aufbauen
		if (MyApp.chartDisplayFrag && MyApp.chartSelectedItemPos >= 0) {
			zeigeChart(MyApp.chartSelectedItemPos);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DATENAUSWAHL_ID && resultCode == Activity.RESULT_OK) {
			// wie im Statistik-Tab: Zeitraum uebernehmen und ueber MyApp teilen
			ZeitraumParam zp = MyApp.zeitraumParamStatistik;
			zp.period = data.getStringExtra("period");
			zp.selectedPosition = data.getIntExtra("periodPos", 0);
			zp.msFrom = data.getLongExtra("fromMs", 0);
			zp.msTo = data.getLongExtra("toMs", 0);
			MyApp.statistikZeitraumLoaded = true;
		}
	}

	/**
	 * BACK (ueber HostActivity) bei angezeigtem Diagramm: zurueck zur Liste.
	 */
	@Override
	public void finished() {
		MyApp.chartDisplayFrag = false;
		MyApp.chartSelectedItemPos = -1;
		chartView = null;
		((ViewGroup)mView.findViewById(R.id.chartDisplayFrame)).removeAllViews();
		mView.findViewById(R.id.chartDisplayFrame).setVisibility(View.GONE);
		mView.findViewById(R.id.chartListLayout).setVisibility(View.VISIBLE);
	}

	private void zeigeChart(int pos) {
		ViewGroup frame = (ViewGroup)mView.findViewById(R.id.chartDisplayFrame);
		frame.removeAllViews();
		getLayoutInflater().inflate(R.layout.chart_display, frame, true);
		chartView = (ChartView)frame.findViewById(R.id.chartView);
		chartView.setDatenTyp(MyApp.charts[pos]);
		chartView.setParam(MyApp.selectedCarId, MyApp.zeitraumParamStatistik);
		chartView.setKostenMode(MyApp.kostenMode);
		chartView.setPrefs(MyApp.defaultYScaleLevel, MyApp.defaultShowNull);
		// Fusszeile: Hinweis, Buttons ausgeblendet bis ein Punkt gewaehlt ist
		chartView.resetDataPoints();
		frame.findViewById(R.id.chartPrevBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartView.prevDataPoint();
				chartView.setDataPointTv();
				chartView.invalidate();
			}
		});
		frame.findViewById(R.id.chartNextBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartView.nextDataPoint();
				chartView.setDataPointTv();
				chartView.invalidate();
			}
		});
		MyApp.chartDisplayFrag = true;
		MyApp.chartSelectedItemPos = pos;
		mView.findViewById(R.id.chartListLayout).setVisibility(View.GONE);
		frame.setVisibility(View.VISIBLE);
	}

	/**
	 * Zeitraum des Statistik-Tabs, beim ersten Mal der gespeicherte Standard; dazu die
	 * Auswahlzeile ueber der Liste.
	 */
	private void getZeitraum() {
		Cars cars = new Cars();
		cars.loadData(true, true, MyApp.selectedCarId);
		carIds = cars.ids;
		carNames = cars.titles;
		if (cars.selectedPosition < 0) {
			MyApp.selectedCarId = 0;
		}
		if (!MyApp.zeitraumParamStatistik.isSet) {
			MyApp.zeitraumParamStatistik = (new ZeitraumDefault()).load(MyApp.selectedCarId,
					ZeitraumDefault.Categories.statistic.toString(), "-");
		}
		((TextView)mView.findViewById(R.id.chartAuswahlTv)).setText(
				Zeitraum.datenAuswahlString(carIds, carNames, MyApp.zeitraumParamStatistik, "-"));
	}

	private void starteDatenAuswahl() {
		MyApp.sync = false;
		ZeitraumParam zp = MyApp.zeitraumParamStatistik;
		Intent intent = new Intent(getActivity(), DatenAuswahl.class);
		intent.putExtra("category", ZeitraumDefault.Categories.statistic.toString());
		intent.putExtra("subcat", "-");
		intent.putExtra("periodPos", zp.selectedPosition);
		intent.putExtra("period", zp.period);
		intent.putExtra("fromMs", zp.msFrom);
		intent.putExtra("toMs", zp.msTo);
		startActivityForResult(intent, DATENAUSWAHL_ID);
	}
}
