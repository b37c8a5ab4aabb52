package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All Bitmap related helper functions.
 */
public class ImageHelper {

    /**
     * Compress an image file
     *
     * @param oldFilename String: Filename including path
     * @param newFile          true : New filename required (SAF)
     *                         false: Overwrite existing file (local)
     * @param prefix      String
     * @return String: Filename of new file or null
     */
    public static String compressImageFile(String oldFilename,
                                           boolean newFile,
                                           String prefix) {
        // A null name returns null and no file is read or written.
        if (oldFilename == null)
            return null;

        // This is the target box for the stored image. The sample size is chosen from it, so the
        // result is only roughly this size, not clipped to it.
        final int maxWidth  = 1000;
        final int maxHeight = 560;

        // Get the dimensions of the View
        final int targetW = maxWidth;
        final int targetH = maxHeight;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This pass reads bounds only. It fills outWidth and outHeight without allocating pixels,
        // so a large photo is measured before it is loaded.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(oldFilename, bmOptions);

        // Determine how much to scale down the image
        final int scaleFactor = calculateInSampleSize(bmOptions, targetW, targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        // BitmapFactory uses powers of two for inSampleSize and rounds other values down. A factor
        // of 3 therefore decodes at half size.
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bm = BitmapFactory.decodeFile(oldFilename, bmOptions);
        // A missing file or one that is no image gives no bitmap.
        if (bm == null)
            return null;
        // These are the sizes of the sampled bitmap, not the original. The rotation below must use
        // these values.
        int width = bm.getWidth();
        int height = bm.getHeight();

        // The orientation comes from the source file's EXIF. A Bitmap carries no EXIF, so the
        // pixels are rotated here and the saved JPEG is already upright.
        int rotationAngle = getPhotoOrientation(oldFilename);

        // Check and fix image orientation
        if (rotationAngle > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // With filter true the rotated copy is smoothed. For 90 and 270 degrees its width and
            // height are swapped.
            bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        }

        File file = new File(oldFilename);
        // Only the name is kept, so the return value never includes a directory.
        String filename = file.getName();

        // "0" selects the local photo directory. Any other value is the SAF root URI string.
        String sSafDir = Datei.getSafDirAsString();
        if (newFile) {  // Create new filename for the compressed image
            filename = Datei.createFilename(filename, prefix);
            if (sSafDir.equals("0")) {
                // Save local file
                if (!saveFotoFile(bm, Datei.getPhotoPath() + filename))
                    return null;
            } else {
                // Save DocumentFile
                if (saveFotoDocumentFile(bm, filename, sSafDir) == null)
                    return null;
            }
        } else {
            // This writes in place. It overwrites the source path even when a SAF directory is
            // set, and filename stays the original name.
            if (!saveFotoFile(bm, oldFilename))
                return null;
        }

        return filename;
    } // compressImageFile


// ...for SDK 33 and up ---------------------------------------------------------

    /** Compress and save image to SAF file.
     *  Save image orientation according to EXIF tag.
     *
     * @param fileUri: URI of temporary image file
     * @param destinationFullpath: destination filepath
     * @return success: true or false
     */
    public static boolean saveImageFile_33(Uri fileUri, String destinationFullpath) {
        // This stays false on a null argument, a null stream, the local-directory setting, a
        // failed save, or any exception.
        boolean success = false;
        Bitmap origBitmap;

        try {
            if (destinationFullpath != null && fileUri != null) {
                InputStream inputStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
                if (inputStream != null) {
                    final int maxWidth = 1000;
                    final int maxHeight = 560;

                    // Get the dimensions of the View
                    final int targetW = maxWidth;
                    final int targetH = maxHeight;

                    // Get the dimensions of the bitmap
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;

                    // A bounds-only decode returns null and consumes the stream. That is why the
                    // stream is closed and reopened before the pixel decode.
                    origBitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);

                    // Determine how much to scale down the image
                    final int scaleFactor = calculateInSampleSize(bmOptions, targetW, targetH);

                    // Decode the image file into a Bitmap sized to fill the View
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;

                    inputStream.close();
                    inputStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);

                    if (inputStream != null) {
                        origBitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);

                        if (origBitmap != null) {
                            int width = origBitmap.getWidth();
                            int height = origBitmap.getHeight();

                            // The decode stream is consumed, so read the EXIF data from a fresh stream
                            int rotationAngle = 0;
                            InputStream exifStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
                            if (exifStream != null) {
                                rotationAngle = getPhotoOrientation(exifStream);
                                exifStream.close();
                            }

                            // Check and fix image orientation
                            if (rotationAngle > 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotationAngle);
                                origBitmap = Bitmap.createBitmap(origBitmap, 0, 0, width, height, matrix, true);
                            }

                            String sSafDir = Datei.getSafDirAsString();
                            // Only SAF storage is handled here. With the local setting ("0")
                            // nothing is written and false is returned.
                            if (!sSafDir.equals("0")) {
                                // Save as DocumentFile
                                String uri = saveFotoDocumentFile(origBitmap, destinationFullpath, sSafDir);
                                if (uri != null) {
                                    success = true;
                                } else {
                                    Log.e("saveImageFile_33", "Saving DocumentFile FAILED!");
                                }
                            } else {
                                Log.e("saveImageFile_33", "SAF Dir ERROR");
                            }
                        } else {
                            Log.e("saveImageFile_33", "origBitmap is NULL!");
                        }
                        inputStream.close();
                    } // if inputStream
                } else {
                    Log.e("saveImageFile_33", "Input stream is NULL!");
                }

            } else {
                Log.e("saveImageFile_33", "fileUri or fileName IS NULL!");
            }
        } catch (Exception e) {
            // Every exception ends here, and the result stays false.
            Log.e ("ImageHelper", "Exception in saveImageFile_33: " + e);
        }
        return success;
    }


