/*
 * Moves the whole SQLite database file between the app's private database path and outside
 * storage. Export copies the live database file into the app's external files directory under one
 * fixed name and returns that file for sharing. Import first runs checkDb, which copies the chosen
 * content Uri into a cache file, opens it read-only and confirms every expected table exists; only
 * then is the Uri opened a second time and its bytes written over the app database. Both steps log
 * failures through CommonUtils and report them as a false result.
 */
package com.bellato.gymjournal.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.bellato.gymjournal.GymjournalApplication;
import com.bellato.gymjournal.database.DatabaseOpenHelper;
import com.bellato.gymjournal.database.TableNamesConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ImportExportHelper {

    private static final String TAG = ImportExportHelper.class.getSimpleName();

    private static final String EXPORT_DB_FILE_NAME = "gymjournal_exported_data";

    private ImportExportHelper() {

    }

    /**
     * Each export overwrites the previous one because the target name never changes; an
     * IOException from the copy propagates to the caller.
     */
    public static File prepareDatabaseForExport() throws IOException {
        Application application = GymjournalApplication.getInstance();
        File currentDatabase = application.getDatabasePath(DatabaseOpenHelper.DB_NAME);
        File exportDir = application.getExternalFilesDir(null);
        File exportFile = new File(exportDir, EXPORT_DB_FILE_NAME);
        exportFile.createNewFile();
        FileUtils.copyFile(currentDatabase, exportFile);
        return exportFile;
    }

    /**
     * Returns true only when validation passes and the copy completes; a rejected file leaves the
     * current database untouched.
     */
    public static boolean importDatabase(Uri fileUri) {
        boolean isFileCorrect = checkDb(fileUri);
        if (isFileCorrect) {
            Application application = GymjournalApplication.getInstance();
            ContentResolver contentResolver = application.getContentResolver();
            try {
                // A fresh stream is opened here because checkDb consumed and closed its own stream
                // over the same Uri.
                BufferedInputStream is = new BufferedInputStream(contentResolver.openInputStream(fileUri));
                File fileDb = application.getDatabasePath(DatabaseOpenHelper.DB_NAME);
                fileDb.createNewFile();
                FileUtils.copyInputStreamToFile(is, fileDb);
                return true;
            } catch (FileNotFoundException e) {
                CommonUtils.logError(TAG, "DB importing failed with error. FileNotFoundException: " + e.getMessage(), e);
            } catch (IOException e) {
                CommonUtils.logError(TAG, "DB importing failed with error. IOException: " + e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Counts a file as valid when every name from TableNamesConstants appears among its tables;
     * extra tables are ignored, and any read, copy or SQLite failure yields false.
     */
    private static boolean checkDb(Uri fileUri) {
        boolean isDbFileCorrect = false;
        Application application = GymjournalApplication.getInstance();
        BufferedInputStream is = null;
        File tempDbFile = null;
        Cursor c = null;
        SQLiteDatabase sqliteDB = null;
        try {
            ContentResolver contentResolver = application.getContentResolver();
            is = new BufferedInputStream(contentResolver.openInputStream(fileUri));
            // The data is copied to a local file because SQLiteDatabase can open only a filesystem
            // path, not a content stream.
            tempDbFile = new File(application.getCacheDir(), "temp_importing_file");
            FileUtils.copyInputStreamToFile(is, tempDbFile);

            List<String> tableNamesList = TableNamesConstants.getNamesList();
            // Opening read-only keeps validation from altering the file; a non-database file makes
            // this call or the query throw SQLiteException, which is caught below.
            sqliteDB = SQLiteDatabase.openDatabase(tempDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            String rawQuery = "SELECT name FROM sqlite_master " +
                    "WHERE type='table';";
            c = sqliteDB.rawQuery(rawQuery, null);
            while (c.moveToNext()) {
                int columnIndex = c.getColumnIndex("name");
                // Table names are lowercased before lookup, so entries in the expected list must
                // be lowercase to ever match; each found name is removed, leaving only the missing
                // ones.
                String name = c.getString(columnIndex).toLowerCase();
                if (tableNamesList.contains(name)) {
                    tableNamesList.remove(name);
                }
            }
            // An empty remainder means no expected table is missing, for example expected {a, b}
            // and found {a, b, c} leaves nothing, so the file passes.
            isDbFileCorrect = tableNamesList.isEmpty();
        } catch (FileNotFoundException e) {
            CommonUtils.logError(TAG, "DB validation failed with error. FileNotFoundException: " + e.getMessage(), e);
        } catch (IOException e) {
            CommonUtils.logError(TAG, "DB validation failed with error. IOException: " + e.getMessage(), e);
        } catch (SQLiteException e) {
            CommonUtils.logError(TAG, "DB validation failed with error. SQLiteException: " + e.getMessage(), e);
        } finally {
            // Cleanup runs on every path, including after exceptions, so the temp file, cursor,
            // database handle and stream do not outlive the check.
            if (tempDbFile != null) {
                tempDbFile.delete();
            }
            if (c != null) {
                c.close();
            }
            if (sqliteDB != null) {
                sqliteDB.close();
            }
            IOUtils.closeQuietly(is);
        }
        return isDbFileCorrect;
    }
}
