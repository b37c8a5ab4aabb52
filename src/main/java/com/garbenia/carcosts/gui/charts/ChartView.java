/*
 * Draws one statistics chart per call to onDraw and lets the user tap a line point to read its
 * value. On each draw, onDraw picks a branch by datenTyp. That branch re-runs SQL through
 * DBZugriff and fills a set of parallel arrays with one row per series: xDaten, yDaten, carIds,
 * carNames, avg and offXWerte. getMinMaxWerte and getYScaling then turn those arrays into axis
 * bounds, and linienDiagramm, zeichneAchsen and achsenBeschriftung draw from those bounds; the
 * cost pie path fills kosten and draws it in kuchenDiagramm instead. linienDiagramm stores the
 * pixel position of every point and legend name, so onTouch can map a tap to a series and point
 * and setDataPointTv can write that entry into the sibling footer. setParam and setDatenTyp must
 * be called before the first draw, because every fill method reads zp.period.
 */
package com.garbenia.carcosts.gui.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.Sprit;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Benutzerdefinierte View zum Anzeigen von Statistik-Diagrammen (Balken, Linien, Kreisdiagramm).
 */
public class ChartView extends View implements View.OnTouchListener{
	//Rand offsets als Anteil der Displaygroesse
	static final float OFF_LEFT = 0.09f;
	/**
	 * Margins are fractions of the measured view size and are applied in initZf; for example, a
	 * 1500 px tall view gets a 105 px top margin before the names row height is added.
	 */
	static final float OFF_RIGHT = 0.03f;
	static final float OFF_TOP = 0.07f;
	static final float OFF_BOTTOM = 0.04f;
	//Mindest-Rand in Pixel
	static final float OFF_TOP_MIN = 35;
	/**
	 * Lower bounds in pixels for the top and bottom margins, applied after the fractional margins
	 * so that very short views still leave room for the legend and the date labels.
	 */
	static final float OFF_BOTTOM_MIN = 30;

	/**
	 * Static, so it is shared by every ChartView; onDraw resets it to false just before
	 * fillSpritPreisLinienDaten, which sets it to true only when no fuel type has any entry in the
	 * range.
	 */
	static boolean keineWerte;
	
	/**
	 * Series keys: a car id for most chart types, but the fuel type index for spritpreisLinien.
	 */
	int[] carIds;
	String[] carNames;
	/**
	 * Each fill method sizes xDaten and yDaten to the series count; xDaten[i][j] is a timestamp in
	 * ms and yDaten[i][j] is the value at that point, so both rows of a series must have equal
	 * length.
	 */
	long[][] xDaten;
	double[][] yDaten;
  /**
   * The verlauf _id behind each point, in the same [series][point] layout, recorded by those fill
   * methods that store it.
   */
  int[][] tankIds;
	/**
	 * Pixel centres of the points from the last linienDiagramm run; they stay null until a line
	 * chart has been drawn, and resetDataPoints clears them so a tap then selects nothing.
	 */
	Point[][] datenPunkte;
	/**
	 * Legend text rectangles from the last draw; getSelectedPoint uses them only when their count
	 * equals the count of datenPunkte.
	 */
	CarNameArea[] namenBereiche;
	private String chartTyp = "";
	/**
	 * Chooses the onDraw branch; a value that no branch tests leaves the view empty after the
	 * transparent fill.
	 */
	private String datenTyp = "";
	/**
	 * With "gesamt", the purchase price minus the sale revenue enters the costs; the
	 * spritkostenMonatlich branch of onDraw overwrites this field with "", which lasts until
	 * setKostenMode is called again.
	 */
	private String kostenMode = "gesamt";
	private int car = 0;
	/**
	 * Shared period object; the kostenLinien branch of onDraw changes its period for the duration
	 * of the draw and puts it back afterwards.
	 */
	private ZeitraumParam zp = null;
	/**
	 * Mean per series, drawn as a dashed line and shown in the footer only when it is above zero
	 * and above yMin.
	 */
	double[] avg;
	/**
	 * Per-car monthly mean from kostenMonatlichMittel; it is filled and read only for
	 * kostenMonatlichLinien.
	 */
	double[] avgZR;
	/**
	 * Pie input: index 0 holds fuel, indexes 1 to katCount hold the master categories, and the
	 * last index holds the purchase price net of the sale.
	 */
	double[] kosten;
	/**
	 * Per series, the first month column that follows months lying before the series' own first
	 * entry; the line fill methods set it to 0.
	 */
	int[] offXWerte;
	/**
	 * Levels 0 to 2 add decreasing headroom around the data and then round the bounds; level 3 or
	 * higher uses the raw extents.
	 */
	private int yScaleLevel = MyApp.defaultYScaleLevel;
	private boolean showYNull = MyApp.defaultShowNull;
	/**
	 * Index of the selected series in the series arrays, or -1 when nothing is selected.
	 */
	private int selectedX = -1;
	/**
	 * Index of the selected point within series selectedX, or -1 when nothing is selected.
	 */
	private int selectedY = -1;
	Paint paint = new Paint();
	/**
	 * linienDiagramm and kuchenDiagramm replace this with the palette for the current theme;
	 * series indexes wrap around its length.
	 */
	int colors[] = {Color.BLUE,Color.RED,Color.rgb(0, 156, 0),Color.rgb(0, 203, 203),Color.MAGENTA,Color.DKGRAY,Color.BLACK,Color.GRAY,Color.LTGRAY,Color.YELLOW};
	final int lineChartColorsLight[] = {Color.rgb(51,181,229),Color.RED,Color.rgb(0, 156, 0),Color.BLUE,Color.MAGENTA,Color.DKGRAY,Color.BLACK,Color.GRAY,Color.LTGRAY,Color.rgb(0, 203, 203),Color.YELLOW};
  final int lineChartColorsDark[] = {Color.rgb(51,181,229),Color.RED,Color.WHITE,Color.rgb(0, 156, 0),Color.MAGENTA,Color.rgb(130, 80, 0),Color.GRAY,Color.LTGRAY,Color.YELLOW,Color.rgb(0, 203, 203),Color.BLUE};
	final int pieChartColorsLight[] = {Color.BLUE,Color.RED,Color.rgb(0, 156, 0),Color.rgb(51,181,229),Color.MAGENTA,Color.BLACK,Color.rgb(255, 186, 0),Color.rgb(130, 80, 0),Color.rgb(142, 160, 188)};
	final int pieChartColorsDark[] = {Color.rgb(50,120,255),Color.RED,Color.rgb(0, 156, 0),Color.rgb(51,181,229),Color.MAGENTA,Color.WHITE,Color.rgb(255, 186, 0),Color.rgb(150, 100, 80),Color.GRAY};
	final int labelingColorLight = Color.BLACK;
	final int labelingColorDark = Color.WHITE;

	//Abmessungen
	Point displDim = new Point();	//Display
	/**
	 * Bottom-left corner of the plot in view pixels, from which x grows right and values grow
	 * upward.
	 */
	Point ursprung = new Point();	//Nullpunkt Diagramm
	/**
	 * Width and height of the plot in pixels, excluding the margins.
	 */
	Point zfDim = new Point();		//Zeichenflaeche
	int balkenAbstand = 3; // px
	
	//Faktoren fuer Umrechnungen der Koordinaten
	float xScale = 0;
	/**
	 * Pixels per value unit; a value v is drawn at ursprung.y - (v - yOff) * yScale.
	 */
	float yScale = 0;
	/**
	 * Value at the bottom axis, equal to yMin.
	 */
	float yOff = 0;
	long xMin = 0;
	long xMax = 0;
	double yMin = 0;
	double yMax = 0;
	/**
	 * Data extents saved by getYScaling before padding and rounding, so that the rounded maximum
	 * can be checked against the real maximum.
	 */
	double minYWert = 0;
	double maxYWert = 0;
	/**
	 * Month span computed by the monthly fill methods; achsenBeschriftung uses it to pick the
	 * number of date labels.
	 */
	int monateDiff = 0;
	
