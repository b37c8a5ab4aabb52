/*
 * Mirrors the app's local database file and photos to a Google Drive folder tree and restores them
 * from it, through the Drive v3 API. The tree is an app folder under the Drive root with
 * subfolders "db", holding "gdrive.db", and "photos". The IDs found or created are saved with
 * Helper.savePref and read back by the upload and download tasks. The lookup and create methods
 * return null on failure instead of throwing. The public Task methods wrap them on one
 * single-thread executor, so submitted tasks run one after another in submission order. Photo
 * uploads skip names already on Drive, and photo downloads skip names already present locally.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {

    /**
     * One worker thread runs every task this helper starts. A task submitted from inside a running
     * task waits until that task returns, then runs in submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Authorized Drive client supplied by the caller; every request in this class goes through it.
     */
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Creates a file with metadata and uploaded content in one request. Returns its Drive ID, or
     * null when the request throws IOException or yields no result; the error is only logged.
     */
    public String createFileWithContent(String parentFolderId, String filename, String mimeType, FileContent uploadFileContent) {
        File metadata = new File()
                .setParents(Collections.singletonList(parentFolderId))
                .setMimeType(mimeType)
                .setName(filename);

        String fileId = null;

        try {
            File googleFile = mDriveService.files().create(metadata, uploadFileContent).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            fileId = googleFile.getId();
        }
        catch(IOException e) {
            Log.e("CREATING DRIVE FILE", "EXCEPTION: " + e);
            return null;
        }
        return fileId;
    }

    /**
     * Creates an empty file from metadata alone. setFields("id") limits the response to the ID,
     * which is all this method returns; it returns null on failure, as createFileWithContent does.
     */
    public String createFile(String parentFolderId, String filename, String mimeType) {
        File metadata = new File()
                .setParents(Collections.singletonList(parentFolderId))
                .setMimeType(mimeType)
                .setName(filename);

        String fileId = null;

        try {
          File googleFile = mDriveService.files().create(metadata).setFields("id").execute();
          if (googleFile == null) {
              throw new IOException("Error creating file "+filename);
          }

          fileId = googleFile.getId();
        }
        catch(IOException e) {
            Log.e("CREATING DRIVE FILE", "EXCEPTION: " + e);
            return null;
        }
        return fileId;
    }

    /**
     * Creates a folder, marked by the Drive folder MIME type, under parentFolderId. Returns its
     * ID, or null after logging when the request fails or returns nothing.
     */
    public String createFolder(String parentFolderId, String folderName) {
        File metadata = new File()
                .setParents(Collections.singletonList(parentFolderId))
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);

        String fileId = null;

        try {
          File googleFile = mDriveService.files().create(metadata).setFields("id").execute();
          if (googleFile == null) {
              throw new IOException("Null result when requesting file creation.");
          }

          fileId = googleFile.getId();
        }
        catch(IOException e) {
            Log.e("CREATE FOLDER", "EXCEPTION: " + e);
        }
        return fileId;
    }

    /**
     * Builds the folder tree in the background: the app folder under the root, then "db" and
     * "gdrive.db", then "photos". Each ID and the app folder name are saved to preferences as it
     * goes. A failed folder creation throws IOException, which fails the task and skips the later
     * steps. A failed file creation only leaves drive_id_db_file unsaved and the photos step still
     * runs. The task's result is always null.
     */
    public Task<String> createFoldersAndDBFile(boolean uploadDB) {
      return Tasks.call(mExecutor, () -> {
          String dbFolderId, dbFileId, photosFolderId;

          // CREATE THE APP FOLDER ON DRIVE
          // The timestamp suffix makes the name differ on every call. The lookup below normally
          // finds nothing, so a fresh app folder is created each time.
          String appFolderName = "CarCosts_" + System.currentTimeMillis();

          // getFolderId returns null both when nothing matches and when the lookup fails, so
          // either case leads to a create.
          String appFolderId = getFolderId("root", appFolderName);
          if(appFolderId == null) {
            appFolderId = createFolder("root", appFolderName);
            if(appFolderId == null)
                throw new IOException("Could not create folder CarCosts_");
          }

          if(appFolderId != null) {
              // SAVE APP-FOLDER PARAMETERS
              Helper.savePref("drive_id_approot_folder", appFolderId);
              Helper.savePref("drive_name_approot_folder", appFolderName);

              // CREATE A SUBFOLDER "db" FOR THE DB FILE
              dbFolderId = getFolderId(appFolderId, "db");
              if (dbFolderId == null) {
                  dbFolderId = createFolder(appFolderId, "db");
                  if (dbFolderId == null)
                      throw new IOException("Could not create folder db");
              }

            if (dbFolderId != null) {
                Helper.savePref("drive_id_db_folder", dbFolderId);

                // CREATE THE DB-FILE
                dbFileId = getFileId(dbFolderId, "gdrive.db");
                if (dbFileId == null) {
                    dbFileId = createFile(dbFolderId, "gdrive.db", MyApp.MIMETYPE_BACKUP);
                    if (dbFileId != null) {
                        Helper.savePref("drive_id_db_file", dbFileId, true);
                        // uploadDB only queues a new task. On the single worker thread it runs
                        // after this task returns, and its result is not awaited.
                        if (uploadDB)
                            uploadDB();
                    }
                }
                else {
                    // An existing file is reused and its ID saved, with no upload.
                    Helper.savePref("drive_id_db_file", dbFileId);
                }
            }

            // CREATE A SUBFOLDER "photos" FOR THE PHOTOS
            photosFolderId = getFolderId(appFolderId, "photos");
            if (photosFolderId == null) {
                photosFolderId = createFolder(appFolderId, "photos");
                if (photosFolderId == null)
                    throw new IOException("Could not create folder photos");
                Log.w("CREATE_FOLDERS", "Created new Photo-Folder ID=" + photosFolderId);
            }
            if(photosFolderId != null)
                Helper.savePref("drive_id_photos_folder", photosFolderId);
          }
          return null;
        });
    }

    /**
     * Checks the Drive tree, then uploads the database and photos. The app folder is looked up
     * under the root by its saved name and accepted only if the ID found equals the saved ID.
     * Missing "db", "gdrive.db" and "photos" entries are then recreated and their IDs saved, and
     * any failed creation throws and fails the task. Otherwise the whole tree is rebuilt by
     * createFoldersAndDBFile. The DB and photo uploads are queued as separate tasks, and their
     * failures are only logged.
     */
    public Task<String> uploadData() {
        return Tasks.call(mExecutor, () -> {
          // CHECK FOR EXISTING DRIVE-FOLDERS
          String appFolderName = Helper.getPref("drive_name_approot_folder", null);

          // Example: saved name "CarCosts_123" and saved ID "A". If the lookup returns "A", the
          // existing tree is reused; if it returns null or another ID, a new tree is built.
          String appFolderId = getFolderId("root", appFolderName);
          if(appFolderId != null && appFolderId.equals(Helper.getPref("drive_id_approot_folder", null))) {
              String dbFolderId = getFolderId(Helper.getPref("drive_id_approot_folder", null), "db");
              if (dbFolderId == null) {
                  dbFolderId = createFolder(Helper.getPref("drive_id_approot_folder", null), "db");
                  if (dbFolderId != null) {
                      Helper.savePref("drive_id_db_folder", dbFolderId);

                      // CREATE THE DB-FILE
                      String dbFileId = createFile(dbFolderId, "gdrive.db", MyApp.MIMETYPE_BACKUP);
                      if (dbFileId != null)
                          Helper.savePref("drive_id_db_file", dbFileId);
                      else
                          throw new IOException("Could not create file gdrive.db");
                  } else
                      throw new IOException("Could not create folder db");
              } else {
                  // Looks in the folder whose ID is saved in drive_id_db_folder. When a file is
                  // found there, its ID is not saved again.
                  String dbFileId = getFileId(Helper.getPref("drive_id_db_folder", null), "gdrive.db");
                  if (dbFileId == null) {
                      dbFileId = createFile(Helper.getPref("drive_id_db_folder", null), "gdrive.db", MyApp.MIMETYPE_BACKUP);
                      if (dbFileId != null)
                          Helper.savePref("drive_id_db_file", dbFileId);
                      else
                          throw new IOException("Could not create file gdrive.db");
                  }
              }
              String photosFolderId = getFolderId(Helper.getPref("drive_id_approot_folder", null), "photos");
              if (photosFolderId == null) {
                  photosFolderId = createFolder(Helper.getPref("drive_id_approot_folder", null), "photos");
                  if (photosFolderId != null)
                      Helper.savePref("drive_id_photos_folder", photosFolderId);
                  else
                      throw new IOException("Could not create folder photos");
              }
          }
          else {
              // Only queued: on the single worker thread it runs after this task returns and
              // before the uploads queued below, so they run after it has saved its IDs.
              createFoldersAndDBFile(false);
          }
          // The uploads run after this task returns. Their outcome does not change this task's
          // result, which is null.
          uploadDB().addOnFailureListener(e ->
                  Log.e("UPLOAD_DB", "ERROR UPLOADING DB: ", e));

          uploadPhotos().addOnFailureListener(e ->
                  Log.e("UPLOAD_PHOTOS", "ERROR UPLOADING PHOTOS: ", e));

          return null;
        });
    }

    /**
     * Replaces the content of the Drive copy with the current local carcosts.db. The static
     * DRIVE_DB_UPLOAD_IN_PROGRESS flag makes a call that finds it set return null at once without
     * uploading. Without a saved file ID, the flag is cleared and the task fails.
     */
    public Task<String> uploadDB() {
        return Tasks.call(mExecutor, () -> {
            if(!MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS) {
                MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS = true;
                Context context = MyApp.getAppCtx().getApplicationContext();
                String dbFileId = Helper.getPref("drive_id_db_file", null);
                if (dbFileId != null) {
                    Helper.flushWalInDB();
                    // DB-FILE EXISTS, SO ONLY UPDATE IT
                    java.io.File localDBFile = new java.io.File(context.getDatabasePath("carcosts.db").toString());

                    FileContent uploadFileContent = new FileContent(MyApp.MIMETYPE_BACKUP, localDBFile);

                    // Replaces the content of the existing Drive file in place. The null metadata
                    // leaves its name and parents unchanged.
                    // The flag is cleared even when the request fails, so later uploads still run.
                    try {
                        mDriveService.files()
                                .update(dbFileId, null, uploadFileContent)
                                .execute();
                    } finally {
                        MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS = false;
                    }
                } else {
                    MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS = false;
                    throw new Exception("No fileId for DB-file on Google drive!");
                }
            }
          return null;
        });
    }

    /**
     * Uploads each local photo whose name is not yet in the Drive photos folder. A saved SAF
     * directory equal to "0" selects the plain photo path; any other value is a SAF tree whose
     * "photos" subfolder is read through DocumentFile. Per-file failures are collected in errors,
     * and after every file has been tried they fail the task with one message. The
     * DRIVE_PHOTO_UPLOAD_IN_PROGRESS flag skips the work when it is set, as in uploadDB.
     */
    public Task<String> uploadPhotos() {
        return Tasks.call(mExecutor, () -> {
            if(!MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS) {
                MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS = true;
                Context context = MyApp.getAppCtx().getApplicationContext();

                String carcostsFolder = Datei.getSafDirAsString();
                StringBuilder errors = new StringBuilder();
                if (carcostsFolder.equals("0")) {
                    java.io.File picDir = new java.io.File(Datei.getPhotoPath());
                    String[] files = picDir.list();
                    if (files != null) {
                        for (String filename : files) {
                            // Presence is checked by name only, so a changed photo whose name is
                            // unchanged is not uploaded again.
                            String fileId = getFileId(Helper.getPref("drive_id_photos_folder", null), filename);
                            if (fileId == null) {
                                // picDir + "/" uses File.toString, which gives the directory path.
                                java.io.File file = new java.io.File(picDir + "/" + filename);
                                FileContent uploadFileContent = new FileContent(MyApp.MIMETYPE_PHOTO, file);
                                fileId = createFileWithContent(Helper.getPref("drive_id_photos_folder", null), filename, MyApp.MIMETYPE_PHOTO, uploadFileContent);
                                if (fileId == null)
                                    errors.append("Error creating drive file ").append(filename).append("\n");
                            }
                        }
                    }
                } else {
                    DocumentFile safFolder = Datei.getSafDirAsDocumentFile(carcostsFolder, "photos", true);
                    DocumentFile[] files = {};
                    if (safFolder != null)
                        files = safFolder.listFiles();
                    else    // reported with the other errors at the end
                        errors.append("Error opening local photos folder\n");
                    for (DocumentFile file : files) {
                        String fileId = getFileId(Helper.getPref("drive_id_photos_folder", null), file.getName());
                        if (fileId == null) {
                            InputStream inStream = null;
                            try {
                                // A file that cannot be opened is recorded and skipped, and the
                                // loop goes on with the next file.
                                inStream = context.getContentResolver().openInputStream(file.getUri());
                            } catch (FileNotFoundException e) {
                                Log.e("UPLOAD", "Error: " + e);
                                errors.append("Error reading local file ").append(file.getName()).append(": ").append(e).append("\n");
                                continue;
                            }
                            // Copy the SAF file into the app's files dir so it can be uploaded as a java.io.File
                            if (inStream != null) {
                                // The copy is named after the SAF file and overwrites any earlier
                                // copy of that name in the files dir. Try-with-resources closes
                                // both streams.
                                try (InputStream in = inStream; OutputStream outStream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
                                    byte[] buf = new byte[1024];
                                    int len;
                                    // read blocks until at least one byte arrives or returns -1 at
                                    // end of stream, so the > 0 test copies everything.
                                    while ((len = in.read(buf)) > 0) {
                                        outStream.write(buf, 0, len);
                                    }
                                    outStream.flush();
                                } catch (IOException e) {
                                    Log.e("UPLOAD", "Error: " + e);
                                    errors.append("Error copying local file ").append(file.getName()).append(": ").append(e).append("\n");
                                    // A partial copy is not uploaded: once its name is on Drive it
                                    // would never be uploaded again.
                                    continue;
                                }
                            }
                            // The same path openFileOutput wrote the copy to.
                            java.io.File cacheFile = new java.io.File(context.getFilesDir() + "/" + file.getName());
                            FileContent uploadFileContent = new FileContent(MyApp.MIMETYPE_PHOTO, cacheFile);
                            fileId = createFileWithContent(Helper.getPref("drive_id_photos_folder", null), file.getName(), MyApp.MIMETYPE_PHOTO, uploadFileContent);
                            if (fileId == null)
                                errors.append("Error creating drive file ").append(file.getName()).append("\n");
                        }
                    }
                }
                // Cleared before the error check, so a run that ends with collected errors does
                // not block later uploads.
                MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS = false;
                if(errors.length() > 0)
                    throw new Exception("Error uploading photos: "+errors.toString());
            }
            return null;
        });
    }

    // A single path element: no directory separator and not "." or ".."
    private static boolean isPlainFileName(String name) {
        // Example: "a.jpg" passes; "../a.jpg", "sub/a.jpg", "..", "" and null fail.
        return name != null && !name.isEmpty()
                && name.indexOf(java.io.File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..");
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQueryValue(String value) {
        if (value == null)
            return null;
        // Example: O'Neil becomes O\'Neil and a\b becomes a\\b. Backslashes are doubled first so
        // that the backslash added before a quote is not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns the ID of the first non-trashed item named filename in parentId, of any type.
     * Returns null when there is none or the request fails. Only the first page of results is
     * read, and when names repeat Drive decides which one comes first.
     */
    public String getFileId(String parentId, String filename) {
        String fileId = null;
        try {
            FileList fileList = mDriveService.files().list()
                    .setSpaces("drive")
                    .setQ("'" + parentId + "' in parents and trashed=false and name='" + escapeQueryValue(filename) + "'")
                    .execute();
            if(fileList.getFiles().size() > 0)
            fileId = fileList.getFiles().get(0).getId();
        }
        catch(IOException e) {
            Log.e("GET FILE ID", "Exception: " + e);
        }
        return fileId;
    }

    /**
     * Same as getFileId, but only folders match.
     */
    public String getFolderId(String parentId, String foldername) {
        String folderId = null;
        try {
            FileList fileList = mDriveService.files().list()
                    .setSpaces("drive")
                    .setQ("'"+parentId+"' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + escapeQueryValue(foldername) + "'")
                    .execute();
            if(fileList.getFiles().size() > 0)
                folderId = fileList.getFiles().get(0).getId();
        }
        catch(IOException e) {
            Log.e("GET FOLDER ID", "Exception: " + e);
        }
        return folderId;
    }

    // The files in a folder, over all pages of the listing
    private java.util.List<File> listFolder(String folderId) throws IOException {
        // Follows nextPageToken until Drive returns none; the first request has a null token and
        // gets the first page. Unlike the single-name lookups, IOException reaches the caller.
        java.util.List<File> files = new java.util.ArrayList<>();
        String pageToken = null;
        do {
            FileList fileList = mDriveService.files().list()
                    .setSpaces("drive")
                    .setQ("'" + folderId + "' in parents and trashed=false")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(fileList.getFiles());
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /**
     * Streams the Drive DB file's content into the app-private file TEMP_DB_NAME, replacing any
     * earlier copy. The task fails when the saved ID or the Drive stream is missing. The Pair
     * result is always null.
     */
    public Task<Pair<String, String>> downloadDB() {
        return Tasks.call(mExecutor, () -> {
          String dbDriveId = Helper.getPref("drive_id_db_file", null);
          if(dbDriveId == null)
              throw new Exception("Error downloading DB: DB drive fileId not found");

          // executeMediaAsInputStream fetches the file's content rather than its metadata.
          InputStream driveInputStream = mDriveService.files().get(dbDriveId).executeMediaAsInputStream();
          if (driveInputStream != null) {
              try (InputStream in = driveInputStream; OutputStream localOutputStream = MyApp.getAppCtx().openFileOutput(MyApp.TEMP_DB_NAME, Context.MODE_PRIVATE)) {
                  if (localOutputStream != null) {
                      byte[] buf = new byte[1024];
                      int len;
                      while ((len = in.read(buf)) > 0) {
                          localOutputStream.write(buf, 0, len);
                      }
                      localOutputStream.flush();
                  } else {
                      throw new Exception("Error downloading DB: unable to open local DB file output stream");
                  }
              }
          } else {
              throw new Exception("Error downloading DB: unable to open DB drive file input stream");
          }
          return null;
        });
    }

    /**
     * Downloads only Drive photos that are not already present locally. An IOException ends the
     * remaining downloads and fails the task; the photo being written is removed.
     */
    public Task<Pair<String, String>> downloadPhotos() {
        return Tasks.call(mExecutor, () -> {
          InputStream driveInputStream;

          String carcostsFolder = Datei.getSafDirAsString();
          String photosFolderId = Helper.getPref("drive_id_photos_folder", null);
          // Without a saved photos folder ID, the task does nothing and succeeds.
          if(photosFolderId != null) {
              if (carcostsFolder.equals("0")) {
                  String photoPath = Datei.getPhotoPath();
                  try {
                      // Every item in the Drive folder, across all pages, is considered, and
                      // presence is checked by name in the local photos location.
                      for (File driveFile : listFolder(photosFolderId)) {
                          // isPlainFileName stops a Drive name from pointing outside photoPath
                          // once it is appended.
                          if (isPlainFileName(driveFile.getName()) && !Datei.localFileExists("photos", driveFile.getName())) {
                              driveInputStream = mDriveService.files().get(driveFile.getId()).executeMediaAsInputStream();
                              if (driveInputStream != null) {
                                  // The name is appended to photoPath with no separator added, so
                                  // photoPath must end with one.
                                  java.io.File file = new java.io.File(photoPath + driveFile.getName());
                                  try (InputStream in = driveInputStream; OutputStream out = new FileOutputStream(file)) {
                                      byte[] buf = new byte[1024];
                                      int len;
                                      while ((len = in.read(buf)) > 0)
                                          out.write(buf, 0, len);
                                      out.flush();
                                  } catch (IOException e) {
                                      // A partial file would count as present and never be downloaded again
                                      file.delete();
                                      // Rethrown to the outer catch, which logs it and fails the
                                      // task.
                                      throw e;
                                  }
                              }
                          }
                      }
                  } catch (IOException e) {
                      Log.e("GET FILE ID", "Exception: " + e);
                      throw e;
                  }
              } else {
                  // If the photos folder cannot be opened (null), the task ends without
                  // downloading and still succeeds.
                  DocumentFile photoDir = Datei.getSafDirAsDocumentFile(Datei.getSafDirAsString(), "photos", true);
                  if (photoDir != null) {
                      try {
                          for (File driveFile : listFolder(photosFolderId)) {
                              if (!Datei.localFileExists("photos", driveFile.getName())) {
                                  driveInputStream = mDriveService.files().get(driveFile.getId()).executeMediaAsInputStream();
                                  if (driveInputStream != null) {
                                      // createFile may return null. The Drive stream is still
                                      // closed by the try block, and nothing is written.
                                      DocumentFile file = photoDir.createFile(MyApp.MIMETYPE_PHOTO, driveFile.getName());
                                      try (InputStream in = driveInputStream) {
                                          if (file != null) {
                                              try (OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(file.getUri())) {
                                                  if (out != null) {
                                                      byte[] buf = new byte[1024];
                                                      int len;
                                                      while ((len = in.read(buf)) > 0)
                                                          out.write(buf, 0, len);
                                                      out.flush();
                                                  }
                                              } catch (IOException e) {
                                                  // A partial file would count as present and never be downloaded again
                                                  file.delete();
                                                  throw e;
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      } catch (IOException e) {
                          Log.e("GET FILE ID", "Exception: " + e);
                          throw e;
                      }
                  }
              }
          }
          return null;
        });
    }
}
