package com.garbenia.carcosts.gui.common;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.v2.DbxClientV2;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sync;
import com.garbenia.carcosts.common.UpgradeTokenTask;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.admin.SyncPrefs;
import com.garbenia.carcosts.gui.charts.ChartContainerFragment;
import com.garbenia.carcosts.gui.statistik.StatistikFragment;
import com.garbenia.carcosts.gui.verlauf.TankenFragment;
import com.garbenia.carcosts.gui.verlauf.VerlaufContainerFragment;

import java.util.Locale;

/**
 * <p>
 * This activity hosts a swipeable tab view. To display the second tab
 * the newInstance(...) method of the corresponding fragment (StatistikFragment) is used.
 *
 */
public class HostActivity extends FragmentActivity
        implements ActionBar.TabListener, TankenFragment.OnFinishListener {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    OnFinishListener listener;
    OnChartsFinishListener chartsListener;
    public final static String RESULT_1= "result1";
    public static final int START_1= 0;
    private DbxClientV2 sDbxClient;
    private ProgressDialog mDialog;
    private boolean dropboxHasToken= false;
    // 112 is an arbitrary internal number. It is used as requestCode value for the permission process
    private static final int MY_PERMISSION_REQUEST_STORAGE_BACKUP = 112;
    Sync sync;
    private Dropbox2 dbox;

    /**
     * <p>
     *  fragments can broadcast-send Intents with IntentFilter "syncCompleted". Here we set the
     *  required orientation to [unspecified] if there is no TankenFragment showing.
     */
    private BroadcastReceiver receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The edit and chart display fragments keep whatever orientation they set; only the
            // list views are unlocked.
            if(!MyApp.verlaufEditFrag && !MyApp.chartDisplayFrag) {
                // rather than force locked we unlock: This lets the device react on sensors
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the layout is inflated with it.
        setTheme(Helper.getApplicationTheme());

        initDropbox();
        // users with an old token but no refresh token are asked once to log in again
         if(Dropbox2.hasSavedToken(this) && Dropbox2.hasSavedRefreshToken(this) == false
                            && Helper.getPref("dropbox_newlogin_shown", false) == false) {
            // Shown once to users who have a saved access token but no refresh token.
            dropboxNewLoginMessage();
        }

        setContentView(R.layout.activity_host);
        /**
         * <p>
         * If a new version of the app has been downloaded and installed, a settings update shall
         * be triggered and any other updates if any. A message (About-Dialog) is shown to
         * the user.
         */
        if(MyApp.appVersion == 0 && newVersion() == true) {
            // the About screen is shown but not the dialog for storage permission
            MyApp.permissionRequestInProgress = true;
            // newVersion() sets MyApp.appVersion, so once it has run in this process the left
            // operand is false and the version check is skipped when the activity is recreated.
            startActivity(new Intent(this, About.class));
        }

        Helper.loadDefaultSelection();
        Helper.loadVerlaufDefaultSelection();
        final ActionBar actionBar= getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // the adapter provides the fragment views
        mSectionsPagerAdapter= new SectionsPagerAdapter(getSupportFragmentManager());

        // set up the view pager with adapter
        mViewPager= findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab in step with a swipe; onTabSelected does the reverse, so tab and
                // page index are always the same.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // One tab per page, in adapter order, so tab index equals page index.
        for(int i= 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_verlauf_sync:
                // Same preferences file that setPrefsVersion writes.
                SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                // default value (2nd) is only used if key is not in prefs db.
                String syncMode= prefs.getString("syncMode", "off");
                Helper.showMessageDialog(this, MyApp.getAppCtx().getString(R.string.admin_demoSyncMsg));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        MyApp.sync=true;
        initDropbox();

        IntentFilter inFilter= new IntentFilter();

        inFilter.addAction("syncCompleted");
        // Must stay paired with unregisterReceiver in onPause; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        registerReceiver(receiver, inFilter);

        if(!MyApp.verlaufEditFrag && !MyApp.chartDisplayFrag) {
            // rather than force locked we unlock: This lets the device react on sensors
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // no SAF data directory has been chosen yet
        if(Datei.getSafDirAsString().equals("0")) {
            // Skipped while another screen, such as the About screen started in onCreate, is in
            // front.
            if (MyApp.permissionRequestInProgress == false) {
                boolean autobackup= Helper.getPref("autoBackup", true);
                // Below API 30 backups use the legacy storage permission; from API 30 a SAF data
                // directory has to be chosen in the settings.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {  // < android 11
                    if (MyApp.autoImport== false && autobackup == true
                            && storagePermissionGranted() == false) {
                        // permission not available yet --> request the permission
                        if (Helper.shouldRequestStoragePermission()) {
                            checkStoragePermission(MY_PERMISSION_REQUEST_STORAGE_BACKUP);
                        }
                    }
                } else {    // >= android 11
                    // the message is only shown if autobackup is turned on
                    if (autobackup == true) {
                        if (Helper.shouldRequestStoragePermission()) {
                            safDirMsg(getString(R.string.perm_safdir_missingTitle),
                                    getString(R.string.perm_safdir_missingMsg));
                        }
                    }
                }
            }
        } else {
            // data directory is set, check that access is still granted
            if(MyApp.permissionRequestInProgress == false && Datei.safHasPermission() == false) {
                // A directory is chosen but its access grant is no longer held.
                Helper.showSAFDirChangedMsg(this);
            }
        }
        // The flag is cleared on every resume, so setting it in onCreate suppresses the permission
        // prompts for just the first onResume after the About screen is started.
        MyApp.permissionRequestInProgress= false;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {

        /**
         * <p>
         * If user presses BACK on VerlaufFragment the TankenListFragment or PostenListFragment
         * shall be restored.
         */
        if(mViewPager.getCurrentItem() == 0) {
            /** MyApp.verlaufEditFrag is true if verlaufEditFrag/TankenFragment is visible and false if
             * TankenListFragment/PostenListFragment is displayed.
             */
            if (MyApp.verlaufEditFrag == true && listener != null) {
                // Position 0 is the Verlauf page; the container restores its list instead of
                // leaving the activity.
                listener.finished();
            } else {
                super.onBackPressed();
            }
            /**
             * If user presses BACK on ChartsFragment the list of charts ChartsListFragment
             * shall be restored.
             */
        } else if (mViewPager.getCurrentItem() == 2 ) {
            /** MyApp.chartDisplayFrag is true if a chart is visible and false if
             * ChartsList(Posten/Diagramm)Fragment is displayed.
             */
            if (MyApp.chartDisplayFrag == true && chartsListener != null) {
                // Position 2 is the charts page; the container returns to the chart list.
                chartsListener.finished();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finished() {
        if (listener != null)
            listener.finished();
    }

    // Every page is attached here, both when getItem creates it and when the FragmentManager
    // restores it after recreation (which skips getItem), so the listeners are taken here.
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof VerlaufContainerFragment)
            listener = (OnFinishListener) fragment;
        else if (fragment instanceof ChartContainerFragment)
            chartsListener = (OnChartsFinishListener) fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        MyApp.visibleFragment= tab.getPosition();
        // The tab position is also stored in MyApp.visibleFragment.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }
    /**
     * Provides the three fixed pages: Verlauf, Statistik and charts.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag= null;

            // Positions must match getCount() and getPageTitle(); a position outside 0..2 yields
            // null.
            if(position == 0) {
                frag= VerlaufContainerFragment.newInstance();
            } else if (position == 1) {
                frag= StatistikFragment.newInstance(null);
            } else if (position == 2) {
                frag= ChartContainerFragment.newInstance();
            }

            return frag;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale.
            Locale locale= Locale.getDefault();

            switch (position) {
                case 0:
                    return HostActivity.this.getString(R.string.start_verlauf).toUpperCase(locale);
                case 1:
                    return HostActivity.this.getString(R.string.start_statistik).toUpperCase(locale);
                case 2:
                    return HostActivity.this.getString(R.string.start_chart).toUpperCase(locale);
            }
            return null;
        }
    }
    /**
     * Implemented by the Verlauf container to handle BACK while its edit fragment is shown.
     */
    public interface OnFinishListener {
        void finished();
    }
    /**
     * Implemented by the chart container to handle BACK while a chart is shown.
     */
    public interface OnChartsFinishListener {
        void finished();
    }

    /**
     * Tells whether backups can be written: a SAF directory is set, or below API 30 the storage
     * permission is held.
     */
    public boolean storagePermissionGranted() {
        boolean permState = false;
        // Any chosen SAF directory counts as granted. Without one, API 30+ always returns false
        // and older versions need WRITE_EXTERNAL_STORAGE.
        if(Datei.getSafDirAsString().equals("0") == false) {
            permState= true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    permState = true;
                }
            }
        }
        return permState;
    }

    /**
     * Explains the request first; the system permission dialog opens only after the user taps OK.
     */
    public void checkStoragePermission(final int requestCode) {
        String msg= null;

        // Any other request code leaves the message null.
        if (requestCode == MY_PERMISSION_REQUEST_STORAGE_BACKUP) {
            msg = getString(R.string.perm_request_backup);
        }
        //show the dialog
        showMessageOK(msg,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Request for permission once user clicks on "Ok" button in the dialog
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Runtime permissions exist from API 23; below that the permission is granted
                    // at install and OK only closes the dialog.
                    ActivityCompat.requestPermissions(HostActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            }
        });
    }
    private void showMessageOK(String message, DialogInterface.OnClickListener onClickListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .create()
                .show();
    }
        @Override
        public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE_BACKUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // no further action on the result
                }
                return;
            }
        }
    }
    /**
     * Runs the upgrade steps when the installed versionCode is higher than the saved one; returns
     * true in that case.
     */
    public boolean newVersion() {

        boolean toReturn= false;
        SharedPreferences prefs= Einstellungen.getPreferences(this);
        // 0 is the default when no version has been saved yet.
        int savedAppVersion= prefs.getInt("version", 0);
        int currentAppVersion= getVersion();

        MyApp.appVersion= currentAppVersion;
        // Only an increase of versionCode triggers the update steps; equal or lower versions
        // change nothing.
        if(savedAppVersion < currentAppVersion) {

            // A fresh install reads 0 and so also runs this step.
            if (savedAppVersion <= 12) {
                // update from previous version: Set column tacho_erf in posten table to 0
                initEinmalzahlungen();
            }

            // Updates from version 98 or older on android 11+ get a reminder to grant the
            // data directory access again. It is not shown on a fresh install.
            if(savedAppVersion > 0 && savedAppVersion <= 98 && currentAppVersion >= 99) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Helper.savePref("datadir_access_lost_msg_show", true);
                }
            }
            // Written with commit(), so the new version is on disk before the steps below run.
            setPrefsVersion(currentAppVersion);
            // Streckenprofil neu anlegen.
            Helper.setStreckenprofil();
            // some preferences with default value may be not yet in preferences db.
            Helper.setDefaultPrefs();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // The backup directory is only created where legacy storage is used, below API 30.
                Datei.createBackupDir();
            }
            toReturn= true;
        }
        return toReturn;
    }
    public int getVersion() {
        int cVersion= 0;
        try {
            // Returns 0 if the package is not found, which newVersion() then never treats as an
            // update.
            cVersion = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}

        return cVersion;
    }
    /**
     * Saves the version and the reminder time in the default preferences file.
     */
    public void setPrefsVersion(int version) {
        String pref_string_default = "";
        try {
            pref_string_default = getPackageManager().getPackageInfo(this.getApplicationInfo().packageName, 0).packageName + "_preferences";
        } catch (PackageManager.NameNotFoundException e) {}
        SharedPreferences preferences = getSharedPreferences(pref_string_default, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version", version);
        // The add-on reminder timestamp restarts at every version save.
        editor.putLong("addonReminder", System.currentTimeMillis());
        editor.commit();
    }
    /**********************************************************************************************
     ************************************** db update methods *************************************/
    private void initEinmalzahlungen() {
        ContentValues args= new ContentValues();

        args.put("tacho_erf", 0);

        SQLiteDatabase postenDb= new Datenbank(this).getWritableDatabase();

        try {
            // The empty where clause applies the update to every row of the posten table.
            postenDb.update("posten", args, "", null);
        } finally {
            // Closed in finally so the database is released even if the update throws.
            postenDb.close();
        }
    }
    private void upgradeToken() {
        UpgradeTokenTask upgradeTokenTask= new UpgradeTokenTask(this, new UpgradeTokenTask.Callback() {
            @Override
            public void onUpgradeComplete() {
                Toast.makeText(HostActivity.this,
                        HostActivity.this.getString(R.string.dropbox_upgradeComplete), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception e) {
                dropboxUpgradeFailedMessage();
            }

        });
        upgradeTokenTask.execute();
    }
    /**
     * The negative button opens the sync settings; the positive button and cancelling only close
     * the dialog.
     */
    private void dropboxUpgradeFailedMessage() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dropbox_upgradeFailedHeader))
                .setMessage(getString(R.string.dropbox_upgradeFailedMsg))
                .setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getString(R.string.dropbox_upgradeFailedPrefsBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(HostActivity.this, SyncPrefs.class));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    } })
                .show();
    }
    private void dropboxNewLoginMessage() {
        // flag is only ever set to true and will stay true, so the message
        // is not displayed again.
        Helper.savePref("dropbox_newlogin_shown", true);
        // The flag is saved before the dialog is shown, so the message counts as shown however the
        // dialog is left.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dropbox_newLoginHeader))
                .setMessage(getString(R.string.dropbox_newLoginMessage))
                .setPositiveButton(getString(R.string.dropbox_newLoginCancelBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getString(R.string.dropbox_newLoginPrefsBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(HostActivity.this, SyncPrefs.class));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * The negative button opens the settings where the data directory is chosen; the positive
     * button only closes the dialog.
     */
    private void safDirMsg(String title, String msg) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            })
            .setNegativeButton(getString(R.string.perm_missing_safdir_openprefsButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(HostActivity.this, Einstellungen.class));
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            })
        .show();
    }
    private void initDropbox() {
    }
}
