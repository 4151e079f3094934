package gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the push intents GcmBroadcastReceiver hands over, one at a time on a worker thread,
 * calling the subclass by the message type: a message, the server's notice of deleted messages,
 * or a send error. Releases the receiver's wake lock when done.
 */
public abstract class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";
    private static final String EXTRA_TOTAL_DELETED = "total_deleted";

    public GcmIntentService(String name) {
        super(name);
    }

    /**
     * An upstream message could not be sent.
     */
    protected abstract void onSendError();

    /**
     * The server deleted pending messages; total is how many.
     */
    protected abstract void onMessageDeleted(int total);

    /**
     * A push message; its data are the intent's extras.
     */
    protected abstract void onMessageReceived(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            if (extras == null || extras.isEmpty()) {
                Log.d(TAG, "Push without data ignored");
                return;
            }
            String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                onSendError();
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                onMessageDeleted(getTotalDeleted(extras));
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                onMessageReceived(intent);
            } else {
                Log.w(TAG, "Unknown message type: " + messageType);
            }
        } finally {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * The count comes as a string (or an int); 0 when absent or unreadable.
     */
    private static int getTotalDeleted(Bundle extras) {
        Object total = extras.get(EXTRA_TOTAL_DELETED);
        if (total instanceof Integer) {
            return (Integer) total;
        }
        if (total != null) {
            try {
                return Integer.parseInt(total.toString());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Unreadable " + EXTRA_TOTAL_DELETED + ": " + total);
            }
        }
        return 0;
    }
}
