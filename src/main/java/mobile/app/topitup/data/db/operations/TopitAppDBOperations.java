/*
 * Turns lists of model objects into ContentValues and writes them to the provider's tables in
 * batches through the content resolver. For transactions, the stored columns depend on the
 * record's type, and a lookup through TopitAppDBQueries decides per record whether it becomes an
 * update keyed by transactionId or an insert. The insert batch is applied before the update batch.
 * Clicked offers always become inserts, which the provider performs with conflict replacement.
 * Batch failures are printed and not rethrown to the caller.
 */
package mobile.app.topitup.data.db.operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider;
import mobile.app.topitup.data.db.queries.TopitAppDBQueries;
import mobile.app.topitup.data.model.Transaction;

public class TopitAppDBOperations {

    /**
     * Inserts new transactions and updates already stored ones using ContentProvider's batch operation.
     */
    public static void batchInsertTransactions(Context context, ArrayList<Transaction> transactions) {

        ArrayList<ContentProviderOperation> addOperations = new ArrayList<>();
        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<>();

        for(Transaction t : transactions) {

            ContentValues values = new ContentValues();
            values.put("credits", t.getCredits());
            values.put("type", t.getType());
            values.put("timestamp", t.getTimestamp());
            values.put("transactionId", t.getTransactionId());
            values.put("transactionStatus", t.getTransactionStatus());

            // valueOf throws IllegalArgumentException for a string that names no Transaction.Type
            // constant, ending the method before any batch is applied; a type matching neither
            // case below keeps only the five common columns.
            Transaction.Type type = Transaction.Type.valueOf(t.getType());
            switch (type) {
                case TOPUP:
                    values.put("value", t.getValue());
                    values.put("currency", t.getCurrency());
                    values.put("carrier", t.getCarrier());
                    values.put("countryCode", t.getCountryCode());
                    values.put("recipient", t.getRecipient());
                    break;
                case ADWALL:
                    values.put("offerName", t.getOfferName());
                    break;
            }

            // One database lookup per record; stored records are updated by transactionId, not
            // _id, so the provider takes its whole-table update path with this selection.
            if(TopitAppDBQueries.transactionExists(context, t.getTransactionId())) {
                updateOperations.add(ContentProviderOperation.newUpdate(TopitAppContentProvider.CONTENT_URI_TRANSACTIONS)
                        .withSelection("transactionId=?", new String[]{t.getTransactionId()})
                            .withValues(values).build());
                continue;
            }

            // Existence is checked only against stored rows, so two list entries with the same new
            // transactionId both become inserts.
            addOperations.add(ContentProviderOperation.newInsert(TopitAppContentProvider.CONTENT_URI_TRANSACTIONS)
                    .withValues(values).build());

        }

        // Two separate provider batches, each its own transaction: inserts commit before updates
        // run, and an exception thrown by the first call skips the second.
        try {
            context.getContentResolver().applyBatch(TopitAppContentProvider.AUTHORITY, addOperations);
            context.getContentResolver().applyBatch(TopitAppContentProvider.AUTHORITY, updateOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a list of ClickedOffers using ContentProvider's batch operation.
     */
    public static void batchInsertClickedOffers(Context context, ArrayList<ClickedOfferDetails> clickedOffers) {

        ArrayList<ContentProviderOperation> addOperations = new ArrayList<>();

        // Each offer becomes one insert with no existence check; a repeated key is settled by the
        // provider's conflict-replacing insert.
        for(ClickedOfferDetails cOffers : clickedOffers) {
            ContentValues values = new ContentValues();
            values.put("clickedId", cOffers.getClickId());
            values.put("appId", cOffers.getAppid());
            values.put("referrer", cOffers.getReferrer());
            values.put("deviceId", cOffers.getDeviceid());
            values.put("clickDate", cOffers.getClickdate());

            addOperations.add(ContentProviderOperation.newInsert(TopitAppContentProvider.CONTENT_URI_CLICKED_OFFERS)
                    .withValues(values).build());
        }

        // An empty list still reaches the provider as a batch with no operations.
        try {
            context.getContentResolver().applyBatch(TopitAppContentProvider.AUTHORITY, addOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

}
