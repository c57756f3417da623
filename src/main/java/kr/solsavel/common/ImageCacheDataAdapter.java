/*
 * Static reads and writes of each URI's last-check time in the ImageCache table, through the
 * shared ImageDatabaseHelper.
 */
package kr.solsavel.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ImageCacheDataAdapter {

    private ImageCacheDataAdapter() {

    }

    /**
     * When no row matches, simpleQueryForLong throws and 0 is returned, which ImageDownloader
     * treats as never checked.
     */
    public static long getLastChecked(String uri) {
        long res = 0;
        SQLiteDatabase db = ImageDatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(
                "SELECT [LastChecked] FROM ImageCache WHERE [Uri]=?");
        stmt.bindString(1, String.valueOf(uri));
        try {
            res = stmt.simpleQueryForLong();
        } catch (Exception e) {
        }
        return res;
    }

    public static void setLastChecked(String uri, long lastChecked) {
        SQLiteDatabase db = ImageDatabaseHelper.getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("LastChecked", lastChecked);
        // Updates any existing row for the URI and inserts one only when none matched, so this
        // method never adds a second row for a URI.
        if (db.update("ImageCache", cv, "[Uri]=?", new String[] { String.valueOf(uri) }) == 0) {
            cv.put("Uri", uri);
            db.insert("ImageCache", null, cv);
        }
    }

}
