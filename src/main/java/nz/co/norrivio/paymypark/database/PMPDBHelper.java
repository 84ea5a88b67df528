/*
 * Defines the on-device LocalPurchase table and carries it forward to schema version 9. A fresh
 * install creates the full table in one statement. An older database is brought up to date by
 * applying each per-version ALTER step in order, starting from its stored version. The create
 * statement and the upgrade steps must describe the same columns, so a new column needs an edit to
 * the create statement plus a new upgrade method and case.
 */
package nz.co.norrivio.paymypark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PMPDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * passed as oldVersion.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "paymypark.sqlite";
    /**
     * Static, so each new helper replaces the context kept by the previous one.
     */
    private static Context ctx;

    public PMPDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }

    private void buildInitialStructure(SQLiteDatabase db)
    {
        // Already includes every column that the V2 to V9 steps add, so onCreate never needs to
        // run the upgrade steps.
        db.execSQL("CREATE TABLE LocalPurchase(id INTEGER PRIMARY_KEY, startDate TEXT, endDate TEXT, licPlate text, cost TEXT, bayNumber TEXT, couponTypeId INTEGER, receipt TEXT, onDemand TEXT, regionId INTEGER, otherExt INTEGER, baseStartDate TEXT, areaNumber INTEGER, latitude REAL, longitude REAL, hourlyRate INTEGER, locationDescription TEXT, isManualTimer TEXT, manualTimerExpiryTime TEXT, regionName TEXT, freeMinutes INTEGER NULL)");
    }

    private void performV2Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN regionId INTEGER;");
    }

    private void performV3Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN otherExt INTEGER;"); //stores Start Status
    }

    private void performV4Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN baseStartDate TEXT;"); //base start date
    }

    private void performV5Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN areaNumber INTEGER;"); //area number
    }

    private void performV6Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN latitude REAL;"); //lat
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN longitude REAL;"); //long
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN hourlyRate INTEGER;"); //hourly rate
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN locationDescription TEXT;"); //location description
    }

    private void performV7Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN isManualTimer TEXT;");
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN manualTimerExpiryTime TEXT;"); //expiry time
    }

    private void performV8Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN regionName TEXT;");
    }

    private void performV9Upgrade(SQLiteDatabase db)
    {
        db.execSQL("ALTER TABLE LocalPurchase ADD COLUMN freeMinutes INTEGER NULL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //fresh install - build from scratch
        buildInitialStructure(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // cases fall through so every later upgrade step is applied
        switch(oldVersion){
            // Example: a database stored at version 6 enters at case 6 and runs the V7, V8 and V9
            // steps, adding isManualTimer, manualTimerExpiryTime, regionName and freeMinutes.
            case 1:
                performV2Upgrade(db);
            case 2:
                performV3Upgrade(db);
            case 3:
                performV4Upgrade(db);
            case 4:
                performV5Upgrade(db);
            case 5:
                performV6Upgrade(db);
            case 6:
                performV7Upgrade(db);
            case 7:
                performV8Upgrade(db);
            case 8:
                performV9Upgrade(db);
        }

    }
}
