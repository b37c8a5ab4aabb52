/*
 * A vertical view that shows thumbnails of the photos attached to one verlauf entry. redraw starts
 * a background task that reads the photo rows, resolves each file and decodes a scaled bitmap.
 * Back on the UI thread, the task replaces all child views with the images and optional titles,
 * then broadcasts the view ids it assigned together with the matching file paths. The task reads
 * entryId, the thumbnail size and showTitles, so these need to be set before redraw.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;

public class ThumbView extends LinearLayout {
    private int entryId;
    private int thumbWidth;
    private int thumbHeight;
    private boolean showTitles;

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

    /** No caller shows the open button. */
    public void setShowButton(boolean showButton) {
    }

    public void setShowTitles(boolean showTitles) {
        this.showTitles = showTitles;
    }

    public void redraw() {
        // Each call runs a new task. A task started earlier keeps running and also rebuilds the
        // views when it finishes.
        new LoadThumbs().execute(entryId);
    }

    private class LoadThumbs extends AsyncTask<Integer, Void, Void> {
        /**
         * Three parallel lists with one element per photo row, in _id order. They are filled in
         * the background and read in onPostExecute.
         */
        private final ArrayList<String> files = new ArrayList<>();
        private final ArrayList<String> titles = new ArrayList<>();
        private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

        @Override
        protected Void doInBackground(Integer... ids) {
            Cursor c = DBZugriff.getCursorRaw("select file_name,title from fotos where entry_type='verlauf' and entry_id=? order by _id",
                    new String[]{ String.valueOf(ids[0]) });
            // Any stored value other than "0" makes each path be parsed as a URI and read through
            // the storage access framework.
            boolean saf = !Datei.getSafDirAsString().equals("0");
            while (c.moveToNext()) {
                String fileName = c.getString(0);
                String path = Datei.getPhotoFileWithPath(fileName);
                Bitmap bm = null;
                // PDFs get the rechnung drawable instead of a decoded page.
                if (fileName.endsWith(".pdf")) {
                    bm = ImageHelper.getBitmapFromResource(R.drawable.rechnung, thumbWidth, thumbHeight);
                } else if (path != null) {
                    bm = saf ? ImageHelper.getFotoBitmapFromSAF(Uri.parse(path), thumbWidth, thumbHeight)
                            : ImageHelper.getFotoBitmap(path, thumbWidth, thumbHeight);
                }
                // Falls back to the bare file name so that all three lists stay aligned.
                files.add(path != null ? path : fileName);
                titles.add(c.getString(1));
                bitmaps.add(bm);
            }
            c.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removes the old thumbnails before adding the new ones.
            removeAllViews();
            int[] ids = new int[files.size()];
            for (int i = 0; i < files.size(); i++) {
                ImageView iv = new ImageView(getContext());
                // View ids 1 to n follow list order, so a receiver maps id i to filenames[i-1].
                ids[i] = i + 1;
                iv.setId(ids[i]);
                iv.setAdjustViewBounds(true);
                iv.setMaxWidth(thumbWidth);
                iv.setMaxHeight(thumbHeight);
                iv.setMinimumWidth(thumbWidth / 3);
                iv.setMinimumHeight(thumbWidth / 3);
                // A null bitmap leaves the image view empty.
                iv.setImageBitmap(bitmaps.get(i));
                addView(iv);
                if (showTitles) {
                    TextView tv = new TextView(getContext());
                    tv.setText(titles.get(i));
                    addView(tv);
                }
            }
            // Limited to this app's package, so only its own receivers get the broadcast. ids and
            // filenames are parallel arrays.
            getContext().sendBroadcast(new Intent("thumbs_completed")
                    .setPackage(getContext().getPackageName())
                    .putExtra("ids", ids)
                    .putExtra("filenames", files.toArray(new String[0])));
        }
    }
}
