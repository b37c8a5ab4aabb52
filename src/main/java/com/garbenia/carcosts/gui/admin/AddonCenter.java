/*
 * Lets the user check, buy and configure two in-app add-ons, sync and the currency converter,
 * whose product IDs also serve as preference keys. onCreate first checks each add-on locally
 * through AddonStatus, which accepts only a purchase timestamp saved within the last 14 days. Only
 * when at least one add-on fails that check does it set up in-app billing and query the store
 * inventory. The local check, the inventory listener and the purchase listener all write the
 * shared syncOwned and convOwned flags, which setSyncState and setConvState turn into button
 * visibility and status text. Each add-on's wait row stays visible until its ownership is decided,
 * and billing errors show a dialog that closes the activity.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.AddonStatus;
import com.garbenia.carcosts.common.Converter;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.KeyGen;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.XMLParser;
import com.garbenia.carcosts.gui.common.HelpAssets;

/** Add Ons kaufen / Status / aktivieren / ausblenden etc.
 *
 */
public class AddonCenter extends Activity {

	private ImageButton syncInfoBtn, syncBuyBtn, syncPrefsBtn, syncAttentionBtn, convInfoBtn, convBuyBtn, convPrefsBtn;
	private TextView syncStateTv, convStateTv;
	/**
	 * Each add-on has a wait row that is shown while its status is unknown, and a detail row that
	 * replaces it; hideSyncWaitView and hideConvWaitView make the swap.
	 */
	private TableRow syncRow, convRow, syncWaitRow, convWaitRow;
	/**
	 * Set by the local check in onCreate, by the inventory listener or by a finished purchase, and
	 * false until one of them proves ownership. The inventory listener skips any add-on that is
	 * already true here.
	 */
	private boolean syncOwned = false, convOwned = false;
	
	/**
	 * Reads and writes the purchase timestamps under the keys "sync" and "currency_converter" in
	 * the preferences file named after the package.
	 */
	private AddonStatus addons = new AddonStatus();
	
