/*
 * Drives FotoView, the screen for the photos and PDFs of verlauf entry 7, through picking, camera
 * capture, renaming, deleting and the case without a data folder. setUp gives FotoView a data
 * folder on the documents provider, runs AsyncTask work inline on the calling thread, and empties
 * FileProvider's static cache. Each test starts FotoView with the entryId extra. It answers the
 * last startActivityForResult as the picker or camera would, then checks the fotos rows through
 * SQL and the files in photoDir. Thumbnails are reached by view ids 1 and 2, in order.
 */
package com.garbenia.carcosts.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Photos and PDFs of an entry (FotoView), with the data folder on the documents provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoViewTest extends AppStart {
    private static final int ENTRY = 7;
    /**
     * Yields rows "file_name|title" for this entry only.
     */
    private static final String FOTOS = "select file_name,title from fotos where entry_type='verlauf' and entry_id=" + ENTRY;
    private File photoDir;

    @Before
    public void setUp() {
        // Files saved while saf_dir names the provider tree appear here; the last test points this
        // at the local photo path instead.
        photoDir = new File(speicher.getBaseDir(), "carcosts/photos");
        Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("").toString(), true);
        // Background work then finishes inside the call that starts it, so the rows and files
        // exist after idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches the roots of an earlier test
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void pickedPhotoAndPdfGetRowsFilesAndThumbnails() throws Exception {
        FotoView a = start();
        a.selectPhotoClicked(null);
        // A 400x300 JPEG in the cache dir is picked; the helper also dismisses the title prompt.
        antworten(a, jpeg(new File(a.getCacheDir(), "picked.jpg"), 400, 300));
        File pdf = new File(a.getCacheDir(), "bill.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        a.selectPDFClicked(null);
        antworten(a, pdf);

        List<String> namen = zeilen("select file_name from fotos order by _id");
        // Stored names are generated as IMG_ or PDF_ plus digits, whatever the picked files were
        // called.
        assertTrue(namen.get(0).matches("IMG_\\d+\\.jpg"));
        assertTrue(new File(photoDir, namen.get(0)).isFile());
        assertTrue(namen.get(1).matches("PDF_\\d+\\.pdf"));
        // Equal lengths show the PDF is copied unchanged; the photo is only checked to exist.
        assertEquals(pdf.length(), new File(photoDir, namen.get(1)).length());
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(1)).getDrawable()).getBitmap());
        // The second thumbnail is the PDF, and tapping it starts a viewer intent of that type.
        a.findViewById(2).performClick();
        assertEquals("application/pdf", shadowOf(a).getNextStartedActivity().getType());
    }

    @Test
    public void takenPhotoIsStoredCompressedWithTitle() throws Exception {
        FotoView a = start();
        // the camera reports success but left no image: nothing is added
        a.takePhotoClicked(null);
        // RESULT_OK with no image written must not add a row.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of(), zeilen(FOTOS));

        a.takePhotoClicked(null);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // The test writes the capture at the last path segment of the Uri FotoView handed to the
        // camera, inside getExternalFilesDir.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        long roh = jpeg(new File(a.getExternalFilesDir(null), out.getLastPathSegment()), 3000, 2000).length();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Receipt");
        ja();

        String name = zeilen(FOTOS).get(0).split("\\|")[0];
        assertEquals(List.of(name + "|Receipt"), zeilen(FOTOS));
        // The stored file is smaller than the 3000x2000 quality-100 capture, so it was re-encoded.
        assertTrue(new File(photoDir, name).length() < roh);
    }

    @Test
    public void renameChangesTitleAndRemoveDeletesRowAndFile() throws Exception {
        FotoView a = startWithPhoto();
        kontextMenue(a, 1);
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The rename prompt starts filled with the current title.
        assertEquals("Tyres", input.getText().toString());
        input.setText("New tyres");
        ja();
        assertEquals(List.of("IMG_100.jpg|New tyres"), zeilen(FOTOS));

        kontextMenue(a, 2);
        assertEquals(List.of(), zeilen(FOTOS));
        assertFalse(new File(photoDir, "IMG_100.jpg").exists());
        // Deleting also removes the thumbnail view and records one deleted row for the fotos
        // table.
        assertNull(a.findViewById(1));
        assertEquals(1, zeilen("select creation_ts from deleted where table_name='fotos'").size());
    }

    @Test
    public void withoutDataFolderLocalPhotoOpensAndNothingIsAdded() throws Exception {
        // With "0" there is no data folder, so startWithPhoto writes into the local photo path.
        Helper.savePref("saf_dir", "0", true);
        photoDir = new File(Datei.getPhotoPath());
        FotoView a = startWithPhoto();
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(1)).getDrawable()).getBitmap());
        a.findViewById(1).performClick();
        // The local file opens by a Uri that ends in its name.
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().endsWith("/IMG_100.jpg"));

        a.selectPhotoClicked(null);
        // Adding needs the data folder, so the missing-folder message appears instead.
        assertEquals(a.getString(R.string.perm_safdir_missingMsg), dialogText());
    }

    private static FotoView start() {
        return (FotoView) starten(new Intent(MyApp.getAppCtx(), FotoView.class).putExtra("entryId", ENTRY));
    }

    private FotoView startWithPhoto() throws Exception {
        photoDir.mkdirs();
        jpeg(new File(photoDir, "IMG_100.jpg"), 200, 100);
        // The row is inserted before start(), so the thumbnail is loaded on the first screen.
        einfuegen("fotos", "entry_type", "verlauf", "entry_id", ENTRY, "file_name", "IMG_100.jpg", "title", "Tyres", "plh0", 100, "plh1", 100);
        return start();
    }

    /** Answers the last picker with the file and skips the title. */
    private static void antworten(FotoView a, File f) {
        antworten(a, new Intent().setData(Uri.fromFile(f)));
        // The negative button stores the file without a title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Chooses FotoView.IMAGE_RENAME (1) or IMAGE_DELETE (2) on the first thumbnail. */
    private static void kontextMenue(FotoView a, int menuItem) {
        a.findViewById(1).performLongClick();
        idle();
        // The long click registers the context menu; the item is then delivered directly by its
        // id.
        a.onContextItemSelected(new RoboMenuItem(menuItem));
        idle();
    }

    /**
     * Encodes a blank bitmap at quality 100 and returns the file, so callers can chain length() or
     * Uri.fromFile.
     */
    private static File jpeg(File f, int w, int h) throws Exception {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        return f;
    }
}
