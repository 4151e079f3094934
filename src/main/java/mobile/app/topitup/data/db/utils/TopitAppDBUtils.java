/*
 * Turns the row under a cursor's current position into a Transaction or a ClickedOfferDetails.
 * Neither method moves or closes the cursor, so the caller positions it first and owns closing it.
 * Each column is found by name with getColumnIndexOrThrow, so a projection that lacks a column the
 * method reads throws IllegalArgumentException.
 */
package mobile.app.topitup.data.db.utils;

import android.database.Cursor;

import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.db.tables.ClickedOffersTable;
import mobile.app.topitup.data.db.tables.TransactionsTable;
import mobile.app.topitup.data.model.Transaction;

/**
 * Various utilities in oder to manage local SqLite DB
 *
 *
 */
public class TopitAppDBUtils
{

    /**
     * Parse cursor into transaction instance
     */
    public static Transaction parseTransaction(Cursor cursor) {
	Transaction transaction = null;
	// These common fields are read for every type before the code branches on the type.
	String timestamp = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_TIMESTAMP));
	String transactionId = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_TRANSACTION_ID));
	int _id = cursor.getInt(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_ID));
	String transactionStatus = cursor.getString(cursor
		.getColumnIndexOrThrow(TransactionsTable.COLUMN_TRANSACTION_STATUS));
	String type = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_TYPE));
	// Credits is an integer column, so it is read with getInt rather than as text.
	int credits = cursor.getInt(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_CREDITS));

	// The stored type string must exactly match a Type constant name, for example "TOPUP". Any
	// other value makes valueOf throw IllegalArgumentException, and a null value throws
	// NullPointerException.
	Transaction.Type eType = Transaction.Type.valueOf(type);
	switch (eType) {
	    // Adwall rows also carry an offer name, so they use the constructor that takes it.
	    case ADWALL:
		String offerName = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_OFFER_NAME));
		transaction = new Transaction(type,
			transactionStatus, timestamp, transactionId, offerName, credits);
		break;
	    // These types use only the common fields and ignore the offer and top-up columns.
	    case ADW_TREE:
	    case FACEBOOK:
	    case FBINV:
	    case FBREF:
	    case VIDEO:
	    case DAILY:
	    case LOYALTY:
		transaction = new Transaction(type, transactionStatus,
			timestamp, transactionId, credits);
		break;
	    // Top-up rows also read value, recipient, currency, carrier and country code, and pass
	    // them to the longest constructor.
	    case TOPUP:
		String value = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_VALUE));
		String recipient = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_RECIPIENT));
		String currency = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_CURRENCY));
		String carrier = cursor.getString(cursor.getColumnIndexOrThrow(TransactionsTable.COLUMN_CARRIER));
		String countryCode = cursor.getString(cursor
			.getColumnIndexOrThrow(TransactionsTable.COLUMN_COUNTRY_CODE));
		transaction = new Transaction(type,
			transactionStatus, timestamp, transactionId, value, recipient, currency, carrier, countryCode, credits);
		break;
	    default:
		break;
	}

	// The row's _id is attached after construction because none of the Transaction constructors
	// take it.
	transaction.setColumnId(_id);
	return transaction;
    }

    /**
     * Parse cursor into ClickedOfferDetails instance
     */
    public static ClickedOfferDetails parseClickedOffers(Cursor cursor) {

	// All six clicked offer columns are read, including _id, which is set on the result after
	// construction.
	String clickedOfferId = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_CLICKED_OFFERS_ID));
	String appId = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_APP_ID));
	int _id = cursor.getInt(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_ID));
	String referrer = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_REFERRER));
	String deviceId = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_DEVICE_ID));
	String clickDate = cursor.getString(cursor.getColumnIndexOrThrow(ClickedOffersTable.COLUMN_CLICK_DATE));

	ClickedOfferDetails clickedOfferDetails = new ClickedOfferDetails(
		clickedOfferId, appId, referrer, deviceId, clickDate);

	clickedOfferDetails.setColumnId(_id);
	return clickedOfferDetails;
    }
}
