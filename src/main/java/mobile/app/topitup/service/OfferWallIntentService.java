/*
 * Handles push messages delivered to this service through onMessageReceived. Each message is
 * routed by its "type" extra: it flags the transaction history for refresh, and for offer and
 * referral pushes it also adds the credits to stored counters in PreferencesManager. When the
 * stored notification setting is on, it shows a system notification. After a level counter
 * changes, the preferences are serialized to JSON. Each message ends with a MainActivityEvent on
 * the default EventBus, and every send method builds a notification that opens MainActivity, keyed
 * by the current time in seconds.
 */
package mobile.app.topitup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.greenrobot.event.EventBus;

import gcm.GcmIntentService;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.utils.JsonParser;

import org.json.JSONObject;

public class OfferWallIntentService extends gcm.GcmIntentService {

    private static final String TAG = "GcmIntentService";
    private PreferencesManager mPreferencesManager;
    private TopItUpListener mListener;
    private boolean mNotificationsEnabled;
    /**
     * Credits parsed from the latest referral or offer push. sendCreditsNotification reads this
     * field rather than taking a parameter, so it must be assigned before that call; other push
     * types leave the previous value in place.
     */
    private int mReceivedCredits = 0;

    /**
     * EventBus.getDefault returns the process-wide bus, so MainActivity subscribers registered on
     * the default bus receive what this service posts.
     */
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Reset to null at the start of each message, so a JSON built for an earlier message is never
     * posted again with a later one.
     */
    private JSONObject prefsObject = null;
    private MainActivityEvent mainActivityEvent = null;

    public OfferWallIntentService() {
        super("OfferWallIntentService");
    }

    @Override
    protected void onSendError() {
        Log.e(TAG, "ERROR: ");
    }

    @Override
    protected void onMessageDeleted(int total) {
        Log.d(TAG, "Message deleted " + total);
    }

    /**
     * Reads the extras once, runs at most one branch of the type switch, then always posts exactly
     * one event. Unknown or missing types skip every branch and post only the plain
     * "GcmPushReceived" event.
     */
    @Override
    protected void onMessageReceived(Intent intent) {
        Log.d(TAG, intent.getExtras().toString());

        Bundle extras = intent.getExtras();

        // Defaults to an empty string, which matches no case below, so a message without a "type"
        // extra falls through to the event step alone.
        String pushType = "";
        if (extras != null && extras.containsKey("type")) {
            pushType = extras.getString("type");
        }
        mPreferencesManager = PreferencesManager
                .getInstance(getApplicationContext());
        // Only a depth 1-3 push of this message carries the preferences.
        prefsObject = null;
        // Read once per message; every notification branch below checks this same value.
        mNotificationsEnabled = mPreferencesManager.isNotificationEnabled();

        String creditsText;

        switch (pushType) {
            case "referral":
            case "offer":
                String name = extras.getString("name");
                // Parsed as a base-10 int, so a "credits" extra of "50" gives 50; a non-numeric
                // value makes parseInt throw NumberFormatException.
                mReceivedCredits = Integer
                        .parseInt(intent.getExtras().getString("credits"));
                // push type facebook
                if (name.equalsIgnoreCase("facebook")) {
                    // The like notification shows the raw credits text. The stored totals below
                    // are still updated as for any other offer, so with notifications on, a
                    // facebook offer also reaches sendCreditsNotification.
                    creditsText = extras.getString("credits");
                    mPreferencesManager
                            .setShouldUpdateTransactionHistory(true);
                    if (mNotificationsEnabled)
                        sendFacebookLikeNotification(creditsText);
                }

                // Picks which of the three level counters receives the credits. For example, depth
                // "2" with 30 credits and a stored level-2 value of 100 stores 130. Depth "0" only
                // logs, and any other value matches nothing, so prefsObject stays null in both
                // cases.
                String depth = extras.getString("depth");
                switch (depth) {
                    case "1":
                        int level1credits = mPreferencesManager
                                .getMultilevelLevel1Credits();
                        mPreferencesManager
                                .setMultilevelLevel1Credits(level1credits
                                        + mReceivedCredits);
                        // The JSON is built right after the level counter is written and before
                        // the user total below is changed.
                        prefsObject = getPreferencesJson();
                        break;

                    case "2":
                        int level2credits = mPreferencesManager
                                .getMultilevelLevel2Credits();
                        mPreferencesManager
                                .setMultilevelLevel2Credits(level2credits
                                        + mReceivedCredits);
                        prefsObject = getPreferencesJson();
                        break;

                    case "3":
                        int level3credits = mPreferencesManager
                                .getMultilevelLevel3Credits();
                        mPreferencesManager
                                .setMultilevelLevel3Credits(level3credits
                                        + mReceivedCredits);
                        prefsObject = getPreferencesJson();
                        break;

                    case "0":
                        Log.i("depth", "0");
                        break;
                }

                // Runs for every referral or offer push, whatever its depth: a stored total of 200
                // plus 50 received credits stores 250.
                int credits = mPreferencesManager.getUserCredits();

                mPreferencesManager
                        .setShouldUpdateTransactionHistory(true);
                mPreferencesManager
                        .setUserCredits(credits + mReceivedCredits);

                if (mNotificationsEnabled)
                    sendCreditsNotification();
                break;

            case "topup":
                // Only the exact text "success" counts as success; any other status selects the
                // failure message.
                boolean success = extras.getString("status").equals("success");

                // The value goes through a float before becoming text, so "5" shows as "5.0" and
                // "5.50" as "5.5".
                float topupValue = Float.parseFloat(extras.getString("value"));
                creditsText = String.valueOf(topupValue);

                String currency = extras.getString("currency");
                String msisdn = extras.getString("msisdn");

                // The history flag is set whether the top-up succeeded or failed.
                PreferencesManager.getInstance(getApplicationContext()).setShouldUpdateTransactionHistory(true);
                String topupNotificationText;
                if (success) {
                    // The value text, currency and msisdn fill the success string's placeholders
                    // in that order.
                    topupNotificationText = String.format(getResources().getString(R.string.topup_notification_success), creditsText, currency, msisdn);
                } else {
                    topupNotificationText = getResources().getString(R.string.topup_notification_failure);
                }

                if (mNotificationsEnabled)
                    sendTopUpNotification(topupNotificationText);
                break;

            case "video":
                // For video, daily reward and the two facebook sharing types, the credits are only
                // displayed; no stored counter is changed here.
                creditsText = extras.getString("credits");
                PreferencesManager.getInstance(getApplicationContext()).setShouldUpdateTransactionHistory(true);
                if (mNotificationsEnabled) {
                    sendVideoNotification(creditsText);
                }
                break;
            case "daily_reward":
                creditsText = extras.getString("credits");
                PreferencesManager.getInstance(getApplicationContext()).setShouldUpdateTransactionHistory(true);
                if (mNotificationsEnabled) {
                    sendDailyRewardsNotification(creditsText);
                }
                break;

            case "facebook_referral":
                creditsText = extras.getString("credits");
                PreferencesManager.getInstance(getApplicationContext()).setShouldUpdateTransactionHistory(true);
                if (mNotificationsEnabled) {
                    sendFacebookShareNotification(creditsText);
                }
                break;
            // Shares its notification with "facebook_referral", so both types show the same text.
            case "facebook_invitation":
                creditsText = extras.getString("credits");
                PreferencesManager.getInstance(getApplicationContext()).setShouldUpdateTransactionHistory(true);
                if (mNotificationsEnabled) {
                    sendFacebookShareNotification(creditsText);
                }
                break;
        }

        // Publish the push on the bus, together with the preferences
        // when they have changed.

        if (prefsObject != null) {
            // The second argument tags the event. Subscribers can tell from it whether the JSON
            // payload is attached.
            mainActivityEvent = new MainActivityEvent(prefsObject, "GcmPushReceivedWithPreferences");

        } else {
            mainActivityEvent = new MainActivityEvent("GcmPushReceived");
        }
        mEventBus.post(mainActivityEvent);
    }



