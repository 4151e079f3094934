/*
 * Opens the local database file at schema version 2. On a fresh install it creates both the
 * transactions and clicked offers tables; when an existing version 1 file is opened, it adds only
 * the clicked offers table.
 */
package mobile.app.topitup.data.db.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mobile.app.topitup.data.db.tables.ClickedOffersTable;
import mobile.app.topitup.data.db.tables.TransactionsTable;

/**
 * Wraper class that creates and upgrades the local DB.
 *
 *
 */
public class TopitAppDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "topapp.db";
    private static final int DATABASE_VERSION = 2;

    public TopitAppDBHelper(Context context) {
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	TransactionsTable.onCreate(db);
	ClickedOffersTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Only the step from 1 to 2 is handled. A failure while creating the table, such as the table
	// already existing, is swallowed so the upgrade still completes.
	if(oldVersion == 1 && newVersion == 2){
	    try{
		ClickedOffersTable.onCreate(db);
	    } catch(Exception e){
		// failure is ignored
	    }
	}
    }
}
