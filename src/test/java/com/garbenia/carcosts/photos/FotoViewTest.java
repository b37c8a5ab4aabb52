package com.garbenia.carcosts.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garbenia.carcosts.core.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.ThumbView;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.FotoView;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Photos and PDFs of an entry: FotoView with the data folder on the device's documents provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoViewTest {
    private static final int ENTRY = 7;
    // the context menu's item ids (FotoView.IMAGE_RENAME, IMAGE_DELETE)
    private static final int MENU_RENAME = 1, MENU_REMOVE = 2;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photoDir;

    @Before
    public void setUp() throws Exception {
        File storage = tmp.newFolder("device");
        System.setProperty("carcosts.storage.dir", storage.getPath());
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
        Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("").toString(), true);
        photoDir = new File(storage, "carcosts/photos");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches its roots statically; an earlier test's were in another temp folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("carcosts.storage.dir");
    }

    @Test
    public void pickedPhotoGetsRowFileAndThumbnail() throws Exception {
        FotoView a = start();
        click(a, R.string.fotoView_selectPhoto);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        File picked = jpeg(tmp.newFile("picked.jpg"), 400, 300);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        titleDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        String[] row = row();
        assertTrue(row[0], row[0].matches("IMG_\\d+\\.jpg"));
        assertTrue(new File(photoDir, row[0]).isFile());
        ImageView thumb = thumbs(a).findViewById(1);
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fotoViewHinweisTv).getVisibility());
    }

    @Test
    public void takenPhotoIsStoredCompressedWithTitle() throws Exception {
        FotoView a = start();
        click(a, R.string.fotoView_takePhoto);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes its JPEG to the FileProvider URI
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = jpeg(tmp.newFile("shot.jpg"), 3000, 2000);
        assertEquals("external_files", out.getPathSegments().get(0));
        java.nio.file.Files.copy(shot.toPath(), new File(a.getExternalFilesDir(null), out.getLastPathSegment()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        AlertDialog d = titleDialog();
        ((EditText) shadowOf(d).getView()).setText("Receipt");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String[] row = row();
        assertEquals("Receipt", row[1]);
        File stored = new File(photoDir, row[0]);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), o);
        // sampled down (a device decodes 3000 px at 1/2, Robolectric at 1/3)
        assertTrue(o.outWidth + "", o.outWidth >= 1000 && o.outWidth <= 1500);
        assertTrue(stored.length() < shot.length());
        // only the copy in the data folder stays
        assertFalse(new File(a.getExternalFilesDir(null), row[0]).exists());
        assertEquals("Receipt", ((TextView) thumbs(a).getChildAt(1)).getText().toString());
    }

    @Test
    public void attachedPdfOpensInViewer() throws Exception {
        FotoView a = start();
        click(a, R.string.fotoView_selectPdf);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        File pdf = tmp.newFile("bill.pdf");
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idle();
        titleDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        String name = row()[0];
        assertTrue(name, name.matches("PDF_\\d+\\.pdf"));
        assertEquals(pdf.length(), new File(photoDir, name).length());
        thumbs(a).findViewById(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith(name));
    }

    @Test
    public void renameChangesTitle() throws Exception {
        FotoView a = startWithPhoto("IMG_100.jpg");
        longClickAndChoose(a, MENU_RENAME);
        AlertDialog d = titleDialog();
        EditText input = (EditText) shadowOf(d).getView();
        assertEquals("Tyres", input.getText().toString());
        input.setText("New tyres");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("New tyres", row()[1]);
        assertEquals("New tyres", ((TextView) thumbs(a).getChildAt(1)).getText().toString());
    }

    @Test
    public void removeDeletesRowAndFile() throws Exception {
        FotoView a = startWithPhoto("IMG_100.jpg");
        longClickAndChoose(a, MENU_REMOVE);
        idle();

        assertNull(row());
        assertFalse(new File(photoDir, "IMG_100.jpg").exists());
        assertEquals(0, thumbs(a).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.fotoViewHinweisTv).getVisibility());
        // Sync learns of the removal
        Cursor c = new Datenbank(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select creation_ts from deleted where table_name='fotos'", null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void withoutDataFolderOrWhenCancelledNothingIsStored() throws Exception {
        FotoView a = start();
        click(a, R.string.fotoView_takePhoto);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        File[] before = a.getExternalFilesDir(null).listFiles();
        assertEquals(1, before.length);
        shadowOf(a).receiveResult(capture, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(row());
        assertEquals(0, a.getExternalFilesDir(null).listFiles().length);

        Helper.savePref("saf_dir", "0", true);
        click(a, R.string.fotoView_selectPhoto);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(a.getString(R.string.perm_safdir_missingMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutDataFolderLocalPhotoShowsAndOpens() throws Exception {
        Helper.savePref("saf_dir", "0", true);
        photoDir = new File(Datei.getPhotoPath());
        FotoView a = startWithPhoto("IMG_200.jpg");
        assertNotNull(((BitmapDrawable) ((ImageView) thumbs(a).findViewById(1)).getDrawable()).getBitmap());
        thumbs(a).findViewById(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpg", view.getType());
        assertTrue(view.getData().toString().endsWith("/IMG_200.jpg"));
    }

    // --- helpers

    private FotoView start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FotoView.class).putExtra("entryId", ENTRY);
        FotoView a = Robolectric.buildActivity(FotoView.class, i).setup().get();
        idle();
        return a;
    }

    private FotoView startWithPhoto(String name) throws Exception {
        photoDir.mkdirs();
        jpeg(new File(photoDir, name), 200, 100);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("entry_type", "verlauf");
        v.put("entry_id", ENTRY);
        v.put("file_name", name);
        v.put("title", "Tyres");
        v.put("plh0", "100");
        v.put("plh1", "100");
        new Datenbank(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("fotos", null, v);
        FotoView a = start();
        assertNotNull(thumbs(a).findViewById(1));
        return a;
    }

    private void longClickAndChoose(FotoView a, int menuItem) {
        View thumb = thumbs(a).findViewById(1);
        thumb.performLongClick();
        idle();
        a.onContextItemSelected(new RoboMenuItem(menuItem));
        idle();
    }

    private static ThumbView thumbs(Activity a) {
        return a.findViewById(R.id.fotoView);
    }

    private static AlertDialog titleDialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fotoView_popupTitle), shadowOf(d).getTitle().toString());
        return d;
    }

    /** file_name and title of the entry's only row, or null without one. */
    private static String[] row() {
        Cursor c = new Datenbank(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select file_name, title from fotos where entry_type='verlauf' and entry_id=?", new String[]{ "" + ENTRY });
        try {
            assertTrue(c.getCount() <= 1);
            return c.moveToFirst() ? new String[]{ c.getString(0), c.getString(1) } : null;
        } finally {
            c.close();
        }
    }

    private static void click(Activity a, int textRes) {
        View b = findByText(a.getWindow().getDecorView(), a.getString(textRes));
        assertNotNull(b);
        b.performClick();
        idle();
    }

    private static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findByText(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    private static File jpeg(File f, int w, int h) throws Exception {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        return f;
    }
}
