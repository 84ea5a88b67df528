/*
 * Keeps one shared writable SQLite connection, opened through PMPDBHelper with write-ahead
 * logging, and lets callers close it; both methods synchronize on the class, so opening and
 * closing cannot interleave.
 */
package nz.co.norrivio.paymypark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseGetter {
    private static SQLiteDatabase db;
    private static PMPDBHelper dbh;

    public static synchronized void closeDatabase() {
        if (db != null)
            db.close();

        if (dbh != null)
            dbh.close();

        db = null;
        dbh = null;
    }

    public static synchronized SQLiteDatabase getDatabaseInstance(Context ctx)
    {
        // Reopens when nothing is cached or the cached handle was closed somewhere else.
        if(db == null || !db.isOpen())
        {
            if(dbh != null)
            {
                dbh.close();
            }

            dbh = new PMPDBHelper(ctx);
            db = dbh.getWritableDatabase();
            db.enableWriteAheadLogging();
        }
        return db;
    }
}
