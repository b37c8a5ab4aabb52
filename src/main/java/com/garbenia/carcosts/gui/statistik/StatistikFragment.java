/*
 * Builds statistics pages for the selected car and period as HTML strings, assembled from database
 * queries and StatCalc results, and shows them in one WebView or, when the layout has a second
 * cost pane, in two side-by-side WebViews. onCreateView and setupUI wire the controls; onResume
 * reloads the car list and period and calls kontroller, which picks the section builders
 * (verbrauch, uebersichtKosten, strecken, tankenDetail, tankstellen, kostenDetail) and loads their
 * output. The category in the static statKat, the cost mode, the period in zeitraumParam and the
 * last generated HTML are shared fields that the menu handlers, the cost toggle and the print path
 * all read. A new period comes back from the DatenAuswahl activity through onActivityResult, and
 * the periodLoaded flag keeps the following onResume from replacing it with the default period.
 */
package com.garbenia.carcosts.gui.statistik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.Strecke;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.DatenAuswahl;
import com.garbenia.carcosts.gui.common.Help;
import com.garbenia.carcosts.gui.common.PrintActivity;
import com.garbenia.carcosts.gui.verlauf.VerlaufFragment;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class StatistikFragment extends Fragment {

	/**
	 * Request code passed to startActivityForResult in starteDatenAuswahl and matched in
	 * onActivityResult to recognise the period picker's answer.
	 */
	static final int DATENAUSWAHL_ID = 1;

	
	static DecimalFormat vbDF = new DecimalFormat("0.0");
	static DecimalFormat gesKostenDF = new DecimalFormat("0");
	static DecimalFormat kostenDF = new DecimalFormat("0.0");
	static DecimalFormat kostenDF2 = new DecimalFormat("0.00");
	static DecimalFormat kostenDF3 = new DecimalFormat("0.000");
	static DecimalFormat streckeDF = new DecimalFormat("0");
	
	static boolean carInit = false;
	static boolean katInit = false;
	static boolean zrInit = false;
	/**
	 * Static, so the chosen category is shared by every instance and survives re-creation of the
	 * fragment; the values "kennwerte", "verbrauch" and "kosten" select what kontroller renders,
	 * which menu icon handleKatChanged highlights and which checks errorMessages runs.
	 */
	static String statKat = "kennwerte";
	/**
	 * Filled together with carNames by getCars and passed to Zeitraum.datenAuswahlString to build
	 * the selection label and the print header.
	 */
	private int carIds [] = null;
	private String carNames[];
	/**
	 * Either "monat" or "jahr", set by the cost switch; kostenDetail uses it to choose the second
	 * value column and its heading.
	 */
	String kostenMode = "monat";
	/**
	 * Rebuilt by errorMessages at the start of each kontroller run; a non-empty text makes the
	 * error button visible, and the button hands this text to the Help activity.
	 */
	String errorMsg = "";
	/**
	 * Read from the "statHideRoadtype" preference each time uebersichtKosten runs; when true, the
	 * per-road-type rows are replaced by a single unlabelled distance row.
	 */
	private boolean hideRoadtypePercent = false;

	private View mView = null;
	/**
	 * True when the inflated layout contains the separate cost WebView; in that mode costs and
	 * refuelling data are shown side by side and the category menu items are removed.
	 */
	private boolean large = false;
	/**
	 * Assigned inside the delayed runnable of onCreateOptionsMenu; handleKatChanged reads menu
	 * items from it on the single-pane path, so that path relies on the runnable having run first.
	 */
	private Menu mMenu;
	private MenuInflater mInflater;
	/**
	 * Current period selection; replaced by getZeitraum with the stored default or updated in
	 * place from the picker's result, and read by every section builder through StartStopMillis.
	 */
	private ZeitraumParam zeitraumParam = new ZeitraumParam();
	/**
	 * Set after the picker returns so the next onResume keeps the period just chosen; onResume
	 * clears it again at its end.
	 */
	private boolean periodLoaded = false;

	/**
	 * Single-pane HTML kept for printing; mHtml1 and mHtml2 hold the refuelling pane and the cost
	 * pane in large mode and are concatenated in that order by startPrintActivity.
	 */
	String mHtml;
	String mHtml1;
	String mHtml2;

	/**
	 * The bundle is not read; the fragment gets its state from MyApp and the stored period in
	 * onResume instead.
	 */
	public static StatistikFragment newInstance(Bundle savedInstanceState)
	{
		StatistikFragment statistikFragment = new StatistikFragment();
		return statistikFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.statistik_fragment, container, false);
		// The layout variant decides the mode: only a layout that defines statistikKostenWv
		// switches to the two-pane rendering.
		large = (view.findViewById(R.id.statistikKostenWv) != null) ? true : false;
		// Must be stored before setupUI runs, because every view lookup in this class goes through
		// mView.
		mView = view;
		// Without this call onCreateOptionsMenu would never be invoked and the statistics menu
		// would not be installed.
		setHasOptionsMenu(true);
		setupUI(savedInstanceState);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		if (MyApp.visibleFragment == 1)
		{
			// In large mode handleKatChanged returns without rendering, so this separate 300 ms
			// runnable is what fills the two panes after the menu is built.
			if(large){
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (MyApp.visibleFragment == 1) {
							kontroller(false);
						}
					}
				}, 300);
			}
			// The menu is rebuilt after 200 ms in large mode and after 20 ms otherwise, so in
			// large mode it appears before the 300 ms pane refresh.
			int delayTime = large ? 200 : 20;
	    	new Handler().postDelayed(new Runnable() {
		          public void run() {
		        	  // Stored before the visibility check so that later menu clicks and
		        	  // handleKatChanged can find the items even if this pass skips the rebuild.
		        	  mMenu = menu;
		        	  if (MyApp.visibleFragment == 1) {
		        		  // Clearing first keeps items of a previously shown fragment from
		        		  // remaining next to the statistics items.
		        		  menu.clear();
			  			  inflater.inflate(R.menu.statistik, menu);
			  			  menu.removeItem(R.id.menu_verlauf_sync);
			  			  if(large)
			  			  {
			  				  // Both panes in large mode always show all categories, so the three
			  				  // category switches have no purpose there.
			  				  menu.removeItem(R.id.menu_statistik_summary);
							  menu.removeItem(R.id.menu_statistik_tanken);
							  menu.removeItem(R.id.menu_statistik_kosten);
			  			  }
			  			  // Applies the current statKat to the freshly inflated icons and, on the
			  			  // single-pane path, renders the page.
			  			  handleKatChanged();
		        	  }
		          }
		    }, delayTime);
	    	
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Never changed, so every item counts as handled; refresh is cleared only for printing,
		// which reuses the HTML already built.
		boolean returnFlag = true;
		boolean refresh = true;
		switch (item.getItemId())
		{
			case R.id.menu_statistik_print:
				startPrintActivity();
				refresh = false;
				break;
			case R.id.menu_statistik_summary:
				statKat = "kennwerte";
				break;
			case R.id.menu_statistik_tanken:
				statKat = "verbrauch";
				break;
			case R.id.menu_statistik_kosten:
				statKat = "kosten";
				break;
			default:
				// Items not belonging to this screen go to the shared handler but still fall
				// through to handleKatChanged below.
				Helper.handleCommonMenuItems(getActivity(), item);
		}
		if (refresh)
		{
			handleKatChanged();
		}
		return returnFlag;
	}

	/**
	 * Installs the listeners once per created view; the period is loaded here only when
	 * zeitraumParam is not yet set, while the car list is always reloaded.
	 */
	private void setupUI(Bundle savedInstanceState){
		
			final Switch kostenModetoggle = (Switch)mView.findViewById(R.id.kostenZeitraumToggle);
			ImageView selectButton = (ImageView)mView.findViewById(R.id.statSelectBtn);
			ImageButton errorButton = (ImageButton)mView.findViewById(R.id.statErrorMsgBtn);
			final TextView selectString = (TextView)mView.findViewById(R.id.statAuswahlTv);
			selectString.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// MyApp.sync is reset before each activity launched from this screen, both
					// here and in the other click handlers.
					MyApp.sync = false;
					starteDatenAuswahl();
				}
			});
			
			if(! zeitraumParam.isSet)
				getZeitraum();
			
			getCars();
			
			selectButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					MyApp.sync = false;
					starteDatenAuswahl();
				}
			});
			
			// Switching the cost mode calls kontroller(true): in large mode only the cost pane is
			// rebuilt and the refuelling pane stays as it is, while in single-pane mode the flag
			// has no effect and the whole page is rebuilt.
			kostenModetoggle.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ( ){
				   @Override
				   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				        if (kostenModetoggle.isChecked( ))
				        	kostenMode = "jahr";
				        else
				        	kostenMode = "monat";
				        
						kontroller(true);

				   }
				});

				// Opens the Help activity with the messages collected by errorMessages during the
				// last kontroller run.
				errorButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						MyApp.sync = false;
						Intent intent = new Intent(getActivity(), Help.class);
						intent.putExtra("content", errorMsg);
						startActivity(intent);
					}
				});
				
				ImageView statKostenToggleHelp = (ImageView)mView.findViewById(R.id.statKostenToggleHelp);
				statKostenToggleHelp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						MyApp.sync = false;
						Intent intent = new Intent(getActivity(), Help.class);
						// This handler passes a fixed clip key to Help instead of message text.
						intent.putExtra("clip", "stat_kostenmode_toggle");
						startActivity(intent);
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		  	case (DATENAUSWAHL_ID) : {
		  		// Only a confirmed selection changes the period: the picker's extras are copied
		  		// into zeitraumParam, published through MyApp.zeitraumParamStatistik and shown in
		  		// the label.
		  		if (resultCode == Activity.RESULT_OK) {
		  			VerlaufFragment.zeitraumUebernehmen(zeitraumParam, data);
		  			MyApp.zeitraumParamStatistik = zeitraumParam;
		  			TextView selectString = (TextView)mView.findViewById(R.id.statAuswahlTv);
		  			selectString.setText(Zeitraum.datenAuswahlString(carIds, carNames, zeitraumParam, "-"));
		  			MyApp.statistikZeitraumLoaded = true;
		  		}
		  		// Set even when the picker was cancelled, so the following onResume does not call
		  		// getZeitraum and the current period is kept either way.
		  		periodLoaded = true;
		  	} break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView selectString = (TextView)mView.findViewById(R.id.statAuswahlTv);
		// The car list is reloaded on every resume because the selected car may have been changed
		// on another screen; getCars also resets MyApp.selectedCarId when that car is no longer
		// listed.
		getCars();
		if(! periodLoaded)
			getZeitraum();
		selectString.setText(Zeitraum.datenAuswahlString(carIds, carNames, zeitraumParam, "-"));
		
		// Full rebuild: false makes large mode regenerate the refuelling pane as well as the cost
		// pane.
		kontroller(false);
		
		periodLoaded = false;
	}

	/**
	 * Renders the statistics; compareForChangesOnly matters only in large mode, where true skips
	 * rebuilding the refuelling pane. errorMessages runs first so errorMsg matches the data drawn
	 * and the error button is shown or hidden accordingly at the end.
	 */
	private void kontroller(boolean compareForChangesOnly) {

		ImageButton errorButton = (ImageButton)mView.findViewById(R.id.statErrorMsgBtn);
		int statCarId = MyApp.selectedCarId;	
		// Refreshes the preference-backed values in MyApp, such as the units and currency that the
		// section builders read.
		MyApp.getPrefs();
		errorMessages(statCarId);

		if(large == false){
			WebView statWv = (WebView)mView.findViewById(R.id.statistikWv);
			statWv.setBackgroundColor(getResources().getColor(android.R.color.transparent)); //wichtig für transparenten WebView-Hintergrund
		
			StringBuilder sb = new StringBuilder();
			// The placeholder tag stays in the on-screen HTML and is replaced with a dated heading
			// only when startPrintActivity prepares the print copy.
			sb.append(getHtmlHeader("<PrintHeaderPlaceholder/>"));
			// Each category appends its own sections; a statKat that matches none of the three
			// values yields a page with only the header and the closing tags.
			if(statKat.equals("kennwerte")){
				sb.append(verbrauch(zeitraumParam, statCarId));
				sb.append(uebersichtKosten(zeitraumParam, statCarId));
			}
			else if(statKat.equals("verbrauch")){
				sb.append(tankenDetail(zeitraumParam, statCarId));
				sb.append(tankstellen(zeitraumParam, statCarId));
			}
			else if(statKat.equals("kosten")){
				sb.append(kostenDetail(zeitraumParam, statCarId));
			}
			sb.append("</body></html>");
			// The asset base URL lets relative references such as the trend images named in
			// verbrauch load from the app's assets folder.
			statWv.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
			mHtml = sb.toString();
			}
		else{
		//large screen
			WebView verbrauchWv = (WebView)mView.findViewById(R.id.statistikVerbrauchWv);
			WebView kostenWv = (WebView)mView.findViewById(R.id.statistikKostenWv);
			
			verbrauchWv.setBackgroundColor(getResources().getColor(android.R.color.transparent)); //wichtig für transparenten WebView-Hintergrund
			kostenWv.setBackgroundColor(getResources().getColor(android.R.color.transparent)); //wichtig für transparenten WebView-Hintergrund
			
			// The refuelling pane depends only on car and period, not on kostenMode, which is why
			// a cost-mode change can skip rebuilding it.
			if(!compareForChangesOnly){
				StringBuilder sb = new StringBuilder();
				sb.append(getHtmlHeader("<PrintHeaderPlaceholder/>"));
				sb.append(verbrauch(zeitraumParam, statCarId));
				sb.append(strecken(zeitraumParam, statCarId));
				sb.append(getTableSeparator(true));
				sb.append("<br/>");
				sb.append(tankenDetail(zeitraumParam, statCarId));
				sb.append(getTableSeparator(true));
				sb.append(tankstellen(zeitraumParam, statCarId));
				sb.append("</body></html>");
				verbrauchWv.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
				mHtml1 = sb.toString();
			}			
			StringBuilder sb = new StringBuilder();
			// The cost pane carries a separator placeholder instead of the print heading; when
			// printing, it becomes a horizontal rule between the two concatenated pages.
			sb.append(getHtmlHeader("<SeparatorPlaceHolder/>"));
			sb.append(kostenDetail(zeitraumParam, statCarId));
			sb.append("</body></html>");
			kostenWv.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "utf-8", null);
			mHtml2 = sb.toString();

		}
		
		if(errorMsg.length() > 0)
			errorButton.setVisibility(View.VISIBLE);
		else
			errorButton.setVisibility(View.GONE);
		
	}

	
	private void startPrintActivity(){
		
		// Relies on kontroller having stored the HTML beforehand; in large mode the refuelling
		// pane comes first and the cost pane second.
		String html = large ? mHtml1+mHtml2 : mHtml;
		
		// Replaces the print header placeholder with a heading made of the current timestamp and
		// the car and period selection text.
		html = html.replace("<PrintHeaderPlaceholder/>", "<h3>"+Datum.getTimestampFromMs(System.currentTimeMillis())+"&nbsp;&nbsp;-&nbsp;&nbsp;"+
				Zeitraum.datenAuswahlString(carIds, carNames, zeitraumParam, "-")+"</h3>"); 
		html = html.replace("<SeparatorPlaceHolder/>", "<hr size=\"1\"/><br/>");
		
		Intent intent = new Intent(getActivity(), PrintActivity.class);
		intent.putExtra("html", html);
		startActivity(intent);
	}
	
	/**
	 * Builds the "kennwerte" cost summary plus the distance section in one table. Fuel costs come
	 * first, then one row per master category with a non-zero sum, then running, overall, purchase
	 * and grand total rows. The totals start with the fuel costs, so the running total covers fuel
	 * plus recurring items and the overall total covers every item. Divisions by distance are
	 * guarded against zero distance; divisions by dta.zr and dta.zrKauf are not.
	 */
	private String uebersichtKosten(ZeitraumParam period, int statCarId){
		
		hideRoadtypePercent = (MyApp.getPrefs().getBoolean("statHideRoadtype", false));
		
	  	StringBuilder sb = new StringBuilder();

		MyApp.getPrefs();

		String entfEh = MyApp.entfEh;
    	String waehrung = MyApp.waehrung;

    	MyDecimalFormat myDecimals = new MyDecimalFormat();
    	myDecimals.getPrefFormats();
    	
		DecimalFormat statDfStrecke = myDecimals.statDfStrecke;
		DecimalFormat statDfKosten = myDecimals.statDfKosten;
		DecimalFormat statDfKostenStrecke = myDecimals.statDfKostenStrecke;
		DecimalFormat statDfKostenMonatlich = myDecimals.statDfKostenMonatlich;
		
		Strecke s;
		StartStopMillis dta = new StartStopMillis();
		// Turns the period selection and car into dta.start and dta.stop in milliseconds and the
		// divisors dta.zr and dta.zrKauf used for the per-period values below.
		dta.getStartStopMillis(period, statCarId);
		double entfernungZeitraum = StatCalc.entfernung(dta.start, dta.stop, statCarId);
		double streckeGesamtBetankungen = StatCalc.streckeGesamt(statCarId, dta.start, dta.stop);
		double gesamtKostenSprit;
		double laufendeKostenSprit;
		double gesamtKostenMonatlich;
		double laufendeKostenMonatlich;
		double kostenSummeKauf;
		double kostenSummeAlles;
		double kostenKmSprit;
		double kostenKmKauf;
		double kostenMonatlichKauf;
		double kostenMonatlichAlles;
		Werte werte;
		int master_kat_id = 1;

    	
		sb.append(getTableHeader("", false));		
		
		sb.append(getKostenTableRow(getString(R.string.stat_kosten_header)+" ["+waehrung+"]", "/"+entfEh, "/"+getString(R.string.stat_promonat), getString(R.string.stat_gesamt), true, false, false, false));

		
	    // Passes -1 where kostenDetail passes a single fuel position. Worked example: 600 in fuel
	    // costs over 3000 distance units with dta.zr = 6 gives 0.2 per unit and 100 per month.
	    double spritKosten = StatCalc.ubersichtKatSpritKosten(dta.start, dta.stop, statCarId, -1);
		gesamtKostenSprit = spritKosten;
		laufendeKostenMonatlich = spritKosten / dta.zr;
		gesamtKostenMonatlich = spritKosten / dta.zr;
		
		if(entfernungZeitraum > 0)
			kostenKmSprit = spritKosten/entfernungZeitraum;
		else
			kostenKmSprit = 0d;
		
		String kostenStrSprit = getString(R.string.stat_sprit);
		String kostenStrKmSprit = statDfKostenStrecke.format(kostenKmSprit);
		String kostenStrMonatlichSprit = statDfKostenMonatlich.format(spritKosten / dta.zr);
		String kostenStrGesamtSprit = statDfKosten.format(spritKosten);
		sb.append(getKostenTableRow(kostenStrSprit, kostenStrKmSprit, kostenStrMonatlichSprit, kostenStrGesamtSprit, false, false, false, false));
		laufendeKostenSprit = gesamtKostenSprit;

		
		int posten_id;
		double subkatKostenSumme;
		double subkatKostenSummeMonatlich;
		double katKostenSumme;	
		double katKostenSummeMonatlich;
		// master_kat_id starts at 1 and is incremented once per iteration, so display position i
		// queries posten rows whose master_kat is i + 1 and is labelled with
		// master_kat_anzeige[i].
		for(int master_kat_position = 0; master_kat_position < getResources().getIntArray(R.array.master_kat_werte).length; master_kat_position++) //alle Werte in der MasterKat-Liste durchlaufen
		{
			// The items of one master category, ordered by name; the cursor is closed after the
			// inner loop.
			Cursor posten = DBZugriff.getCursor("posten", false, 
	 			new String[] {"_id", "name", "wh", "wh_aktiv", "einmal_zahlung"}, 
	 			"master_kat="+master_kat_id, 
	 			"name", null);
			katKostenSumme = 0d;
			katKostenSummeMonatlich = 0d;
			while (posten.moveToNext())
		  	{
				String wh;
				
				int einmalZahlung = posten.getInt(posten.getColumnIndex("einmal_zahlung"));
				posten_id = posten.getInt(posten.getColumnIndex("_id"));
				wh = posten.getString(posten.getColumnIndex("wh"));
				
				if(posten.getInt(posten.getColumnIndex("wh_aktiv")) == 0)
					wh = "none";
				String postenName = posten.getString(posten.getColumnIndex("name"));
	
			    werte = StatCalc.kostenSubKat(dta.start, dta.stop, statCarId, posten_id, wh, einmalZahlung, dta.zr);
			    
			    subkatKostenSumme = werte.sum1;
			    // The monthly value is taken only when the item's sum is non-zero, so an item
			    // without costs in the period adds nothing to any monthly total.
			    if (subkatKostenSumme != 0)
			    	subkatKostenSummeMonatlich = werte.monthly;
			    else
			    	subkatKostenSummeMonatlich = 0;
			    
			    katKostenSumme += werte.sum1;
			    katKostenSummeMonatlich += subkatKostenSummeMonatlich;
			    // Only items with einmal_zahlung equal to 0 count toward the running totals; every
			    // item counts toward the overall totals, so the two differ exactly by the one-time
			    // payments.
			    if (einmalZahlung == 0)
			    {
			    	laufendeKostenSprit += werte.sum1;
			    	laufendeKostenMonatlich += subkatKostenSummeMonatlich;
			    }
			    gesamtKostenSprit += werte.sum1;
			    gesamtKostenMonatlich += subkatKostenSummeMonatlich;
			}
			posten.close();
			// Categories whose items summed to zero get no row.
			if (katKostenSumme != 0)
			{
				if(entfernungZeitraum > 0d)
					kostenKmSprit = katKostenSumme/entfernungZeitraum;
				else
					kostenKmSprit = 0;
				sb.append(getKostenTableRow(getResources().getStringArray(R.array.master_kat_anzeige)[master_kat_position], statDfKostenStrecke.format(kostenKmSprit), statDfKostenMonatlich.format(katKostenSummeMonatlich), statDfKosten.format(katKostenSumme), false, false, false, false));			
			}
			master_kat_id += 1;						
		}
		
		String whereClause = Cars.getCarWhere(statCarId, null, "_id");
		long tzStart = dta.start;
		// For the whole-history period the lower bound drops to 0, so cars bought before the first
		// entry still have their purchase price counted.
		if (period.period.equals("gesamt")) tzStart = 0;
		// Sums the purchase prices of the selected cars whose kaufdatum_ms lies in the window; the
		// where clause is built by Cars.getCarWhere on the cars' _id column.
		Cursor kaufKosten = DBZugriff.getCursor("cars", false, 
				 			new String[] {"sum(kaufpreis)"}, 
				 			whereClause + " AND kaufdatum_ms>="+tzStart+" AND kaufdatum_ms<="+dta.stop, null, null);
		
		if(kaufKosten.moveToFirst())
			kostenSummeKauf = kaufKosten.getDouble(0);
		else
			kostenSummeKauf = 0d;
		kaufKosten.close();
		// Sums neuwert for the selected cars whose spritsub timestamp falls in the same window and
		// subtracts it from the purchase sum.
		Cursor spritsub = DBZugriff.getCursor("cars", false, 
	 			new String[] {"sum(neuwert)"}, 
	 			whereClause + " AND spritsub>="+tzStart+" AND spritsub<="+dta.stop, null, null);
		if(spritsub.moveToFirst())
		{
			double spritsubSum = spritsub.getDouble(0);
			kostenSummeKauf -= spritsubSum;
		}
		spritsub.close();
		// Example: a purchase sum of 12000 with dta.zrKauf = 24 gives 500 per month; with
		// dta.zrKauf = 0.5 the quotient 24000 exceeds the sum and is capped to 12000 below.
		kostenMonatlichKauf = kostenSummeKauf / dta.zrKauf;
		
		// monatliche Kaufkosten höchstens so hoch wie der Kaufpreis
		if(kostenMonatlichKauf > kostenSummeKauf)
			kostenMonatlichKauf = kostenSummeKauf;

		kostenSummeAlles = gesamtKostenSprit + kostenSummeKauf;
		// kostenKmSprit is reused here for the per-distance value of all item and fuel costs,
		// which the grand total row adds to the purchase share.
		if(entfernungZeitraum > 0)
			kostenKmSprit = gesamtKostenSprit/entfernungZeitraum;
		else
			kostenKmSprit = 0d;
		kostenMonatlichAlles = gesamtKostenMonatlich + kostenMonatlichKauf;
		
		// The running row appears only when its sum is positive; the overall row after it appears
		// only when one-time payments made the overall sum differ from the running sum.
		if(laufendeKostenSprit > 0)
		{
			sb.append(getKostenTableRow(getString(R.string.stat_kosten_lfnd).replace("__nl__", "<br/>"), statDfKostenStrecke.format(entfernungZeitraum >0 ? laufendeKostenSprit/entfernungZeitraum : 0d), statDfKostenMonatlich.format(laufendeKostenMonatlich), statDfKosten.format(laufendeKostenSprit), true, false, false, false));
		}
		if (gesamtKostenSprit != laufendeKostenSprit )
		{
			sb.append(getKostenTableRow(getString(R.string.stat_kosten_einmal_sum).replace("__nl__", "<br/>"), statDfKostenStrecke.format(entfernungZeitraum >0 ? gesamtKostenSprit/entfernungZeitraum : 0d), statDfKostenMonatlich.format(gesamtKostenMonatlich), statDfKosten.format(gesamtKostenSprit), true, false, false, false));
		}
		if(kostenSummeKauf != 0){
			// The purchase price is spread over the distance from StatCalc.kmKostenStrecke for the
			// car rather than over the period's distance; a non-positive value leaves its
			// per-distance share at 0.
			double kostenKmStrecke = StatCalc.kmKostenStrecke(statCarId);
			if (kostenKmStrecke > 0)
				kostenKmKauf = kostenSummeKauf/kostenKmStrecke;
			else
				kostenKmKauf = 0d;
			
			sb.append(getKostenTableRow(getString(R.string.stat_kosten_kaufpreis), statDfKostenStrecke.format(kostenKmKauf), statDfKostenMonatlich.format(kostenMonatlichKauf), statDfKosten.format(kostenSummeKauf), true, false, false, false));
			sb.append(getKostenTableRow(getString(R.string.stat_gesamt), statDfKostenStrecke.format(kostenKmSprit + kostenKmKauf), statDfKostenMonatlich.format(kostenMonatlichAlles), statDfKosten.format(kostenSummeAlles), true, false, false, false));
		}
		sb.append(getTableSeparator(true));
		
		//Strecken-Anteile
		sb.append(getHeaderLine(getString(R.string.stat_tankStrecke), false, true));

		// Road-type breakdown for the period. Worked example: autobahn distance 1200 with dta.zr =
		// 6 gives 200 per month and 200 × 12 = 2400 per year.
		s = StatCalc.streckeAnteile(dta.start, dta.stop, statCarId);
		sb.append(getKostenTableRow("["+entfEh+"]", "/"+getString(R.string.stat_promonat), "/"+getString(R.string.stat_projahr), getString(R.string.stat_gesamt), true, false, false, false));
		if(!hideRoadtypePercent){
			sb.append(getKostenTableRow(getString(R.string.tanken_autobahn) + " ("+s.abAnteil+"%)", statDfStrecke.format(s.autobahn/dta.zr), statDfStrecke.format(s.autobahn/dta.zr*12), statDfStrecke.format(s.autobahn), false, false, false, false));
			sb.append(getKostenTableRow(getString(R.string.tanken_stadt) + " ("+s.stAnteil+"%)", statDfStrecke.format(s.stadt/dta.zr), statDfStrecke.format(s.stadt/dta.zr*12), statDfStrecke.format(s.stadt), false, false, false, false));
			sb.append(getKostenTableRow(getString(R.string.tanken_landstrasse) + " ("+s.lsAnteil+"%)", statDfStrecke.format(s.landstrasse/dta.zr), statDfStrecke.format(s.landstrasse/dta.zr*12), statDfStrecke.format(s.landstrasse), false, false, false, false));
			sb.append(getKostenTableRow(getString(R.string.stat_gesamt), statDfStrecke.format(entfernungZeitraum/dta.zr), statDfStrecke.format(entfernungZeitraum/dta.zr*12), statDfStrecke.format(entfernungZeitraum), true, false, false, false));
		} else 
			sb.append(getKostenTableRow("", statDfStrecke.format(entfernungZeitraum/dta.zr), statDfStrecke.format(entfernungZeitraum/dta.zr*12), statDfStrecke.format(entfernungZeitraum), false, false, false, false));

		// The second distance block appears only when the distance derived from refuellings is
		// non-zero and larger than the period distance; its rates use dta.zrKauf instead of
		// dta.zr.
		if(entfernungZeitraum != streckeGesamtBetankungen && streckeGesamtBetankungen != 0 && streckeGesamtBetankungen > entfernungZeitraum){
			sb.append(getHeaderLine(getString(R.string.stat_gesStrecke), true, true));
			sb.append(getKostenTableRow("["+entfEh+"]", "/"+getString(R.string.stat_promonat), "/"+getString(R.string.stat_projahr), getString(R.string.stat_gesamt), true, false, false, false));
			sb.append(getKostenTableRow("", statDfStrecke.format(streckeGesamtBetankungen/dta.zrKauf), statDfStrecke.format(streckeGesamtBetankungen/dta.zrKauf*12), statDfStrecke.format(streckeGesamtBetankungen), false, false, false, false));
		}
		// Closes the table opened by getTableHeader at the top, which also contains the separator
		// and the distance rows.
		sb.append("</table>");
		
		return sb.toString();
	}
	
	
	
	/**
	 * Standalone distance table for the large-mode refuelling pane; it repeats the distance block
	 * of uebersichtKosten but always shows the road-type rows, ignoring the statHideRoadtype
	 * preference.
	 */
	private String strecken(ZeitraumParam period, int statCarId){
		
	  	StringBuilder sb = new StringBuilder();

		MyApp.getPrefs();

		String entfEh = MyApp.entfEh;

    	MyDecimalFormat myDecimals = new MyDecimalFormat();
    	myDecimals.getPrefFormats();
    	
		DecimalFormat statDfStrecke = myDecimals.statDfStrecke; 
		
		Strecke s;
		StartStopMillis dta = new StartStopMillis();
		dta.getStartStopMillis(period, statCarId);
		double entfernungZeitraum = StatCalc.entfernung(dta.start, dta.stop, statCarId);
		double streckeGesamtBetankungen = StatCalc.streckeGesamt(statCarId, dta.start, dta.stop);

    	
		sb.append(getTableHeader("", false));
		sb.append(getHeaderLine(getString(R.string.stat_tankStrecke), false, true));

		s = StatCalc.streckeAnteile(dta.start, dta.stop, statCarId);
		sb.append(getKostenTableRow("["+entfEh+"]", "/"+getString(R.string.stat_promonat), "/"+getString(R.string.stat_projahr), getString(R.string.stat_gesamt), true, false, false, false));
		sb.append(getKostenTableRow(getString(R.string.tanken_autobahn) + " ("+s.abAnteil+"%)", statDfStrecke.format(s.autobahn/dta.zr), statDfStrecke.format(s.autobahn/dta.zr*12), statDfStrecke.format(s.autobahn), false, false, false, false));
		sb.append(getKostenTableRow(getString(R.string.tanken_stadt) + " ("+s.stAnteil+"%)", statDfStrecke.format(s.stadt/dta.zr), statDfStrecke.format(s.stadt/dta.zr*12), statDfStrecke.format(s.stadt), false, false, false, false));
		sb.append(getKostenTableRow(getString(R.string.tanken_landstrasse) + " ("+s.lsAnteil+"%)", statDfStrecke.format(s.landstrasse/dta.zr), statDfStrecke.format(s.landstrasse/dta.zr*12), statDfStrecke.format(s.landstrasse), false, false, false, false));
		sb.append(getKostenTableRow(getString(R.string.stat_gesamt), statDfStrecke.format(entfernungZeitraum/dta.zr), statDfStrecke.format(entfernungZeitraum/dta.zr*12), statDfStrecke.format(entfernungZeitraum), true, false, false, false));

		// Same condition as in uebersichtKosten: the refuelling-based distance must be non-zero
		// and exceed the period distance before the extra block is added.
		if(entfernungZeitraum != streckeGesamtBetankungen && streckeGesamtBetankungen != 0 && streckeGesamtBetankungen > entfernungZeitraum){
			sb.append(getHeaderLine(getString(R.string.stat_gesStrecke), true, true));
			sb.append(getKostenTableRow("["+entfEh+"]", "/"+getString(R.string.stat_promonat), "/"+getString(R.string.stat_projahr), getString(R.string.stat_gesamt), true, false, false, false));
			sb.append(getKostenTableRow("", statDfStrecke.format(streckeGesamtBetankungen/dta.zrKauf), statDfStrecke.format(streckeGesamtBetankungen/dta.zrKauf*12), statDfStrecke.format(streckeGesamtBetankungen), false, false, false, false));
		}
		sb.append("</table>");
		
		return sb.toString();
	}
	
	/**
	 * Builds the detailed cost table for the "kosten" category and the large cost pane. It lists
	 * one row per fuel type, a fuel subtotal, every item with a non-zero sum followed by its bold
	 * category subtotal, then the running, overall, purchase and grand total rows. In "jahr" mode
	 * fuel values are the per-dta.zr value times 12, while items use werte.yearly instead of
	 * werte.monthly. It also sets the text of kostenHeaderTv as a side effect.
	 */
	private String kostenDetail(ZeitraumParam period, int statCarId){
		
		TextView kostenDetailHeader = (TextView)mView.findViewById(R.id.kostenHeaderTv);
		
	  	StringBuilder sb = new StringBuilder();
    	int currentPos;
    	final Resources res = getResources();
	  	final String[] sprit_anzeige = res.getStringArray(R.array.spritart_anzeige);
	  	String[] master_kat_anzeige = res.getStringArray(R.array.master_kat_anzeige);
	  	
	  	// The heading of the second value column follows the cost mode, so it always matches the
	  	// figures computed below.
	  	String zeitraumBez = kostenMode.equals("monat") ?  res.getString(R.string.stat_promonat) : res.getString(R.string.stat_projahr);
	  	
	  	long tzStart;

    	String waehrung = MyApp.waehrung;

    	StartStopMillis dta = new StartStopMillis();
		dta.getStartStopMillis(period, statCarId);
		double entfernungZeitraum = StatCalc.entfernung(dta.start, dta.stop, statCarId);
		
    	//Kosten
		MyApp.getPrefs();
    	MyDecimalFormat myDecimals = new MyDecimalFormat();
    	myDecimals.getPrefFormats();
    	
		DecimalFormat statDfKosten = myDecimals.statDfKosten;
		DecimalFormat statDfKostenStrecke = myDecimals.statDfKostenStrecke;
		DecimalFormat statDfKostenMonatlich = myDecimals.statDfKostenMonatlich;
		
		kostenDetailHeader.setText(res.getString(R.string.stat_kosten_header)+" ["+waehrung+"]");
		
		sb.append(getTableHeader("", false));
		sb.append(getKostenTableRow(getString(R.string.stat_kosten_header)+" ["+waehrung+"]", "/"+MyApp.entfEh, "/"+zeitraumBez, getString(R.string.stat_gesamt), true, false, false, true));
	    
		double kostenKmSpritTotal;
		double summeKmKostenKategorie;
		double kostenMonatlichKosten;
		double kostenSummeSprit = 0;
		double kostenMonatlichSpritTotal;
		double gesamtKostenSprit = 0;
		double gesamtKostenMonatlich = 0;
		double laufendeKostenSprit = 0;
		double laufendeKostenMonatlich = 0;
		double kostenSummeKauf = 0d;
		double kostenKmKauf = 0d;
		double kostenKmSprit;
		double kostenKmAlles;
		double kostenSummeAlles;
		int master_kat_id;
		double subkatKostenSummeMonatlich;
		double katKostenSumme;
		double katKostenSummeMonatlich;
		String whereStr;
		Cursor vorhanden;
		String alleAuswahlStr;
		Cursor allePosten;
		Werte werte;

	  	for(int spritart_position = 0; spritart_position < res.getIntArray(R.array.spritart_werte).length; spritart_position++) {

			// The existence check below has no time bounds: a fuel type gets a row if the car has
			// any refuelling of it at all, even when its cost within the period is 0.
			whereStr = Cars.getCarWhere(statCarId, "", "car");
			whereStr += " AND kat=0 AND sprit=" + spritart_position;
			vorhanden = DBZugriff.getCursor("verlauf", false, 
			 			new String[] {"_id"}, 
			 			whereStr, 
			 			"", "");
		    boolean spritVorhanden = vorhanden.moveToFirst();
		    vorhanden.close();
			if(spritVorhanden){
				summeKmKostenKategorie = StatCalc.ubersichtKatSpritKosten(dta.start, dta.stop, statCarId, spritart_position);
				kostenSummeSprit += summeKmKostenKategorie;
				gesamtKostenSprit += summeKmKostenKategorie;
				laufendeKostenSprit += summeKmKostenKategorie;
				
				// Example: 600 in fuel costs with dta.zr = 6 gives 100 in "monat" mode and 100 ×
				// 12 = 1200 in "jahr" mode.
				if (kostenMode.equals("monat")) kostenMonatlichKosten = (summeKmKostenKategorie / dta.zr);
				else kostenMonatlichKosten = (summeKmKostenKategorie / dta.zr) * 12;
				
				gesamtKostenMonatlich += kostenMonatlichKosten;
				laufendeKostenMonatlich += kostenMonatlichKosten;
				if(entfernungZeitraum > 0)
					kostenKmSprit = summeKmKostenKategorie / entfernungZeitraum;
				else
					kostenKmSprit = 0d;	
				sb.append(getKostenTableRow(sprit_anzeige[spritart_position], statDfKostenStrecke.format(kostenKmSprit), statDfKostenMonatlich.format(kostenMonatlichKosten), statDfKosten.format(summeKmKostenKategorie), false, false, false, false));
			}
		}  
		if (kostenMode.equals("monat")) kostenMonatlichSpritTotal = (kostenSummeSprit / dta.zr);
		else kostenMonatlichSpritTotal = (kostenSummeSprit / dta.zr) * 12;
		currentPos=0;
		if(entfernungZeitraum > 0)
			kostenKmSpritTotal = kostenSummeSprit/entfernungZeitraum;
		else
			kostenKmSpritTotal = 0d;
		sb.append(getKostenTableRow(getString(R.string.stat_sprit), statDfKostenStrecke.format(kostenKmSpritTotal), statDfKostenMonatlich.format(kostenMonatlichSpritTotal), statDfKosten.format(kostenSummeSprit), true, false, false, true));		   
		

		master_kat_id = 1;
		// As in uebersichtKosten, the database id master_kat_id and the display index currentPos
		// advance together, so position i shows category i + 1 under master_kat_anzeige[i].
		for(int master_kat_position = 0; master_kat_position < getResources().getIntArray(R.array.master_kat_werte).length; master_kat_position++) //alle Werte in der MasterKat-Liste durchlaufen
		{
			alleAuswahlStr = "master_kat=" + master_kat_id;
			allePosten = DBZugriff.getCursor("posten", false, 
			 			new String[] {"_id", "name", "wh", "wh_aktiv", "einmal_zahlung"}, 
			 			alleAuswahlStr, 
			 			"name", null);
			katKostenSumme = 0d;
			katKostenSummeMonatlich = 0d;
			while (allePosten.moveToNext())
		  	{
				String wh;
				wh = allePosten.getString(allePosten.getColumnIndex("wh"));
				
				if(allePosten.getInt(allePosten.getColumnIndex("wh_aktiv")) == 0)
					wh = "none";
				int einmalZahlung = allePosten.getInt(allePosten.getColumnIndex("einmal_zahlung"));
				int posten_Id = allePosten.getInt(allePosten.getColumnIndex("_id"));
				
				werte = StatCalc.kostenSubKat(dta.start, dta.stop, statCarId, posten_Id, wh, einmalZahlung, dta.zr);

				// Item rows are written only for non-zero sums; zero items still flow into the
				// sums below, but contribute nothing to them.
				if (werte.sum1 != 0)
				{
					if (kostenMode.equals("monat")) subkatKostenSummeMonatlich = werte.monthly;
					else subkatKostenSummeMonatlich = werte.yearly;
					if(entfernungZeitraum > 0)
						kostenKmSprit = werte.sum1/entfernungZeitraum;
					else
						kostenKmSprit = 0d;
					// Column 1 of the projection is "name", so the row is labelled with the item's
					// name.
					sb.append(getKostenTableRow(allePosten.getString(1), statDfKostenStrecke.format(kostenKmSprit), statDfKostenMonatlich.format(subkatKostenSummeMonatlich), statDfKosten.format(werte.sum1), false, false, false, false));
				}
				else subkatKostenSummeMonatlich = 0;

				katKostenSumme += werte.sum1;
				katKostenSummeMonatlich += subkatKostenSummeMonatlich;
				gesamtKostenSprit += werte.sum1;
				gesamtKostenMonatlich += subkatKostenSummeMonatlich;
				if (einmalZahlung == 0)
				{
					laufendeKostenSprit += werte.sum1;
					laufendeKostenMonatlich += subkatKostenSummeMonatlich;
				}
			}	
			allePosten.close();
			if (katKostenSumme != 0 )
			{
				if(entfernungZeitraum > 0)
					kostenKmSprit = katKostenSumme/entfernungZeitraum;
				else
					kostenKmSprit = 0d;
				sb.append(getKostenTableRow(master_kat_anzeige[currentPos], statDfKostenStrecke.format(kostenKmSprit), statDfKostenMonatlich.format(katKostenSummeMonatlich), statDfKosten.format(katKostenSumme), true, false, false, true));
			}
			currentPos += 1;
			master_kat_id += 1;						
		}
		
		
		String whereClause = Cars.getCarWhere(statCarId, null, "_id");

		tzStart = dta.start;
		// Whole-history selections count every purchase up to dta.stop, as in uebersichtKosten.
		if (period.period.equals("gesamt")) tzStart = 0;
		
		vorhanden = DBZugriff.getCursor("cars", false, 
		 			new String[] {"sum(kaufpreis)"}, 
		 			whereClause + " AND kaufdatum_ms>="+tzStart+" AND kaufdatum_ms<="+dta.stop, null, null);
		
		// kostenSummeKauf keeps its initial 0 when the sum query yields no row.
		if(vorhanden.moveToFirst())
			kostenSummeKauf = vorhanden.getDouble(0);
		vorhanden.close();
		Cursor spritsub = DBZugriff.getCursor("cars", false, 
	 			new String[] {"sum(neuwert)"}, 
	 			whereClause + " AND spritsub>="+tzStart+" AND spritsub<="+dta.stop, null, null);
		if(spritsub.moveToFirst())
		{
			double spritsubSum = spritsub.getDouble(0);
			kostenSummeKauf -= spritsubSum;
		}
		spritsub.close();
		
		kostenSummeAlles = gesamtKostenSprit + kostenSummeKauf;
		if(entfernungZeitraum > 0)
			kostenKmAlles = gesamtKostenSprit/entfernungZeitraum;
		else
			kostenKmAlles = 0d;
						
		// Unlike uebersichtKosten, this row is written for any non-zero running sum, including a
		// negative one.
		if(laufendeKostenSprit != 0)
		{
			if(entfernungZeitraum > 0)
				summeKmKostenKategorie = laufendeKostenSprit/entfernungZeitraum;
			else
				summeKmKostenKategorie = 0d;
			sb.append(getKostenTableRow(res.getString(R.string.stat_kosten_lfnd).replace("__nl__", "<br/>"), statDfKostenStrecke.format(summeKmKostenKategorie), statDfKostenMonatlich.format(laufendeKostenMonatlich), statDfKosten.format(laufendeKostenSprit), true, false, false, true));
		}
		if (gesamtKostenSprit != laufendeKostenSprit )
		{
			if(entfernungZeitraum > 0)
				summeKmKostenKategorie = gesamtKostenSprit/entfernungZeitraum;
			else
				summeKmKostenKategorie = 0d;
			sb.append(getKostenTableRow(res.getString(R.string.stat_kosten_einmal_sum).replace("__nl__", "<br/>"), statDfKostenStrecke.format(summeKmKostenKategorie), statDfKostenMonatlich.format(gesamtKostenMonatlich), statDfKosten.format(gesamtKostenSprit), true, false, false, true));
		}
		if(kostenSummeKauf != 0){
			double kostenKmStrecke = StatCalc.kmKostenStrecke(statCarId);
			// The purchase value follows the cost mode and is capped at the purchase sum; example:
			// 12000 with dta.zrKauf = 24 gives 500 monthly or 6000 yearly, and dta.zrKauf = 0.5 in
			// "jahr" mode gives 288000, which is capped to 12000.
			double monatlichKostenKauf = kostenMode.equals("monat") ?  (kostenSummeKauf / dta.zrKauf) : (kostenSummeKauf / dta.zrKauf * 12);
			// Kaufkosten pro Zeitraum höchstens so hoch wie der Kaufpreis
			if(monatlichKostenKauf > kostenSummeKauf)
				monatlichKostenKauf = kostenSummeKauf;
			double monatlicheKosten = gesamtKostenMonatlich + monatlichKostenKauf;
			// When the car's distance from kmKostenStrecke is not positive, kostenKmKauf stays at
			// its initial 0.
			if (kostenKmStrecke > 0){
				kostenKmKauf = kostenSummeKauf/kostenKmStrecke;
			}
			sb.append(getKostenTableRow(res.getString(R.string.stat_kosten_kaufpreis), statDfKostenStrecke.format(kostenKmKauf), statDfKostenMonatlich.format(monatlichKostenKauf), statDfKosten.format(kostenSummeKauf), true, false, false, true));
			sb.append(getKostenTableRow(getString(R.string.stat_gesamt), statDfKostenStrecke.format(kostenKmAlles + kostenKmKauf), statDfKostenMonatlich.format(monatlicheKosten), statDfKosten.format(kostenSummeAlles), true, false, false, false));
		}
		
		return sb.toString();
	}
	

	
	/**
	 * Builds the average-consumption table with one row per fuel type that has any refuelling
	 * record for the car; each row shows the unit, the formatted average and a trend image.
	 */
	private String verbrauch(ZeitraumParam period, int statCarId){
				
	  	final Resources res = getResources();
		String whereStr;
		Cursor vorhanden;
		String verbrEh;		
		Werte werte;
		
		StringBuilder verbrauchTxt = new StringBuilder();
		verbrauchTxt.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tr>");
    	MyDecimalFormat myDecimals = new MyDecimalFormat();
    	myDecimals.getPrefFormats();
    	
		DecimalFormat statDfVerbr = myDecimals.statDfVerbr;

		verbrauchTxt.append("<th align=\"left\" width=\"60%\">" + getString(R.string.stat_verbrauch_header) + "</th>");
		verbrauchTxt.append("<th align=\"right\" width=\"10%\">\u00d8</th>");
		verbrauchTxt.append("<th align=\"right\" width=\"30%\">" + getString(R.string.stat_verbrauch_trend_header) + "</th>");
		verbrauchTxt.append("</tr>");

		for(int spritart_position = 0; spritart_position < res.getIntArray(R.array.spritart_werte).length; spritart_position++){
			// Electric fuel types, detected by their unit in Helper.sprit_eh, use the electric
			// consumption label; all others use the general one.
			verbrEh = ((Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM)) ? MyApp.verbrBezStrom : MyApp.verbrBez);

			whereStr = Cars.getCarWhere(statCarId, null, "car");
			whereStr += " AND kat=0 AND sprit="+spritart_position;

			vorhanden = DBZugriff.getCursor("verlauf", false, 
			 			new String[] {"_id"}, 
			 			whereStr, 
			 			"", "");
		    boolean vorhandenBool = vorhanden.moveToFirst();
		    vorhanden.close();
			if(vorhandenBool == true){
				// Only fuel types that passed the existence check reach StatCalc.verbrauch, so no
				// row is produced for a type the car never used.
				werte = StatCalc.verbrauch(period, statCarId, spritart_position);
				verbrauchTxt.append("<tr>");
				verbrauchTxt.append("<td align=\"left\">"+getResources().getStringArray(R.array.spritart_anzeige)[spritart_position]+" ["+verbrEh+"]"+"</td>");
				verbrauchTxt.append("<td align=\"right\">"+statDfVerbr.format(werte.avg)+"</td>");
				// The image file name is werte.tendenz plus ".png", resolved against the asset
				// base URL given to loadDataWithBaseURL.
				verbrauchTxt.append("<td align=\"right\"><img src=\""+werte.tendenz+".png\" style=\"height:20px;\"/></td>");
				verbrauchTxt.append("</tr>");
			}
		}
		verbrauchTxt.append(getTableSeparator(true));
		verbrauchTxt.append("</table>");

		return verbrauchTxt.toString();
	}

	
	/**
	 * Builds the refuelling detail table: for each fuel type with at least one refuelling in the
	 * period, a bold header with the count and Min, Max and average columns, followed by seven
	 * rows from StatCalc covering consumption, range, amount, distance, interval, cost per
	 * refuelling and price.
	 */
	private String tankenDetail(ZeitraumParam period, int statCarId){

		
	  	final Resources res = getResources();
	  	StringBuilder tankenTxt = new StringBuilder();
		String verbrBez;
		String volBez;
		String anzahlStops;
		String mengeTitle;
		StartStopMillis dta = new StartStopMillis();
		dta.getStartStopMillis(period, statCarId);
		// Fixed formats for the interval row: whole numbers for minimum and maximum and one
		// decimal for the average.
		DecimalFormat intFormat = new DecimalFormat("0");
		DecimalFormat doubleFormat = new DecimalFormat("0.0");
    	MyDecimalFormat myDecimals = new MyDecimalFormat();
    	myDecimals.getPrefFormats();
		tankenTxt.append(getTableHeader(getString(R.string.stat_tanken_header), false));
    	
	  	for(int spritart_position = 0; spritart_position < res.getIntArray(R.array.spritart_werte).length; spritart_position++) {
	  		
			verbrBez = ((Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM)) ? MyApp.verbrBezStrom : MyApp.verbrBez);
			volBez = ((Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM)) ? MyApp.volBezStrom : MyApp.volBez);
			// For electric types the count and amount labels switch to their charging wording,
			// chosen from the same Helper.sprit_eh test as the units.
			anzahlStops = (Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM)) ? getString(R.string.stat_laden_anzahl) : getString(R.string.stat_tanken_anzahl);
			mengeTitle = (Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM)) ? getString(R.string.stat_lade_menge) : getString(R.string.stat_tanken_menge);

			String carWhere = Cars.getCarWhere(statCarId, null, "car");	
			// Counts refuelling rows (kat=0) of this fuel type within dta.start and dta.stop, so
			// only types used in the period are shown here, unlike verbrauch.
			Cursor sums = DBZugriff.getCursor("verlauf", false, 
				 			new String[] {"count(*)"}, 
				 			carWhere+" AND kat=0 AND sprit="+spritart_position+" AND tsm>="+dta.start+" AND tsm<="+dta.stop, "", "");
			int numTankvg = 0;
			if(sums.moveToFirst())
				numTankvg = sums.getInt(0);
			sums.close();
			
			if(numTankvg > 0){
				Werte monatsverbrauch;
				tankenTxt.append(getTankenTableRow("<b>"+res.getStringArray(R.array.spritart_anzeige)[spritart_position]+"</b>"+" ("+numTankvg+" " + anzahlStops+")", "<b>Min</b>", "<b>Max</b>", "<b>\u00d8</b>", false, false, true, false));
				monatsverbrauch = StatCalc.ubersichtVerbrauch(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(getString(R.string.stat_verbrauch_header)+" ["+verbrBez+"]", myDecimals.statDfVerbr.format(monatsverbrauch.min), myDecimals.statDfVerbr.format(monatsverbrauch.max), myDecimals.statDfVerbr.format(monatsverbrauch.avg), false, false, false, false));
				Werte reichweite;
				reichweite = StatCalc.reichweite(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(getString(R.string.stat_tanken_reichweite) + " ["+MyApp.entfEh+"]", myDecimals.statDfStrecke.format(reichweite.min), myDecimals.statDfStrecke.format(reichweite.max), myDecimals.statDfStrecke.format(reichweite.avg), false, false, false, false));
				Werte menge;
				menge = StatCalc.mengeBetankung(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(mengeTitle + " ["+volBez+"]", myDecimals.statDfSpritmenge.format(menge.min), myDecimals.statDfSpritmenge.format(menge.max), myDecimals.statDfSpritmenge.format(menge.avg), false, false, false, false));
				Werte entfBetankung;
				entfBetankung = StatCalc.entfernungBetankung(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(getString(R.string.stat_tanken_entf) + " ["+MyApp.entfEh+"]", myDecimals.statDfStrecke.format(entfBetankung.min), myDecimals.statDfStrecke.format(entfBetankung.max), myDecimals.statDfStrecke.format(entfBetankung.avg), false, false, false, false));
				Werte abstand;
				abstand = StatCalc.abstandBetankung(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(getString(R.string.stat_tanken_abstand), intFormat.format(abstand.min), intFormat.format(abstand.max), doubleFormat.format(abstand.avg), false, false, false, false));
				Werte kosten;
				kosten = StatCalc.kostenBetankung(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(getString(R.string.stat_tanken_kosten) + " ["+MyApp.waehrung+"]", myDecimals.statDfKostenTank.format(kosten.min), myDecimals.statDfKostenTank.format(kosten.max), myDecimals.statDfKostenTank.format(kosten.avg), false, false, false, false));
				Werte preis;
				preis = StatCalc.spritPreis(period.period, statCarId, spritart_position, dta.start, dta.stop);
				tankenTxt.append(getTankenTableRow(getString(R.string.stat_tanken_spritpreis2) +" [" + MyApp.waehrung + "/"+ volBez +"]", myDecimals.statDfSpritpreis.format(preis.min), myDecimals.statDfSpritpreis.format(preis.max), myDecimals.statDfSpritpreis.format(preis.avg), false, false, false, false));
				
			}
		}
	  	
	  	tankenTxt.append("</table>");
	  	return tankenTxt.toString();
	}
	
	/**
	 * Builds the station table: for each fuel type refuelled in the period, a header row and then
	 * every station with at least one refuelling, ordered by average price and, at equal price, by
	 * number of refuellings.
	 */
	private String tankstellen(ZeitraumParam period, int statCarId){
		
	  	final Resources res = getResources();
	  	StringBuilder tankstellenTxt = new StringBuilder();
		String carWhere;
		String volBez;
		int spritTypCount;
		String anzahlStops;
		String avgSpritpreis;
		
		MyDecimalFormat myDecimals = new MyDecimalFormat();
    	myDecimals.getPrefFormats();

		//Tankstellen
		StartStopMillis dta = new StartStopMillis();
		dta.getStartStopMillis(period, statCarId);
		tankstellenTxt.append(getTableHeader(getString(R.string.stat_tanken_tankstellenheader), true));		
		
		for(int spritart_position = 0; spritart_position < res.getIntArray(R.array.spritart_werte).length; spritart_position++) {
		  	
	    	volBez = ((Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM)) ? MyApp.volBezStrom : MyApp.volBez);
		  	anzahlStops = Helper.sprit_eh[spritart_position].equals(Helper.EH_STROM) ? getString(R.string.stat_laden_stops1) : getString(R.string.stat_tanken_stops1);

		  	carWhere = Cars.getCarWhere(statCarId, null, "car");	
		  	Cursor sums = DBZugriff.getCursor("verlauf", false, 
		 			new String[] {"count(*)"},
		 			carWhere+" AND kat=0 AND sprit="+ spritart_position +" AND tsm>="+dta.start+" AND tsm<="+dta.stop, "", "");
		  	spritTypCount = 0;
		  	if(sums.moveToFirst())
		  		spritTypCount = sums.getInt(0);
		  	sums.close();
		  	
		  	if(spritTypCount > 0){
		  		avgSpritpreis = res.getString(R.string.stat_tanken_spritpreis);
		  		
		  		// The header's second and third cells carry the count heading, split over two
		  		// lines, and the average price heading with the currency per volume unit.
		  		tankstellenTxt.append(getTsTableRow("<b><br/>" + res.getStringArray(R.array.spritart_anzeige)[spritart_position]+"</b>", "<b>"+anzahlStops+"<br/>"+ res.getString(R.string.stat_tanken_stops2)+"</b>", "<b>\u00d8 "+avgSpritpreis+"<br/>[" + MyApp.waehrung + "/"+ volBez +"]</b>", false, false, true, false));
		  		
		  		ArrayList<Werte> tankstellenAL = new ArrayList<Werte>();
		  		Werte w;
		  		Cursor tankstellen = DBZugriff.getCursor("tankstellen", false, 
		  	 			new String[] {"_id", "name"}, 
		  	 			null, null, null);
		  	  	// Every station in the tankstellen table is evaluated; StatCalc.tankstellen
		  	  	// returns its refuelling count for this car, fuel type and window in anzahl and
		  	  	// its average price in avg.
		  	  	while(tankstellen.moveToNext())
		  	  	{	  		
		  	  		w = StatCalc.tankstellen(tankstellen.getInt(0), dta.start, dta.stop, statCarId, spritart_position);
		  	  		if(w.anzahl > 0)
		  	  		{
		  	  			w.bezeichnung = tankstellen.getString(1); 
		  	  			tankstellenAL.add(w);
		  	  		}
		  	  	}
		  		tankstellen.close();
		  		
		  		// Parallel arrays for name, count and price; every swap below moves all three
		  		// together so they stay aligned.
		  		String[] tsName = new String[tankstellenAL.size()];
		  		int[] tsCount = new int[tankstellenAL.size()];
		  		double[] tsPreis = new double[tankstellenAL.size()];
		  		   for(int ii = 0; ii < tankstellenAL.size(); ii++){
		  			   Werte temp = tankstellenAL.get(ii);
		  			   tsName[ii] = temp.bezeichnung;
		  			   tsCount[ii] = temp.anzahl;
		  			   tsPreis[ii] = temp.avg;
		  		   }
		  		   //Tabelle nach Preis sortieren --> bei gleichem Preis kommt die Tankstelle mit den meisten Tankvorgängen nach vorn
		  		for (int passes = 0; passes < tankstellenAL.size() - 1; passes ++)
		  		{
		  			for (int vergleich = passes + 1; vergleich < tankstellenAL.size(); vergleich++)
		  			{
		  				if (tsPreis[passes] > tsPreis[vergleich])
		  				{   
		  					String tpName = tsName[passes];
		  					int tpCount = tsCount[passes];
		  					double tpPreis = tsPreis[passes];
		  					tsName[passes] = tsName[vergleich];
		  					tsCount[passes] = tsCount[vergleich];
		  					tsPreis[passes] = tsPreis[vergleich];
		  					tsName[vergleich] = tpName;
		  					tsCount[vergleich] = tpCount;
		  					tsPreis[vergleich] = tpPreis;
		  				}
		  			}
		  		}
		  		
		  		// jetzt nach Anzahl
		  		for (int passes = 0; passes < tankstellenAL.size() - 1; passes ++)
		  		{
		  			for (int vergleich = passes + 1; vergleich < tankstellenAL.size(); vergleich++)
		  			{
		  				if (Math.abs(tsPreis[passes]-tsPreis[vergleich])<=0.001 && tsCount[vergleich] > tsCount[passes])
		  				{   
		  					//bessere TS muss nach vorn, d. h. gegen Ref
		  					String tpName = tsName[passes]; //das wird ersetzt 
		  					int tpCount = tsCount[passes];
		  					double tpPreis = tsPreis[passes]; 
		  					tsName[passes] = tsName[vergleich];
		  					tsCount[passes] = tsCount[vergleich];
		  					tsPreis[passes] = tsPreis[vergleich];
		  					tsName[vergleich] = tpName;
		  					tsCount[vergleich] = tpCount;
		  					tsPreis[vergleich] = tpPreis;
		  				}
		  			}
		  		}
		  		
		  		   for(int ii = 0; ii < tankstellenAL.size(); ii++){
		  			   // Prices use the same preference format as the fuel price rows in
		  			   // tankenDetail.
		  			   tankstellenTxt.append(getTsTableRow(tsName[ii], ""+tsCount[ii], myDecimals.statDfSpritpreis.format(tsPreis[ii]), false, false, false, false));
				    }
				}
		}

		// Closes the table that getTableHeader opened with a top margin at the start of this
		// method.
		return tankstellenTxt.append("</table>").toString(); 	
  		   	
	}
	
	
	/**
	 * Single-pane only: marks the active category by giving its menu item the inverse icon and the
	 * other two the normal one, shows statCostControlsLl only for "kosten", then rebuilds the
	 * page. In large mode it does nothing, because the category items were removed from the menu.
	 */
	private void handleKatChanged(){
		
		if (! large)
		{
			
			
			LinearLayout controlsLayout = (LinearLayout)mView.findViewById(R.id.statCostControlsLl);
				

				int iconNotiz = 0;
				int iconNotizInvers = 0;
				int iconTanken = 0;
				int iconTankenInvers = 0;
				int iconZahlung = 0;
				int iconZahlungInvers = 0;
				
		        TypedArray a;
		        // Each icon resource id is read from a theme attribute of the current application
		        // theme, and each TypedArray is recycled before the next one is obtained.
		        a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.notiz});
		        iconNotiz = a.getResourceId(0, 0);
		        a.recycle();
		        a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.notiz_invers});
		        iconNotizInvers = a.getResourceId(0, 0);
		        a.recycle();
		        a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.tanken});
		        iconTanken = a.getResourceId(0, 0);
		        a.recycle();
		        a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.tanken_invers});
		        iconTankenInvers = a.getResourceId(0, 0);
		        a.recycle();
		        a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.zahlung});
		        iconZahlung = a.getResourceId(0, 0);
		        a.recycle();
		        a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.zahlung_invers});
		        iconZahlungInvers = a.getResourceId(0, 0);
		        a.recycle();
			
			
			
			// The menu lookups need mMenu to hold the inflated statistics menu, which
			// onCreateOptionsMenu sets in its delayed runnable.
			if (statKat.equals("kennwerte")){
				mMenu.findItem(R.id.menu_statistik_summary).setIcon(iconNotizInvers);
				mMenu.findItem(R.id.menu_statistik_tanken).setIcon(iconTanken);
				mMenu.findItem(R.id.menu_statistik_kosten).setIcon(iconZahlung);
				controlsLayout.setVisibility(View.GONE);
			}
			else if (statKat.equals("verbrauch")){
				mMenu.findItem(R.id.menu_statistik_summary).setIcon(iconNotiz);
				mMenu.findItem(R.id.menu_statistik_tanken).setIcon(iconTankenInvers);
				mMenu.findItem(R.id.menu_statistik_kosten).setIcon(iconZahlung);
				controlsLayout.setVisibility(View.GONE);
			}
			else if (statKat.equals("kosten")){
				mMenu.findItem(R.id.menu_statistik_summary).setIcon(iconNotiz);
				mMenu.findItem(R.id.menu_statistik_tanken).setIcon(iconTanken);
				mMenu.findItem(R.id.menu_statistik_kosten).setIcon(iconZahlungInvers);
				controlsLayout.setVisibility(View.VISIBLE);
			}
				
		
		
			// Full rebuild so the page matches the category just chosen.
			kontroller(false);
		
		}
	}
	
	/**
	 * Loads the stored default period for the selected car under the statistic category and
	 * subcategory "-" when no period is set yet or MyApp.statistikZeitraumLoaded is false, then
	 * sets that flag so later calls keep the current selection.
	 */
	private void getZeitraum(){
		if(! zeitraumParam.isSet || ! MyApp.statistikZeitraumLoaded)
		{	
			zeitraumParam = (new ZeitraumDefault()).load(MyApp.selectedCarId, ZeitraumDefault.Categories.statistic.toString(), "-");
			MyApp.statistikZeitraumLoaded = true;
		}
	}
	
	/**
	 * Loads the car list with the filter flag set and records ids and titles for the selection
	 * label; when Cars reports a negative selected position, MyApp.selectedCarId is reset to 0.
	 */
	private void getCars(){
		boolean filterView = true;
		Cars cars = new Cars();
		cars.loadData(true, filterView, MyApp.selectedCarId);
		carIds = cars.ids;
		carNames = cars.titles;
		if(cars.selectedPosition < 0)
			MyApp.selectedCarId = 0;
	}
	
	/**
	 * Collects HTML hints about missing data for the current category: "kennwerte" runs two
	 * independent checks, "verbrauch" reports at most one of the refuelling and consumption
	 * problems plus an optional range problem, and "kosten" leaves the text empty so the error
	 * button is hidden.
	 */
	private void errorMessages(int statCarId){
		errorMsg = "";
		if(statKat.equals("kennwerte")){
	        if(!Verbrauch.testVerbrauchDaten(statCarId))
				errorMsg = getString(R.string.stat_msg_verbrauch)+"<br/><br/>\n";
			if(!Verbrauch.testTankenDaten(statCarId))
				errorMsg += getString(R.string.stat_msg_strecke)+"<br/><br/>\n";
		}
		else if(statKat.equals("verbrauch")){
			if(!Verbrauch.testTankenDaten(statCarId))
				errorMsg = getString(R.string.stat_msg_tanken)+"<br/><br/>\n";
			else if(!Verbrauch.testVerbrauchDaten(statCarId))
				errorMsg = getString(R.string.stat_msg_vbrw)+"<br/><br/>\n";
				        		
			if(!Verbrauch.testReichweiteDaten(statCarId))
				errorMsg += getString(R.string.stat_msg_tank)+"<br/>\n";	        		
		}
	}

	private String getHtmlHeader(String tableTitle){

		// The text color resource depends on the theme preference; the replace turns an opaque
		// eight-digit value into a six-digit CSS color, e.g. "#ff333333" becomes "#333333".
		int textColor = (Helper.getPrefTheme().equals("light") ? R.color.font_color_light : R.color.font_color_dark);
		String color = getString(textColor).replace("#ff", "#");
		int baseSize = large ? 12 : 10;
		int landscapeSize = 11;
		// Font size is 12pt in large mode, 10pt in single-pane portrait and 11pt in single-pane
		// landscape.
		int fontSize = (!large && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? landscapeSize : baseSize;
		String css = "<style type=\"text/css\">body,td,th { font-size:"+fontSize+"pt; color:"+color+"; background-color:transparent; } " +
						" P.breakhere {page-break-before: always}</style></head>";
		// Opens the body and a full-width table and inserts tableTitle right after it, which is
		// where the print placeholders are placed.
		String body = "<body style=\"margin-left:0px\"><table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">"+tableTitle;
		String out = "<html><head>"+css+body;
		return out;
	}


	/**
	 * Opens a full-width table, optionally with a 20px top margin; the bold centred title row
	 * spanning four columns is added only for a non-null, non-empty title.
	 */
	private String getTableHeader(String tableTitle, boolean marginTop){
		String table = "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" "+(marginTop ? "style=\"margin-top:20px\"" : "")+">";
		if(tableTitle != null && tableTitle.length() > 0)
			table += "<tr><td colspan=\"4\" style=\"font-weight:bold; text-align:center\">"+tableTitle+"</td></tr>";
		return table;
	}
	
	/**
	 * Four-column cost row with widths 40/20/20/20 percent; bold applies to every cell, the indent
	 * adds two non-breaking spaces before the title, and each spacing flag adds an empty 10px row
	 * before or after.
	 */
	private String getKostenTableRow(String kostenTitle, String value1, String value2, String value3, boolean bold, boolean indentKategorie, boolean lineSpaceBefore, boolean lineSpaceAfter){
		
		StringBuilder sb = new StringBuilder();

		String style = (bold ? "font-weight:bold;" : "");
		String kat = indentKategorie ? "&nbsp;&nbsp;" : "";
		
		if(lineSpaceBefore)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");
		sb.append("<tr>");
		
		sb.append("<td style=\"width:40%;"+style+"\">"+kat+kostenTitle+"</td>");
		sb.append("<td style=\"width:20%;text-align:right;"+style+"\">"+value1+"</td>");
		sb.append("<td style=\"width:20%;text-align:right;"+style+"\">"+value2+"</td>");
		sb.append("<td style=\"width:20%;text-align:right;"+style+"\">"+value3+"</td>");
		
		sb.append("</tr>");
		
		if(lineSpaceAfter)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");

		return sb.toString();
	}

	/**
	 * Same structure as getKostenTableRow, with a wider first column (46/18/18/18 percent) for the
	 * longer refuelling labels.
	 */
	private String getTankenTableRow(String kostenTitle, String value1, String value2, String value3, boolean bold, boolean indentKategorie, boolean lineSpaceBefore, boolean lineSpaceAfter){
		
		StringBuilder sb = new StringBuilder();

		String style = (bold ? "font-weight:bold;" : "");
		String kat = indentKategorie ? "&nbsp;&nbsp;" : "";
		
		if(lineSpaceBefore)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");
		sb.append("<tr>");
		
		sb.append("<td style=\"width:46%;"+style+"\">"+kat+kostenTitle+"</td>");
		sb.append("<td style=\"width:18%;text-align:right;"+style+"\">"+value1+"</td>");
		sb.append("<td style=\"width:18%;text-align:right;"+style+"\">"+value2+"</td>");
		sb.append("<td style=\"width:18%;text-align:right;"+style+"\">"+value3+"</td>");
		
		sb.append("</tr>");
		
		if(lineSpaceAfter)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");

		return sb.toString();
	}

	/**
	 * Three-column station row (50/25/25 percent); the trailing spacer row, unlike in the other
	 * row builders, has no fixed height.
	 */
	private String getTsTableRow(String kostenTitle, String value1, String value2, boolean bold, boolean indentKategorie, boolean lineSpaceBefore, boolean lineSpaceAfter){
		
		StringBuilder sb = new StringBuilder();

		String style = (bold ? "font-weight:bold;" : "");
		String kat = indentKategorie ? "&nbsp;&nbsp;" : "";
		
		if(lineSpaceBefore)
			sb.append("<tr><td style=\"height:10px\"></td></tr>");
		sb.append("<tr>");
		
		sb.append("<td style=\"width:50%;"+style+"\">"+kat+kostenTitle+"</td>");
		sb.append("<td style=\"width:25%;text-align:right;"+style+"\">"+value1+"</td>");
		sb.append("<td style=\"width:25%;text-align:right;"+style+"\">"+value2+"</td>");

		sb.append("</tr>");
		
		if(lineSpaceAfter)
			sb.append("<tr><td></td></tr>");

		return sb.toString();
	}

	
	/**
	 * A full-width rule spanning four columns; the brief variant adds 10px bottom padding to the
	 * row and the cell.
	 */
	private String getTableSeparator(boolean briefSeparator){
		String paddingBottom = briefSeparator ? "style=\"padding-bottom:10px\"" : "";
		return "<tr "+paddingBottom+"><td colspan=\"4\" hight=\"1\""+paddingBottom+"><hr size=\"1\"></td></tr>";
	}
	
	/**
	 * Single row spanning four columns, with optional 10px top padding and a choice of bold or
	 * normal weight.
	 */
	private String getHeaderLine(String header, boolean paddingTop, boolean bold){
		
		String style = "style=\"padding-top:"+(paddingTop ? 10 : 0)+"px; font-weight:"+(bold ? "bold" : "normal")+"\"";
		return "<tr><td colspan=\"4\" "+style+">"+header+"</td></tr>";
	}
	
	/**
	 * Writes the HTML to the app-private file "content.html", replacing any previous content; the
	 * bytes use the platform default charset, and any exception is only printed.
	 */
	private void writeFile(String html){
		
		FileOutputStream fos = null;
		try {
		  fos = MyApp.getAppCtx().openFileOutput("content.html", Context.MODE_PRIVATE);
		  fos.write(html.getBytes());
		  fos.close();
		}
		catch (Exception e) { e.printStackTrace(); }		
	}
	
	/**
	 * Starts the period picker on the current selection by passing the statistic category,
	 * subcategory "-", the selected position, the period and the from and to milliseconds; the
	 * answer arrives in onActivityResult under DATENAUSWAHL_ID.
	 */
	private void starteDatenAuswahl(){
		
		MyApp.sync = false;
		Intent intent = new Intent(getActivity(), DatenAuswahl.class);
		intent.putExtra("category", ZeitraumDefault.Categories.statistic.toString());
		intent.putExtra("subcat", "-");
		intent.putExtra("periodPos", zeitraumParam.selectedPosition);
		intent.putExtra("period", zeitraumParam.period);
		intent.putExtra("fromMs", zeitraumParam.msFrom);
		intent.putExtra("toMs", zeitraumParam.msTo);
		startActivityForResult(intent, DATENAUSWAHL_ID);
	}


	
}
