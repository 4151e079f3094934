/*
 * Defines the transactions table's name, its column names and the SQL that creates it. The
 * database helper runs the creation statement on a fresh install. Queries and cursor parsing use
 * the same constants as column keys. The statement is built from those constants, so renaming one
 * changes both the schema and every lookup that uses it.
 */
package mobile.app.topitup.data.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Class that creates the structure of Transactions table in local DB
 *
 *
 */
public class TransactionsTable {

    public static final String TABLE_TRANSACTIONS = "transactions";

    /**
     * _id is an autoincrement integer primary key, and cursor parsing reads it back as the
     * transaction's column id.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TRANSACTION_ID = "transactionId";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_RECIPIENT = "recipient";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TRANSACTION_STATUS = "transactionStatus";
    public static final String COLUMN_CREDITS = "credits";
    public static final String COLUMN_OFFER_NAME = "offerName";
    public static final String COLUMN_COUNTRY_CODE = "countryCode";
    public static final String COLUMN_CARRIER = "carrier";
    /**
     * Timestamp is the only column declared not null, so an insert without it fails; the existence
     * query also orders by it.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CURRENCY = "currency";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table " + TABLE_TRANSACTIONS + "(" + COLUMN_ID
	    + " integer primary key autoincrement, " + COLUMN_TRANSACTION_ID + " text, " + COLUMN_TYPE + " text, "
	    + COLUMN_RECIPIENT + " text, " + COLUMN_CREDITS + " integer, " + COLUMN_VALUE + " text, "
	    + COLUMN_TRANSACTION_STATUS + " text, " + COLUMN_OFFER_NAME + " text, " + COLUMN_COUNTRY_CODE
	    + " text, " + COLUMN_CARRIER + " text, " + COLUMN_TIMESTAMP + " text not null, " + COLUMN_CURRENCY
	    + " text);";

    /**
     * Creates the table structure in DB
     */
    public static void onCreate(SQLiteDatabase database) {
	// The statement has no IF NOT EXISTS clause, so running it against a database that already
	// holds the table throws.
	database.execSQL(DATABASE_CREATE);
    }

    /**
     * Nothing is upgraded for this table
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
