package mobile.app.topitup.data.model;

/**
 * Represents DailyReward containing:
 * Credits - amount of credits to reward
 * Consumed - tells if already consumed (received) or not
 * Available timestamp - marks when a new reward replacing the consumed one and becomes available
 *
 *
 */
public class DailyReward {
    /**
     * Value of mAvailableAt when no availability time has been set.
     */
    public final static int AVAILABLE_TIMESTAMP_NOT_SET = -1;
    public boolean mConsumed;
    public long mAvailableAt;
    public String mCredits;

}
