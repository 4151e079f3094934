package mobile.app.topitup.data.db.queries;

import android.content.Context;
import android.database.Cursor;

import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider;
import mobile.app.topitup.data.db.tables.ClickedOffersTable;
import mobile.app.topitup.data.db.tables.TransactionsTable;

/**
 * Various queries to be performed on local SqLite DB
 *
 *
 */
public class TopitAppDBQueries {

    /**
     * Gets the clicked offer from DB based on the application id
     * @param context The application context used whenever access DB is needed
     * @param appId The application id of the requested offer
     * @return The clicked offer if exists otherwise null
     */
    public static ClickedOfferDetails getOffer(Context context, String appId) {
        // Rows are matched on app id and sorted by click date ascending, which is SQLite's default
        // when no direction is given. Click dates are text, so the order is string order.
        Cursor cursor = context.getContentResolver().query(TopitAppContentProvider.CONTENT_URI_CLICKED_OFFERS,
                TopitAppContentProvider.CLICKED_OFFERS_PROJECTIOIN, ClickedOffersTable.COLUMN_APP_ID + "=?",
                new String[] { appId }, ClickedOffersTable.COLUMN_CLICK_DATE);

        ClickedOfferDetails clickedOffer = null;

        // Take the first offer ordered by click date
        if (cursor != null && cursor.getCount() > 0) {
            // Only the first row is read. If the app id appears more than once, the row with the
            // earliest click date string wins.
            cursor.moveToFirst();

            String appID = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_APP_ID));
            String clickedId = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_CLICKED_OFFERS_ID));
            String referrer = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_REFERRER));
            String clickDate = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_CLICK_DATE));
            String deviceId = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_DEVICE_ID));

            // Create clicked offer out from retrieved data
            clickedOffer = new ClickedOfferDetails();
            clickedOffer.setmAppid(appID);
            clickedOffer.setmClickid(clickedId);
            clickedOffer.setmReferrer(referrer);
            clickedOffer.setmClickdate(clickDate);
            clickedOffer.setmDeviceid(deviceId);

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // Returns null when no row matches or when the provider returns a null cursor.
        return clickedOffer;
    }

    /**
     * Checks if specific transaction already inserted to local DB based on it's id
     */
    public static boolean transactionExists(Context context, String transactionId) {
        Cursor cursor = context.getContentResolver().query(TopitAppContentProvider.CONTENT_URI_TRANSACTIONS,
                TopitAppContentProvider.TRANSACTIONS_PROJECTION, TransactionsTable.COLUMN_TRANSACTION_ID + "=?",
                new String[] { transactionId }, TransactionsTable.COLUMN_TIMESTAMP);

        // A null cursor is reported as "not found".
        boolean retVal = false;
        if (cursor != null) {
            retVal = cursor.getCount() > 0;
            cursor.close();
        }
        return retVal;
    }

    /**
     * Checks if specific ClickedOffer exists in local DB
     */
    public static boolean clickedOfferExists(Context context, String appId) {
        boolean retValue = false;
        try {
            // The value passed in is compared with the app id column.
            Cursor cursor = context.getContentResolver().query(TopitAppContentProvider.CONTENT_URI_CLICKED_OFFERS,
                    TopitAppContentProvider.CLICKED_OFFERS_PROJECTIOIN, ClickedOffersTable.COLUMN_APP_ID + "=?",
                    new String[] { appId }, ClickedOffersTable.COLUMN_CLICK_DATE);

            if (cursor != null) {
                retValue = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception from the provider is printed and the method returns false.
            e.printStackTrace();
        }

        return retValue;
    }
}
