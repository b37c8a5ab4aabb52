/*
 * Fetches daily currency exchange rates as XML in a background task and stores one row per
 * currency in the rates table. doInBackground first asks doUpdate whether a fetch is due.
 * getXmlFromUrl then fills the xml field, which getDomElement parses; the two must run in that
 * order because they share that field. Each Cube element carrying a currency attribute is inserted
 * or updated with its rate, the device time in two forms and the rate date read from the file. A
 * false result, from a failed download or parse, shows an error toast in onPostExecute.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser extends AsyncTask<Void, Long, Boolean> {

	/**
	 * Set only by getXmlFromUrl; it stays null when the request fails, which doInBackground treats
	 * as a failed download.
	 */
	private String xml;
	private Context mContext;
	public static final String URL = "https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml";
	private static final String KEY_ITEM = "Cube";
	private static final String ATR_TIME = "time";
	private static final String ATR_CUR = "currency";
	private static final String ATR_RATE = "rate";
	
	public XMLParser(Context context) {
		this.mContext = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays true when doUpdate says no fetch is due, so a skipped update is not reported as an
		// error.
		Boolean ergebnis = true;
		Datenbank db = new Datenbank(mContext);
		SQLiteDatabase sqlDb = db.getWritableDatabase();
		if (doUpdate(sqlDb)) {
			getXmlFromUrl();
			if (xml != null) {
				Document doc = getDomElement();
				if (doc == null) {
					// This early return skips the closes at the end, so it has to close both
					// handles itself.
					sqlDb.close();
					db.close();
					return false;
				}
				NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				String dateXML = "";
				for (int i=0; i<nl.getLength(); i++) {
					Element e = (Element)nl.item(i);
					String currency = null;
					currency = e.getAttribute(ATR_CUR);
					// The date comes from the second Cube element in document order and is written
					// into every row stored from then on; a row written at index 0 would get the
					// empty string.
					if (i==1) {
						dateXML = e.getAttribute(ATR_TIME);
					}
					// DOM getAttribute returns an empty string for a missing attribute, so the
					// length test skips Cube elements that carry no currency.
					if (currency != null && currency.length()>0) {
						double currate = 0;
						// A rate that does not parse as a number is stored as 0.
						try {currate = Double.valueOf(e.getAttribute(ATR_RATE));} catch (Exception ex){}
						long currentTimeMillis = System.currentTimeMillis();
						String timestamp = getTimestampFromMs(currentTimeMillis);
						// An existing row for the currency is updated in place; only a currency
						// not yet present gets a new row.
						Cursor cursor = sqlDb.rawQuery("select _id from rates where currency=?", new String[] {currency});
						if (cursor.moveToFirst()) {
							String sql = "update rates set rate=?,ts=?,tsm=?,date_xml=? where currency=?";		
							sqlDb.execSQL(sql, new Object[] {currate, timestamp, currentTimeMillis, dateXML, currency});
						} else {
							String sql = "insert into rates (currency,rate,ts,tsm,date_xml) "
									+ "values(?,?,?,?,?)";	
							sqlDb.execSQL(sql, new Object[] {currency, currate, timestamp, currentTimeMillis, dateXML});			
						}
						cursor.close();
					}
				}
			} else
				ergebnis = false;
		}
		
		sqlDb.close();
		db.close();
		return ergebnis;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onPostExecute runs on the UI thread, which is where the toast has to be shown.
		if (result == false) {
			String message = MyApp.getAppCtx().getString(R.string.conv_updateError);
			showToast(message);
		}
	}

	private void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	private String getTimestampFromMs(long ms) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ms);
		return getTimestamp(calendar.getTime());
	}

	private String getTimestamp(Date date) {
		// Formatted in the device's default time zone, unlike the CET dates compared in doUpdate.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	private void getXmlFromUrl() {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// the address is a setting (ConvPrefs); its default is the ECB address
			HttpPost httpPost = new HttpPost(Helper.getPref("conv_url", URL));
			HttpEntity httpEntity = null;
			HttpResponse httpResponse = null;
			// The exceptions below are only printed, so xml keeps its previous value, which is
			// null for a fresh task.
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity ();
			xml = EntityUtils.toString (httpEntity);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Document getDomElement () {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// Reads the string held in xml, so getXmlFromUrl must have run first; a parse error
			// returns null, which doInBackground turns into a false result.
			is.setCharacterStream (new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e ("Error: ", e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e ("Error: ", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e ("Error: ", e.getMessage());
			return null;
		}

		return doc;
	}
	
	/**
	 * Decides from the stored USD row whether a fetch is due: never when its file date equals
	 * today's CET date, always when that date lies more than a day back or the last fetch is over
	 * 24 hours old, otherwise by the current CET hour.
	 */
	private boolean doUpdate(SQLiteDatabase sqlDb) {
		boolean ok = true;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("CET")); //Central European Time (Frankfurt/Main)
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1; // this time starting with 0
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		String datum = String.format("%04d-%02d-%02d", year,month,day);
		// The USD row stands for the whole table; without it ts_ms stays 0 and the 24-hour test
		// below returns true.
		Cursor cursor = sqlDb.rawQuery("select tsm,date_XML from rates where currency='USD'", null);
		long ts_ms = 0;
		String dateXML = "";
		if (cursor.moveToFirst()) {
			ts_ms = cursor.getLong(0);
			dateXML = cursor.getString(1);
		}
		cursor.close();
		if (!datum.equals(dateXML)) {
			// Update an Wochenenden (jeweils ein Zugriffsversuch) verhindern
			long ms_dateXML = 0;
			long ms_now = 0;
			try {
				// An empty or null stored date makes parsing throw before either value is set, so
				// both stay 0, seconds is 0, and only the 24-hour test can allow a fetch.
				String[] dateParts = dateXML.split("-");
				int year_xml = Integer.valueOf(dateParts[0]);
				int month_xml = Integer.valueOf(dateParts[1]);
				int day_xml = Integer.valueOf(dateParts[2]);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("CET"));
				// Calendar.set keeps the current time of day, so both instants share it and their
				// difference is a whole number of days, give or take a daylight-saving hour.
				calendar.set(year_xml, month_xml-1, day_xml); // -1, da Monate von 0 bis 11 gehen 
				ms_dateXML = calendar.getTimeInMillis();
				calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("CET"));
				calendar.set(year, month-1, day); // -1, da Monate von 0 bis 11 gehen 
				ms_now = calendar.getTimeInMillis();
			} catch (Exception ex) {}
			
			// Example: a stored date three days before today gives 259200 seconds, above 86400, so
			// a fetch is due; a date exactly one day back gives 86400 and falls through to the
			// later tests.
			int seconds = (int) ((ms_now - ms_dateXML) / 1000);
			if (seconds > 86400) // erster Update-Versuch nach Datum erlaubt
				return true;
			if (ts_ms < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) // zweiter Update-Versuch nach Datum + 24 Std
				return true;
			Calendar cal_update = Calendar.getInstance();
			cal_update.setTimeInMillis(ts_ms);
			cal_update.setTimeZone(TimeZone.getTimeZone("CET")); //Central European Time (Frankfurt/Main)
			int hour_update = cal_update.get(Calendar.HOUR_OF_DAY);
			// an diesem Datum schon versucht: erst ab 15 Uhr erneut
			if (hour >= 15)
				ok = true;
			else
				ok = false;
		} else
			ok = false;
		return ok;
	}
}