// ----------------------------------------------------------------------------

    /** BEGIN: Block of helper functions for retrieval of Bitmap.. */

    /**
     * Determine how much to scale down the image
     *
     * @param options BitmapFactory.Options
     * @param reqWidth int
     * @param reqHeight int
     * @return int
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width  = options.outWidth;
        // 1 means full size. It is also the result when the image already fits, or when the bounds
        // could not be read, since the out sizes are then not above the request.
        int inSampleSize = 1;

        // Example for a 1000x560 box: 4000x3000 gives 4.0 and 5.36, rounded to 4 and 5. The
        // smaller value, 4, yields 1000x750, still taller than the box. A 3000x4000 image gives 3,
        // which BitmapFactory lowers to 2, so it decodes at 1500x2000.
        if (height > reqHeight || width > reqWidth) {
            // A zero request divides to infinity and rounds to Integer.MAX_VALUE, so the other
            // axis then decides.
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio  = Math.round((float) width  / reqWidth);

            // Use the smaller of the two rounded ratios
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }


    /**
     * Get rotation of image from local file
     *
     * @param filePath = String: Absolute filepath
     * @return int: Rotation (0-270°) or 0 on error
     */
    public static int getPhotoOrientation(String filePath) {
        // Only the three pure rotations map to an angle. Normal, mirrored and transposed values, a
        // missing tag (default ORIENTATION_NORMAL) and any read error all give 0.
        int rotationAngle = 0;

        try {
            File imageFile = new File(filePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotationAngle;
    }


    /**
     * Get rotation of image from InputStream
     *
     * @param inputStream = InputStream
     * @return int: Rotation (0-270°) or 0 on error
     */
    public static int getPhotoOrientation(InputStream inputStream) {
        // This reads from the stream's current position and leaves the stream open; the caller
        // closes it. The mapping is the same as in the path version.
        int rotationAngle = 0;

        try {
            // touch() has an empty body and has no effect here.
            ImageHelperApi.touch();
            ExifInterface exif = ImageHelperApi.createExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotationAngle;
    }


    /**
     * Save bitmap to local file
     *
     * @param bitmap Bitmap
     * @param destinationFullpath String: Filename
     * @return boolean
     */
    private static boolean saveFotoFile(Bitmap bitmap, String destinationFullpath) {
        // This overwrites any file already at the path, writing JPEG at quality 80 of 100. It
        // returns false instead of throwing.
        File file = new File(destinationFullpath);
        boolean result;

        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            result = true;
        } catch (Exception e) {
            Log.e(MyApp.APP_TAG, "Compress Image Exception: " + e);
            result = false;
        }

        return result;
    }


    /**
     * Save bitmap to SAF DocumentFile
     *
     * @param bitmap Bitmap
     * @param fileName String: Filename without path
     * @param sSafDir String: SAF URI of root data dir
     * @return String: URI of the new file or null on failure
     */
    private static String saveFotoDocumentFile(Bitmap bitmap, String fileName, String sSafDir) {
        // The result is null unless a new document was both created and written.
        String uriString = null;

        final DocumentFile safDocumentDir = Datei.getSafDirAsDocumentFile(sSafDir, MyApp.SAF_PHOTO_DIR, true);

        // An existing document with the same name is never overwritten; the method returns null
        // instead.
        if (safDocumentDir != null && safDocumentDir.findFile(fileName) == null) {
            final DocumentFile file = safDocumentDir.createFile(MyApp.MIMETYPE_PHOTO, fileName);
            if (file != null) {
                try (OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(file.getUri())) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    if (out != null) {
                        out.flush();
                    }

                    uriString = file.getUri().toString();

                } catch (Exception e) {
                    Log.e(MyApp.APP_TAG, "Compress Image Exception: " + e);
                }
            }
        }

        return uriString;
    }


    /**
     * Open image in gallery app.
     * Starts a new app process.
     * If the saf directory hast changed in the meantime, the old file location is unreachable.
     *
     * @param _fotoFilename String: Filename including path
     */
    public static void openFotoInGalerie(Context ctx, String _fotoFilename) {
        // The type is picked by extension only. Anything not ending in ".pdf" is opened as a
        // photo.
        String mimeType = MyApp.MIMETYPE_PHOTO;

        if (_fotoFilename != null && _fotoFilename.endsWith(".pdf")) {
            mimeType = MyApp.MIMETYPE_PDF;
        }

        File file = null;
        DocumentFile docFile = null;
        String sSafDir = Datei.getSafDirAsString();
        // fileMissing true means there is nothing to open, and the method returns without starting any
        // activity.
        boolean fileMissing = false;
        // In local mode _fotoFilename is a file path; in SAF mode it is a document URI string.
        if (sSafDir.equals("0")) {  // Using local directory
            if (_fotoFilename != null) {
                file = new File(_fotoFilename);
                fileMissing = !file.exists();
            } else {
                fileMissing = true;
            }
        } else {  // Using SAF directory
            if (_fotoFilename != null) {
                Uri fileUri = Uri.parse(_fotoFilename);
                docFile = DocumentFile.fromSingleUri(MyApp.getAppCtx(), fileUri);
                if (docFile == null || !docFile.exists() || !docFile.isFile()) {
                    fileMissing = true;
                }
            } else {
                fileMissing = true;
            }
        }

        if (!fileMissing) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            if (sSafDir.equals("0")) {
                // The authority must match the FileProvider declared in the manifest, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri imageUri = FileProvider.getUriForFile(
                        ctx,
                        ctx.getApplicationContext().getPackageName() + ".my.package.name.provider", //(use your app signature + ".provider" )
                        file);
                intent.setDataAndType(imageUri, mimeType);
            } else {
                intent.setDataAndType(docFile.getUri(), mimeType);
            }

            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, Configuration.ORIENTATION_UNDEFINED);
            // This lets the receiving viewer read the content URI without holding a storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        }
    } // openFotoInGalerie


    /**
     * Returns a bitmap from a local file
     *
     * @param filePath = String: Absolute filepath
     * @param reqWidth int
     * @param reqHeight int
     * @return Bitmap
     */
    public static Bitmap getFotoBitmap(String filePath, int reqWidth, int reqHeight) {
        // The result is null for a null path, a missing file, or data BitmapFactory cannot decode.
        Bitmap bm = null;
        File imgFile = null;
        if (filePath != null) {
            imgFile = new File(filePath);
        }

        if (imgFile != null && imgFile.exists()) {
            // First check the dimensions of the bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

            // Determine how much to scale down the image
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode the image file into a Bitmap sized to fill the view
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        }

        return bm;
    } // getFotoBitmap


    /**
     * Returns a bitmap from a SAF file
     *
     * @param fileUri = Uri
     * @param reqWidth int
     * @param reqHeight int
     * @return Bitmap
     */
    public static Bitmap getFotoBitmapFromSAF(Uri fileUri, int reqWidth, int reqHeight) {
        // The result is null on a null URI, a null stream or an IOException. Other exceptions
        // propagate to the caller.
        Bitmap bm = null;

        if (fileUri != null) {
            try (InputStream inputStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri)) {
                if (inputStream != null) {
                    // First check the dimensions of the bitmap
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);

                    // Determine how much to scale down the image
                    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                    // Decode the image file into a Bitmap sized to fill the view
                    options.inJustDecodeBounds = false;

                    // The bounds pass consumed the first stream, so a second one is opened for the
                    // pixel decode.
                    try (InputStream pixelStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri)) {
                        bm = BitmapFactory.decodeStream(pixelStream, null, options);
                    }
                }

            } catch (IOException e) {
                Log.e("BITMAP", "ERROR GETTING SAF-BITMAP: " + e);
            }
        }

        return bm;
    }


    /**
     * Returns a bitmap from a resource
     *
     * @param resourceId int
     * @param reqWidth int
     * @param reqHeight int
     * @return Bitmap
     */
    public static Bitmap getBitmapFromResource(int resourceId, int reqWidth, int reqHeight) {
        Bitmap bm = null;

        // 0 is never a valid resource id, so it yields null.
        if (resourceId != 0) {
            // First check the dimensions of the bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(MyApp.getAppCtx().getResources(), resourceId, options);

            // Determine how much to scale down the image
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode the image file into a Bitmap sized to fill the view
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeResource(MyApp.getAppCtx().getResources(), resourceId, options);
        }

        return bm;
    }


    /**
     * Create new temporary file in app directory
     *
     * @param prefix String: Filename prefix
     * @param suffix String: Filename suffix
     * @return File: Temporary file
     */
    public static File createNewPhotoFile(String prefix, String suffix) {
        boolean localDir = Datei.getSafDirAsString().equals("0");
        String photoDirPath = null;
        // SAF directories have no File path, so the temporary file goes to the app's external
        // files directory. That directory can be null, which makes the result null.
        if (! localDir) {  // Use external private directory
            if (MyApp.getAppCtx().getExternalFilesDir(null) != null) {
                photoDirPath = MyApp.getAppCtx().getExternalFilesDir(null).getPath();
            }
        } else {
            photoDirPath = Datei.getPhotoPath();
        }

        File photoFile = null;

        if (photoDirPath != null) {
            File photoDir = new File(photoDirPath);
            // Create a temporary image file
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // For example, prefix "IMG_" gives "IMG_yyyyMMdd_HHmmss_", plus random digits from
            // createTempFile, then the suffix. A null suffix becomes ".tmp". The timestamp always
            // keeps the prefix above createTempFile's three-character minimum.
            String imageFileName = prefix + timeStamp + "_";
            try {
                photoFile = File.createTempFile(imageFileName, suffix, photoDir);
            } catch (IOException e) {
                // The failure is only logged, and null is returned.
                Log.w(MyApp.APP_TAG, "Creating file exception:" + e);
            }
        }

        return photoFile;
    }

} // class ImageHelper