	/**
	 * Registers the view as its own touch listener and makes it focusable, so taps reach onTouch.
	 */
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		setFocusable(true);
	}
	
	public void setDatenTyp(String s) {
		datenTyp = s;
	}
	/**
	 * Must be called before the first draw, because each fill method reads zp.period and passes
	 * car and zp to StartStopMillis.
	 */
	public void setParam(int c, ZeitraumParam z) {
		car = c;
		zp = z;
	}
	public void setKostenMode(String kostenMode) {
		this.kostenMode = kostenMode;
	}
	/**
	 * Levels below 3 pad and round the y range in getYScaling; showNull pulls a positive yMin down
	 * to 0.
	 */
	public void setPrefs(int level, boolean showNull) {
		yScaleLevel = level;
		showYNull = showNull;
	}
	/**
	 * Steps within the selected series only and stops at its last point; it neither updates the
	 * footer nor redraws, so the caller has to do both.
	 */
	public void nextDataPoint() {
		if (selectedX != -1 && selectedY != -1) {
			if (selectedY + 1 < xDaten[selectedX].length) {
        selectedY += 1;
      }
		}
	}
	/**
	 * Steps back within the selected series and stops at index 0; like nextDataPoint, it leaves
	 * the footer refresh and the redraw to the caller.
	 */
	public void prevDataPoint() {
		if (selectedX != -1 && selectedY != -1) {
			if (selectedY - 1 >= 0) {
        selectedY -= 1;
      }
		}
	}
	public int getSelectedX() {
		return selectedX;
	}
	public int getSelectedY() {
		return selectedY;
	}
	/**
	 * Updates the footer right away, so the point index must already be valid for the new series
	 * or be -1.
	 */
	public void setSelectedX(int selectedX) {
		this.selectedX = selectedX;
		setDataPointTv();
	}
	public void setSelectedY(int selectedY) {
		this.selectedY = selectedY;
		setDataPointTv();
	}
	/**
	 * Clears the selection and the cached hit areas, so taps select nothing until the next line
	 * chart draw rebuilds them.
	 */
	public void resetDataPoints() {
		this.selectedX = -1;
		this.selectedY = -1;
		this.datenPunkte = null;
		this.namenBereiche = null;
		setDataPointTv();
	}
	/**
	 * Fills kosten for the pie chart with one SQL sum per slot over the period's start and stop
	 * range. Example with katCount 8: the array has 10 slots; slot 0 holds fuel entries (kat=0),
	 * slots 1 to 8 hold entries whose posten.master_kat equals the index, and slot 9 holds the
	 * purchase price minus the sale revenue in "gesamt" mode. Outside that mode, slot 9 stays 0.
	 */
	public void fillKostenProzent() {
		Cursor cursor;
		
		//Anzahl Kategorien holen
		int katCount = getResources().getIntArray(R.array.master_kat_werte).length;
		//Platz fuer Summendaten
		kosten = new double[katCount+2];
		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, car);
		// Car filter on verlauf.car, so the column stays unambiguous once the posten join is
		// added.
		String whereClause = Cars.getCarWhere(car,"verlauf", "car");
		
		// The loop runs up to and including katCount, so the last master category gets a slot
		// while the purchase slot is filled separately.
		for (int i=0; i<=katCount; i++) {
			if (i == 0) {
				//Verbrauch (kat=0)
				cursor = DBZugriff.getCursor(
						"verlauf", false, new String[]{"sum(verlauf.kosten)"}, 
						whereClause+" AND kat=0 AND tsm>="+ssm.start+" AND tsm<="+ssm.stop, null, null);
			}
			else {
				//Posten 1-x
				cursor = DBZugriff.getCursor(
						"verlauf INNER JOIN posten ON verlauf.kat=posten._id",false,
						new String[]{"sum(verlauf.kosten)"}, 
						whereClause+" AND posten.master_kat="+i+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop, null, null);
			}
			// An aggregate query yields one row; moveToFirst guards against a cursor that returns
			// none.
			if (cursor.moveToFirst()) {
				kosten[i] = cursor.getDouble(0);
			}
			cursor.close();
		}
		
		if (kostenMode.equals("gesamt")) {
			//Kaufpreis
			whereClause = Cars.getCarWhere(car,null,"_id");
			long start = ssm.start;
			// For the whole period, purchases from any time up to stop count, not only those after
			// the first entry.
			if (zp.period.equals("gesamt")) {
        //kompletter Datenbestand
        start = 0;
      }
			cursor = DBZugriff.getCursor(
					"cars", false, new String[]{"sum(kaufpreis)"}, 
					whereClause+" AND kaufdatum_ms>="+start+" AND kaufdatum_ms<="+ssm.stop, null, null);
			if (cursor.moveToFirst()) {
				kosten[katCount+1] = cursor.getDouble(0);
			}
			cursor.close();
			//Verkaufserloes
			cursor = DBZugriff.getCursor(
					"cars", false, new String[]{"sum(neuwert)"}, 
					whereClause+" AND spritsub>="+start+" AND spritsub<="+ssm.stop, null, null);
			if (cursor.moveToFirst()) {
					kosten[katCount+1] -= cursor.getDouble(0);
			}
			cursor.close();
			//evtl. negativen Zwischenwert korrigieren
			if (kosten[katCount+1] < 0) {
        kosten[katCount+1] = 0f;
      }
		}
	}
	/**
	 * Fuel consumption per full fill-up: one series per distinct (car, sprit) pair among fuel
	 * entries in the range. Each point is Verbrauch.kalkVerbrauch(vol, entfernung, sprit) at its
	 * tsm. When the selection includes the electric type, every value and mean is converted with
	 * convToKwh, so mixed series share one unit. The mean comes from StatCalc.ubersichtVerbrauch.
	 */
	public void fillLinienDaten() {
		String whereClause;
		Werte w;
		Cursor cursor, carCursor, tanken;
		int carId = 0;
		int spritId = 0;
		boolean spritInHybrid = false;
		String carName = "";
		boolean multiSprit = false;
		int kat = 0;
		
		whereClause = Cars.getCarWhere(car, null, "car");
		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, car);
		
		// Only full fill-ups (teilbetankung=0) count, and entfernung>0 excludes entries with no
		// distance from the per-point calculation.
		whereClause += " AND kat=" + kat + " AND teilbetankung=0 AND entfernung>0 AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;

    // Checked once over the whole filter, so the kWh conversion applies to all series or to none.
    spritInHybrid = Helper.isSpritArtInSelect(Helper.EH_STROM, whereClause);

		// Distinct car and sprit pairs ordered by car and then sprit; the row count is the series
		// count, and every array below is sized to it.
		cursor = DBZugriff.getCursor("verlauf", true, new String[]{"car","sprit"}, 
				whereClause, "car,sprit", null);
		
		//Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
		xDaten = new long[cursor.getCount()][];
		yDaten = new double[cursor.getCount()][];
    tankIds = new int[cursor.getCount()][];
		carIds = new int[cursor.getCount()];
		carNames = new String[cursor.getCount()];
		offXWerte = new int[cursor.getCount()];
		avg = new double[cursor.getCount()];
		
		String[] spritAnzeige = getResources().getStringArray(R.array.spritart_anzeige);
		int i=0;
		String artSql = "";
		
		while (cursor.moveToNext()) {
			carId = cursor.getInt(0);
			spritId = cursor.getInt(1);
			//Mittelwert berechnen (vor evtl. Umrechnung in kWh/100km)
			w = StatCalc.ubersichtVerbrauch(zp.period,carId,spritId,ssm.start, ssm.stop);
			avg[i] = w.avg;
	    if (spritInHybrid) {
        avg[i] = Verbrauch.convToKwh(avg[i], spritId);
      }
			
			//Anzeigenamen ermitteln
			carCursor = DBZugriff.getCursor(
					"cars", false, new String[]{"carname", "sprit"}, "_id="+carId,null,null);
			if (carCursor.moveToFirst()) {
				carName = carCursor.getString(0);
				// The car's sprit column indexes Helper.car_sprit_auswahl; more than one option
				// there means the car has several fuel types, so its legend name gets the fuel
				// label appended, giving "name label".
				if (Helper.car_sprit_auswahl[carCursor.getInt(1)].length > 1) {
          multiSprit = true;
        }
				else {
          multiSprit = false;
        }
			}
			else {
				carName = "";
				multiSprit = false;
			}
			carCursor.close();
			
			//Daten holen je Auto-id  bzw.  sprit-id
			offXWerte[i] = 0;
			carIds[i] = cursor.getInt(0);
			carNames[i] = carName;
			//bei mehreren Spritarten Art anzeigen
			if (multiSprit) {
        carNames[i] += " " + spritAnzeige[spritId];
      }
			
			// Same filter, narrowed to one car and fuel; ordering by tsm keeps x ascending, which
			// the connecting path in linienDiagramm relies on.
			artSql = "kat=0 AND teilbetankung=0 AND entfernung>0 AND car="+carId+" AND sprit=" + spritId + " AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
			tanken = DBZugriff.getCursor(
					"verlauf", false, new String[]{"_id", "tsm", "entfernung", "vol"}, 
					artSql, "tsm", null);

			double kalkVerbrauch = 0;
			long[] tmpX = new long[tanken.getCount()];
			double[] tmpY = new double[tanken.getCount()];
			int[] tmpId = new int[tanken.getCount()];
			int j = 0;
			
			while (tanken.moveToNext()) {
				// Argument order is volume, then distance, then fuel id.
				kalkVerbrauch = Verbrauch.kalkVerbrauch(
						tanken.getDouble(3),
						tanken.getDouble(2),
						spritId);
        if (spritInHybrid) {
          kalkVerbrauch = Verbrauch.convToKwh(kalkVerbrauch, spritId);
        }
				tmpX[j] = tanken.getLong(1);
				tmpY[j] = kalkVerbrauch;
        tmpId[j] = tanken.getInt(0);
				j++;
			}
			
			tanken.close();
			xDaten[i] = tmpX;
			yDaten[i] = tmpY;
      tankIds[i] = tmpId;
			i++;
		}
		cursor.close();
	}
  /**
   * Range per full fill-up, computed as distance per unit volume times tank capacity. Example: 500
   * km on 40 l with a 50 l tank gives 500 / 40 * 50 = 625 km. Series are built as in
   * fillLinienDaten, one per (car, sprit) pair, ordered by tsm. The mean comes from
   * StatCalc.reichweite, and there is no kWh conversion.
   */
  public void fillReichweiteDaten() {
    String whereClause;
    Werte w;
    Cursor cursor, carCursor, tanken;
    int carId = 0;
    int spritId = 0;
    String carName = "";
    double tankInhalt = 0;
    double lpgTankInhalt = 0;
    boolean multiSprit = false;
    int kat = 0;

    whereClause = Cars.getCarWhere(car, null, "car");
    StartStopMillis ssm = new StartStopMillis();
    ssm.getStartStopMillis(zp, car);

    whereClause += " AND kat=" + kat + " AND teilbetankung=0 AND entfernung>0 AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;

    cursor = DBZugriff.getCursor("verlauf", true, new String[]{"car","sprit"},
        whereClause, "car,sprit", null);

    //Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
    xDaten = new long[cursor.getCount()][];
    yDaten = new double[cursor.getCount()][];
    tankIds = new int[cursor.getCount()][];
    carIds = new int[cursor.getCount()];
    carNames = new String[cursor.getCount()];
    offXWerte = new int[cursor.getCount()];
    avg = new double[cursor.getCount()];

    String[] spritAnzeige = getResources().getStringArray(R.array.spritart_anzeige);
    int i=0;
    String artSql = "";

    while (cursor.moveToNext()) {
      carId = cursor.getInt(0);
      spritId = cursor.getInt(1);
      //Mittelwert berechnen
      w = StatCalc.reichweite(zp.period, carId, spritId, ssm.start, ssm.stop);
      avg[i] = w.avg;

      //Anzeigenamen ermitteln
      carCursor = DBZugriff.getCursor("cars", false,
          new String[]{"carname","tankinhalt","lpg_tankinhalt","sprit"}, "_id="+carId,null,null);
      if (carCursor.moveToFirst()) {
        carName = carCursor.getString(0);
        tankInhalt = carCursor.getDouble(1);
        lpgTankInhalt = carCursor.getDouble(2);
        if (Helper.car_sprit_auswahl[carCursor.getInt(3)].length > 1) {
          multiSprit = true;
        }
        else {
          multiSprit = false;
        }
      }
      else {
        carName = "";
        tankInhalt = 0;
        lpgTankInhalt = 0;
        multiSprit = false;
      }
      carCursor.close();

      //Daten holen je Auto-id  bzw.  sprit-id
      offXWerte[i] = 0;
      carIds[i] = cursor.getInt(0);
      carNames[i] = carName;
      //bei mehreren Spritarten Art anzeigen
      if (multiSprit) {
        carNames[i] += " " + spritAnzeige[spritId];
      }

      artSql = "kat=0 AND teilbetankung=0 AND entfernung>0 AND car="+carId+" AND sprit=" + spritId + " AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
      tanken = DBZugriff.getCursor("verlauf", false,
          new String[]{"_id","tsm","entfernung","vol"}, artSql, "tsm", null);

      double reichweite = 0;
      long[] tmpX = new long[tanken.getCount()];
      double[] tmpY = new double[tanken.getCount()];
      int[] tmpId = new int[tanken.getCount()];
      int j = 0;

      while (tanken.moveToNext()) {
        //tankinhalt dem sprit zuordnen
        double tank = tankInhalt;
        // LPG entries, and electric entries of a hybrid car, use the second capacity column
        // (lpg_tankinhalt); all other fuels use tankinhalt.
        if (spritId == Sprit.LPG.intValue() || (Helper.isHybridCar(carId) && spritId == Sprit.STROM.intValue())) {
          tank = lpgTankInhalt;
        }
        reichweite = (tanken.getDouble(2)/tanken.getDouble(3)) * tank;

        tmpX[j] = tanken.getLong(1);
        tmpY[j] = reichweite;
        tmpId[j] = tanken.getInt(0);
        j++;
      }

      tanken.close();
      xDaten[i] = tmpX;
      yDaten[i] = tmpY;
      tankIds[i] = tmpId;
      i++;
    }
    cursor.close();
  }

	/**
	 * Odometer reading over time, one series per car matched by the car filter, taken from its
	 * fuel entries in the range. A car with no entries gets empty arrays, which linienDiagramm
	 * skips. avg stays 0, so no mean line is drawn.
	 */
	public void fillTachoLinienDaten() {
		String whereClause, artSql = "";
		Cursor cursor, daten;

		whereClause = Cars.getCarWhere(car, null, "_id");
		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, car);
		
		cursor = DBZugriff.getCursor(
				"cars", false, new String[]{"_id", "carname"}, whereClause, null, null);
		
		//Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
		xDaten = new long[cursor.getCount()][];
		yDaten = new double[cursor.getCount()][];
    tankIds = new int[cursor.getCount()][];
		carIds = new int[cursor.getCount()];
		carNames = new String[cursor.getCount()];
		offXWerte = new int[cursor.getCount()];
		avg = new double[cursor.getCount()];
		
		int i=0;
		
		while (cursor.moveToNext()) {
			offXWerte[i] = 0;
			carIds[i] = cursor.getInt(0);
			carNames[i] = cursor.getString(1);
			
			// Unlike the consumption query, this one includes partial fill-ups and entries without
			// distance, since only the tacho value is plotted.
			artSql = "kat=0 AND car="+cursor.getInt(0)+ " AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
			daten = DBZugriff.getCursor(
					"verlauf", false, new String[]{"_id","tsm","tacho"}, artSql, "tsm", null);
			long[] tmpX = new long[daten.getCount()];
			double[] tmpY = new double[daten.getCount()];
      int[] tmpId = new int[daten.getCount()];
			int j = 0;
			while (daten.moveToNext()) {
				tmpX[j] = daten.getLong(1);
				tmpY[j] = daten.getDouble(2);
        tmpId[j] = daten.getInt(0);
        j++;
			}
			
			daten.close();
			xDaten[i] = tmpX;
			yDaten[i] = tmpY;
      tankIds[i] = tmpId;
			i++;
		}
		cursor.close();
	}
  /**
   * Fuel cost per distance for each full fill-up, as kosten / entfernung of that entry, with one
   * series per (car, sprit) pair. The mean is the summed cost over the summed distance, so long
   * trips weigh more. Example: fill-ups of 60 over 500 km and 40 over 300 km give 100 / 800 =
   * 0.125, while the points show 0.12 and about 0.133.
   */
  public void fillkmSpritKostenLinienDaten() {
    String whereClause, artSql;
    Cursor cursor, carCursor, tanken;
    int carId = 0;
    int spritId = 0;
    String carName = "";
    double spritkostenSumme = 0;
    double entfernung = 0;
    boolean multiSprit = false;
    String[] spritAnzeige = null;
    int kat = 0;

    whereClause = Cars.getCarWhere(car, null, "car");
    StartStopMillis ssm = new StartStopMillis();
    ssm.getStartStopMillis(zp, car);

    whereClause += " AND kat=" + kat + " AND teilbetankung=0 AND entfernung>0 AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;

    cursor = DBZugriff.getCursor("verlauf", true, new String[]{"car","sprit"},
        whereClause, "car,sprit", null);

    //Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
    xDaten = new long[cursor.getCount()][];
    yDaten = new double[cursor.getCount()][];
    tankIds = new int[cursor.getCount()][];
    carIds = new int[cursor.getCount()];
    carNames = new String[cursor.getCount()];
    offXWerte = new int[cursor.getCount()];
    avg = new double[cursor.getCount()];

    spritAnzeige = getResources().getStringArray(R.array.spritart_anzeige);

    int i=0;
    artSql = "";

    while (cursor.moveToNext()) {
      carId = cursor.getInt(0);
      spritId = cursor.getInt(1);
      //Mittelwert berechnen
      artSql = "kat=0 AND teilbetankung=0 AND entfernung>0 AND car=" + carId + " AND sprit=" + spritId + " AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
      // SUM columns return a single aggregate row; the series exists only because matching rows
      // with entfernung>0 exist, so the summed distance is positive.
      tanken = DBZugriff.getCursor("verlauf", false,
          new String[]{"SUM(entfernung) AS entfernung", "SUM(kosten) AS kosten"}, artSql, "tsm", null);
      //Berechnung Mittelwert fuer Label aller Buchungen
      if (tanken.moveToFirst()) {
        entfernung = tanken.getDouble(tanken.getColumnIndex("entfernung"));
        spritkostenSumme = tanken.getDouble(tanken.getColumnIndex("kosten"));

        avg[i] = spritkostenSumme / entfernung;
      } else {
        avg[i] = 0.0;
      }

      tanken.close();

      //Anzeigenamen ermitteln
      carCursor = DBZugriff.getCursor("cars", false,
          new String[]{"carname","sprit"}, "_id="+carId,null,null);
      if (carCursor.moveToFirst()) {
        carName = carCursor.getString(0);
        if (Helper.car_sprit_auswahl[carCursor.getInt(1)].length > 1) {
          multiSprit = true;
        }
        else {
          multiSprit = false;
        }
      }
      else {
        carName = "";
        multiSprit = false;
      }
      carCursor.close();

      //Daten holen je Auto-id  bzw.  sprit-id
      offXWerte[i] = 0;
      carIds[i] = cursor.getInt(0);
      carNames[i] = carName;
      //bei mehreren Spritarten Art anzeigen
      if (multiSprit) {
        carNames[i] += " " + spritAnzeige[spritId];
      }

      // Second query on the same filter, this time per entry and ordered by tsm for the plotted
      // points.
      artSql = "kat=0 AND teilbetankung=0 AND entfernung>0 AND car=" + carId + " AND sprit=" + spritId + " AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
      tanken = DBZugriff.getCursor("verlauf", false,
          new String[]{"_id","tsm","entfernung","kosten"}, artSql, "tsm", null);

      double kmSpritkosten2 = 0;
      long[] tmpX = new long[tanken.getCount()];
      double[] tmpY = new double[tanken.getCount()];
      int[] tmpId = new int[tanken.getCount()];
      int j = 0;

      while (tanken.moveToNext()) {
        entfernung = tanken.getDouble(tanken.getColumnIndex("entfernung"));
        kmSpritkosten2 = tanken.getDouble(tanken.getColumnIndex("kosten")) / entfernung;

        tmpX[j] = tanken.getLong(1);
        tmpY[j] = kmSpritkosten2;
        tmpId[j] = tanken.getInt(0);
        j++;
      }

      tanken.close();
      xDaten[i] = tmpX;
      yDaten[i] = tmpY;
      tankIds[i] = tmpId;
      i++;
    }
    cursor.close();
  }

	/**
	 * Cumulative cost per distance over time for cars with more than one fuel entry in the range.
	 * Each point beyond the first 1000 distance units takes all costs of any category up to that
	 * entry, divides them by the distance since the smallest odometer reading in the range, and
	 * adds the purchase price divided by the distance since tacho_anfang. Example: minimum 10000,
	 * entry at 12000, 400 in costs, price 20000 and start 0 give 400 / 2000 + 20000 / 12000, about
	 * 1.87.
	 */
	public void fillKmKostenLinienDaten() {
		String whereClause, artSql = "";
		Cursor cursor, daten;

		whereClause = Cars.getCarWhere(car, null, "_id");
		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, car);
		// For the whole period, start is 0, so the purchase price of any car bought before stop
		// can be included.
		long start = ssm.start;
		if (zp.period.equals("gesamt")) {
			start = 0;
		}
		
		//Liste aller enthaltenen Autos 
		//(nur Autos mit mindestens 2 Buchungen)
		String sql = "select _id,carname,kaufpreis,kaufdatum_ms,tacho_anfang from cars where "
				+whereClause+" and _id in (select car from verlauf where kat=0 and tsm>="
				+ssm.start+" and tsm<="+ssm.stop+" group by car having count(*)>1)";
		cursor = DBZugriff.getCursorRaw(sql);
		//Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
		xDaten = new long[cursor.getCount()][];
		yDaten = new double[cursor.getCount()][];
    tankIds = new int[cursor.getCount()][];
		carIds = new int[cursor.getCount()];
		carNames = new String[cursor.getCount()];
		offXWerte = new int[cursor.getCount()];
		avg = new double[cursor.getCount()];
		
		int i=0;
		
		while (cursor.moveToNext()) {
			offXWerte[i] = 0;
			carIds[i] = cursor.getInt(0);
			carNames[i] = cursor.getString(1);
			
			long carId = cursor.getLong(0);
			double kaufpreis = cursor.getDouble(2);
			// The purchase price counts only in "gesamt" mode, and only when the car was bought on
			// or after start.
			if (!kostenMode.equalsIgnoreCase("gesamt")) {
        //Kaufpreis nur im Modus gesamt
        kaufpreis = 0.0;
      }
			if (kostenMode.equalsIgnoreCase("gesamt") 
					&& cursor.getLong(3) < start) {
        //Kaufpreis nur wenn im Zeitraum gekauft
        kaufpreis = 0.0;
      }
			double tachoAnfang = cursor.getDouble(4);
			
			sql = "kat=0 AND car="+carId+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop;
			Cursor minTachoCursor = DBZugriff.getCursor(
					"verlauf", false, new String[]{"min(tacho)"}, sql, null, null);
			double minTacho = 0.0;
			// min() returns one row; the loop keeps its value, or 0 when no row comes back.
			while (minTachoCursor.moveToNext()) {
				minTacho = minTachoCursor.getDouble(0);
			}
			minTachoCursor.close();
			
			// Entries within 1000 units of the first reading are left out, which keeps the early
			// points away from tiny divisors. Example: with a minimum of 10000, the first plotted
			// entry is above 11000.
			artSql = "kat=0 AND tacho>"+(minTacho+1000.0)+" and car="+carId+" AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
			daten = DBZugriff.getCursor(
					"verlauf", false, new String[]{"_id","tsm","tacho"}, artSql, "tsm", null);
			long[] tmpX = new long[daten.getCount()];
			double[] tmpY = new double[daten.getCount()];
      int[] tmpId = new int[daten.getCount()];
			int j = 0;
			while (daten.moveToNext()) {
				double tachoDiff = daten.getDouble(2) - minTacho;
				double tachoDiffAnfang = daten.getDouble(2) - tachoAnfang;
				tmpX[j] = daten.getLong(1);
        tmpId[j] = daten.getInt(0);
				// Sums every category up to and including this entry's tsm, but not before the
				// range start, so each point is a running total.
				Cursor summeKosten = DBZugriff.getCursor(
						"verlauf", false, new String[]{"sum(kosten)"}, 
						"tsm<="+tmpX[j]+" and car="+carId+" AND tsm>="
								+ ssm.start + " AND tsm<=" + ssm.stop,"tsm",null);
				double sumKosten = 0.0;
				while (summeKosten.moveToNext()) {
					sumKosten = summeKosten.getDouble(0);
				}
				summeKosten.close();
				tmpY[j] = sumKosten / tachoDiff + kaufpreis / tachoDiffAnfang;
				j++;
			}
			daten.close();
			xDaten[i] = tmpX;
			yDaten[i] = tmpY;
      tankIds[i] = tmpId;
			i++;
		}
		cursor.close();
	}

	/**
	 * Price per unit volume over time, with one series per fuel type instead of per car, so carIds
	 * holds fuel indexes here. It counts the distinct fuel types first to size the arrays (at
	 * least 1), then walks every index of the fuel resource array and gives each type that has
	 * entries the next slot. The mean is the plain average of the per-entry prices. Example: 1.60
	 * and 1.80 give 1.70.
	 */
	public void fillSpritPreisLinienDaten() {
		String whereClause, countWhere, artSql = "";
		Cursor cursor, daten;

		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, car);
		
		whereClause = Cars.getCarWhere(car, null, "car");
    // The electric check and the type count both run over fuel entries of the selected cars within
    // the range.
    countWhere = whereClause + " AND kat=0 AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;

    boolean spritInHybrid = Helper.isSpritArtInSelect(Helper.EH_STROM, countWhere);

		cursor = DBZugriff.getCursor(
				"verlauf", false, new String[]{"count(distinct sprit)"}, 
				countWhere, "", "");
		int spritAnz = 0;
		if (cursor.moveToFirst()) {
			spritAnz = cursor.getInt(0);
		}
		cursor.close();
		// A size of at least 1 keeps the arrays non-empty; with no entries, keineWerte tells
		// onDraw not to draw the null rows.
		if (spritAnz == 0) {
      spritAnz = 1;
    }
		
		//Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Sprit-Arten
		xDaten = new long[spritAnz][];
		yDaten = new double[spritAnz][];
    tankIds = new int[spritAnz][];
		carIds = new int[spritAnz];
		carNames = new String[spritAnz];
		offXWerte = new int[spritAnz];
		avg = new double[spritAnz];
		
		int i=0;
		
		for (int j=0; j<getResources().getIntArray(R.array.car_sprit_werte).length; j++) {
			cursor = DBZugriff.getCursor(
					"verlauf",false,new String[]{"_id"},
					whereClause + " AND kat=0 AND sprit="+j+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop,"","");
			// The first query only tests whether this fuel type has any entry; it is closed right
			// away on both branches.
			if (cursor.moveToFirst()) {
				cursor.close();
				//Datenreihe vorhanden
				offXWerte[i] = 0;
				avg[i] = 0.0;
				carIds[i] = j;
				carNames[i] = getResources().getStringArray(R.array.spritart_anzeige)[j];
				
				artSql = whereClause + " AND kat=0 AND sprit="+j+" AND tsm>="+ssm.start+" AND tsm<="+ssm.stop;
				daten = DBZugriff.getCursor(
						"verlauf",false,new String[]{"_id","tsm","vol0","kosten"}, artSql,"tsm",null);
				long[] tmpX = new long[daten.getCount()];
				double[] tmpY = new double[daten.getCount()];
        int[] tmpId = new int[daten.getCount()];
				int k = 0;
				while (daten.moveToNext()) {
					tmpX[k] = daten.getLong(1);
					// Cost divided by vol0 gives the price per unit; with electricity in the
					// selection, the price is also divided by Helper.convToKwh for this fuel so
					// that all series share the kWh basis.
					tmpY[k] = daten.getDouble(3) / daten.getDouble(2);
					if (spritInHybrid) {
            tmpY[k] = tmpY[k] / Helper.convToKwh[j];
          }
          tmpId[k] = daten.getInt(0);
					avg[i] += tmpY[k];
					k++;
				}
				daten.close();
				xDaten[i] = tmpX;
				yDaten[i] = tmpY;
        tankIds[i] = tmpId;
				// k is at least 1 here, because the existence query found a row under the same
				// filter.
				avg[i] = avg[i] / k;
				//nur gesetzte Sprit-Arten hochzaehlen
				i++;
			}
			else {
				cursor.close();
			}
		}
		if (i == 0) {
      keineWerte = true;
    }
	}
	
	/**
	 * Builds monthly series for kostenLinien, kostenMonatlichLinien and spritkostenMonatlich. It
	 * collects each car's dated amounts, finds the earliest and latest date across all cars, adds
	 * every amount into a month column counted from the first month, and then trims each car to
	 * its own first to last month. kostenLinien turns the columns into a running monthly average.
	 * In "gesamt" mode the amounts also include the purchase price as a positive value and the
	 * sale revenue as a negative one.
	 */
	public void fillKostenLinienDaten() {
		String whereClause, artSql, buchungSql, kaufPreisSql;
		Cursor cursor, daten;
		
		whereClause = Cars.getCarWhere(car, "cars", "_id");
		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, car);
		long start = ssm.start;
		long stop = ssm.stop;
		if (zp.period.equals("gesamt")) {
			//bei Zeitraum gesamt Anfangsdatum immer 0, sonst lt. Periode
			start = 0;
		}

		buchungSql = "cars._id=verlauf.car AND ";
		// spritkostenMonatlich counts only fuel entries (kat=0); the other types take every
		// category.
		if (datenTyp.equals("spritkostenMonatlich")) {
			buchungSql += "kat=0";
		}
		else {
			buchungSql += "kat>-1";
		}
		// Only entries with a positive cost make a car part of the result.
		buchungSql += " AND kosten>0 AND tsm>="+ssm.start+" AND tsm<="+ssm.stop;
		kaufPreisSql = "kaufdatum_ms>="+start+" and kaufdatum_ms<="+stop+" and kaufpreis>0";
		// Outside "gesamt" mode the purchase condition becomes cars._id<0, so a car is listed only
		// through its cost entries as long as car ids are not negative.
		if (!kostenMode.equalsIgnoreCase("gesamt")) {
      //Kaufpreisfilter ausserhalb Modus gesamt unwirksam
      kaufPreisSql = "cars._id<0";
    }
		
		// A distinct join of cars and verlauf yields each qualifying car once, with purchase
		// columns that are read per car below.
		cursor = DBZugriff.getCursor("cars,verlauf", true, 
				new String[]{"cars._id","carname","kaufpreis","kaufdatum_ms","kaufdatum"},
				whereClause+" AND (("+buchungSql+") or ("+kaufPreisSql+"))", null, null);
		
		//Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
		long[][] xTmp = new long[cursor.getCount()][];
		double[][] yTmp = new double[cursor.getCount()][];
		double[] kaufPreis = new double[cursor.getCount()];
		String[][] datumTmp = new String[cursor.getCount()][];
		
		carIds = new int[cursor.getCount()];
		carNames = new String[cursor.getCount()];
		offXWerte = new int[cursor.getCount()];
		avg = new double[cursor.getCount()];
		avgZR = new double[cursor.getCount()];
		
		int i=0;
		
		while (cursor.moveToNext()) {
			carIds[i] = cursor.getInt(0);
			carNames[i] = cursor.getString(1);
			kaufPreis[i] = cursor.getDouble(2);
			
			avg[i] = 0.0;
			
			// kostenMonatlichMittel calls getStartStopMillis on the ssm passed in, so after it
			// runs, ssm holds this car's range for the queries below.
			if (datenTyp.equals("kostenMonatlichLinien")) {
				avgZR[i] = kostenMonatlichMittel(ssm,cursor.getInt(0),kostenMode,zp);
			}

			if (cursor.getDouble(3) < start) {
				//Kaufpreis nur wenn im Zeitraum gekauft
				kaufPreis[i] = 0.0f;
			}
			if (datenTyp.equals("spritkostenMonatlich")) {
				//verlauf kat=0
				artSql = "kat=0 AND car="+cursor.getInt(0)+" AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
				daten = DBZugriff.getCursor(
						"verlauf", false, new String[]{"_id","tsm","kosten","ts"}, artSql, "tsm", null);
			}
			else {
				// The union yields one stream per car with aligned columns (_id, ms, amount, date
				// string): entries, then the purchase as a positive amount, then the sale as a
				// negated neuwert marked 'verkaufdatum', all ordered by ms.
				if (kostenMode.equalsIgnoreCase("gesamt")) {
					//verlauf minus verkauf plus Kaufpreis kat=alle
					artSql = "select _id,tsm as ms,kosten,ts from verlauf where car="
							+cursor.getInt(0)+" and tsm>="
							+ssm.start+" and tsm<="+ssm.stop;
					buchungSql = "select _id,kaufdatum_ms as ms,kaufpreis,kaufdatum from cars where _id="
							+cursor.getInt(0)+" and kaufdatum_ms>="
							+start+" and kaufpreis>0";
					kaufPreisSql = "select _id,spritsub as ms,neuwert*-1,'verkaufdatum' from cars where _id="
							+cursor.getInt(0)+" and spritsub>="
							+start+" and spritsub<="+ssm.stop+" and neuwert>0";
					daten = DBZugriff.getCursorRaw(
							artSql+" union "+buchungSql+" union "+kaufPreisSql+" order by ms");
				}
				else {
					//verlauf alle kat
					artSql = "car="+cursor.getInt(0)+" AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
					daten = DBZugriff.getCursor(
							"verlauf", false, new String[]{"_id","tsm","kosten","ts"}, artSql, "tsm", null);
				}
			}
			long[] tmpX = new long[daten.getCount()];
			double[] tmpY = new double[daten.getCount()];
			String[] tmpDatum = new String[daten.getCount()];
      int[] tmpId = new int[daten.getCount()];
			int j = 0;
			while (daten.moveToNext()) {
				tmpX[j] = daten.getLong(1);
				tmpY[j] = daten.getDouble(2);
				// The sale row has no stored date string, so its date is rebuilt from its ms value
				// for the month bucketing below.
				if (daten.getString(3).equals("verkaufdatum")) {
					tmpDatum[j] = Datum.getIntTimestampFromMs(tmpX[j]);
				}
				else {
					tmpDatum[j] = daten.getString(3);
				}
				j++;
			}
			
			daten.close();
			xTmp[i] = tmpX;
			yTmp[i] = tmpY;
			datumTmp[i] = tmpDatum;
			i++;
		}
		
		cursor.close();
		
		//von allen Werten min. und max. Datum holen
		String minDatum = "", maxDatum = "";
		// Remembers the date strings of the earliest and latest entries across all cars; these set
		// the first month and the number of month columns.
		long minMs = Long.MAX_VALUE, maxMs = Long.MIN_VALUE;
		for (i=0; i<carIds.length;i++) {
			for (int j=0; j<xTmp[i].length; j++) {
				if (xTmp[i][j] < minMs) {
					minMs = xTmp[i][j];
					minDatum = datumTmp[i][j];
				}
				if (xTmp[i][j] > maxMs) {
					maxMs = xTmp[i][j];
					maxDatum = datumTmp[i][j];
				}
			}
		}
		// Periods whose name starts with "y" use the full period bounds instead, so the x axis
		// spans that period even where entries are missing.
		if (zp.period.startsWith("y")) {
			minDatum = Datum.getIntTimestampFromMs(ssm.start);
			maxDatum = Datum.getIntTimestampFromMs(ssm.stop);
		}
		
		monateDiff = Datum.monatDiff(minDatum,maxDatum) -1;
		
		//2D-arrays anlegen mit i carIds, j Monate
		long[][] x2 = new long[cursor.getCount()][monateDiff + 1];
		double[][] y2 = new double[cursor.getCount()][monateDiff + 1];
		
		int[] anzMonate = new int[cursor.getCount()];
		int[] anfang = new int[cursor.getCount()];
		int[] ende = new int[cursor.getCount()];
		
		//start des ersten Monats
		int anfJahr = 0, anfMonat = 0;
		// The date string is split on "-"; part 0 is read as the year and part 1 as the month of
		// the first column.
		if (minDatum.length() > 0) {
			String[] teile = minDatum.split("-");
			if (teile[0].length() < 1) {
        anfJahr = 0;
      }
			else {
        anfJahr = Integer.valueOf(teile[0]);
      }
			if (teile[1].length() < 1) {
        anfMonat = 0;
      }
			else {
        anfMonat = Integer.valueOf(teile[1]);
      }
		}
		// ende defaults to 11 and anfang to 0, so under a "y" period each car keeps columns 0 to
		// 11; other periods narrow this to the months of its first and last entry.
		for (i=0; i<carIds.length;i++) {
			ende[i] = 11;
			anfang[i] = 0;
			offXWerte[i] = 0;
			for (int j=0; j<xTmp[i].length; j++) {
				// Month offset of this entry from the first column; since entries are ordered by
				// time, the first and last offsets give the car's range.
				int pos = Datum.monatDiff(anfJahr, anfMonat, datumTmp[i][j]);
				y2[i][pos] += yTmp[i][j];
				if (j == 0 && !zp.period.startsWith("y")) {
					anfang[i] = pos;
				}
				if (j == xTmp[i].length - 1 && !zp.period.startsWith("y")) {
					ende[i] = pos;
				}
			}
			anzMonate[i] = ende[i] - anfang[i] + 1;
			
			// Calendar months start at 0, hence anfMonat - 1; each column then advances by one
			// month from the first day of the first month.
			Calendar c = Calendar.getInstance();
			c.set(anfJahr, anfMonat-1, 1);
			avg[i] = 0;
			double ySumme = 0.0;
			int monat;
			for (int j=0; j<=monateDiff; j++) {
				// monat counts months since the car's first column; columns before that count as 1
				// and record offXWerte as the column after them.
				monat = j - anfang[i] + 1;
				if (monat < 1) {
					offXWerte[i] = j + 1;
					monat = 1;
				}
				x2[i][j] = c.getTimeInMillis();
				c.add(Calendar.MONTH, 1);
				ySumme += y2[i][j];
				//Mittelwert
				avg[i] += y2[i][j];
				// Replaces each month with the running sum divided by the elapsed months, which
				// gives a running monthly average. Example: months holding 100, 50 and 150 from
				// anfang 0 become 100, 75 and 100.
				if (datenTyp.equals("kostenLinien")) {
					y2[i][j] = ySumme / monat;
				}
			}
			
			StartStopMillis ssm2 = new StartStopMillis();
			ssm2.getStartStopMillis(zp, carIds[i]);
			// kostenLinien and a non-positive zr get no mean line; kostenMonatlichLinien uses
			// avgZR; other types divide the summed months by this car's zr.
			if (ssm2.zr <= 0.0 || datenTyp.equals("kostenLinien")) {
				avg[i] = 0.0;
			}
			else if (datenTyp.equals("kostenMonatlichLinien")) {
				avg[i] = avgZR[i];
			}
			else {
				avg[i] = avg[i] / ssm2.zr;
			}
		}
		
		// Final arrays keep only columns anfang to ende of each car, so a car's line starts at its
		// first month that has data.
		xDaten = new long[cursor.getCount()][];
		yDaten = new double[cursor.getCount()][];
		
		for (i=0; i<carIds.length; i++) {
			long[] xTmp2 = new long[anzMonate[i]];
			double[] yTmp2 = new double[anzMonate[i]];
			int j = anfang[i];
			int k = 0;
			while (j <= ende[i]) {
				xTmp2[k] = x2[i][j];
				yTmp2[k] = y2[i][j];
				j++;
				k++;
			}
			xDaten[i] = xTmp2;
			yDaten[i] = yTmp2;
		}
	}
	
	/**
	 * Every draw re-runs the queries. The order matters: initZf resets the geometry, the fill
	 * method loads the arrays, getMinMaxWerte sets the bounds, addLeftOff widens the margin after
	 * initZf, linienDiagramm sets xScale and yScale, and the axes and labels are drawn last using
	 * those scales.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		initZf(canvas);
		canvas.drawColor(getResources().getColor(android.R.color.transparent));
		if (datenTyp.equals("verbrauch")){
			// Without enough full fill-ups, a message replaces the chart and no series arrays are
			// loaded.
			if (Verbrauch.testVerbrauchDaten(car)) {
				fillLinienDaten();
				getMinMaxWerte();
				if (yDaten.length > 0) { 
					linienDiagramm(canvas);
					zeichneAchsen(canvas);
					achsenBeschriftung(canvas);
				}
				else {
					errorMsg(canvas,getResources().getString(R.string.chart_msg_nodata));
				}
			}
			else {
				errorMsg(canvas,getResources().getString(R.string.chart_msg_vollbetankungen));
			}
		}
    else if (datenTyp.equals("reichweite")){
      if (Verbrauch.testReichweiteDaten(car)) {
        if (Verbrauch.testVerbrauchDaten(car)) {
          fillReichweiteDaten();
          getMinMaxWerte();
          if (yDaten.length > 0) {
            linienDiagramm(canvas);
            zeichneAchsen(canvas);
            achsenBeschriftung(canvas);
          } else {
            errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
          }
        }
        else {
          errorMsg(canvas,getResources().getString(R.string.chart_msg_vollbetankungen));
        }
      }
      else {
        errorMsg(canvas,getResources().getString(R.string.chart_msg_tankinhalt));
      }
    }
		else if (datenTyp.equals("tachoLinien")){
			fillTachoLinienDaten();
			getMinMaxWerte();
			// Values of six or more digits need wider y labels, so the plot is moved right.
			if (yMax >= 100000) {
        addLeftOff();
      }
			// An all-zero odometer series is treated as having no data.
			if (yDaten.length > 0 && yMax > 0.0001) { 
				linienDiagramm(canvas);
				zeichneAchsen(canvas);
				achsenBeschriftung(canvas);
			}
			else {
				errorMsg(canvas,getResources().getString(R.string.chart_msg_nodata));
			}
		}
    else if (datenTyp.equals("kmSpritKosten")){
      if (Verbrauch.testVerbrauchDaten(car)) {
        fillkmSpritKostenLinienDaten();
        getMinMaxWerte();
        if (yDaten.length > 0) {
          linienDiagramm(canvas);
          zeichneAchsen(canvas);
          achsenBeschriftung(canvas);
        } else {
          errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
        }
      }
      else {
        errorMsg(canvas,getResources().getString(R.string.chart_msg_vollbetankungen));
      }
    }
		else if (datenTyp.equals("kmKosten")){
			if (Verbrauch.testTankenDaten(car)) {
				fillKmKostenLinienDaten();
				getMinMaxWerte();
				if (yMax >= 100000) {
          addLeftOff();
        }
				if (yDaten.length > 0 && yMax > 0.00000001) { 
					linienDiagramm(canvas);
					zeichneAchsen(canvas);
					achsenBeschriftung(canvas);
				}
				else {
					errorMsg(canvas,getResources().getString(R.string.chart_msg_betankungen2));
				}
			}
			else {
				errorMsg(canvas,getResources().getString(R.string.chart_msg_betankungen));
			}
		}
		else if (datenTyp.equals("spritpreisLinien")){
			// The static flag must be cleared first; fillSpritPreisLinienDaten sets it only when
			// no fuel type matches.
			keineWerte = false;
			fillSpritPreisLinienDaten();
			if (keineWerte || xDaten == null || yDaten == null) {
				errorMsg(canvas,getResources().getString(R.string.chart_msg_nodata));
			}
			else {
				getMinMaxWerte();
				if (yMax >= 10) {
          addLeftOff();
        }
				linienDiagramm(canvas);
				zeichneAchsen(canvas);
				achsenBeschriftung(canvas);
			}
		}
		else if (datenTyp.equals("kostenLinien") || datenTyp.equals("kostenMonatlichLinien")){
			// kostenLinien always covers the whole period: the shared zp is switched to "gesamt"
			// for the fill and restored at the end of the branch.
			String alt = zp.period;
			if (datenTyp.equals("kostenLinien")) {
        //kostenLinien immer Zeitraum = gesamt
        zp.period = "gesamt";
      }
			fillKostenLinienDaten();
			getMinMaxWerte();
			if (yMax >= 100000) {
        addLeftOff();
      }
			if (yDaten.length > 0) { 
				linienDiagramm(canvas);
				zeichneAchsen(canvas);
				achsenBeschriftung(canvas);
			}
			else {
				errorMsg(canvas,getResources().getString(R.string.chart_msg_nodata));
			}
			zp.period = alt;
		}
		else if (datenTyp.equals("spritkostenMonatlich")){
			// Clearing kostenMode keeps purchase and sale out of the fuel costs; the field stays
			// empty for later draws.
			kostenMode = "";
			//nur kat=0, ohne Kaufpreis
			fillKostenLinienDaten();
			getMinMaxWerte();
			if (yMax >= 100000) {
        addLeftOff();
      }
			if (yDaten.length > 0) { 
				linienDiagramm(canvas);
				zeichneAchsen(canvas);
				achsenBeschriftung(canvas);
			}
			else {
				errorMsg(canvas,getResources().getString(R.string.chart_msg_nodata));
			}
		}
    else if (datenTyp.equals("monthlyDistanceLine")){
      fillMonthlyDistanceLineData();
      getMinMaxWerte();
      if (yMax >= 100000) {
        addLeftOff();
      }
      if (yDaten.length > 0) {
        linienDiagramm(canvas);
        zeichneAchsen(canvas);
        achsenBeschriftung(canvas);
      }
      else {
        errorMsg(canvas,getResources().getString(R.string.chart_msg_nodata));
      }
    }
		else if (datenTyp.equals("kostenKuchen")){
			fillKostenProzent();
			kuchenDiagramm(canvas);
		}
	}
	/**
	 * Draws the message in red at a fixed spot near the top-left, slightly larger than the legend
	 * text.
	 */
	private void errorMsg(Canvas canvas, String msg) {
		paint.setColor(Color.RED);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getNamesTextSize()+5);
		canvas.drawText(msg, 20, 50, paint);
	}
	/**
	 * Draws the x axis along the bottom of the plot and the y axis up its left edge, in white for
	 * the dark theme and black otherwise.
	 */
	private void zeichneAchsen(Canvas canvas) {
    int color = Color.BLACK;
    if (Helper.getPrefTheme().equals("dark")) {
      color = Color.WHITE;
    }
		paint.setColor(color);
		canvas.drawLine(ursprung.x, ursprung.y, 
				ursprung.x + zfDim.x, ursprung.y, paint);
		canvas.drawLine(ursprung.x, ursprung.y - zfDim.y, 
				ursprung.x, ursprung.y, paint);
	}
	/**
	 * Handles only ACTION_DOWN. A hit changes the selection and the footer; the view redraws on
	 * every touch, and a miss keeps the previous selection. Pie charts ignore touches. Returning
	 * true consumes all events.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!datenTyp.equals("kostenKuchen")) {
				Point touchPoint = new Point();
				touchPoint.x = event.getX();
				touchPoint.y = event.getY();
				//Datenpunkt bzw. Name unter dem Finger bestimmen
				Point closestPoint = getSelectedPoint(touchPoint.x, touchPoint.y);
				int newX = (int)closestPoint.x;
				int newY = (int)closestPoint.y;
				if (newX != -1 && newY != -1) {
					selectedX = newX;
					selectedY = newY;
					setDataPointTv();
				}
				invalidate();
			}
			break;
		}
		return true;
	}
	/**
	 * Maps a touch to {series, point} and returns {-1, -1} on a miss. A legend name hit takes
	 * priority and selects point 0 of that series; the name box is extended vertically by the
	 * touch radius. Otherwise the first point in series order whose square of half-width r
	 * contains the touch wins.
	 */
	private Point getSelectedPoint(float x, float y) {
		Point result = new Point();
		int r = getTouchRadius();
		result.x = -1;
		result.y = -1;
		if (datenPunkte == null) {
			return result;
		}
		if (namenBereiche != null && datenPunkte.length == namenBereiche.length) {
			for (int i=0; i<datenPunkte.length; i++) {
				if (namenBereiche[i] != null
						&& x >= namenBereiche[i].x 
						&& x <= namenBereiche[i].x + namenBereiche[i].w) {
					if (y >= namenBereiche[i].y - (float)r 
							&& y <= namenBereiche[i].y + namenBereiche[i].h + r) {
						result.x = i;
						result.y = 0;
						break;
					}
				}
			}
		}
		if (result.x == -1) {
			for (int i=0; i<datenPunkte.length; i++) {
				if (datenPunkte[i] != null) {
					for (int j=0; j<datenPunkte[i].length; j++) {
						if (x <= datenPunkte[i][j].x + r 
								&& x >= datenPunkte[i][j].x - r
								&& y <= datenPunkte[i][j].y + r 
								&& y >= datenPunkte[i][j].y - r) {
							result.x = i;
							result.y = j;
							break;
						}
					}
				}
				if (result.x > -1) {
          break;
        }
			}
		}
		return result;
	}
	/**
	 * Recomputes the plot area from the measured size. Example: at 1080x1500 with a names text
	 * size of 40 and a text size of 35, top = 105 + 40 = 145, bottom = 60 + 35 = 95, left = 97 and
	 * right = 32, so ursprung is (97, 1405) and zfDim is (951, 1260).
	 */
	private void initZf(Canvas canvas) {
		int topOff,bottomOff,rightOff,leftOff;
		
		//Bildschirm- bzw. Zeichenflaeche
		displDim.x = getMeasuredWidth();
		displDim.y = getMeasuredHeight();
		
		//Randabstand
		topOff = (int)(displDim.y * OFF_TOP) + addTopOff();
		bottomOff = (int)(displDim.y * OFF_BOTTOM) + addBottomOff();
		leftOff = (int)(displDim.x * OFF_LEFT);
		// Views narrower than 320 px get 10 extra pixels of left margin for the y labels.
		if (displDim.x < 320) {
      leftOff += 10;
    }
		rightOff = (int)(displDim.x * OFF_RIGHT);
		if (topOff < OFF_TOP_MIN) {
      topOff = (int)OFF_TOP_MIN;
    }
		if (bottomOff < OFF_BOTTOM_MIN) {
      bottomOff = (int)OFF_BOTTOM_MIN;
    }
		
		//Nullpunkt links unten
    ursprung.x = leftOff;
		ursprung.y = (int)displDim.y - bottomOff;
		
		//Zeichenflaeche
		zfDim.x = (int)displDim.x - leftOff - rightOff;
		zfDim.y = (int)displDim.y - topOff - bottomOff;
	}
	private void balkenDiagramm(Canvas canvas) {
		int[] color = new int[]{Color.RED,Color.BLUE,Color.GREEN};
		int balkenBreite = (int) ((double)zfDim.x * 0.9 / (double)xDaten[0].length); // pixel
		if (balkenBreite > 50) {
      balkenBreite = 50;
    }
		double yMax = getMax(yDaten[0]);
		int pixelPerWert = (int) ((double) zfDim.y / yMax);
		int i;
		int j = 0;
		
		for (i=0; i<xDaten[0].length; i++, j++) {
			if (j > 2) {
        j=0;
      }
			paint.setColor(color[j]);
			zeichneBalken(canvas, i * balkenBreite, balkenBreite, yDaten[0][i], pixelPerWert);
			if (j==0) {
        color[0] -= 0x00003333;
      }
			if (j==1) {
        color[1] -= 0x00333300;
      }
			if (j==2) {
        color[2] -= 0x00330033;
      }
		}
	}
	private void zeichneBalken(Canvas canvas, int x, int b, double wert, double pixelPerWert) {
		//x = horizontale Position
		//b = Balkenbreite
		//wert
		//pixelPerWert = Skalierungsfaktor
		//Balken zeichnen, bei x;bezugspunktY links unten 
		
		float top = ursprung.y - (float)(wert * pixelPerWert);
		int left = (int) (x + ursprung.x + balkenAbstand);
    canvas.drawRect(left, top, left + (b-balkenAbstand), ursprung.y, paint);
	}
	/**
	 * Draws each non-empty series as circles joined by a path, plus its legend name and mean line,
	 * and records the positions used for touch selection. Values map linearly: x to ursprung.x +
	 * (t - xMin) * xScale, y to ursprung.y - (v - yMin) * yScale. It relies on getMinMaxWerte
	 * having run and on x values rising within a series.
	 */
	private void linienDiagramm(Canvas canvas) {
    if (Helper.getPrefTheme().equals("dark")) {
      //Linien und Namen, Punkt markieren
      colors = lineChartColorsDark;
    }
    else {
      //Linien und Namen, Punkt markieren
      colors = lineChartColorsLight;
    }

    yOff = (float)(yMin * 1);
		yScale = (float)(zfDim.y / (yMax - yOff));
		xScale = zfDim.x / (xMax - xMin);
    paint.setTextScaleX(1.0f);

    // The legend starts at x 15 and one text height from the top, inside the top margin that
    // addTopOff reserves.
    float y = 5.0f + (float)getNamesTextSize();
    float x = 15;
    float namesTextSize = getNamesTextSize();
    int namesBreak = 5 + (int)namesTextSize;

    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize((float)getNamesTextSize());
    int punktRadius = getPunktRadius();
    int strichBreite = getLineWidth();
    int namesSpace = getNamesSpace();

    //Positionen der Punkte und Namen fuer die Touch-Auswahl
		datenPunkte = new Point[xDaten.length][];
    namenBereiche = new CarNameArea[xDaten.length];
		float xAlt=0;
		float yAlt=0;

    for (int i = 0; i < xDaten.length; i++) {
			long[] xTmp = xDaten[i];
			if (xTmp.length >= 1 && yDaten[i].length >= 1) {
				Point[] punkte = new Point[xTmp.length];
				int k = i;
				// Wraps the series index into the palette; with 11 colours, series 12 gets colour
				// 1.
				while (k>=colors.length) {
          k-=colors.length;
        }
				paint.setColor(colors[k]);
        // The selected series gets a bold italic, underlined name at 1.1 times the size, and
        // filled points below.
        if (i == selectedX) {
          //gewaehlte Linie hervorheben
          paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
          paint.setTextSize(1.1f*namesTextSize);
          paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
          paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
          paint.setTextSize(namesTextSize);
          paint.setFlags(0);
        }

				//Namen nebeneinander, bei Platzmangel in neue Zeile
				float xName = paint.measureText(carNames[i]);
				// A name that would pass the right edge (with 10 px to spare) starts a new legend
				// row at namesSpace.
				if ((x + xName + 10) > displDim.x) {
					x = namesSpace;
					y += namesBreak;
				}
				canvas.drawText(carNames[i], x, y, paint);

        // Stores the name's box with its top edge at baseline minus text size, for
        // getSelectedPoint.
        CarNameArea cna = new CarNameArea();
        cna.x = x;
        cna.y = y - namesTextSize;
        cna.w = xName;
        cna.h = namesTextSize;
        namenBereiche[i] = cna;

        x += xName + namesSpace;

				//Mittelwert als gestrichelte horizontale Linie
				if (avg[i] > 0.0 && avg[i] > yMin) {
					float[] intervals = getAvgPathEffect();
					paint.setPathEffect(new DashPathEffect(intervals,0));
					paint.setStrokeWidth(strichBreite);
	        float avgYStart = (float)(ursprung.y 
	        		- (avg[i] - yOff) * yScale);
	        float avgYEnd = (float)(ursprung.y 
	        		- (avg[i] - yOff) * yScale);
					canvas.drawLine(ursprung.x, 
              avgYStart, 
              ursprung.x + zfDim.x, 
              avgYEnd, 
              paint);
					paint.setPathEffect(null);
				}
				
				//alle Punkte zeichnen
				Path path = new Path();
				// The path starts at the first point; the loop then adds every point, including
				// that first one, with lineTo.
				xAlt = ursprung.x + (xDaten[i][0] - xMin) * xScale;
				yAlt = (float)(ursprung.y - (yDaten[i][0] - yOff) * yScale);
				path.moveTo(xAlt, yAlt);
				for (int j = 0; j < xDaten[i].length; j++) {
					paint.setStyle(Paint.Style.STROKE);
					float x1 = ursprung.x + (xDaten[i][j] - xMin) * xScale;
					float y1 = (float)(ursprung.y - (yDaten[i][j] - yOff) * yScale);
          if (i == selectedX) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
          }
					int radius = punktRadius;
					// The selected point is drawn at 1.8 times the normal radius.
					if (i == selectedX && j == selectedY) {
            radius = (int)(punktRadius *1.8);
          }
					paint.setStrokeWidth(strichBreite);
					canvas.drawCircle(x1, y1, radius, paint);
					path.lineTo(x1, y1);
					Point punkt = new Point();
					punkt.x = x1;
					punkt.y = y1;
					punkte[j] = punkt;
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strichBreite);
				canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);

				// Rows of empty series stay null, and getSelectedPoint skips them.
				datenPunkte[i] = punkte;
			}
		}
	}
	
	/**
	 * Draws the vertical date grid and the horizontal value grid with labels. The x span is split
	 * into monateDiff intervals when that is 1 or 2 and into 3 otherwise. The first date is
	 * left-aligned and the last right-aligned so both stay inside the view. The y span always has
	 * 4 intervals, formatted by datenTyp. Nothing is drawn when xMax is not above xMin.
	 */
	private void achsenBeschriftung(Canvas canvas) {
    if (Helper.getPrefTheme().equals("dark")) {
      paint.setColor(Color.WHITE);
    }
    else {
      paint.setColor(Color.BLACK);
    }

		float sizeAchsenText = getTextSize();

		MyDecimalFormat mf = new MyDecimalFormat();
		mf.getPrefFormats();
    DecimalFormat statDfVerbr = mf.statDfVerbr;
    DecimalFormat statDfSpritpreis = mf.statDfSpritpreis;
    DecimalFormat statDfKostenStrecke = mf.statDfKostenStrecke;
    DecimalFormat statDfKosten = mf.getChartCostsFormat();
    DecimalFormat statDfStrecke = mf.getChartDistanceFormat();
    DecimalFormat statDfGanzzahl = new DecimalFormat("0");
		
		int maxAnzMonat = 3;
		int monate = monateDiff;
		if (monate <= 0 || monate >= maxAnzMonat) {
      monate = maxAnzMonat;
    }
		
		paint.setTextSize(sizeAchsenText);
    paint.setTextScaleX(0.8f);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    paint.setFlags(0);

		if (xMax > xMin) {
			// Integer step in ms; label i sits at xMin + i * gradX. Example: a 90-day span with 3
			// intervals puts labels 30 days apart.
			long gradX = (xMax - xMin) / monate;
			for (int i=0; i <= monate; i++) {
				if (i==0) {
          paint.setTextAlign(Paint.Align.LEFT);
        }
				else if (i==monate) {
          paint.setTextAlign(Paint.Align.RIGHT);
        }
				else {
          paint.setTextAlign(Paint.Align.CENTER);
        }

				long wert = xMin + (i*gradX);
				float posX = (float)ursprung.x + (float)(((float)(i*gradX)) * xScale);
				canvas.drawLine(posX, ursprung.y - zfDim.y, posX, ursprung.y, paint);
				String datum = Datum.getDatestampFromMs(wert);
				canvas.drawText(datum, posX, ursprung.y + sizeAchsenText + 5, paint);
			}
		
      paint.setTextAlign(Paint.Align.RIGHT);
      // Example: yMin 4 and yMax 8 give grid lines at 4, 5, 6, 7 and 8.
      float gradY = (float) ((yMax - yMin) / 4);
      for (int i=0; i <= 4; i++) {
        double wert = yMin+(i*gradY);
        float posY = ursprung.y - (i * gradY) * yScale;
        canvas.drawLine(ursprung.x, posY, ursprung.x + zfDim.x, posY, paint);
        // Exact matches are checked before the contains("kosten") test, so kmKosten and
        // kmSpritKosten keep their per-distance format while the other cost types fall into the
        // cost branch.
        if (datenTyp.equals("verbrauch")) {
          canvas.drawText("" + statDfVerbr.format(wert), ursprung.x - 3, posY, paint);
        }
        else if (datenTyp.equals("kmKosten") || datenTyp.equals("kmSpritKosten")) {
          canvas.drawText("" + statDfKostenStrecke.format(wert), ursprung.x - 3, posY, paint);
        }
        else if (datenTyp.equals("spritpreisLinien")) {
          canvas.drawText("" + statDfSpritpreis.format(wert), ursprung.x - 3, posY, paint);
        }
        else if (datenTyp.contains("kosten")) {
          canvas.drawText("" + statDfKosten.format(wert), ursprung.x - 3, posY, paint);
        }
        else if (datenTyp.equals("reichweite") || datenTyp.equals("tachoLinien")) {
          canvas.drawText("" + statDfStrecke.format(wert), ursprung.x - 3, posY, paint);
        }
        else {
          canvas.drawText("" + statDfGanzzahl.format(wert), ursprung.x - 3, posY, paint);
        }
			}
		}
	}

	/**
	 * Draws the cost shares from kosten as slices, starting at the top and running clockwise in
	 * descending order. A negative slot shrinks the pie to 5/6 of the diameter and draws an outer
	 * ring whose arc is the sale revenue as a share of the positive sum, capped at 100%. Shares
	 * are printed in a legend that is split into two columns in portrait when there are more than
	 * 5 items.
	 */
	private void kuchenDiagramm(Canvas canvas) {
		paint.setTextAlign(Paint.Align.LEFT);
		DecimalFormat dfProzent = new DecimalFormat("0.0");
    String[] katLabel = getResources().getStringArray(R.array.master_kat_anzeige);
		// The diameter is 80% of the shorter side; landscape shifts the pie right, and a short
		// portrait view (under 350 px tall) shrinks it to 55% with smaller text.
		int diameter = (int) (displDim.x < displDim.y ? displDim.x * 0.8 : displDim.y * 0.8);
    int xCenterOff = 0;
    int yCenterOff = 80;
    float textScale = 1;
    if (displDim.x > displDim.y) {
      //Querformat
      diameter = (int)(displDim.y*0.8);
      xCenterOff = 70;
      yCenterOff = 0;
    }
    else if (displDim.y < 350) {
      //kleines Hochformat
      diameter = (int)(displDim.y*0.55);
      xCenterOff = 20;
      yCenterOff = 60;
      textScale = 0.8f;
    }

    int namesTextSize = getNamesTextSize();
    int namesBreak = 5 + namesTextSize;
		
		//Gesamtsumme
    //negativen Wert (Verkaufserloes) getrennt erfassen
		double kostenSummePositiv = 0.0f;
		double kostenSummeNegativ = 0.0f;
		int posten = 0;
		// posten counts non-zero slots; if several are negative, only the last one is kept as
		// kostenSummeNegativ.
		for (int i=0; i<kosten.length; i++) {
      if (kosten[i] > 0) {
        posten++;
      }
			if (kosten[i] < 0) {
        //Verkaufserloese aus Auto-Uebersicht
				kostenSummeNegativ = kosten[i];
        posten++;
			}
			else {
				kostenSummePositiv += kosten[i];
			}
		}
		int innenDiameter = diameter;
		if (kostenSummeNegativ != 0) {
			//Platz fuer den Ring der Verkaufserloese
			innenDiameter = (int) (5.0f*diameter/6.0f);
		}

    int kreisx1 = (int)(displDim.x-innenDiameter)/2 + xCenterOff;
    int kreisy1 = (int)(displDim.y-innenDiameter)/2 + yCenterOff;
    int ringx1 = (int)(displDim.x-diameter)/2 + xCenterOff;
    int ringy1 = (int)(displDim.y-diameter)/2 + yCenterOff;

    if (Helper.getPrefTheme().equals("dark")) {
      colors = pieChartColorsDark;
    }
    else {
      colors = pieChartColorsLight;
    }

    paint.setTextSize(namesTextSize);
    paint.setTextScaleX(textScale);

		if (kostenSummePositiv > 0.0 || kostenSummeNegativ < 0.0) {
			//bei vielen Posten Beschriftung auf zwei Spalten verteilen
			if (posten > 5) {
        // Halves the item count, rounding up, for the first legend column; 7 items give 4.
        if ((float)(posten / 2.0f) != (int)(posten / 2)) {
          posten = posten / 2 + 1;
        }
        else {
          posten = posten / 2;
        }
      }
			// An ArcShape angle of -90 degrees places the start at the top, and 3.6 degrees stand
			// for one percent. Example: 250 out of 1000 gives 25%, or 90 degrees.
			float posStart = -90.0f;

			double prozentNeg = 0.0d;
			//zuerst Verkaufserloese
			
			if (kostenSummeNegativ < 0) {
				// Example: a sale of 3000 against a positive sum of 12000 gives 25%, so the ring
				// covers a quarter circle.
				prozentNeg = (kostenSummeNegativ / kostenSummePositiv) * -100;
				if (prozentNeg > 100) {
          prozentNeg = 100;
        }
				float anglePos = (float)prozentNeg * 3.6f;
				ArcShape arcshape = new ArcShape(posStart,anglePos);
				ShapeDrawable shape = new ShapeDrawable(arcshape);
        if (Helper.getPrefTheme().equals("dark")) {
          paint.setColor(Color.rgb(170, 100, 255));
        }
        else{
          paint.setColor(Color.rgb(142, 0, 188));
        }
				shape.getPaint().set(paint);
				shape.setBounds(ringx1, ringy1, ringx1 + diameter, ringy1 + diameter);
				shape.draw(canvas);
        if (Helper.getPrefTheme().equals("dark")) {
          paint.setColor(Color.WHITE);
        }
        else {
          paint.setColor(Color.BLACK);
        }
				paint.setStyle(Paint.Style.STROKE);
				// Outlines the full ring so its unfilled part stays visible.
				canvas.drawCircle((int)(displDim.x / 2) + xCenterOff, (int)(displDim.y / 2) + yCenterOff, diameter/2, paint);
			}

			paint.setStyle(Paint.Style.FILL);

			//Beschriftungen und Werte der Posten
			String[] katN = new String[kosten.length];
			double[] katK = new double[katN.length];

			// Labels follow the kosten layout: fuel first, master category labels for the middle
			// slots, and the purchase price label last.
			katN[0] = MyApp.getAppCtx().getString(R.string.stat_sprit);
			for (int i=1; i<kosten.length-1; i++) {
        katN[i] = katLabel[i-1];
      }
			katN[kosten.length-1] = getResources().getString(R.string.stat_kosten_kaufpreis);
			//Array kopieren
			for (int i=0; i<kosten.length; i++) {
        katK[i] = kosten[i];
      }
			//Posten absteigend nach Kosten sortieren
			for (int i=0; i<katK.length-1; i++) {
        for (int j=i+1; j<katK.length; j++) {
					if (katK[i] < katK[j]) {
						double tmpK = katK[i];
						katK[i] = katK[j];
						katK[j] = tmpK;
						String tmpN = katN[i];
						katN[i] = katN[j];
						katN[j] = tmpN;
					}
				}
			}
			
			float textX = 20;
			float textY = namesBreak;
			int posMitWert = 0;
			int colorIdx = 0;
			
			for (int k=0; k<katK.length; k++) {
        // Only positive slots get a slice, a colour and a legend line; the colour index advances
        // per drawn slice.
        if (katK[k] <= 0) {
          //nur Posten mit Wert 
          continue;
        }
				float anglePos = (float)(katK[k] / kostenSummePositiv * 100) * 3.6f;
				ArcShape arcshape = new ArcShape(posStart,anglePos);
				ShapeDrawable shape = new ShapeDrawable(arcshape);

				paint.setColor(colors[colorIdx]);
			
				shape.getPaint().set(paint);
				shape.setBounds(kreisx1, kreisy1, kreisx1+innenDiameter, kreisy1+innenDiameter);
				shape.draw(canvas);
				posStart = posStart + anglePos;
				//Text
				canvas.drawText(katN[k]+" "+dfProzent.format(katK[k] / kostenSummePositiv * 100.0)+"%", textX, textY, paint);
				textY = textY + namesBreak;
				colorIdx++;
				posMitWert++;
        // After posten lines in portrait, the legend continues in a second column at half the
        // width.
        if (posMitWert == posten) {
          if (displDim.x < displDim.y) {
            //Hochformat: 2. Textspalte beginnen
            textX = displDim.x/2.0f;
            textY = namesBreak;
          }
        }
			}
			
			//Verkaufserloes beschriften
			if (kostenSummeNegativ < 0) {
        if (posMitWert == posten && displDim.x < displDim.y) {
          //Hochformat: 2. Textspalte beginnen
          textX = displDim.x/2.0f;
          textY = namesBreak;
        }
        if (Helper.getPrefTheme().equals("dark")) {
          paint.setColor(Color.rgb(170, 100, 255));
        }
        else{
          paint.setColor(Color.rgb(142, 0, 188));
        }
        // The sale revenue is labelled with entry 7 of the master category labels, coloured like
        // its ring.
        canvas.drawText(katLabel[7]+" "+dfProzent.format(prozentNeg)+"%", textX, textY, paint);
      }
		}
		else {
			errorMsg(canvas, getResources().getString(R.string.chart_msg_nodata));
		}
	}
	
	/**
	 * Finds the x and y extents over all series; empty or null rows return the sentinel values and
	 * so do not count. If the x span is under one day, the axis is widened: rolling periods end
	 * now and cover at least three days, while "y" periods and "custom" take the period's start
	 * and stop. A flat line gets yMin 0 so the y range is positive before getYScaling.
	 */
	private void getMinMaxWerte() {
		yMax = Double.MIN_VALUE; //double-arrays
		yMin = Double.MAX_VALUE;
		xMax = Long.MIN_VALUE; //long-arrays
		xMin = Long.MAX_VALUE;

		for (int i=0; i<xDaten.length; i++) {
			long xTmpMin = getMin(xDaten[i]);
			long xTmpMax = getMax(xDaten[i]);
			if (xTmpMin < xMin) {
        xMin = xTmpMin;
      }
			if (xTmpMax > xMax) {
        xMax = xTmpMax;
      }
		}

		//bei weniger als einem Tag Abstand
		if (xMax - xMin < DateUtils.DAY_IN_MILLIS) {
			if (!zp.period.startsWith("y") && !zp.period.equals("custom")) {
				xMax = Calendar.getInstance().getTimeInMillis();
        final long dreiTageMs = 3 * DateUtils.DAY_IN_MILLIS;
				if (xMax - dreiTageMs < xMin) {
          xMin = xMax - dreiTageMs;
        }
			}
			else {
				StartStopMillis ssm = new StartStopMillis();
				ssm.getStartStopMillis(zp, car);
				xMin = ssm.start;
				xMax = ssm.stop;
			}
		}
		
		for (int i=0; i<yDaten.length; i++) {
			double yTmpMin = getMin(yDaten[i]);
			double yTmpMax = getMax(yDaten[i]);
			if (yTmpMin < yMin) {
        yMin = yTmpMin;
      }
			if (yTmpMax > yMax) {
        yMax = yTmpMax;
      }
		}
		// Example: every value 5.0 makes yMin 0, so the flat line is drawn at the top of a 0 to 5
		// range.
		if (yMin == yMax) {
      //konstante Linie
      yMin = 0d;
    }
    if (yMax > yMin) {
      getYScaling();
    }
	}
	/**
	 * Returns Long.MIN_VALUE for null or empty input, so such a row never becomes the maximum.
	 */
	public static long getMax(long[] werte) {
		long max = Long.MIN_VALUE;
		if (werte == null) {
      return max;
    }
		for (long i : werte) {
			if (max < i) {
        max = i;
      }
		}
		return max;
	}
	/**
	 * Returns Long.MAX_VALUE for null or empty input, so such a row never becomes the minimum.
	 */
	public static long getMin(long[] werte) {
		long min = Long.MAX_VALUE;
		if (werte == null) {
      return min;
    }
		for (long i : werte) {
			if (min > i) {
        min = i;
      }
		}
		return min;
	}
	public static double getMax(double[] werte) {
		double max = Double.MIN_VALUE;
		for (double i : werte) {
			if (max < i) {
        max = i;
      }
		}
		return max;
	}
	/**
	 * Returns Double.MAX_VALUE for null or empty input, so such a row never becomes the minimum.
	 */
	public static double getMin(double[] werte) {
		double min = Double.MAX_VALUE;
		if (werte == null) {
      return min;
    }
		for (double i : werte) {
			if (min > i) {
        min = i;
      }
		}
		return min;
	}
	/**
	 * Adds headroom and rounds the y bounds. The padding is the full data range at level 0, 80% at
	 * level 1 and 20% at level 2; a non-negative minimum is never padded below 0. Example at level
	 * 2 with data from 5 to 7: yMin becomes 4.6 and yMax 7.4, before showYNull and rounding.
	 * Ranges under 1 round to tenths; wider ranges use getRounded.
	 */
	private void getYScaling() {
		minYWert = yMin;
		maxYWert = yMax;
		double diff = maxYWert - minYWert;
		if (yScaleLevel < 3) {
			//Skalierung benoetigt
			if (yScaleLevel == 1){
				diff = 0.8 * diff;
			}
			else if (yScaleLevel == 2){
				diff = 0.2 * diff;
			}
			yMax = maxYWert + diff;
			if (minYWert >= 0) {
				yMin = minYWert - diff;
				if (yMin < 0) {
          yMin = 0;
        }
			}
			else {
				yMin = minYWert - diff;
			}
		}

		if (showYNull) {
			if (yMin > 0) {
				yMin = 0;
			}
		}
		
		if (yScaleLevel < 3) {
			// Example: a data range under 1 with a padded yMax of 5.25 gives round2(5.25, true),
			// about 5.3.
			if (maxYWert - minYWert < 1) {
				if (yMin > 0) { //Wertebereich < 1 => auf Zehntel runden
					yMin = round2(yMin,false);
				}
				yMax = round2(yMax, true);
			}
			else {
				if (yMin > 0) {
					yMin = getRounded(yMin, true);
				}
				double rounded = getRounded(yMax, true);
				// The rounded maximum is used only if it still covers the true data maximum.
				// Otherwise the rounded distance from yMin is doubled, and if that fails too, the
				// padded yMax stays.
				if (rounded >= maxYWert && rounded > yMin) {
					yMax = rounded;
				}
				else {
					//gerundeten Abstand verdoppeln
					double doppelt = rounded + (rounded - yMin);
					if (doppelt >= maxYWert && doppelt > yMin) {
						yMax = doppelt;
					}
				}
			}
		}
	}
	/**
	 * Finds the first power of ten above x's integer part and rounds x down to a hundredth of it,
	 * then lets round step up. Example: 347 gives divisor 1000, which rounds to steps of 10 and
	 * gives 340 before the stepping. For x of 10^9 or more no divisor qualifies, and x comes back
	 * unchanged.
	 */
	private double getRounded(double x, boolean runde) {
		double y = x;
		int divisor = 1;
		int faktor = 10;
		while (divisor <= 1000000000) {
			if ((int)(x / divisor) == 0) {
				y = round(x,divisor,runde);
				break;
			}
			else {
        divisor = divisor * faktor;
      }
		}
		return y;
	}
	/**
	 * Truncates x to a multiple of divisor2 (at least 1). When runde is set, it adds up to three
	 * steps until the span above yMin divides by 4, matching the four y grid intervals; level 1
	 * adds one more step and repeats. Example: 340 with yMin 0 stays 340 at levels 0 and 2 and
	 * becomes 360 at level 1.
	 */
	private double round(double x, int divisor, boolean runde) {
		int divisor2 = divisor/100;
		if (divisor2 < 1) {
      divisor2 = 1;
    }
		double y = (int)(x / divisor2) * divisor2;
		if (runde) {
			int c = 1;
			//auf jedenfall aufrunden
			while ((((y-yMin) % 4) > 0) && c <= 3) {
				y += divisor2;
				c++;
			}
			if (yScaleLevel == 1) {
				//weiter aufrunden
				c = 1;
				y += divisor2;
				while ((((y-yMin) % 4) > 0) && c <= 3) {
					y += divisor2;
					c++;
				}
			}
		}
		return y;
	}
	/**
	 * Writes the selected entry as HTML into the footer: the name in bold, then "date: value",
	 * then the mean when it is drawn. It hides prev at the first point and next at the last. With
	 * no selection, it shows the tap hint and hides both buttons. Formats are chosen by datenTyp,
	 * so the selection indexes must point into the current arrays.
	 */
	public void setDataPointTv() {
		MyDecimalFormat mf = new MyDecimalFormat();
		mf.getPrefFormats();
    DecimalFormat statDfVerbr = mf.statDfVerbr;
    DecimalFormat statDfSpritpreis = mf.statDfSpritpreis;
    DecimalFormat statDfKostenStrecke = mf.statDfKostenStrecke;
    DecimalFormat statDfKosten = mf.statDfKosten;
    DecimalFormat statDfKostenMonatlich = mf.statDfKostenMonatlich;
    DecimalFormat statDfStrecke = mf.statDfStrecke;

    String text = "";
    String datum = "";
    String wert = "";
    String mittel = "";
    
    int xPos = selectedX;
    int yPos = selectedY;
    
    if (xPos != -1 && yPos != -1) {
      datum = Datum.getDatestampFromMs(xDaten[xPos][yPos]);
      double datenWert = yDaten[xPos][yPos];
      double mittelWert = avg[xPos];
      if (datenTyp.equals("verbrauch")) {
        wert = statDfVerbr.format(datenWert);
        mittel = statDfVerbr.format(mittelWert);
      }
      else if (datenTyp.equals("reichweite") || datenTyp.equals("tachoLinien")
          || datenTyp.equals("monthlyDistanceLine")) {
        wert = statDfStrecke.format(datenWert);
        mittel = statDfStrecke.format(mittelWert);
      }
      else if (datenTyp.equals("kostenMonatlichLinien")
          || datenTyp.equals("spritkostenMonatlich")) {
        wert = statDfKostenMonatlich.format(datenWert);
        mittel = statDfKostenMonatlich.format(mittelWert);
      }
      else if (datenTyp.equals("kostenLinien")) {
        wert = statDfKosten.format(datenWert);
        mittel = statDfKosten.format(mittelWert);
      }
      else if (datenTyp.equals("spritpreisLinien")) {
        wert = statDfSpritpreis.format(datenWert);
        mittel = statDfSpritpreis.format(mittelWert);
      }
      else if (datenTyp.equals("kmKosten")) {
        wert = statDfKostenStrecke.format(datenWert);
        mittel = statDfKostenStrecke.format(mittelWert);
      }
      else if (datenTyp.equals("kmSpritKosten")) {
        wert = statDfKostenStrecke.format(datenWert);
        mittel = statDfKostenStrecke.format(mittelWert);
      }
      
      text = String.format("<b>%s</b><br/>\n", carNames[xPos]);
      // Monthly types show only the month: "yyyy-MM-dd" keeps the first 7 characters and
      // "dd.MM.yyyy" keeps characters 3 to 9 (MM.yyyy); other date formats are left whole.
      if (datenTyp.contains("Monatlich") || datenTyp.equals("kostenLinien") || datenTyp.equals("monthlyDistanceLine")) {
        //Datumsformat monatlich
        String datumsformat = Helper.getPrefDateFormat();
        if (datumsformat.equals("yyyy-MM-dd")) {
          datum = datum.substring(0, 7);
        }
        else if (datumsformat.equals("dd.MM.yyyy")) {
          datum = datum.substring(3, 10);
        }
        text += String.format("<b>%s: %s %s</b><br/>\n", datum,wert,"");
      }
      else {
        text += String.format("<b>%s: %s %s</b><br/>\n", datum,wert,"");
      }
      if (avg[xPos] > 0 && avg[xPos] > yMin) {
        text += String.format("%s: %s %s", MyApp.getAppCtx().getString(R.string.chart_mittel),mittel,"");
      }
      if (selectedY == 0) {
        setDpBtnStatus("prev", View.INVISIBLE);
      }
      else {
        setDpBtnStatus("prev", View.VISIBLE);
      }
      if (selectedY == xDaten[xPos].length-1) {
        setDpBtnStatus("next", View.INVISIBLE);
      }
      else {
        setDpBtnStatus("next", View.VISIBLE);
      }
    }
    else {
      text = MyApp.getAppCtx().getString(R.string.chart_tap_html);
      setDpBtnStatus("prev", View.INVISIBLE);
      setDpBtnStatus("next", View.INVISIBLE);
    }
    
    // The footer is a sibling of this view, found by id. Its layout is assumed to be a
    // RelativeLayout whose first child is a TableLayout, whose first row holds the TextView at
    // index 0.
    ViewGroup vg = (ViewGroup)findViewById(R.id.chartView).getParent();
    for (int i=0; i<vg.getChildCount(); i++) {
      View chartFoot = vg.getChildAt(i);
      if (chartFoot.getId() == R.id.chartFooter) {
        RelativeLayout rl = (RelativeLayout)chartFoot;
        TableLayout tabl = (TableLayout)rl.getChildAt(0);
        TableRow tr = (TableRow)tabl.getChildAt(0);
        TextView tv = (TextView)tr.getChildAt(0);
        tv.setText(Html.fromHtml(text));
        break;
      }
    }
    
	}
	/**
	 * Uses the same footer layout; the prev button is child 1 and the next button is child 2 of
	 * the first table row. Any other name changes nothing.
	 */
	private void setDpBtnStatus(String btnName, int visibility) {
		int btnPos = -1;
		ViewGroup vg = (ViewGroup)findViewById(R.id.chartView).getParent();
    for (int i = 0; i < vg.getChildCount(); i++) {
      View chartFoot = vg.getChildAt(i);
      if (chartFoot.getId() == R.id.chartFooter) {
        if (btnName.equals("prev")) {
          btnPos = 1;
        } else if (btnName.equals("next")) {
          btnPos = 2;
        }
        if (btnPos != -1) {
          RelativeLayout rl = (RelativeLayout) chartFoot;
          TableLayout tabl = (TableLayout) rl.getChildAt(0);
          TableRow tr = (TableRow) tabl.getChildAt(0);
          ImageButton ib = (ImageButton) tr.getChildAt(btnPos);
          ib.setVisibility(visibility);
          break;
        } else {
          break;
        }
      }
    }
	}
	
	/**
	 * Monthly cost estimate for one car. It adds StatCalc.kostenSubKat's monthly amount for each
	 * posten with a positive sum (treating inactive repeats as "none"), the fuel cost divided by
	 * zr and, in "gesamt" mode, (purchase - sale) / zrKauf. It calls getStartStopMillis on the
	 * passed ssm, so the caller's object then holds this car's range.
	 */
	private double kostenMonatlichMittel(StartStopMillis ssm, int car, String kostenMode, ZeitraumParam zp) {
		//Kosten je Posten ermitteln
		//Zeitraum fuer das jeweilige Auto neu bestimmen
		ssm.getStartStopMillis(zp, car);
		
		double kaufpreis = 0.0;
		double kostenMonatlich = 0.0;

		String sql;
		Cursor posten = DBZugriff.getCursorRaw("select _id,wh,wh_aktiv,einmal_zahlung from posten");
		while (posten.moveToNext()) {
			String wh = posten.getString(posten.getColumnIndex("wh"));
			// With wh_aktiv 0, the entry is passed as non-repeating ("none").
			if (posten.getInt(posten.getColumnIndex("wh_aktiv")) == 0){
				//wiederholenden Posten inaktiv
				wh = "none";
			}
			Werte w = StatCalc.kostenSubKat(ssm.start, ssm.stop, car, posten.getInt(posten.getColumnIndex("_id")), wh, posten.getInt(posten.getColumnIndex("einmal_zahlung")),ssm.zr);
			// Only posten that have costs in the range contribute their monthly share.
			kostenMonatlich += w.sum1 > 0 ? w.monthly : 0.0;
		}
		posten.close();

		//Spritkosten
		sql = "select sum(kosten) from verlauf where kat=0 and car="+car+" and tsm>="
				+ssm.start+" and tsm<="+ssm.stop;
		Cursor cursor = DBZugriff.getCursorRaw(sql);
		if (cursor.moveToFirst()) {
			kostenMonatlich += cursor.getDouble(0) / ssm.zr; 
		}
		cursor.close();
		
		if (kostenMode.equalsIgnoreCase("gesamt")) {
			//Kaufpreis nur wenn im Zeitraum gekauft
			long start = ssm.start;
			if (zp.period.equals("gesamt")) {
				start = 0;
			}
			sql = "select kaufpreis from cars where _id="+car+" and kaufdatum_ms>="
					+start+" and kaufpreis>0";
			cursor = DBZugriff.getCursorRaw(sql);
			if (cursor.moveToFirst()) {
				kaufpreis = cursor.getDouble(0);
			}
			cursor.close();
			//Verkaufserloes
			sql = "select neuwert from cars where _id="+car+" and spritsub>="
					+start+" and spritsub<="+ssm.stop+" and neuwert>0";
			cursor = DBZugriff.getCursorRaw(sql);
			if (cursor.moveToFirst()) {
				kaufpreis = kaufpreis - cursor.getDouble(0);
			}
			cursor.close();
			kostenMonatlich += kaufpreis / ssm.zrKauf;
		}
		return kostenMonatlich;
	}
	
	/**
	 * Axis label size by density bucket; for example, a 480 dpi screen (XXHIGH) gets 35.
	 */
	private int getTextSize() {
    //Textgroesse abhaengig von der Display-Dichte
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int size = 10;
    if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      size = 42;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      size = 35;
    }
    else if (density >= DisplayMetrics.DENSITY_420) {
      size = 31;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      size = 28;
    }
    else if (density >= DisplayMetrics.DENSITY_MEDIUM) {
      size = 15;
    }
    else {
      size = 9;
    }
    return size;
	}
	
	/**
	 * Legend text scales with dpi: dpi / 12 from XHIGH upward (480 gives 40) and dpi / 10 below
	 * (240 gives 24).
	 */
	private int getNamesTextSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int size = density / 12;
    if (density < DisplayMetrics.DENSITY_XHIGH) {
      size = density / 10;
    }
    return size;
	}

  /**
   * Tap tolerance in pixels, grown with density so that points stay easy to hit on dense screens.
   */
  private int getTouchRadius() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int radius = 25;
    if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      radius = 40;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      radius = 35;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      radius = 30;
    }
    else {
      radius = 25;
    }
    return radius;
  }

	/**
	 * Reserves one legend row above the plot.
	 */
	private int addTopOff() {
	  return getNamesTextSize();
	}
	/**
	 * Reserves one axis label height below the plot for the dates.
	 */
	private int addBottomOff() {
		return getTextSize();
	}
	private int addLeftOff_old() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
	  if (getMeasuredHeight() > getMeasuredWidth()) {
      //Hochformat
      if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
        return 30;
      }
      else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
        return 20;
      }
      else if (density >= DisplayMetrics.DENSITY_XHIGH) {
        return 10;
      }
    }
		
		return 0;
	}
  /**
   * Must run after initZf within the same draw; it moves the origin right and narrows the plot by
   * the same amount. Since initZf resets the geometry on the next draw, repeated draws do not add
   * up.
   */
  private void addLeftOff() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int leftOff = 0;
    if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      leftOff = 35;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      leftOff = 30;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      leftOff = 25;
    }
    else if (density >= DisplayMetrics.DENSITY_HIGH) {
      leftOff = 20;
    }

    ursprung.x += leftOff;
    zfDim.x -= leftOff;
  }
	/**
	 * Point radius by density bucket; the selected point is drawn 1.8 times larger.
	 */
	private int getPunktRadius() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int radius = 4;
    if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      radius = 12;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      radius = 11;
    }
    else if (density >= DisplayMetrics.DENSITY_420) {
      radius = 9;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      radius = 6;
    }
    else {
      radius = 4;
    }
    return radius;
	}
	/**
	 * Stroke width for lines and point outlines, from 2 px up to 6 px at XXXHIGH.
	 */
	private int getLineWidth() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int w = 2;
    if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      w = 6;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      w = 5;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      w = 4;
    }
    return w;
	}
	/**
	 * Gap after each legend name and the x where a wrapped legend row starts.
	 */
	private int getNamesSpace() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    int w = 10;
		if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      w = 30;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      w = 24;
    }
    else if (density >= DisplayMetrics.DENSITY_420) {
      w = 20;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      w = 18;
    }
    return w;
	}
	/**
	 * On and off dash lengths in pixels for the mean line; below XHIGH they are 10 and 4.
	 */
	private float[] getAvgPathEffect() {
	  float[] intervals = new float[2];
    int a = 10;
    int b = 10;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int density = metrics.densityDpi;
    if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
      a = 22;
    }
    else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
      a = 18;
      b = 8;
    }
    else if (density >= DisplayMetrics.DENSITY_XHIGH) {
      a = 14;
      b = 6;
    }
    else {
      //Default
      a = 10;
      b = 4;
    }
    intervals[0] = a;
    intervals[1] = b;
		return intervals;
	}
	private String getBeschriftung(String typ) {
		String ret = "";
		SharedPreferences prefs;		
		prefs = MyApp.getPrefs();
		Resources res = getResources();
		String sVerbrauch = prefs.getString("verbrauch", "l/100km");
		if (sVerbrauch.startsWith("mpg")) {
      sVerbrauch = "mpg";
    }
		String sEntfernung = prefs.getString("entfernung", "km");
		String sWaehrung = prefs.getString("waehrung", "EUR");
		String sVolumen = prefs.getString("vol", "l");
		if (sVolumen.startsWith("gal")) {
      sVolumen = "gal";
    }
		if (typ.equals("verbrauch")) {
			ret = "[" + sVerbrauch + "]"; // (l/100km)";
		}
    else if (typ.equals("reichweite")) {
      ret = "[" + sEntfernung + "]"; // (km)";
    }
    else if (typ.equals("tachoLinien")) {
			ret = "[" + sEntfernung + "]"; // (km)";
		}
    else if (typ.contains("monthlyDistance")) {
      ret = "[" + sEntfernung + "]"; // (km)";
    }
    else if (typ.equals("kostenLinien")) {
			ret = "[" + sWaehrung + "]"; // (EUR)";
		}
		else if (typ.equals("spritkostenMonatlich")) {
      ret = "[" + sWaehrung + "]"; // (EUR)";
    }
    else if (typ.equals("kostenMonatlichLinien")) {
			ret = "[" + sWaehrung + "]"; // pro Monat (EUR)";
		}
		else if (typ.equals("spritpreisLinien")) {
			ret = "[" + sWaehrung + "/" + sVolumen + "]";
		}
		else if (typ.equals("kmKosten") || typ.equals("kmSpritKosten")) {
			res.getString(R.string.kilometer);
			if (sEntfernung.equals("mi")) {
        res.getString(R.string.mile);
      }
      ret = "[" + sWaehrung + "/" + sEntfernung + "]"; // pro Kilometer (EUR)";
		}
		return ret;
	}

  /**
   * Distance per month. It uses the month bucketing of fillKostenLinienDaten, but sums entfernung0
   * of fuel entries without any running average. The mean is the total over all columns divided by
   * this car's zr, or 0 when zr is not positive. Under a "y" period each car spans months 0 to 11;
   * otherwise it spans its first to last entry month.
   */
  public void fillMonthlyDistanceLineData() {
    String whereClause, artSql = "";
    Cursor cursor, daten;

    whereClause = Cars.getCarWhere(car, "cars", "_id");
    StartStopMillis ssm = new StartStopMillis();
    ssm.getStartStopMillis(zp, car);
    long start = ssm.start;
    long stop = ssm.stop;
    if (zp.period.equals("gesamt")) {
      start = 0;
    }

    // Only cars with a fuel entry in the range become series.
    String buchungSql = "cars._id=verlauf.car AND kat=0 AND tsm>="+ssm.start+" AND tsm<="+ssm.stop;

    cursor = DBZugriff.getCursor("cars,verlauf", true,
        new String[]{"cars._id","carname"},
        whereClause+" AND ("+buchungSql+")", null, null);

    //Datenstrukturen mit Anzahl Datenreihen abhaengig von Anzahl Autos
    long[][] xTmp = new long[cursor.getCount()][];
    double[][] yTmp = new double[cursor.getCount()][];
    String[][] datumTmp = new String[cursor.getCount()][];

    carIds = new int[cursor.getCount()];
    carNames = new String[cursor.getCount()];
    offXWerte = new int[cursor.getCount()];
    avg = new double[cursor.getCount()];
    avgZR = new double[cursor.getCount()];

    int i=0;

    while (cursor.moveToNext()) {
      carIds[i] = cursor.getInt(0);
      carNames[i] = cursor.getString(1);

      avg[i] = 0.0;

      //verlauf kat=0
      artSql = "kat=0 AND car="+cursor.getInt(0)+" AND tsm>=" + ssm.start + " AND tsm<=" + ssm.stop;
      daten = DBZugriff.getCursor(
          "verlauf", false, new String[]{"_id","tsm","entfernung0","ts"}, artSql, "tsm", null);

      long[] tmpX = new long[daten.getCount()];
      double[] tmpY = new double[daten.getCount()];
      String[] tmpDatum = new String[daten.getCount()];
      int[] tmpId = new int[daten.getCount()];
      int j = 0;
      while (daten.moveToNext()) {
        tmpX[j] = daten.getLong(1);
        tmpY[j] = daten.getDouble(2);
        tmpDatum[j] = daten.getString(3);
        j++;
      }

      daten.close();
      xTmp[i] = tmpX;
      yTmp[i] = tmpY;
      datumTmp[i] = tmpDatum;
      i++;
    }

    cursor.close();

    //von allen Werten min. und max. Datum holen
    String minDatum = "", maxDatum = "";
    long minMs = Long.MAX_VALUE, maxMs = Long.MIN_VALUE;
    for (i=0; i<carIds.length;i++) {
      for (int j=0; j<xTmp[i].length; j++) {
        if (xTmp[i][j] < minMs) {
          minMs = xTmp[i][j];
          minDatum = datumTmp[i][j];
        }
        if (xTmp[i][j] > maxMs) {
          maxMs = xTmp[i][j];
          maxDatum = datumTmp[i][j];
        }
      }
    }
    if (zp.period.startsWith("y")) {
      minDatum = Datum.getIntTimestampFromMs(ssm.start);
      maxDatum = Datum.getIntTimestampFromMs(ssm.stop);
    }

    monateDiff = Datum.monatDiff(minDatum,maxDatum) -1;

    //2D-arrays anlegen mit i carIds, j Monate
    long[][] x2 = new long[cursor.getCount()][monateDiff + 1];
    double[][] y2 = new double[cursor.getCount()][monateDiff + 1];

    int[] anzMonate = new int[cursor.getCount()];
    int[] anfang = new int[cursor.getCount()];
    int[] ende = new int[cursor.getCount()];

    //start des ersten Monats
    int anfJahr = 0, anfMonat = 0;
    if (minDatum.length() > 0) {
      String[] teile = minDatum.split("-");
      if (teile[0].length() < 1) {
        anfJahr = 0;
      }
      else {
        anfJahr = Integer.valueOf(teile[0]);
      }
      if (teile[1].length() < 1) {
        anfMonat = 0;
      }
      else {
        anfMonat = Integer.valueOf(teile[1]);
      }
    }
    for (i=0; i<carIds.length;i++) {
      ende[i] = 11;
      anfang[i] = 0;
      offXWerte[i] = 0;
      for (int j=0; j<xTmp[i].length; j++) {
        // Month offset of this entry from the first column across all cars; its distance is added
        // to that column.
        int pos = Datum.monatDiff(anfJahr, anfMonat, datumTmp[i][j]);
        //Entfernung je Monat
        y2[i][pos] += yTmp[i][j];
        if (j == 0 && !zp.period.startsWith("y")) {
          anfang[i] = pos;
        }
        if (j == xTmp[i].length-1 && !zp.period.startsWith("y")) {
          ende[i] = pos;
        }
      }
      anzMonate[i] = ende[i] - anfang[i] + 1;

      Calendar c = Calendar.getInstance();
      c.set(anfJahr, anfMonat-1, 1);
      avg[i] = 0;
      int monat;
      for (int j=0; j<=monateDiff; j++) {
        monat = j - anfang[i] + 1;
        if (monat < 1) {
          offXWerte[i] = j + 1;
        }
        x2[i][j] = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        //Mittelwert
        avg[i] += y2[i][j];
      }

      StartStopMillis ssm2 = new StartStopMillis();
      ssm2.getStartStopMillis(zp, carIds[i]);
      if (ssm2.zr > 0) {
        avg[i] = avg[i] / ssm2.zr;
      }
      else {
        avg[i] = 0.0;
      }
    }

    xDaten = new long[cursor.getCount()][];
    yDaten = new double[cursor.getCount()][];

    for (i=0; i<carIds.length; i++) {
      long[] xTmp2 = new long[anzMonate[i]];
      double[] yTmp2 = new double[anzMonate[i]];
      int j = anfang[i];
      int k = 0;
      while (j <= ende[i]) {
        xTmp2[k] = x2[i][j];
        yTmp2[k] = y2[i][j];
        j++;
        k++;
      }
      xDaten[i] = xTmp2;
      yDaten[i] = yTmp2;
    }
  }
  /**
   * Rounds to tenths: down when runden is false, and up when it is true and x is not already a
   * multiple of 0.1. Example: 5.25 gives 5.2 down and about 5.3 up.
   */
  private double round2(double x, boolean runden) {
    int r = 10;
    double y = x * r;
    if (runden && (int) y != y) {
      return (((int) (y) / (double) r) + (1f / (double) r));
    }
    else {
        return (((int) (y) / (double) r));
    }
  }
}
