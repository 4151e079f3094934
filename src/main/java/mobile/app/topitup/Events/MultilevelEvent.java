/*
 * Event for invitation and multilevel-data fetches. It holds a status string from the four
 * constants, together with either a list of multilevel data or a message, depending on the
 * constructor used. Fields are set once and only read through the getters.
 */
package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.MultilevelData;

public class MultilevelEvent {
    private String mStatus;
    private String mMessage;
    private ArrayList<MultilevelData> mMultilevelData;
    public static final String INVITATION_FETCH_FAILED = "InvitationFetchFailed";
    public static final String INVITATION_FETCH_SUCCEDED = "InvitationFetchSucceded";
    public static final String MULTILEVEL_DATA_FETCH_SUCCEEDED = "MultilevelDataFetchSucceded";
    public static final String MULTILEVEL_DATA_FETCH_FAILED = "MultilevelDataFetchFailed";

    public MultilevelEvent(String status,ArrayList<MultilevelData> multilevelData) {
        this.mStatus = status;
        this.mMultilevelData = multilevelData;
    }

    /**
     * Arguments come as (message, status), the reverse of the list constructor's status-first
     * order. Both are String, so a swap still compiles and callers must pass the message first.
     * The data list stays null.
     */
    public MultilevelEvent(String message,String status) {
        this.mStatus = status;
        this.mMessage = message;
    }

    public String getmStatus() {
        return mStatus;
    }

    public String getmMessage() {
        return mMessage;
    }

    public ArrayList<MultilevelData> getmMultilevelData() {
        return mMultilevelData;
    }
}
