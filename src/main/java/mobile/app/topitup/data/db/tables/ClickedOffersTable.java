package mobile.app.topitup.data.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Class that creates the structure of ClickedOffers table in local DB
 *
 *
 */
public class ClickedOffersTable {
    public static final String TABLE_CLICKED_OFFERS = "clickedOffers";

    /**
     * "_id" is the row id name that Android cursor adapters look for.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CLICKED_OFFERS_ID = "clickedId";
    public static final String COLUMN_APP_ID = "appId";
    public static final String COLUMN_REFERRER = "referrer";
    public static final String COLUMN_DEVICE_ID = "deviceId";
    /**
     * Stored as text, so sorting by this column compares strings.
     */
    public static final String COLUMN_CLICK_DATE = "clickDate";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
	    + TABLE_CLICKED_OFFERS
	    + "(" + COLUMN_ID
	    + " integer primary key autoincrement, "
	    + COLUMN_CLICKED_OFFERS_ID + " text, "
	    + COLUMN_APP_ID + " text, "
	    + COLUMN_REFERRER + " text, "
	    + COLUMN_DEVICE_ID + " text, "
	    + COLUMN_CLICK_DATE + " text "
	    + ");";

    /**
     * Creates the table structure in DB
     */
    public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_CREATE);
    }

    /**
     * Upgrades the table structure in DB by dropping and recreating it
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	// Every row in this table is lost: the table is dropped and then recreated empty.
	Log.w(ClickedOffersTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
		+ ", which will destroy all old data");
	// IF EXISTS lets this run even when the table was never created.
	database.execSQL("DROP TABLE IF EXISTS " + TABLE_CLICKED_OFFERS);
	onCreate(database);
    }

}