    /**
     * Builds a notification with any caller-supplied title and body, using the same tap action and
     * id scheme as the other send methods.
     */
    private void sendCustomNotification(String title, String body) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Seconds since the epoch cast to int, used both as the notification id and the
        // PendingIntent request code. Under NotificationManager.notify, two notifications posted
        // within the same second share an id, so the later one replaces the earlier.
        int notificationId = (int) (System.currentTimeMillis() / 1000);

        // FLAG_UPDATE_CURRENT reuses a matching pending intent and updates its extras instead of
        // creating a second one; tapping opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(body)
                        .setTicker(body)
                        .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * The BigTextStyle lets a long success or failure message expand in full instead of being cut
     * to one line.
     */
    private void sendTopUpNotification(String text) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        int notificationId = (int) (System.currentTimeMillis() / 1000);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(
                                RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(text)
                        .setTicker(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * The text is the stored count, a space, then a fixed resource string; for example, 50 credits
     * gives "50 " followed by that string.
     */
    private void sendCreditsNotification() {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) (System.currentTimeMillis() / 1000);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_offer_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(mReceivedCredits + " " + getResources().getString(R.string.topup_notification_text))
                .setTicker(mReceivedCredits + " " + getResources().getString(R.string.topup_notification_text))
                .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Formats the given credits text into the video-earnings string. The same formatted text is
     * used for the content, ticker and expanded view.
     */
    private void sendVideoNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) (System.currentTimeMillis() / 1000);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_video), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_video), credits))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_video), credits)))
                .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());

    }


    /**
     * Same layout as the video notification, using the invitation-earnings string with the credits
     * text.
     */
    private void sendFacebookLikeNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) (System.currentTimeMillis() / 1000);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invitation), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invitation), credits))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invitation), credits)))
                .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Used for both facebook sharing push types; it formats the credits into the invite-earnings
     * string.
     */
    private void sendFacebookShareNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) (System.currentTimeMillis() / 1000);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invite), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invite), credits))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invite), credits)))
                .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());

    }
    /**
     * Same layout as the other credit notifications, using the daily-reward string.
     */
    private void sendDailyRewardsNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = (int) (System.currentTimeMillis() / 1000);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), credits))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), credits)))
                .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Serializes the current preferences via JsonParser using the application context.
     * onMessageReceived calls it only after a level counter has been written.
     */
    private JSONObject getPreferencesJson() {
        return JsonParser.preferenceToJson(getApplicationContext());
    }
}
