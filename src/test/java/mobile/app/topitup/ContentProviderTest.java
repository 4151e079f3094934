/*
 * Exercises TopitAppContentProvider through the application's content resolver, checking the two
 * tables it serves, transactions and clicked offers, by their URIs. The first test walks a
 * transaction row through insert, query, update and delete while a content observer counts change
 * notifications, then checks which clicked offer TopitAppDBQueries.getOffer finds. The second test
 * runs batches of operations and checks that a failing batch keeps none of its rows. The third
 * expects an IllegalArgumentException for every URI or column the provider does not serve.
 */
package mobile.app.topitup;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.db.queries.TopitAppDBQueries;

import static mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider.AUTHORITY;
import static mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider.CONTENT_URI_CLICKED_OFFERS;
import static mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider.CONTENT_URI_TRANSACTIONS;
import static mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider.TRANSACTIONS_PROJECTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The data store: TopitAppContentProvider, declared in the manifest, reached through the
 * content resolver as the app reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rowsAreInsertedQueriedUpdatedAndDeleted() {
        List<Uri> changed = new ArrayList<>();
        // Passing true for descendants makes changes on single-row URIs such as row below reach
        // this observer as well as those on the table URI.
        resolver.registerContentObserver(CONTENT_URI_TRANSACTIONS, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });
        Uri inserted = resolver.insert(CONTENT_URI_TRANSACTIONS,
                transaction("tx-1", "PENDING", "2024-05-01T10:00:00.000Z"));
        resolver.insert(CONTENT_URI_TRANSACTIONS, transaction("tx-2", "SUCCESS", "2024-05-02T10:00:00.000Z"));
        // One notification per insert, so both inserts are counted.
        assertEquals(2, changed.size());
        // The inserted URI's last segment is the new row id, rebuilt onto the table URI to address
        // that one row.
        Uri row = ContentUris.withAppendedId(CONTENT_URI_TRANSACTIONS, Long.parseLong(inserted.getLastPathSegment()));

        // Sorting by timestamp DESC puts tx-2 (May 2) ahead of tx-1 (May 1), so the first row read
        // is tx-2.
        try (Cursor c = resolver.query(CONTENT_URI_TRANSACTIONS, TRANSACTIONS_PROJECTION, null, null, "timestamp DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("tx-2", c.getString(c.getColumnIndexOrThrow("transactionId")));
        }
        // On a row's URI the caller's selection is added to the row id.
        ContentValues settled = new ContentValues();
        settled.put("transactionStatus", "SUCCESS");
        // The row is still PENDING, so the FAIL selection combined with the row id matches nothing
        // and 0 rows change; the next call matches it and returns 1.
        assertEquals(0, resolver.update(row, settled, "transactionStatus=?", new String[]{"FAIL"}));
        assertEquals(1, resolver.update(row, settled, "transactionStatus=?", new String[]{"PENDING"}));
        try (Cursor c = resolver.query(row, new String[]{"transactionStatus"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("SUCCESS", c.getString(0));
        }
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // After the update both rows are SUCCESS, so a query projecting only transactionStatus
        // returns a single row.
        try (Cursor c = resolver.query(CONTENT_URI_TRANSACTIONS, new String[]{"transactionStatus"}, null, null, null)) {
            assertEquals("rows alike in the projection come once", 1, c.getCount());
        }
        // Deleting the row URI removes tx-1, which leaves tx-2 alone for the table-wide delete
        // that follows.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(1, resolver.delete(CONTENT_URI_TRANSACTIONS, null, null));
        // Two inserts, two updates and two deletes were made on the observed URIs, six calls in
        // all.
        assertEquals(6, changed.size());

        // Clicked offers: the earliest click of an app is the one found; an install removes them.
        resolver.insert(CONTENT_URI_CLICKED_OFFERS, click("c-2", "com.example.game", "2024-05-02"));
        resolver.insert(CONTENT_URI_CLICKED_OFFERS, click("c-1", "com.example.game", "2024-05-01"));
        // c-1 is inserted second but has the earlier clickDate, and it is the one returned.
        ClickedOfferDetails offer = TopitAppDBQueries.getOffer(RuntimeEnvironment.getApplication(), "com.example.game");
        assertEquals("c-1", offer.getClickId());
        assertEquals(2, resolver.delete(CONTENT_URI_CLICKED_OFFERS, "appId=?", new String[]{"com.example.game"}));
        assertNull(TopitAppDBQueries.getOffer(RuntimeEnvironment.getApplication(), "com.example.game"));
    }

    @Test
    public void batchIsAllOrNothing() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(CONTENT_URI_TRANSACTIONS)
                .withValues(transaction("tx-3", "SUCCESS", "2024-05-03T10:00:00.000Z")).build());
        batch.add(ContentProviderOperation.newInsert(CONTENT_URI_CLICKED_OFFERS)
                .withValues(click("c-3", "com.example.news", "2024-05-03")).build());
        // applyBatch returns one result per operation, here two.
        assertEquals(2, resolver.applyBatch(AUTHORITY, batch).length);
        assertEquals(1, count(CONTENT_URI_TRANSACTIONS));

        // A transaction without its time breaks the batch: nothing of it is kept.
        ContentValues noTime = transaction("tx-5", "SUCCESS", null);
        // Removing the key leaves timestamp out of the insert altogether.
        noTime.remove("timestamp");
        batch.clear();
        batch.add(ContentProviderOperation.newInsert(CONTENT_URI_TRANSACTIONS)
                .withValues(transaction("tx-4", "SUCCESS", "2024-05-04T10:00:00.000Z")).build());
        batch.add(ContentProviderOperation.newInsert(CONTENT_URI_TRANSACTIONS).withValues(noTime).build());
        try {
            resolver.applyBatch(AUTHORITY, batch);
            fail("the batch went through");
        } catch (SQLiteConstraintException expected) {
            // the NOT NULL timestamp
        }
        // Still only tx-3 from the first batch: tx-4, inserted before the failing operation, was
        // not kept.
        assertEquals(1, count(CONTENT_URI_TRANSACTIONS));

        // An update that finds fewer rows than expected rolls its batch back too.
        batch.clear();
        batch.add(ContentProviderOperation.newDelete(CONTENT_URI_CLICKED_OFFERS).build());
        batch.add(ContentProviderOperation.newUpdate(CONTENT_URI_TRANSACTIONS).withSelection("transactionId=?",
                new String[]{"tx-9"}).withValue("transactionStatus", "FAIL").withExpectedCount(1).build());
        // The update expects one row but no tx-9 exists; the call returns without throwing here.
        resolver.applyBatch(AUTHORITY, batch);
        // c-3 from the first batch is still counted, so the delete earlier in this batch did not
        // last.
        assertEquals(1, count(CONTENT_URI_CLICKED_OFFERS));
    }

    @Test
    public void unknownUriOrColumnIsRefused() {
        Uri unknown = Uri.parse("content://" + AUTHORITY + "/users");
        Uri row = ContentUris.withAppendedId(CONTENT_URI_TRANSACTIONS, 1);
        // In order: an unserved path, an unknown column, a column of the other table, an insert on
        // a row URI, then update and delete on the unserved path.
        List<Runnable> refused = List.of(
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.query(CONTENT_URI_TRANSACTIONS, new String[]{"_id", "password"}, null, null, null),
                () -> resolver.query(CONTENT_URI_CLICKED_OFFERS, new String[]{"transactionId"}, null, null, null),
                () -> resolver.insert(row, transaction("tx-6", "SUCCESS", "2024-05-06T10:00:00.000Z")),
                () -> resolver.update(unknown, new ContentValues(), null, null),
                () -> resolver.delete(unknown, null, null));
        for (int i = 0; i < refused.size(); i++) {
            try {
                refused.get(i).run();
                // fail throws AssertionError, which the catch below does not take, so an accepted
                // call ends the test.
                fail("call " + i + " was accepted");
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Unknown"));
            }
        }
    }

    /**
     * Every field but id, status and timestamp is fixed; a null timestamp is put as a null value,
     * not left out.
     */
    private static ContentValues transaction(String id, String status, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("transactionId", id);
        values.put("type", "TOPUP");
        values.put("transactionStatus", status);
        values.put("credits", 450);
        values.put("value", "5.00");
        values.put("currency", "GBP");
        values.put("recipient", "+447911123456");
        values.put("timestamp", timestamp);
        return values;
    }

    private static ContentValues click(String clickId, String appId, String date) {
        ContentValues values = new ContentValues();
        values.put("clickedId", clickId);
        values.put("appId", appId);
        // The referrer is derived from the click id, for example topitapp_c-1.
        values.put("referrer", "topitapp_" + clickId);
        values.put("deviceId", "device-1");
        values.put("clickDate", date);
        return values;
    }

    private int count(Uri uri) {
        // A null projection and selection read every row of the table.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
