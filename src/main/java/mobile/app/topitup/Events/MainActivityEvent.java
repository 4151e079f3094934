/*
 * Event naming an action, such as a share press, a received push or updated credits. Depending on
 * which constructor built it, the event also carries a text message or a JSON object.
 */
package mobile.app.topitup.Events;

import org.json.JSONObject;

public class MainActivityEvent {
    private String mAction;
    private String mMessage;
    private JSONObject jsonObject;
    public static final String SHARE_BUTTON_PRESSED = "ShareButtonPressed";
    public static final String GCM_PUSH_RECEIVED = "GcmPushReceived";
    public static final String CREDITS_UPDATED = "CreditsUpdated";
    public static final String SUCCESS_INVITATION_RECEIVED = "SuccessInvitationReceived";
    public static final String GCM_PUSH_RECEIVED_WITH_PREFERENCES = "GcmPushReceivedWithPreferences";

    public static final String OFFFERWALL_APP_POSTED = "Offerwall_app_posted";

    public MainActivityEvent(String action) {
        this.mAction = action;
    }

    public MainActivityEvent(String action,String message) {
        this.mAction = action;
        this.mMessage = message;
    }

    /**
     * Fields that the chosen constructor does not set stay null. Here getmMessage returns null,
     * and after either of the other two constructors getJsonObject returns null.
     */
    public MainActivityEvent(JSONObject object,String action) {
        this.jsonObject = object;
        this.mAction = action;
    }

    public String getAction() {
        return mAction;
    }

    public String getmMessage() {
        return mMessage;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
