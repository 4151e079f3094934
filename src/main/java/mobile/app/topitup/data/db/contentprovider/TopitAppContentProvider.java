/*
 * Exposes two SQLite tables, transactions and clickedOffers, through an Android content provider,
 * so callers reach them by content URI instead of opening the database. A static UriMatcher maps
 * each URI to one of four codes: a whole table, or a single row chosen by a numeric id. Query,
 * insert, update and delete all switch on that code to pick the table and, for row URIs, add an
 * "_id" condition. Writes notify the content resolver for the URI, and queries register their
 * cursor for those notifications. Batches run inside one transaction opened on the helper's
 * writable database.
 */
package mobile.app.topitup.data.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mobile.app.topitup.data.db.utils.TopitAppDBHelper;

public class TopitAppContentProvider extends ContentProvider {

    /**
     * Authority part of every URI this provider answers; callers also pass it to
     * ContentResolver.applyBatch to reach this provider.
     */
    public static final String AUTHORITY = "mobile.app.topitapp.DB.contentprovider";

    private static final String BASE_PATH_TRANSACTIONS = "transactions";
    private static final String BASE_PATH_CLICKED_OFFERS = "clickedOffers";

    /**
     * Whole-table URI; appending "/<id>" gives a single-row URI that the matcher reports as
     * TRANSACTION_ID.
     */
    public static final Uri CONTENT_URI_TRANSACTIONS = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_TRANSACTIONS);

    public static final Uri CONTENT_URI_CLICKED_OFFERS = Uri.parse("content://"
            + AUTHORITY + "/" + BASE_PATH_CLICKED_OFFERS);

    /**
     * Codes returned by sURIMatcher; they only need to differ from each other and from
     * UriMatcher.NO_MATCH.
     */
    private static final int TRANSACTIONS = 10;
    private static final int TRANSACTION_ID = 20;

    private static final int CLICKED_OFFERS = 30;
    private static final int CLICKED_OFFERS_ID = 40;

    /**
     * Column names a transactions query may request; checkColumns rejects a projection naming
     * anything else.
     */
    public final static String[] TRANSACTIONS_PROJECTION = {
            "_id", "transactionId",
            "type", "recipient",
            "credits", "currency",
            "timestamp", "value",
            "transactionStatus", "offerName",
            "countryCode", "carrier"};

    /**
     * Column names a clickedOffers query may request, checked the same way as
     * TRANSACTIONS_PROJECTION.
     */
    public final static String[] CLICKED_OFFERS_PROJECTIOIN = {
            "_id", "clickedId",
            "appId", "referrer",
            "deviceId", "clickDate"};

    /**
     * Ready-made sortOrder and selection for callers of query; SELECTION needs exactly one
     * selectionArgs value, the wanted transactionStatus.
     */
    public static final String SORT_ORDER = "timestamp DESC";
    public static final String SELECTION = "transactionStatus=?";

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_TRANSACTIONS, TRANSACTIONS);
        // "#" matches only a numeric segment, so "transactions/42" gives TRANSACTION_ID while
        // "transactions/abc" gives NO_MATCH.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_TRANSACTIONS + "/#",
                TRANSACTION_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CLICKED_OFFERS, CLICKED_OFFERS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CLICKED_OFFERS + "/#",
                CLICKED_OFFERS_ID);
    }

    /**
     * Set in onCreate; every operation below asks it for the writable database.
     */
    private TopitAppDBHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new TopitAppDBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String projection[], String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // DISTINCT drops duplicate result rows, which can occur when the projection leaves out
        // _id.
        queryBuilder.setDistinct(true);
        // A null projection skips the check and selects every column; otherwise an unlisted column
        // throws before any SQL runs.
        checkColumns(uri, projection);

        // Whole-table URIs must equal a constant exactly to get a table here; row URIs equal
        // neither, so the switch below sets their table.
        if (uri.compareTo(CONTENT_URI_TRANSACTIONS) == 0)
            queryBuilder.setTables("transactions");
        else if (uri.compareTo(CONTENT_URI_CLICKED_OFFERS) == 0)
            queryBuilder.setTables("clickedOffers");


        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case TRANSACTIONS:
                break;
            case TRANSACTION_ID:
                queryBuilder.setTables("transactions");
                // The segment matched "#", so "transactions/42" adds _id=42, which the builder
                // ANDs with any caller selection.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CLICKED_OFFERS:
                break;
            case CLICKED_OFFERS_ID:
                queryBuilder.setTables("clickedOffers");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Ties the cursor to the requested URI, so notifyChange calls from the write methods tell
        // its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only whole-table URIs are accepted; a row URI such as "transactions/42" falls to default
        // and throws.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        long id = 0;
        String basePath = BASE_PATH_TRANSACTIONS;

        switch (uriType) {
            case TRANSACTIONS:
                // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of the table
                // replaces the stored row instead of making the insert fail.
                id = sqlDB.insertWithOnConflict("transactions", null, values , SQLiteDatabase.CONFLICT_REPLACE);
                basePath = BASE_PATH_TRANSACTIONS;
                break;
            case CLICKED_OFFERS:
                id = sqlDB.insertWithOnConflict("clickedOffers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                basePath = BASE_PATH_CLICKED_OFFERS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }


        // Observers are notified on the table URI, including cursors from query on it.
        getContext().getContentResolver().notifyChange(uri, null);

        System.out.println("row inserted " + id);

        // The new row's URI, for example "content://<AUTHORITY>/transactions/42". If the insert
        // failed, id is -1.
        return Uri.parse("content://" + AUTHORITY + "/" + basePath + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        int rowsDeleted = 0;
        String id;

        switch (uriType) {
            case TRANSACTIONS:
                // A null selection deletes every row of the table.
                rowsDeleted = sqlDB.delete("transactions", selection, selectionArgs);
                break;
            case TRANSACTION_ID:
                id = uri.getLastPathSegment();
                // With no caller selection the id alone is the WHERE clause and selectionArgs are
                // not passed; otherwise it becomes, for example, "_id=42 and transactionStatus=?"
                // with the caller's args.
                if (TextUtils.isEmpty(selection))
                    rowsDeleted = sqlDB.delete("transactions",
                            "_id=" + id,
                            null);
                else
                    rowsDeleted = sqlDB.delete("transactions",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                break;

            case CLICKED_OFFERS:
                rowsDeleted = sqlDB.delete("clickedOffers", selection, selectionArgs);
                break;
            case CLICKED_OFFERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    rowsDeleted = sqlDB.delete("clickedOffers",
                            "_id=" + id,
                            null);
                else
                    rowsDeleted = sqlDB.delete("clickedOffers",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notification is sent even when no row matched and rowsDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                        String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        int rowsUpdated = 0;
        String id;

        switch (uriType) {
            case TRANSACTIONS:
                // A null selection updates every row; TopitAppDBOperations calls this path with
                // "transactionId=?" to update one record by its own id.
                rowsUpdated = sqlDB.update("transactions",
                        values, selection, selectionArgs);
                break;
            case TRANSACTION_ID:
                id = uri.getLastPathSegment();
                // Same id handling as delete: only "_id=<id>" when the selection is empty, else
                // the id ANDed with the caller's selection and args.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("transactions",
                            values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("transactions",
                            values, "_id=" + id
                                    + " and " + selection, selectionArgs);
                }
                break;
            case CLICKED_OFFERS:
                rowsUpdated = sqlDB.update("clickedOffers",
                        values, selection, selectionArgs);
                break;
            case CLICKED_OFFERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("clickedOffers",
                            values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("clickedOffers",
                            values, "_id=" + id
                                    + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        System.out.println("row updated " + uri);
        return rowsUpdated;
    }

    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) {
        // One slot per operation, filled in order; each operation receives this array, so it can
        // read results of operations before it.
        ContentProviderResult[] result = new ContentProviderResult[operations.size()];

        int i = 0;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // Writes are committed only when setTransactionSuccessful is reached; an
        // OperationApplicationException ends the transaction unmarked, so writes made on this
        // database are rolled back and slots not reached stay null.
        db.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                result[i++] = operation.apply(this, result, i);
            }
            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Throws IllegalArgumentException for a column outside the URI's list: {"_id", "appId"} passes
     * for clickedOffers but fails for transactions.
     */
    private void checkColumns(Uri uri, String[] projection) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = createAvailableColumnsHash(uri);

            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * The columns of the table a URI names; an unknown URI returns null.
     */
    private HashSet<String> createAvailableColumnsHash(Uri uri) {
        HashSet<String> availableColumn = null;
        // Row and table URIs of one table share the same column list.
        switch (sURIMatcher.match(uri)) {
            case TRANSACTIONS:
            case TRANSACTION_ID:
                availableColumn = new HashSet<>(Arrays.asList(TRANSACTIONS_PROJECTION));
                break;
            case CLICKED_OFFERS:
            case CLICKED_OFFERS_ID:
                availableColumn = new HashSet<>(Arrays.asList(CLICKED_OFFERS_PROJECTIOIN));
                break;
        }

        return availableColumn;
    }
}