	// Billing
	String base64EncodedPublicKey;
	/**
	 * Created in onCreate, set up only by testOnlineInventory, and disposed and nulled in
	 * onDestroy.
	 */
	private IabHelper mHelper;
	/**
	 * Passed to launchPurchaseFlow so that onActivityResult can route the matching result back to
	 * mHelper.
	 */
	static final int RC_REQUEST = 10002; // Request-Code für den Kaufablauf
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		this.setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);  
        this.setContentView(R.layout.addon_center);

        // Menu Title
		this.setTitle(this.getString(R.string.addons_title));
		
		// Up Button anzeigen
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
     	// GUI-Elemente aus Layout referenzieren
     	syncRow = (TableRow)findViewById(R.id.addonsSyncRow);
     	convRow = (TableRow)findViewById(R.id.addonsConvRow);
     	syncWaitRow = (TableRow)findViewById(R.id.addonsSyncWaitRow);
     	convWaitRow = (TableRow)findViewById(R.id.addonsConvWaitRow);
     	syncInfoBtn = (ImageButton)findViewById(R.id.addonsSyncInfoIb);
     	syncBuyBtn = (ImageButton)findViewById(R.id.addonsSyncBuyIb);
     	syncPrefsBtn = (ImageButton)findViewById(R.id.addonsSyncPrefsIb);
     	syncAttentionBtn = (ImageButton)findViewById(R.id.addonsSyncAttentionIb);
     	convInfoBtn = (ImageButton)findViewById(R.id.addonsConvInfoIb);
     	convBuyBtn = (ImageButton)findViewById(R.id.addonsConvBuyIb);
     	convPrefsBtn = (ImageButton)findViewById(R.id.addonsConvPrefsIb);
     	syncStateTv = (TextView)findViewById(R.id.addonsSyncStatusTv);
     	convStateTv = (TextView)findViewById(R.id.addonsConvStatusTv);
     	
     	// Bei Aufruf via Reminder besonderen Text ausgeben
     	Bundle extras = this.getIntent().getExtras();
     	if(extras != null)
     	{
     		// The hint text appears only when the activity is opened from the reminder; a missing
     		// extra counts as false.
     		if(extras.getBoolean("from_reminder", false) == true)
     		{
     			TextView addonHintTv = (TextView) findViewById(R.id.addonsHintTv);
     			addonHintTv.setVisibility(View.VISIBLE);
     		}
     	}
     	
     	// Bei Öffnen des Addon Centers Reminder-Zeitpunkt setzen und Anzeige-Zeitstempel zurücksetzen
     	try {
			// Uses the package name plus "_preferences", the same file that AddonStatus uses.
			// Storing the current time restarts the reminder period from now; if the package
			// lookup fails, both the stored time and the display timestamp are left untouched.
			String packageName = this.getPackageManager().getPackageInfo(this.getApplicationInfo().packageName, 0).packageName;
			SharedPreferences settings = this.getSharedPreferences(packageName + "_preferences", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("addonReminder", System.currentTimeMillis());
			editor.commit();
			MyApp.addonReminderDisplayTs = 0;
		}
     	catch (PackageManager.NameNotFoundException e1) {
			// no reminder will be set
     	}
     	
     	// Bei nicht unterstützte Basis-Währung Label und Buttons sperren & Meldung ausgeben
     	Converter cnv = new Converter(this);
     	// With an unsupported base currency the converter cannot be bought. The stored currency
     	// code (default EUR) is put in brackets before the warning, and the buy button is disabled
     	// but stays visible unless setConvState hides it.
     	if(!cnv.isBaseCurrencySupported())
     	{
     		// Meldung oberhalb Conv-Bereich anzeigen 
     		TextView cnvSupTv = (TextView)findViewById(R.id.addonsConvNotSupportedTv);
     		TableRow cnvSupRow = (TableRow)findViewById(R.id.addonsConvNotSupportedRow);
     		SharedPreferences settings = MyApp.getPrefs();
     		String currency = settings.getString("waehrung", "EUR");
     		currency = "[" + currency + "] ";
     		cnvSupTv.setText(currency + this.getString(R.string.conv_baseNotSupported));
     		cnvSupTv.setTextColor(Color.RED);
     		cnvSupRow.setVisibility(View.VISIBLE);
     		
     		// Buy Button sperren
     		convBuyBtn.setEnabled(false);
     	}
     	
     	// Billing vorbereiten
     	KeyGen keygen = new KeyGen();
     	// The public key that IabHelper uses to verify purchase signatures is produced by KeyGen
     	// at runtime.
     	base64EncodedPublicKey = keygen.generateKey();
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        
     	// Gekaufte Items prüfen wg. Anzeige
     	// Erst lokal prüfen, dann bei Bedarf online
     	testSyncStatus();
     	testConvStatus();
     	// The store is queried only if an add-on fails the local check. The inventory listener
     	// then saves a fresh timestamp for each owned add-on, so the local check passes again for
     	// the next 14 days.
     	if(syncOwned == false || convOwned == false)
     	{
     		testOnlineInventory();
     	}
	}

    @Override
	public boolean onOptionsItemSelected (MenuItem item) {
    	// Up navigation just closes the activity; every menu item is reported as handled.
    	if (item.getItemId() == android.R.id.home) {
    		finish();
    	}
    	return true;
    }
    
    /**
     * Purchase results arrive here. mHelper consumes the ones for its purchase flow, and anything
     * it does not handle goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onDestroy() {
       // dispose can throw while an asynchronous billing operation is still running; the exception
       // is only logged, and the helper is dropped either way.
       if (mHelper != null) try {
          mHelper.dispose();
       } catch (IabHelper.IabAsyncInProgressException e) {
    	   e.printStackTrace();
       }
       mHelper = null;
       super.onDestroy();
    }
    
    // (xxWaiting Rows) verstecken --> (xxRows) mit Artikelinfos zeigen
    private void hideSyncWaitView() {
    	// Called once the add-on's ownership is known, so the placeholder gives way to the real
    	// row.
    	syncWaitRow.setVisibility(View.GONE);
    	syncRow.setVisibility(View.VISIBLE);
    }
    
    private void hideConvWaitView() {
    	convWaitRow.setVisibility(View.GONE);
    	convRow.setVisibility(View.VISIBLE);
    }
    
    // Sync Status Label anpassen, Buttons sperren
    private void setSyncState() {
    	// Owned: buy and info give way to the settings and help buttons, and the bold "purchased"
    	// text is white for CustomTheme and black otherwise. Not owned: the layout's status text
    	// is kept but drawn regular and red.
    	if(syncOwned == true)
    	{
    		syncInfoBtn.setVisibility(View.GONE);
        	syncBuyBtn.setVisibility(View.GONE);
        	syncPrefsBtn.setVisibility(View.VISIBLE);
        	syncAttentionBtn.setVisibility(View.VISIBLE);
        	syncStateTv.setText(this.getString(R.string.addons_purchased));
        	syncStateTv.setTypeface(Typeface.DEFAULT_BOLD);
        	if(Helper.getApplicationTheme() == R.style.CustomTheme)
        	{
        		syncStateTv.setTextColor(Color.WHITE);
        	}
        	else
        	{
        		syncStateTv.setTextColor(Color.BLACK);
        	}
    	}
    	else
    	{
    		syncInfoBtn.setVisibility(View.VISIBLE);
        	syncBuyBtn.setVisibility(View.VISIBLE);
        	syncPrefsBtn.setVisibility(View.GONE);
        	syncAttentionBtn.setVisibility(View.GONE);
        	syncStateTv.setTypeface(Typeface.DEFAULT);
        	syncStateTv.setTextColor(Color.RED);
    	}
    }
    
    // Conv Status Label anpassen, Buttons sperren
    private void setConvState() {
    	// Same display rules as setSyncState, but without an attention button.
    	if(convOwned == true)
    	{
        	convInfoBtn.setVisibility(View.GONE);
        	convBuyBtn.setVisibility(View.GONE);
        	convPrefsBtn.setVisibility(View.VISIBLE);
        	convStateTv.setText(this.getString(R.string.addons_purchased));
        	convStateTv.setTypeface(Typeface.DEFAULT_BOLD);
        	if(Helper.getApplicationTheme() == R.style.CustomTheme)
        	{
        		convStateTv.setTextColor(Color.WHITE);
        	}
        	else {
        		convStateTv.setTextColor(Color.BLACK);
        	}
    	}
    	else
    	{
    		convInfoBtn.setVisibility(View.VISIBLE);
        	convBuyBtn.setVisibility(View.VISIBLE);
        	convPrefsBtn.setVisibility(View.GONE);
        	convStateTv.setTypeface(Typeface.DEFAULT);
        	convStateTv.setTextColor(Color.RED);
    	}
    }
    
    // SyncStatus testen und GUI anpassen
    private void testSyncStatus() {
    	// Only an owned result updates the view here; otherwise the wait row stays until the
    	// inventory listener decides.
    	syncOwned = addons.testStatus(this, "sync", true);
    	if(syncOwned == true)
        {
        	setSyncState();
        	hideSyncWaitView();
        }
    }
    
    // ConvStatus testen und GUI anpassen
    private void testConvStatus() {
    	convOwned = addons.testStatus(this, "currency_converter", true);
        if(convOwned == true)
        {
        	setConvState();
        	hideConvWaitView();
        }
    }
    
    // SyncInfoBtn Clicked
    public void syncInfoClicked(View v) {
    	// HelpAssets gets a content key plus mode "info" for the description screen;
    	// syncAttentionClicked passes a different key and no mode.
    	Intent ni = new Intent(this, HelpAssets.class);
        ni.putExtra("content", "sync_info");
        ni.putExtra("mode", "info");
        this.startActivity(ni);
    }

    // SyncBuyBtn Clicked
    public void syncBuyClicked(View v) {
    	try {
			// The result reaches mPurchaseFinishedListener through onActivityResult. If a flow is
			// already running, this throws and the exception is only logged, so the tap does
			// nothing.
			mHelper.launchPurchaseFlow(this, "sync", RC_REQUEST,  mPurchaseFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
    }
    
    // SyncPrefsBtn Clicked
    public void syncPrefsClicked(View v) {
    	Intent ni = new Intent(this, SyncPrefs.class);
        this.startActivity(ni);
    }
    
    // SyncAttentionBtn Clicked
    public void syncAttentionClicked(View v) {
    	Intent ni = new Intent(this, HelpAssets.class);
        ni.putExtra("content", "sync_help");
        this.startActivity(ni);
    }
    
    // ConvInfoBtn Clicked
    public void convInfoClicked(View v) {
    	Intent ni = new Intent(this, HelpAssets.class);
        ni.putExtra("content", "conv_info");
        ni.putExtra("mode", "info");
        this.startActivity(ni);
    }
    
    // ConvBuyBtn Clicked
    public void convBuyClicked(View v) {
    	try {
			// Same flow as syncBuyClicked, for the converter product.
			mHelper.launchPurchaseFlow(this, "currency_converter", RC_REQUEST,  mPurchaseFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
    }
    
    // ConvPrefsBtn Clicked
    public void convPrefsClicked(View v) {
    	Intent ni = new Intent(this, ConvPrefs.class);
        this.startActivity(ni);
    }
	
    // Try to get inventory online; sets syncOwned and convOwned accordingly
    private boolean testOnlineInventory() {
    	// Disable debug logging
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup ends in complain, whose dialog closes the activity, and no
                // inventory query is made.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    Log.e("Carcosts", "Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
		    	   e.printStackTrace();
				}
            }
        });
        
    	return false;
    }
    
    // Callback wenn Inventardaten da
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the query finishes. On failure the dialog closes the activity and both flags
        // stay as they were.
        public void onQueryInventoryFinished(IabResult result,
            Inventory inventory) {

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                Log.w("Carcosts", "Failed to query inventory: " + result);
                return;
            }
            else {
                // does the user own the sync add-on?
                if(syncOwned == false) {
                	syncOwned = inventory.hasPurchase("sync");
                	// Timestamp speichern / löschen
                	if(syncOwned) {
                		addons.saveStatus(AddonCenter.this, "sync");
                	}
                	else {
                		addons.deletePrefsKey(AddonCenter.this, "sync");
                	}
                	// Sync Status setzen & Warten ausblenden
                	setSyncState();
                	hideSyncWaitView();
                }
                if(convOwned == false) {
                	convOwned = inventory.hasPurchase("currency_converter");
                	// Timestamp speichern / löschen
                	if(convOwned) {
                		addons.saveStatus(AddonCenter.this, "currency_converter");
                		// Owning the converter also starts an XMLParser run with no arguments, the
                		// same step taken after a new converter purchase.
                		XMLParser parser = new XMLParser(AddonCenter.this);
                		parser.execute(new Void[0]);
                	}
                	else {
                		addons.deletePrefsKey(AddonCenter.this, "currency_converter");
                	}
                	// Conv Status setzen & Warten ausblenden
                	setConvState();
                	hideConvWaitView();
                }
            }

        }
    };
    
    // Auf Purchase reagieren
    // ===================================
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
    = new IabHelper.OnIabPurchaseFinishedListener() {
        // Fired once per purchase flow. A failure closes the activity through complain. On success
        // the SKU decides which add-on is thanked, marked owned and saved with a fresh timestamp,
        // and the converter also starts XMLParser.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
   
            // Sync Done
            if (purchase.getSku().equals("sync")) {
            	// Dank-Dialog
            	alert(getString(R.string.sync_buyThanksTxt), false);
            	// Status speichern
            	syncOwned = true;
            	addons.saveStatus(AddonCenter.this, "sync");
            	setSyncState();
            }
            
            // Converter done
            if (purchase.getSku().equals("currency_converter")) {
            	// Dank-Dialog
            	alert(getString(R.string.addons_convBuyThanksTxt), false);
            	// Status speichern
            	convOwned = true;
            	addons.saveStatus(AddonCenter.this, "currency_converter");
            	setConvState();
    			XMLParser parser = new XMLParser(AddonCenter.this);
				parser.execute(new Void[0]);
            }
        }
    };
    // ===================================
        
	void complain(String message) {
        // Every error message passed here closes the activity once OK is tapped.
        alert("Error: " + message, true);
    }
	
    // Short wrapper to activate alert dialog
    void alert(String message, final boolean do_finish) {
           // Showing the dialog does not block: code after alert keeps running, and do_finish
           // takes effect only when OK is tapped.
           AlertDialog.Builder bld = new AlertDialog.Builder(this);
           bld.setMessage(message);
           bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(do_finish)
					finish();
			}
		});
           bld.create().show();
    }
    
}
