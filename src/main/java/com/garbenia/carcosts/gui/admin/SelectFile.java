/*
 * Lists backup database files and lets the user either restore one (mode "select") or write a new
 * backup (mode "save"), optionally mailing the new file afterwards. The file source depends on the
 * SAF directory preference: the string "0" means the legacy backup path is used, and any other
 * value is parsed as a document tree URI. onCreate reads the mode from the intent, sets up the
 * views for that mode, checks storage access and fills the shared list that backs the adapter.
 * User actions go through confirmation dialogs that call readBackup, writeBackup or deleteFile,
 * which pass the file work to Datei and turn its integer return codes into messages.
 */
package com.garbenia.carcosts.gui.admin;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFile extends Activity {

    /**
     * Backing data for listAdapter: each entry maps "name" (file name without ".db") and "date"
     * (last-modified time as text). fillList clears and refills this same instance, so the adapter
     * keeps seeing it, but it must be told of changes with notifyDataSetChanged or by being set
     * again.
     */
    final List<Map<String, String>> list = new ArrayList<>();
    SimpleAdapter listAdapter;
    /**
     * Static, so it survives across instances of this activity; onCreate overwrites it only when
     * the intent carries extras, otherwise the previous value, or "select" at first, stays in
     * effect.
     */
    private static String mode = "select";
    /**
     * Static flag read by writeBackup after a successful backup to decide whether to open a mail
     * chooser; it is reset in onCreate and toggled by the send checkbox.
     */
    static boolean send;
    private ListView fList;
    /**
     * When the intent passes "attachment", a restore of MyApp.ATTACHED_DB_NAME is offered as soon
     * as the list has been filled.
     */
    String externFile = "";
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell their callbacks
     * apart.
     */
    private final static int MY_PERMISSION_REQUEST_STORAGE = 111;
    private static final int OPEN_REQUEST_CODE = 991;
    private static final int SAVE_REQUEST_CODE = 992;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(Helper.getApplicationTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file);
        // Reset explicitly because the static value would otherwise carry over from a previous
        // instance.
        send = false;

        TableLayout fileTl = findViewById(R.id.fileNameTl);
        TextView fileHeader = findViewById(R.id.fileHeaderTv);
        CheckBox fileCb = findViewById(R.id.fileSendCb);
        EditText emailEdt = findViewById(R.id.fileEmailEdt);
        final LinearLayout emailLl = findViewById(R.id.fileEmailLl);
        ClearEdt.add(this, R.id.fileNameEdt);
        ClearEdt.add(this, R.id.fileEmailEdt);
        Button fileBtn = findViewById(R.id.fileOpenSaveBtn);
        LinearLayout selectDirLL = findViewById(R.id.selectDirLl);
        Switch selectDirSw = findViewById(R.id.selectDirSwitch);
        // Read once here; the value "0" selects the legacy backup path in every branch below, and
        // any other value is treated as a chosen document tree.
        String safDirPref = Datei.getSafDirAsString();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The mode decides which views are shown, what the list filter keeps and what list
            // clicks and the button do.
            mode = extras.getString("mode");
            if (extras.getString("externFile") != null)
                externFile = extras.getString("externFile");

            // in top textView the directory is mentioned
            String location;
            // The location shown in the header is either the formatted legacy backup path or the
            // last path segment of the SAF backup directory URI; if that directory cannot be
            // resolved, a red permission error is shown in its place.
            if (safDirPref.equals("0"))
                location = Datei.formatStoragePath(Datei.getBackupPath());
            else {
                // this is the dir the user took
                DocumentFile docDir = Datei.getSafDirAsDocumentFile(safDirPref,
                        MyApp.SAF_BACKUP_DIR, true);
                if (docDir != null)
                    location = Datei.formatStoragePath(docDir.getUri().getLastPathSegment());
                else
                    location = "<b><font color='red'>" +
                            getString(R.string.admin_msg_restore_errorSAFPerm) + "</font></b>";
            }

            String header;
            // On Android 11 and above without a chosen directory, the header shows the "not set"
            // text instead of a path, matching the forced picker use set up further below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    safDirPref.equals("0"))
                header = "<b>" + getString(R.string.admin_storage_location_header) + ":</b> " +
                        getString(R.string.prefs_saf_dir_notset_value) + "<br><br><br><b>";
            else
                header = "<b>" + getString(R.string.admin_storage_location_header) + ":</b> " +
                        location + "<br><br><br><b>";
            // Restore mode hides the file name row, the send checkbox and the directory switch,
            // and shows the button that opens the document picker.
            if (mode.equals("select")) {
                fileTl.setVisibility(View.GONE);
                header += getString(R.string.admin_file_select);
                fileCb.setVisibility(View.GONE);
                fileBtn.setVisibility(View.VISIBLE);
                selectDirLL.setVisibility(View.GONE);
            }
            // Save mode is the reverse: name entry, send checkbox and directory switch are shown,
            // and the open button is hidden because saving is started from the menu.
            if (mode.equals("save")) {
                fileTl.setVisibility(View.VISIBLE);
                header += getString(R.string.admin_file_save);
                fileCb.setVisibility(View.VISIBLE);
                fileBtn.setVisibility(View.GONE);
                selectDirLL.setVisibility(View.VISIBLE);
            }

            header += "</b>";
            // The header is built as an HTML string, so it is rendered with Html.fromHtml to apply
            // the bold and color tags.
            fileHeader.setText(Html.fromHtml(header));
        }

        // Only restore mode gets an Up arrow; save mode relies on the options menu created in
        // onCreateOptionsMenu.
        if (mode.equals("save"))
            setTitle(getString(R.string.admin_backup));
        else {
            setTitle(getString(R.string.admin_restore_manual));
            final ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Decides whether the list is filled right away; when a permission request is started
        // instead, filling happens later in onRequestPermissionsResult once access is granted.
        boolean permissionGranted;
        if (safDirPref.equals("0")) {
            // With the switch checked and disabled, the save menu item in onOptionsItemSelected
            // always calls saveClicked(true), which goes through the create-document picker; the
            // list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // no dir chosen yet: only the document picker can be used
                selectDirSw.setChecked(true);
                permissionGranted = false;
                selectDirSw.setEnabled(false);
            } else {
                // Legacy phones (Android 10 and below)
                permissionGranted = false;

                // check permission, so that the write dir can be read
                if (ContextCompat.checkSelfPermission(SelectFile.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Explain to the user why we need the storage access
                        showMessageOK(getString(R.string.admin_file_perm_rationale),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runtime permission requests only exist from API 23, so
                                        // the request is made only on those versions.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            ActivityCompat.requestPermissions(SelectFile.this, new String[]{Manifest
                                                            .permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                                    MY_PERMISSION_REQUEST_STORAGE);
                                    }
                                });
                    } else {
                        // directly ask for the permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE);
                    }
                } else
                    permissionGranted = true;
            }
        } else {
            // user took the dir and we can write there
            permissionGranted = true;
        }

        // The attachment restore is offered only after the list is filled, so it runs either here
        // or in onRequestPermissionsResult, depending on when access is available.
        if (permissionGranted) {
            fillList();
            if (externFile != null && externFile.equals("attachment")) {
                setTitle(getString(R.string.app_name) + " - " + getString(R.string.admin_restore_manual));
                confirmRestore(MyApp.ATTACHED_DB_NAME);
            }
        }

        // The adapter is created after the first fillList call and maps the "name" and "date" keys
        // to the two text views of each row.
        fList = findViewById(R.id.fileLv);
        listAdapter = new SimpleAdapter(this, list, R.layout.select_file_item,
                new String[]{"name", "date"},
                new int[]{R.id.fileNameTv, R.id.fileDateTv});
        fList.setAdapter(listAdapter);

        // Every click copies the name into the file name field, which saveClicked and
        // deleteClicked read in save mode; only restore mode goes on to validate the file and ask
        // for confirmation.
        fList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = list.get(position).get("name").toString();
                EditText fileEdt = findViewById(R.id.fileNameEdt);
                fileEdt.setText(name);

                if (mode.equals("select")) {
                    String finalName = name;
                    // List names are stored without the extension, so it is added back: a row
                    // "backup1" looks up "backup1.db".
                    if (!name.endsWith(".db"))
                        finalName = name + ".db";
                    String safDirPref = Datei.getSafDirAsString();
                    // Legacy path: the file is checked in place, and the restore is offered only
                    // when storage is present and Datei accepts it as a database.
                    if (safDirPref.equals("0")) {
                        File f = new File(Datei.getBackupPath() + finalName);
                        if (Datei.isSdPresent()) {
                            // Here the list name without ".db" is passed on; readBackup appends
                            // the extension again before restoring.
                            if (Datei.isValidDatabase(f.getAbsolutePath()))
                                confirmRestore(name); // ask user and call readBackup() afterwards
                            else
                                showMessageDialog(getString(R.string.admin_msg_file_nodb), false);
                        } else
                            showMessageDialog(getString(R.string.admin_msg_restore_errorSd), false);
                    } else {
                        // copy the selected file
                        DocumentFile docDir = Datei.getSafDirAsDocumentFile(safDirPref, MyApp.SAF_BACKUP_DIR, true);
                        // With a document tree, the selected document is first copied into the
                        // app's files directory as MyApp.TEMP_DB_NAME so it can be validated and
                        // restored by path; if the directory, the document or the copy is missing,
                        // the click shows no message.
                        if (docDir != null) {
                            DocumentFile file = docDir.findFile(finalName);
                            if (file != null) {
                                String newLocalFileName = MyApp.TEMP_DB_NAME;
                                if (Datei.copyFileFromContentResolver(file.getUri(), newLocalFileName)) {
                                    if (Datei.isValidDatabase(getFilesDir().getAbsolutePath() + "/" +
                                            newLocalFileName))
                                        confirmRestore(newLocalFileName);
                                    // ask user and call readBackup() afterwards
                                    else
                                        showMessageDialog(getString(R.string.admin_msg_file_nodb), false);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Prefills the address saved by writeBackup the last time a backup was mailed.
        emailEdt.setText((MyApp.getPrefs().getString("exportEmail", "")));

        // The send flag and the visibility of the email row always change together, so the address
        // field is only visible while a mail will be sent.
        fileCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    send = true;
                    emailLl.setVisibility(View.VISIBLE);
                } else {
                    send = false;
                    emailLl.setVisibility(View.GONE);
                }
            }
        });

        // The button is visible only in restore mode, where it opens the system document picker;
        // its result arrives in onActivityResult under OPEN_REQUEST_CODE.
        fileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mode.equals("select")) {
                    // open the ACTION_OPEN_DOCUMENT picker app
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // filter to only show files openable using ContentResolver.openInputStream()
                    intent.setType("application/octet-stream");
                    // The result comes back in onActivityResult under this code.
                    startActivityForResult(intent, OPEN_REQUEST_CODE);
                } else if (mode.equals("save"))
                    saveClicked(true);
            }
        });
    }


    /**
     * Cancelled or failed picker results are ignored without a message, because only RESULT_OK is
     * handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            // A picked document is copied to MyApp.TEMP_DB_NAME and validated before the restore
            // is offered; a missing URI, a failed copy or an invalid database all end in the same
            // unknown-error message.
            if (requestCode == OPEN_REQUEST_CODE) {
                // handle response of OPEN_DOCUMENT picker
                boolean errorOccured = true;
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        // copy from inputStream (that always exist for a URI) of the found file into a
                        // local DB file so that the data can be used later
                        String newLocalFileName = MyApp.TEMP_DB_NAME;
                        if (Datei.copyFileFromContentResolver(uri, newLocalFileName)) {
                            if (Datei.isValidDatabase(getFilesDir().getAbsolutePath() + "/" + newLocalFileName)) {
                                confirmRestore(newLocalFileName); // ask user and call readBackup() afterwards
                                errorOccured = false;
                            }
                        }
                    }
                }
                if (errorOccured)
                    showMessageDialog(getString(R.string.admin_msg_restore_errorUnknown), false);
            } else if (requestCode == SAVE_REQUEST_CODE) {
                // handling response of the createdocument picker
                if (resultData != null) {
                    // The URI returned by the create-document picker is the target that
                    // writeBackup writes to, and it is also used later as the mail attachment.
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        // user selected an URI where the file should be written
                        writeBackup(null, uri);
                    }
                }
            }
        }
    }


    /**
     * Completes the start-up work that onCreate skipped while storage access was still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    fillList();
                    // Setting the adapter again makes the list view rebind to the refilled list.
                    fList.setAdapter(listAdapter);
                    // Offers the attachment restore at this point for the same reason as in
                    // onCreate, now that the list has been filled.
                    if (externFile != null && externFile.equals("attachment")) {
                        setTitle(getString(R.string.app_name) + " - " + getString(R.string.admin_restore_manual));
                        confirmRestore(MyApp.ATTACHED_DB_NAME);
                    }
                } else
                    // permission denied
                    Helper.showMessageDialog(this, getString(mode.equals("select") ?
                            R.string.admin_file_perm_read_denied : R.string.admin_file_perm_save_denied));
            }
        }
    }


    /**
     * Only save mode gets menu items, reusing another screen's edit menu without its help entry;
     * restore mode is left with an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (mode.equals("save")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.verlauf_edit, menu);
            menu.removeItem(R.id.menu_verlauf_edit_help);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and cancel both just close the activity; delete and save act on the name currently
        // in the file name field.
        switch (item.getItemId()) {
            case android.R.id.home: // Home-Button
                finish();
                return true;
            case R.id.menu_verlauf_edit_cancel:
                finish();
                return true;
            case R.id.menu_verlauf_edit_delete:
                deleteClicked();
                return true;
            case R.id.menu_verlauf_edit_save:
                // A checked directory switch routes the save through the create-document picker;
                // an unchecked one writes directly through Datei.backupDatabase.
                if (((Switch)findViewById(R.id.selectDirSwitch)).isChecked())
                    saveClicked(true);
                else
                    saveClicked(false);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used for the permission rationale: the permission request runs only when the user presses
     * OK.
     */
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SelectFile.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Checks the entered name, adds ".db" if needed, then either opens the create-document picker
     * with that name as the suggested title or writes directly, asking first if the file already
     * exists.
     */
    private void saveClicked(boolean saf) { // saf = exportToSaf
        EditText fileEdt = findViewById(R.id.fileNameEdt);
        String fileName = fileEdt.getText().toString();
        if (fileName.length() > 0) {
            // Any name containing "auto_backup" is refused, so "my_auto_backup" is rejected here,
            // while deleteClicked only refuses names that start with it.
            if (fileName.contains("auto_backup"))
                showMessageDialog(getString(R.string.admin_msg_error_reservedFilename), false);
            else {
                if (!fileName.endsWith(".db"))
                    fileName += ".db";
                if (saf) {
                    // open the ACTION_CREATE_DOCUMENT picker app
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // filter to only show files openable using ContentResolver.openInputStream()
                    intent.setType("application/octet-stream");
                    // Only a suggested name; the picker may return a URI with a different name
                    // chosen by the user.
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    startActivityForResult(intent, SAVE_REQUEST_CODE);
                } else {
                    // check if the file already exists
                    if (Datei.testFileExists(fileName))
                        confirmWrite(fileName); // ask user and call writeBackup() afterwards
                    else
                        writeBackup(fileName, null);
                }
            }
        } else
            showMessageDialog(getString(R.string.admin_msg_error_nofilename), false);
    }


    /**
     * Does nothing, with no message, when the name is empty, starts with "auto_backup" or
     * Datei.testFileExists does not report the file.
     */
    private void deleteClicked() {
        EditText fileEdt = findViewById(R.id.fileNameEdt);
        String fileName = fileEdt.getText().toString();
        if (!fileName.startsWith("auto_backup") && fileName.length() > 0) {
            if (!fileName.endsWith(".db"))
                fileName += ".db";
            if (Datei.testFileExists(fileName))
                confirmDelete(fileName);
        }
    }


    //------------------------------------------------------------------------------------------

    private void confirmRestore(String fileName) {
        // Yes runs readBackup with the given name; No and cancelling only close the dialog.
        Resources res = getResources();
        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.admin_msg_restore_title))
                .setMessage(res.getString(R.string.admin_msg_restore))
                .setPositiveButton(res.getString(R.string.dialog_ja),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                readBackup(fileName);
                            }
                        })
                .setNegativeButton(res.getString(R.string.dialog_nein),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * Asked before overwriting an existing file on the direct save path; only Yes writes it.
     */
    private void confirmWrite(String fileName) {
        Resources res = getResources();
        String title = res.getString(R.string.admin_msg_backup_title);
        String msg = fileName + " " + res.getString(R.string.admin_msg_file_exists);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(res.getString(R.string.dialog_ja),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                writeBackup(fileName, null);
                            }
                        })
                .setNegativeButton(res.getString(R.string.dialog_nein),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * After a successful delete the name field is cleared and the list is rebuilt; on failure
     * nothing changes and no message is shown.
     */
    private void confirmDelete(final String fileName) {
        Resources res = getResources();
        String title = res.getString(R.string.admin_msg_del_title);
        String msg = res.getString(R.string.admin_msg_del_text1) + " "
                + fileName + " " + res.getString(R.string.admin_msg_del_text2);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(res.getString(R.string.dialog_ja),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (deleteFile(fileName)) {
                                    EditText fileEdt = findViewById(R.id.fileNameEdt);
                                    fileEdt.setText("");
                                    fillList();
                                    // fillList changes the list in place, so the adapter has to be
                                    // notified before the rows are redrawn.
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                .setNegativeButton(res.getString(R.string.dialog_nein),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * The success flag matters only in restore mode: after a successful restore, and when Dropbox2
     * reports a saved refresh token, pressing OK shows the sync-off notice.
     */
    private void showMessageDialog(String message, final boolean success) {
        Resources res = getResources();
        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.admin_msg))
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // Cancelling with back skips this listener, so the sync notice only
                            // appears when OK is pressed.
                            public void onClick(DialogInterface dialog, int which) {
                                // wenn es ein Auswahl-Dialog ist und Dropbox ist
                                // eingeschaltet, dann Hinweis anzeigen
                                if (success && mode.equals("select") &&
                                        Dropbox2.hasSavedRefreshToken(SelectFile.this))
                                    Helper.showSyncOffMsg(SelectFile.this);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }

    /**
     * Adds ".db" if needed and maps the return code of Datei.restoreDatabase: 0 is success, and
     * only the two listed error codes produce a message, while any other value shows nothing.
     */
    private void readBackup(String fileName) {
        if (!fileName.endsWith(".db"))
            fileName += ".db";
        int ret = Datei.restoreDatabase(fileName);
        if (ret == 0)
            showMessageDialog(getString(R.string.admin_msg_restore_complete), true);
        else if (ret == MyApp.errSdNotPresent)
            showMessageDialog(getString(R.string.admin_msg_restore_errorSd), false);
        else if (ret == MyApp.errUnknown)
            showMessageDialog(getString(R.string.admin_msg_restore_errorUnknown), false);
    }

    /**
     * Exactly one target is expected: a picker URI, which takes priority when both are set, or a
     * file name handled by Datei.backupDatabase; 0 means success and each known error code maps to
     * its own message.
     */
    private void writeBackup(String fileName, Uri uri) {
        if (fileName != null && !fileName.endsWith(".db"))
            fileName += ".db";

        int ret;
        if (uri != null) // save via Intent()
            ret = Datei.writeDBToNewDocumentFile(uri);
        else // file dir
            ret = Datei.backupDatabase(fileName);

        if (ret == 0) {
            showMessageDialog(getString(R.string.admin_msg_backup), true);
            // The mail chooser opens right after the success dialog is shown, so it appears above
            // it.
            if (send) {
                EditText emailEdt = findViewById(R.id.fileEmailEdt);
                String emailText = emailEdt.getText().toString();
                String email[] = {emailText};
                // E-Mail merken
                SharedPreferences.Editor editor = MyApp.getPrefs().edit();
                editor.putString("exportEmail", emailText);
                // Stored so that the next onCreate prefills the email field with the same address.
                editor.commit();
                Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                mailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.admin_backup_subject));

                // The attachment is found by the same storage choice used elsewhere in this class:
                // the legacy file, the document in the chosen tree, or the picker URI itself.
                if (fileName != null) {
                    String safDirPref = Datei.getSafDirAsString();
                    if (safDirPref.equals("0")) {
                        File file = new File(Datei.getBackupPath() + fileName);
                        // A legacy file is shared through a FileProvider content URI because plain
                        // file URIs cannot be handed to other apps; the authority string has to
                        // match the provider declared in the manifest.
                        Uri uriFile = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName() + ".my.package.name.provider", file);
                        ArrayList<Uri> backupUri = new ArrayList<>(Arrays.asList(uriFile));
                        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, backupUri);
                    } else {
                        // If the backup directory or the new document cannot be found, the mail
                        // still opens, only without an attachment.
                        DocumentFile docDir = Datei.getSafDirAsDocumentFile(safDirPref, MyApp.SAF_BACKUP_DIR, false);
                        if (docDir != null) {
                            DocumentFile file = docDir.findFile(fileName);
                            if (file != null) {
                                ArrayList<Uri> backupUri = new ArrayList<>(Arrays.asList(file.getUri()));
                                mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, backupUri);
                            }
                        }
                    }
                } else if (uri != null) {
                    ArrayList<Uri> backupUri = new ArrayList<>(Arrays.asList(uri));
                    mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, backupUri);
                }
                // The chooser lists apps that accept this MIME type together with the stream
                // extra.
                mailIntent.setType("text/csv");
                startActivity(Intent.createChooser(mailIntent, "Select email application."));
            } // if (send)
        } else if (ret == MyApp.errSafDirPerm)
            showMessageDialog(getString(R.string.admin_msg_restore_errorSAFPerm), false);
        else if (ret == MyApp.errSdNotPresent)
            showMessageDialog(getString(R.string.admin_msg_restore_errorSd), false);
        else if (ret == MyApp.errPrintException) {
            // The text is cleared after it has been shown, so an old exception message is not
            // reused by a later error.
            showMessageDialog(MyApp.exceptionErrorText, false);
            MyApp.exceptionErrorText = null;
        }

        else if (ret == MyApp.errUnknown)
            showMessageDialog(getString(R.string.admin_msg_backup_errorUnknown), false);
    }

    /**
     * Overrides Context.deleteFile so that it removes a backup from the legacy path or the chosen
     * tree instead of from app-private storage; it returns false when the file is missing or any
     * exception is thrown.
     */
    @Override
    public boolean deleteFile(String fileName) {
        if (!fileName.endsWith(".db"))
            fileName += ".db";
        boolean success = false;
        try {
            String safDirPref = Datei.getSafDirAsString();
            if (safDirPref.equals("0")) {
                String pathToFile = Datei.getBackupPath() + fileName;
                success = new File(pathToFile).delete();
            } else {
                DocumentFile docDir = Datei.getSafDirAsDocumentFile(safDirPref, MyApp.SAF_BACKUP_DIR, false);
                if (docDir != null) {
                    DocumentFile file = docDir.findFile(fileName);
                    if (file != null)
                        success = file.delete();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Rebuilds the list from the current storage choice, keeping only ".db" files allowed in the
     * current mode and sorting them newest first.
     */
    private void fillList() {
        list.clear();
        String safDirPref = Datei.getSafDirAsString();
        if (safDirPref.equals("0")) {
            try {
                File backupDirFile = new File(Datei.getBackupPath());
                // Files are only listed when the directory reports it can be written; otherwise
                // the list stays empty.
                if (backupDirFile.canWrite()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                        backupDirFile.mkdirs();
                    // Restore mode shows every ".db" file except the weekly demo backup; save mode
                    // hides every file starting with "auto_backup", so those names cannot be
                    // picked to overwrite or delete.
                    File[] dirFiles = backupDirFile.listFiles((file, name) -> {
                        if (mode.equals("select"))
                            // Dateiname: .db Endung und nicht das wöchentliche Demo-Backup
                            return (name.endsWith(".db") && (!name.equals("auto_backup_demo_weekly.db")));
                        else
                            return (name.endsWith(".db") && (!name.startsWith("auto_backup")));
                    });
                    // Descending order by modification time: files changed at 200 and 100 are
                    // listed as 200, then 100.
                    Arrays.sort(dirFiles, (f1, f2) -> Long.valueOf(f2.lastModified()).compareTo(f1.lastModified()));
                    for (int i = 0; i < dirFiles.length; i++) {
                        // Directories whose names end in ".db" pass the name filter, so they are
                        // dropped here.
                        if (dirFiles[i].isFile()) {
                            HashMap<String, String> mapEntry = new HashMap<>();
                            // replace removes every ".db" in the name, not just the ending:
                            // "a.db.db" is shown as "a".
                            mapEntry.put("name", dirFiles[i].getName().replace(".db", ""));
                            // The date text follows the device locale.
                            mapEntry.put("date", new Date(dirFiles[i].lastModified()).toLocaleString());
                            list.add(mapEntry);
                        }
                    }
                }
            } catch (Exception e) {
                //for restore case when no permission given
            }
        } else {
            // read, take contents of the appDirectory
            Uri uri = Uri.parse(safDirPref);
            // The backup folder is reached as tree root, then SAF_MAIN_DIR, then SAF_BACKUP_DIR;
            // if any step is missing, the list stays empty.
            String appDir = MyApp.SAF_MAIN_DIR;
            String backupDir = MyApp.SAF_BACKUP_DIR;
            DocumentFile docDir = DocumentFile.fromTreeUri(MyApp.getAppCtx(), uri);
            if (docDir != null && docDir.exists()) {
                DocumentFile docAppDir = docDir.findFile(appDir);
                if (docAppDir != null) {
                    DocumentFile docBackDir = docAppDir.findFile(backupDir);
                    if (docBackDir != null) {
                        final DocumentFile[] filesArr = docBackDir.listFiles();
                        ArrayList<DocumentFile> filesList = new ArrayList<>();
                        for (DocumentFile file : filesArr) {
                            // Documents without a name are skipped, because the filters below need
                            // a name.
                            if (file.getName() != null) {
                                if (mode.equals("select")) {
                                    if (file.getName().endsWith(".db") &&
                                            (!file.getName().equals("auto_backup_demo_weekly.db")))
                                        filesList.add(file);
                                } else {
                                    if (file.getName().endsWith(".db") &&
                                            (!file.getName().startsWith("auto_backup")))
                                        filesList.add(file);
                                }
                            }
                        }
                        final DocumentFile[] dirFiles = filesList.toArray(new DocumentFile[0]);
                        // Same newest-first order as the legacy branch, so both storage choices
                        // list files the same way.
                        Arrays.sort(dirFiles, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
                        for (DocumentFile df : dirFiles) {
                            HashMap<String, String> mapEntry = new HashMap<>();
                            mapEntry.put("name", df.getName().replace(".db", ""));
                            mapEntry.put("date", new Date(df.lastModified()).toLocaleString());
                            list.add(mapEntry);
                        }
                    }
                }
            }
        }
    }
}
