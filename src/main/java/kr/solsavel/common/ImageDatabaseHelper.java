/*
 * Keeps one lazily created SQLiteOpenHelper for image.db at schema version 1. Its only table holds
 * a URI and a last-check time and is indexed on URI. onCreate runs the create statements, and
 * onUpgrade drops the table and rebuilds it, discarding stored times. releaseInstance closes the
 * helper so the next getInstance opens a new one.
 */
package kr.solsavel.common;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDatabaseHelper extends SQLiteOpenHelper {

    private static final String[] createStatements = {
            "CREATE TABLE ImageCache\n(\n"
                    + "Uri TEXT,\n"
                    + "LastChecked INTEGER\n"
                    + ");",
            "CREATE INDEX ImageCache_uri_idx ON ImageCache(Uri);"
    };

    private static final String[] dropStatements = {
            "DROP TABLE IF EXISTS ImageCache;"
    };

    private static ImageDatabaseHelper instance = null;

    private ImageDatabaseHelper() {
        // Reads GlobalContext.context, which must be set before the first getInstance call.
        super(GlobalContext.context, "image.db", null, 1);
    }

    public static ImageDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new ImageDatabaseHelper();
            FileLog.Logd("DatabaseHelper", "DB helper created");
        }
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
            FileLog.Logd("DatabaseHelper", "DB helper released");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String s : createStatements) {
            db.execSQL(s);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String s : dropStatements) {
            db.execSQL(s);
        }
        onCreate(db);
    }

}
