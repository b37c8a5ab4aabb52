package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.FotoView;

import java.util.ArrayList;

/**
 * Shows the thumbnails (and titles) of an entry's photos and PDFs from the table fotos.
 * When done, the broadcast "thumbs_completed" reports the ImageViews' ids (1, 2, ...) in "ids"
 * and the file of each (path, or URI string with a data folder) in "filenames" at id - 1.
 */
public class ThumbView extends LinearLayout {
    private int entryId;
    private int thumbWidth = 300;
    private int thumbHeight = 500;
    private boolean showButton = false;
    private boolean showTitles = false;

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public void setSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
    }

    public void setShowButton(boolean showButton) {
        this.showButton = showButton;
    }

    public void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
    }

    public void redraw() {
        new LoadThumbs().execute(entryId);
    }

    private class LoadThumbs extends AsyncTask<Integer, Void, Void> {
        private final ArrayList<String> files = new ArrayList<>();
        private final ArrayList<String> titles = new ArrayList<>();
        private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

        @Override
        protected Void doInBackground(Integer... ids) {
            Datenbank datenbank = new Datenbank(MyApp.getAppCtx());
            SQLiteDatabase db = datenbank.getReadableDatabase();
            Cursor c = db.rawQuery("select file_name,title from fotos where entry_type='verlauf' and entry_id=? order by _id",
                    new String[]{ String.valueOf(ids[0]) });
            boolean saf = !Datei.getSafDirAsString().equals("0");
            while (c.moveToNext()) {
                String fileName = c.getString(0);
                String path = Datei.getPhotoFileWithPath(fileName);
                Bitmap bm = null;
                if (fileName.endsWith(".pdf")) {
                    bm = ImageHelper.getBitmapFromResource(R.drawable.rechnung, thumbWidth, thumbHeight);
                } else if (path != null) {
                    bm = saf ? ImageHelper.getFotoBitmapFromSAF(Uri.parse(path), thumbWidth, thumbHeight)
                            : ImageHelper.getFotoBitmap(path, thumbWidth, thumbHeight);
                }
                // Without the file (data folder changed) the bare name is handed out, so the row can still be removed.
                files.add(path != null ? path : fileName);
                titles.add(c.getString(1));
                bitmaps.add(bm);
            }
            c.close();
            db.close();
            datenbank.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            removeAllViews();
            int[] ids = new int[files.size()];
            for (int i = 0; i < files.size(); i++) {
                ImageView iv = new ImageView(getContext());
                ids[i] = i + 1;
                iv.setId(ids[i]);
                iv.setAdjustViewBounds(true);
                iv.setMaxWidth(thumbWidth);
                iv.setMaxHeight(thumbHeight);
                iv.setMinimumWidth(thumbWidth / 3);
                iv.setMinimumHeight(thumbWidth / 3);
                iv.setImageBitmap(bitmaps.get(i));
                addView(iv);
                if (showTitles) {
                    TextView tv = new TextView(getContext());
                    tv.setText(titles.get(i));
                    addView(tv);
                }
            }
            if (showButton) {
                Button btn = new Button(getContext());
                btn.setText(R.string.fotoView_openButton);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(getContext(), FotoView.class).putExtra("entryId", entryId));
                    }
                });
                addView(btn);
            }
            Intent intent = new Intent("thumbs_completed");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("ids", ids);
            intent.putExtra("filenames", files.toArray(new String[0]));
            getContext().sendBroadcast(intent);
        }
    }
}
