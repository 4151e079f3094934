/*
 * Event carrying the result of a retention fetch: a status string such as
 * RETENTION_FETCH_SUCCEEDED or RETENTION_FETCH_FAILED, plus the retention list. Both fields are
 * set once in the constructor and only read afterwards.
 */
package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.Retention;

public class RetentionEvent {
    private String mStatus;
    private ArrayList<Retention> mRetention;
    public static final String RETENTION_FETCH_SUCCEEDED = "RetentionFetchSucceded";
    public static final String RETENTION_FETCH_FAILED = "RetentionFetchFailed";

    public RetentionEvent(String status, ArrayList<Retention> retention) {
        this.mStatus = status;
        this.mRetention = retention;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<Retention> getmRetention() {
        return mRetention;
    }
}
