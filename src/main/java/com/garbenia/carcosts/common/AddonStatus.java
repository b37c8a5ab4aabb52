package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.SharedPreferences;

/** Speichert und "verschlüsselt", ob ein Add-On gekauft wurde (als Zeitstempel in den Prefs)
 *
 */
public class AddonStatus {
	// Versatz-Zeitspanne und Faktor
	long offset = 1209600 * 1000; // 14 Tage in Millisekunden
	int faktor = 999;
		
	// Setzt Pref auf aktuelle ts "verschlüsselt"
	public void saveStatus(Context con, String prefskey)
	{
		String value = this.tsToHex();
	    SharedPreferences settings = con.getSharedPreferences(con.getPackageName() + "_preferences", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString(prefskey, value);		
    	editor.commit();
	}
	
	// Prüft pref-Gültigkeit; ($valid_range=true) = innerhalb 14 Tage; ansonsten nur != 0
	public boolean testStatus(Context con, String prefskey, boolean valid_range)
	{
		boolean ret = false;
		SharedPreferences settings = con.getSharedPreferences(con.getPackageName() + "_preferences", 0);
	    String status = settings.getString(prefskey, "0");
	    long current_ts = System.currentTimeMillis();
	    if(valid_range)
	    {
	    	long ts = this.hexToTs(status);
	    	if(ts > current_ts - offset)
	    	{
	    		if(ts < current_ts)
	    			ret = true;
	    	}
	    }
	    else
	    {
	    	// Nur auf 0 prüfen
	    	if(!status.equals("0"))
	    		ret = true;
	    }
		
		return ret;
	}

	// Entfernt pref key komplett
	public void deletePrefsKey(Context con, String prefskey)
	{
		SharedPreferences settings = con.getSharedPreferences(con.getPackageName() + "_preferences", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.remove(prefskey);
    	editor.commit();
		
	}
	
	
	// "Verschlüssele" die aktuelle ts für pref
	private String tsToHex()
	{
		long verschl = 0;
		long current_ts = System.currentTimeMillis();
		verschl = current_ts - faktor*offset;
		String verschl_hex = Long.toHexString(verschl);
		return verschl_hex;
	}

	// "Entschlüssel" einen gespeicherten ts-wert
	private long hexToTs(String st)
	{
		long st_long = Long.parseLong(st, 16); // hex zu long
		long result = st_long + faktor * offset;
		return result;
	}
	
}
