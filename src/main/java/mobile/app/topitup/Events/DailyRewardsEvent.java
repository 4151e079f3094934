/*
 * Event carrying the result of a daily-rewards fetch: a status string such as
 * DAILY_REWARDS_FETCH_SUCCEEDED or DAILY_REWARDS_FETCH_FAILED, plus the reward list. Both fields
 * are set once in the constructor and only read afterwards.
 */
package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.DailyReward;

public class DailyRewardsEvent {
    private String mStatus;
    private ArrayList<DailyReward> mRewards;
    public static final String DAILY_REWARDS_FETCH_SUCCEEDED = "DailyRewardsFetchSucceded";
    public static final String DAILY_REWARDS_FETCH_FAILED = "DailyRewardsFetchFailed";

    public DailyRewardsEvent(String status, ArrayList<DailyReward> rewards) {
        this.mStatus = status;
        this.mRewards = rewards;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<DailyReward> getmRewards() {
        return mRewards;
    }
}
