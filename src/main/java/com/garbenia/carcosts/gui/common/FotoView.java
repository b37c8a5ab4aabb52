/*
 * Shows the photos and PDFs attached to one entry as thumbnails and lets the user add, open,
 * retitle and remove them. New files come from the camera, the gallery or photo picker, or a PDF
 * document picker; each saved file gets a FotoTbl row tied to the entry and then a title dialog.
 * The thumbnail view reports its button ids and file names through a local "thumbs_completed"
 * broadcast; that list, kept in fotoFiles, is what clicks and context menu actions index into.
 * Storage permission and SAF-directory checks run before every picker or camera launch, and their
 * answers come back through onRequestPermissionsResult or onActivityResult keyed by the
 * request-code constants.
 */
package com.garbenia.carcosts.gui.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.ImageHelper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.ThumbView;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.gui.admin.Einstellungen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click and long-click listener for every thumbnail, so one onClick and
 * one onLongClick serve all of them and tell them apart only by view id.
 */
public class FotoView extends Activity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Width and height handed to the thumbnail view in onCreate.
     */
    final static int THUMB_WIDTH = 300;
    final static int THUMB_HEIGHT = 500;

    /**
     * Request codes passed to startActivityForResult and requestPermissions; each must stay
     * distinct, because onActivityResult and onRequestPermissionsResult route purely on these
     * numbers.
     */
    final static int TAKE_PHOTO = 11;
    final static int SELECT_PHOTO = 12;
    final static int SELECT_PDF = 13;
    final static int MY_PERMISSION_REQUEST_STORAGE = 111;
    final static int REQUEST_GALLERY_PERMISSION = 112;
    final static int REQUEST_PDF_STORAGE_PERMISSION = 113;

    /**
     * Item ids of the context menu; they equal the insertion positions used in
     * onCreateContextMenu, so changing the menu order also changes which action each id triggers.
     */
    final static int IMAGE_OPEN = 0;
    final static int IMAGE_RENAME = 1;
    final static int IMAGE_DELETE = 2;
    private final static int PHOTOPICKER_ID = 21;

    private ThumbView thumbView;
    /**
     * Static, so it survives while this activity is recreated; every FotoTbl row saved here uses
     * this id together with entry type "verlauf".
     */
    static int entryId;
    /**
     * Full path and bare file name of the image the camera is asked to write; both are mirrored
     * into SharedPreferences because static values are lost if the process is killed while the
     * camera app is in front.
     */
    private static String tmpFotoFile;
    private static String tmpFotoFileName;

    /**
     * Built the same way as the app's default SharedPreferences file name, so the temporary photo
     * keys sit in that file; the initializer needs the application context to exist when this
     * class is loaded.
     */
    private final static String DEFAULT_PREFS_NAME = MyApp.getAppCtx().getPackageName() + "_preferences";

    /**
     * View id of the thumbnail whose context menu was opened last; the menu callbacks arrive later
     * without the view, so the id is stored here.
     */
    private static int clickedImageId = -1;
    /**
     * File names in thumbnail order, filled by the broadcast; thumbnail view id N maps to index
     * N-1.
     */
    private static String[] fotoFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Helper.getApplicationTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foto_view);

        // Without extras, the previous static entryId stays in effect; an extra without the key
        // gives 0.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            entryId = b.getInt("entryId", 0);
        }

        thumbView = (ThumbView) findViewById(R.id.fotoView);
        thumbView.setEntryId(entryId);
        thumbView.setSize(THUMB_WIDTH, THUMB_HEIGHT);
        thumbView.setShowButton(false);
        thumbView.setShowTitles(true);
        thumbView.redraw();
    }

    public void openFotoView(View v) {

    }

    /**
     * Receives the result of the thumbnail view's drawing; the id array and the filenames array
     * must be index-aligned, because openFoto and deleteEntry map button id N to filenames[N-1].
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update button of thumbs
            int[] btnIds = intent.getIntArrayExtra("ids");
            // Stored before the listeners are attached, so a click can never see the listeners
            // without the matching names.
            fotoFiles = intent.getStringArrayExtra("filenames");
            setThumbListeners(btnIds);
        }
    };

    @Override
    public void onResume() {
        // Registered in onResume and unregistered in onPause, so thumbnail updates are only
        // handled while this activity is in the foreground; RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("thumbs_completed");
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        openFoto(v.getId());
    }

    @Override
    public boolean onLongClick(View v) {
        // Only ids of 1 and above are thumbnails; returning true consumes the long click in every
        // case so no normal click follows it.
        int id = v.getId();
        if(id >= 1) {
            openContextMenu(v);
        }
        return true;
    }

    /**
     * Attaches click, long-click and context-menu handling to each thumbnail view that can be
     * found; ids whose view is missing are skipped.
     */
    private void setThumbListeners(int[] btnIds) {
        int count = 0;
        for (int i = 0; i < btnIds.length; i++) {
            // Counts every id, found or not, so the hint is hidden only when the broadcast
            // delivered an empty id array.
            count++;
            ImageView iv = (ImageView) findViewById(btnIds[i]);
            if (iv != null) {
                iv.setOnClickListener(this);
                iv.setOnLongClickListener(this);
                registerForContextMenu(iv);
            }
        }
        TextView hinweis = (TextView) findViewById(R.id.fotoViewHinweisTv);
        if(count == 0) {
            hinweis.setVisibility(View.GONE);
        } else {
            hinweis.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Legacy gallery pick; its result comes back under SELECT_PHOTO as a content Uri that is later
     * resolved to a file path.
     */
    private void selectFoto() {
        final Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");
        startActivityForResult(pickPhotoIntent, SELECT_PHOTO);
    }

    /**
     * Opens the system photo picker.
     */
    private void selectWithPhotoPicker() {
        // Used on Android 13 and later, where no storage permission is requested before picking.
        final Intent pickPhotoIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        pickPhotoIntent.setType("image/*");
        startActivityForResult(pickPhotoIntent, PHOTOPICKER_ID);
    }

    /**
     * Creates the target file first and launches the camera only if that worked; the camera writes
     * straight into it, so the TAKE_PHOTO result carries no image data.
     */
    private void dispatchTakePictureIntent(int requestCode) {
        File photoFile = ImageHelper.createNewPhotoFile("IMG_", ".jpg");
        if (photoFile != null) {
            FotoView.tmpFotoFile = photoFile.toString();
            FotoView.tmpFotoFileName = photoFile.getName();
            // Persists the path before the camera starts, so loadTmpFoto can restore it if the
            // process is recreated in the meantime.
            saveTmpFoto();
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is shared as a content Uri through FileProvider; the authority built from
            // the package name plus this suffix has to match a provider declared in the manifest,
            // otherwise getUriForFile throws.
            takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                            this,
                            getApplicationContext()
                                    .getPackageName() + ".my.package.name.provider",
                            photoFile));
            startActivityForResult(takePictureIntent, requestCode);
        }
    }

    /**
     * On Android 11 and later a SAF directory is required and no permission is asked; below that,
     * a set SAF directory skips the write-permission check, while an unset one needs
     * WRITE_EXTERNAL_STORAGE before the camera may run.
     */
    public void takePhotoClicked(View v) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11
            if (Datei.getSafDirAsString().equals("0")) {
                safDirMsg();
            } else {
                dispatchTakePictureIntent(TAKE_PHOTO);
            }
        } else {
            // below Android 11
            if (Datei.getSafDirAsString().equals("0")) {
                String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};

                if (ContextCompat.checkSelfPermission(FotoView.this, perms[0]) == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent(TAKE_PHOTO);
                } else {
                    // When the system says a rationale is due, the explanation dialog is shown
                    // first and the request is made only after OK; the result then arrives under
                    // MY_PERMISSION_REQUEST_STORAGE.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(FotoView.this, perms[0])) {
                        showMessageOK(getString(R.string.perm_request_foto),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ActivityCompat.requestPermissions(FotoView.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    MY_PERMISSION_REQUEST_STORAGE);
                                        }
                                    }
                                });
                    } else {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(FotoView.this, perms, MY_PERMISSION_REQUEST_STORAGE);
                    }
                }
            } else {
                FotoView.this.dispatchTakePictureIntent(FotoView.TAKE_PHOTO);
            }
        }
    }

    /**
     * Picks one image from the gallery; the request code stays REQUEST_GALLERY_PERMISSION on every
     * path, so a grant always ends in selectFoto.
     */
    public void selectPhotoClicked(View v) {
        String[] perms;
        String message;
        final int permsRequestCode = REQUEST_GALLERY_PERMISSION;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11
            if (Datei.getSafDirAsString().equals("0")) {
                safDirMsg();
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                selectWithPhotoPicker();
            } else {
                // up to Android 12
                final String[] readPerms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if (ContextCompat.checkSelfPermission(this, readPerms[0]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, readPerms, permsRequestCode);
                } else {
                    selectFoto();
                }
            }
        } else {
            // below Android 11
            if (Datei.getSafDirAsString().equals("0")) {
                // no SAF -> WRITE and READ local
                message = getString(R.string.perm_request_save_picked_photo);
                perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else {
                // SAF is set -> need READ local
                perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                message = getString(R.string.perm_request_pick_photo);
            }

            // perms and message are assigned exactly once on each branch, which lets the anonymous
            // listener below use perms.
            if (ContextCompat.checkSelfPermission(this, perms[0]) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perms[0])) {
                    // Show an explanation
                    showMessageOK(message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        ActivityCompat.requestPermissions(FotoView.this, perms, permsRequestCode);
                                    }
                                }
                            });
                } else {
                    // permission is not granted, no explanation necessary, request the permission
                    ActivityCompat.requestPermissions(this, perms, permsRequestCode);
                }
            } else {
                selectFoto();
            }
        }
    }

    /**
     * Same permission pattern as the photo pick but with its own request code, so a grant resumes
     * with selectPDF rather than the image picker.
     */
    public void selectPDFClicked(View v) {
        String[] perms;
        String message;
        int permsRequestCode;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11
            if (Datei.getSafDirAsString().equals("0")) {
                safDirMsg();
            } else {
                selectPDF();
            }
        } else {
            // below Android 11
            if (Datei.getSafDirAsString().equals("0")) {
                // no SAF -> WRITE and READ local
                message = getString(R.string.perm_request_save_picked_photo);
                perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                permsRequestCode = REQUEST_PDF_STORAGE_PERMISSION;
                if (ContextCompat.checkSelfPermission(this, perms[0]) == PackageManager.PERMISSION_GRANTED) {
                    selectPDF();
                } else {
                    //Permission is not granted, Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, perms[0])) {
                        showMessageOK(message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ActivityCompat.requestPermissions(FotoView.this, perms, permsRequestCode);
                                        }
                                    }
                                });
                    } else {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(this, perms, permsRequestCode);
                    }
                }
            } else {
                selectPDF();
            }
        }
    }

    /**
     * Opens the document picker limited to PDF files; the result comes back under SELECT_PDF.
     */
    public void selectPDF() {
        final Intent pickPdfIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickPdfIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickPdfIntent.setType(MyApp.MIMETYPE_PDF);
        startActivityForResult(pickPdfIntent, SELECT_PDF);
    }

    public void closeClicked(View v) {
        this.finish();
    }

    /**
     * Maps a thumbnail id to its file, e.g. id 3 gives fotoFiles[2]; an id of 0 or one past the
     * list leaves the path null, which is still handed to openFotoInGalerie.
     */
    private void openFoto(int btnId) {
        String fotoPath = null;

        if(btnId > 0 && btnId - 1 < fotoFiles.length) {
            fotoPath = fotoFiles[btnId - 1];
        }

        ImageHelper.openFotoInGalerie(FotoView.this, fotoPath);
    }

    /**
     * Removes the database row first and then the file; the file name is treated as a plain file
     * path when no SAF directory is set and as a document Uri otherwise.
     */
    private void deleteEntry() {
        if(FotoView.clickedImageId > 0 && FotoView.clickedImageId - 1 < fotoFiles.length) {
            String fileName = fotoFiles[FotoView.clickedImageId - 1];
            String safDir = Datei.getSafDirAsString();

            // delete fotoTbl entry
            new FotoTbl().delete(fileName);

            if (safDir.equals("0")) {
                // delete file
                final File fotoFile = new File(fileName);
                fotoFile.delete();
            } else if (fileName != null) {
                // delete file
                DocumentFile docFile = DocumentFile.fromSingleUri(FotoView.this, Uri.parse(fileName));
                // Only an existing regular document is deleted, so a file that is already gone
                // leaves just the removed database row.
                if (docFile != null && docFile.exists() && docFile.isFile()) {
                    docFile.delete();
                }
            }
        }
    }

    /**
     * Shows an edit box prefilled with the stored title; OK writes the new text and redraws,
     * Cancel only redraws. The dialog is asynchronous, so callers continue before the user
     * answers.
     */
    private void titlePopup(final String fileName) {
        AlertDialog.Builder alert = new AlertDialog.Builder(FotoView.this);

        alert.setTitle(getString(R.string.fotoView_popupTitle));
        FotoTbl fotoTbl = new FotoTbl();
        // The title is looked up by file name, so file names act as the key between FotoTbl and
        // the thumbnails.
        String title = fotoTbl.loadTitle(fileName);
        final EditText input = new EditText(FotoView.this);
        input.setText(title);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                FotoTbl fotoTbl = new FotoTbl();
                fotoTbl.updateTitle(fileName, value);
                thumbView.redraw();
            }
        });

        alert.setNegativeButton(getString(R.string.fotoView_popupCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                thumbView.redraw();
            }
        });

        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PHOTOPICKER_ID:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Result of the Android 13+ photo picker; a cancelled pick or a missing
                        // Uri saves nothing.
                        savePhoto_33(uri);
                    }
                }
                break;

            case TAKE_PHOTO:    // no data received, the camera saved to the file we passed; path is restored from the preferences if needed
                // The static path is null after the process was recreated during the capture, so
                // it is restored from the preferences before it is used.
                if(FotoView.tmpFotoFile == null) {
                    loadTmpFoto();
                }
                // A capture that left no readable image is dropped like a cancelled one.
                if (resultCode == Activity.RESULT_OK && ImageHelper.compressImageFile(FotoView.tmpFotoFile, false, null) != null) {

                    // Only the bare file name is stored, not the full path.
                    final FotoTbl fotoTbl = new FotoTbl();
                    fotoTbl.entryId = entryId;
                    fotoTbl.entryType = "verlauf";
                    fotoTbl.fileName = FotoView.tmpFotoFileName;
                    fotoTbl.save();
                    titlePopup(FotoView.tmpFotoFileName);

                    String safDir = Datei.getSafDirAsString();
                    if (!safDir.equals("0")) {
                        // copy file to SAF
                        String sourcePath = FotoView.tmpFotoFile.replace(FotoView.tmpFotoFileName, "");
                        Datei.copyFileToSAF(sourcePath, FotoView.tmpFotoFileName, Uri.parse(safDir), MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, false);

                        // delete saved foto
                        File tmpFile = new File(FotoView.tmpFotoFile);
                        tmpFile.delete();
                    }
                } else {
                    // remove fotodatei
                    File tmpFile = new File(FotoView.tmpFotoFile);
                    tmpFile.delete();
                }
                // Runs after success and failure alike, so stale capture paths never linger in the
                // preferences.
                clearTmpFoto();
                break;
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    if(selectedImage != null) {
                        // Resolves the picked content Uri to a file path via the MediaStore DATA
                        // column; a Uri without that column or a null value saves nothing.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        String imagePath = null;

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                imagePath = cursor.getString(columnIndex);
                                if (imagePath != null) {
                                    try {
                                        String newName;
                                        // Passing true with prefix "IMG" produces a new compressed
                                        // copy and returns its name; null means nothing was
                                        // written, which the throw turns into a logged failure
                                        // with no database row.
                                        newName = ImageHelper.compressImageFile(imagePath, true, "IMG");
                                        if (newName == null)
                                            throw new IOException("Not saved: " + imagePath);

                                        final FotoTbl fotoTbl = new FotoTbl();
                                        fotoTbl.entryId = entryId;
                                        fotoTbl.entryType = "verlauf";
                                        fotoTbl.fileName = newName;
                                        fotoTbl.save();
                                        titlePopup(fotoTbl.fileName);
                                    } catch (Exception e) {
                                        Log.e("Carcosts", "Saving file from gallery failed: " + e);
                                    }
                                }
                            }
                            // Closed whether or not a row was found.
                            cursor.close();
                        }
                    }
                }
                break;
            case SELECT_PDF:
                if(resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri selectedPdf = data.getData();
                        if(selectedPdf != null) {
                            // The PDF gets a timestamp-based name with prefix "PDF" and extension
                            // "pdf"; the database row is created only after the copy reports
                            // success.
                            String filename = Datei.createFilenameFromTimestamp("PDF", "pdf");
                            boolean success = Datei.copyFileFromContentResolverToFotoDir(selectedPdf, filename, MyApp.MIMETYPE_PDF);
                            if(success) {
                                // create DB entry
                                final FotoTbl fotoTbl = new FotoTbl();
                                fotoTbl.entryId = entryId;
                                fotoTbl.entryType = "verlauf";
                                fotoTbl.fileName = filename;
                                fotoTbl.save();
                                titlePopup(fotoTbl.fileName);
                            }
                        }
                    }
                }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Remembers which thumbnail was long-pressed for onContextItemSelected and deleteEntry.
        FotoView.clickedImageId = v.getId();

        menu.setHeaderTitle(getString(R.string.fotoView_menuTitle));

        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.fotoView_menuOpen));
        menuItems.add(getString(R.string.fotoView_menuRename));
        menuItems.add(getString(R.string.fotoView_menuRemove));

        // Item ids and order both run 0, 1, 2 in the order Open, Rename, Remove, which is exactly
        // IMAGE_OPEN, IMAGE_RENAME and IMAGE_DELETE.
        int menuItemIndex = 0;
        final int groupId = 0;
        for (int i = 0; i < menuItems.size(); i++) {
            menu.add(groupId, menuItemIndex, menuItemIndex, menuItems.get(i));
            menuItemIndex++;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        switch (item.getItemId()) {
            case IMAGE_OPEN:
                openFoto(FotoView.clickedImageId);
                break;
            case IMAGE_RENAME:
                // Same id-to-index bounds check as openFoto; an out-of-range id shows no dialog.
                if(FotoView.clickedImageId > 0 && FotoView.clickedImageId - 1 < fotoFiles.length) {
                    String fileName = fotoFiles[FotoView.clickedImageId - 1];
                    titlePopup(fileName);
                }
                break;
            case IMAGE_DELETE:
                deleteEntry();
                // Redraws after deleting so the thumbnail view rebuilds and broadcasts the updated
                // id and name lists.
                thumbView.redraw();
                break;
            default:
                // Unknown items return false so other handlers may still act on them.
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                // An empty grantResults array, which the system can deliver when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, take the photo
                    dispatchTakePictureIntent(TAKE_PHOTO);
                } else {
                    // permission denied
                    Helper.showMessageDialog(FotoView.this, getString(R.string.perm_missing_foto));
                }
                return;
            }
            case REQUEST_GALLERY_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, pick the photo
                    selectFoto();
                } else {
                    // permission denied
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Helper.showMessageDialog(FotoView.this, getString(R.string.perm_missing_foto_30));
                    } else {
                        Helper.showMessageDialog(FotoView.this, getString(R.string.perm_missing_foto));
                    }
                }
                return;
            }
            case REQUEST_PDF_STORAGE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, pick the PDF
                    selectPDF();
                } else {
                    // permission denied
                    Helper.showMessageDialog(FotoView.this, getString(R.string.perm_missing_pdf));
                }
                return;
            }
        }
    }

    /**
     * Copies the photo-picker image into the app's photo storage under a timestamp name with
     * prefix "IMG"; only a successful copy gets a database row and the title dialog, a failure is
     * just logged.
     */
    private void savePhoto_33(Uri uri) {
        String fileName = Datei.createFilenameFromTimestamp("IMG", "jpg");
        boolean result = ImageHelper.saveImageFile_33(uri, fileName);
        if(result) {
            final FotoTbl fotoTbl = new FotoTbl();
            fotoTbl.entryId = entryId;
            fotoTbl.entryType = "verlauf";
            fotoTbl.fileName = fileName;
            fotoTbl.save();
            titlePopup(fotoTbl.fileName);
        } else {
            Log.e("FotoView", "Saving photo failed!");
        }
    }

    /**
     * Uses commit rather than apply so both values are written synchronously before the camera
     * activity starts.
     */
    private void saveTmpFoto() {
        SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tmpFotoFile", FotoView.tmpFotoFile);
        editor.putString("tmpFotoFileName", FotoView.tmpFotoFileName);

        editor.commit();
    }

    /**
     * Removes both keys together so a later loadTmpFoto cannot restore a finished capture.
     */
    private void clearTmpFoto() {
        SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("tmpFotoFile");
        editor.remove("tmpFotoFileName");

        editor.commit();
    }

    /**
     * Missing keys yield null for both fields.
     */
    private void loadTmpFoto() {
        SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
        FotoView.tmpFotoFile = prefs.getString("tmpFotoFile", null);
        FotoView.tmpFotoFileName = prefs.getString("tmpFotoFileName", null);
    }

    /**
     * Generic explanation dialog; the permission request runs only from the OK listener passed in.
     */
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(FotoView.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Offers two choices: the positive button and the cancel listener do nothing, while the
     * negative button opens the Einstellungen activity where the SAF directory can be chosen.
     */
    private void safDirMsg() {
        new AlertDialog.Builder(FotoView.this)
                .setTitle(getString(R.string.perm_safdir_missingTitle))
                .setMessage(getString(R.string.perm_safdir_missingMsg))
                .setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                })
                .setNegativeButton(getString(R.string.perm_missing_safdir_openprefsButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // open settings activity
                        Intent intent = new Intent(FotoView.this, Einstellungen.class);
                        FotoView.this.startActivity(intent);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // nothing
                    }
                })
                .show();
    }
}
