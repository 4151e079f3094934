/*
 * Shows five daily reward tiles and lets the user claim the current one. onCreate binds the views,
 * registers with the EventBus and hides the tiles, and onServiceInitiated then asks the inherited
 * mService for the rewards. The result arrives as a DailyRewardsEvent in onEvent, which maps list
 * index 0 to 4 onto the five tiles, picks a state for each (consumed, available, waiting today, or
 * future) and reveals the tiles. A tile click opens the submitted dialog, keeps the clicked layout
 * id and posts the claim; the dialog's positive button then detaches that tile's listener and
 * closes the screen.
 */
package mobile.app.topitup.UI.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import mobile.app.topitup.Events.DailyRewardsEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.dialog.DailyRewardSubmittedDialogFragment;
import mobile.app.topitup.data.model.DailyReward;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.utils.DateUtils;

/** An activity allowing user to claim his daily rewards. */
public class DailyRewardsActivity extends TopitappBaseActivity implements View.OnClickListener, OnDialogDismissListener
{
    /**
     * The default bus is registered in onCreate and unregistered in onDestroy, so onEvent is only
     * delivered between those two calls.
     */
    private EventBus        mEventBus = EventBus.getDefault();
    /**
     * The five tile containers, one per day in order; each gets this activity as click listener in
     * onCreate, and their layout ids are what setRewardPending switches on.
     */
    private RelativeLayout  mDayOneRelative, mDayTwoRelative, mDayThreeRelative, mDayFourRelative,
                            mDayFifthRelative;

    /**
     * Credit amount text of each tile, filled by initReward and recoloured when the reward is
     * consumed.
     */
    private TextView        mFirstDayText, mSecondDayText, mThirdDayText, mFourthDayText,
                            mFifthDayText;
    /**
     * Status line of each tile: consumed, available, countdown or future text.
     */
    private TextView        mFirstDayTextComment, mSecondDayTextComment, mThirdDayTextComment,
                            mFourthDayTextComment, mFifthDayTextComment;

    private ImageView       mFirstImage, mSecondImage, mThirdImage, mFourthImage, mFifthImage;

    /**
     * Rewards from the last successful fetch event, in day order.
     */
    private ArrayList<DailyReward>  mRewards;
    /**
     * Only a loop holder for onEvent; after the loop it keeps the last reward of the list.
     */
    private DailyReward reward;

    /** Layout id of the Daily reward the user clicked on */
    private int mClickedRewardLayoutId = -1;

    /** EventBus listener. Called when receiving an event*/
    public void onEvent(DailyRewardsEvent event)
    {
        // Both known statuses, and any unknown one, end at the visibility call below.
        String status = event.getmStatus();
        switch (status)
        {
            case "DailyRewardsFetchSucceded":
                mRewards = event.getmRewards();
                // Only indices 0 to 4 match a case, so entries past the fifth are skipped; with
                // fewer than five, the remaining tiles keep their layout defaults.
                for (int i=0; i < mRewards.size(); i++)
                {
                    reward = mRewards.get(i);
                    switch (i)
                    {
                        case 0:
                            initReward(reward, i, mFirstDayText);
                            break;

                        case 1:
                            initReward(reward, i, mSecondDayText);
                            break;

                        case 2:
                            initReward(reward, i, mThirdDayText);
                            break;

                        case 3:
                            initReward(reward, i, mFourthDayText);
                            break;

                        case 4:
                            initReward(reward, i, mFifthDayText);
                            break;
                    }
                }
                break;

            case "DailyRewardsFetchFailed":
                break;
        }
        // Runs on failure too, so the tiles hidden in onCreate become visible even when no reward
        // data was applied.
        toggleUIVisibility(View.VISIBLE);
    }

    /**
     * Sets the tile's state first, then its credit text. Example: not consumed, mAvailableAt one
     * hour ahead of now, so now < mAvailableAt and the tile becomes unavailable with today true
     * and a countdown to that timestamp.
     */
    private void initReward(DailyReward reward, int rewardPos, TextView textView)
    {
        if (reward.mConsumed)
            setRewardConsumed(rewardPos);

        else
        {
            //Not consumed, if we have an availableAt date, it's because it's the current day
            if (reward.mAvailableAt != DailyReward.AVAILABLE_TIMESTAMP_NOT_SET)
            {
                // Wall-clock milliseconds, compared directly with mAvailableAt as a timestamp on
                // the same scale.
                long now = System.currentTimeMillis();

                //If now >= reward.mAvailableAt : the wait is finished, user can claim this one
                if (now >= reward.mAvailableAt)
                    setRewardAvailable(rewardPos);

                //If now < reward.mAvailableAt : user has to wait
                else
                    setRewardUnavailable(rewardPos, true, reward.mAvailableAt);
            }

            //if reward.mAvailableAt == -1, it's an unavailable future reward
            else
                setRewardUnavailable(rewardPos, false, DailyReward.AVAILABLE_TIMESTAMP_NOT_SET);
        }

        // Each day has its own format string taking the credit amount; e.g. position 2 with 50
        // credits fills the third-day string with 50.
        switch (rewardPos)
        {
            case 0:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_first_day), reward.mCredits));
                break;

            case 1:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_second_day), reward.mCredits));
                break;

            case 2:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_third_day), reward.mCredits));
                break;

            case 3:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_fourth_day), reward.mCredits));
                break;

            case 4:
                textView.setText(String.format(getResources().getString(R.string.activity_dailyrewards_fifth_day), reward.mCredits));
                break;
        }
    }

    /*************************** Private UI rendering methods ****************************/

    private void renderRewardConsumed(RelativeLayout relativeLayout, TextView commentText, TextView text, ImageView imageView)
    {
        // Removing the listener means later clicks on a claimed tile do nothing, even though the
        // view stays enabled.
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.setOnClickListener(null);
        commentText.setText(getResources().getString(R.string.activity_dailyrewards_consumed));
        commentText.setTextColor(getResources().getColor(R.color.topitup_hint_text_color));
        text.setTextColor(getResources().getColor(R.color.wasabee_green));
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward_claimed));
    }

    /**
     * Only enables the tile; the click listener set in onCreate still applies unless an earlier
     * render removed it.
     */
    private void renderRewardAvailable(RelativeLayout relativeLayout, TextView commentText, ImageView imageView)
    {
        relativeLayout.setEnabled(true);
        commentText.setText(String.format(getResources().getString(R.string.activity_dailyrewards_available)));
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward));
    }

    private void renderRewardUnavailable(RelativeLayout relativeLayout, TextView commentText,
                                         ImageView imageView, boolean today, String timeleft)
    {
        // A disabled view delivers no clicks, so waiting and future tiles can't trigger a claim
        // while the listener stays attached.
        relativeLayout.setEnabled(false);
        // Future days get a fixed text; today's tile gets the countdown string inserted into its
        // format string.
        if (!today)
            commentText.setText(String.format(getResources().getString(R.string.activity_dailyrewards_unavailable)));

        else
            commentText.setText(
                String.format(getResources().getString(R.string.activity_earn_credits_daily_rewards_comment), timeleft)
            );
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icn_earn_dailyreward_future));
    }

    /**
     * Only the listener is removed, so the confirmed tile can't post a second claim; its look is
     * left unchanged.
     */
    private void renderRewardPending(RelativeLayout relativeLayout)
    {
        relativeLayout.setOnClickListener(null);
    }


    /****************************** Private UI state change methods ***************************/

    private void setRewardConsumed(int dayIndex)
    {
        // Picks the view set for day 0 to 4; any other index changes nothing, as in the other
        // index-based setters.
        switch(dayIndex)
        {
            case 0:
                renderRewardConsumed(mDayOneRelative, mFirstDayTextComment, mFirstDayText, mFirstImage);
                break;
            case 1:
                renderRewardConsumed(mDayTwoRelative, mSecondDayTextComment, mSecondDayText, mSecondImage);
                break;
            case 2:
                renderRewardConsumed(mDayThreeRelative, mThirdDayTextComment, mThirdDayText, mThirdImage);
                break;
            case 3:
                renderRewardConsumed(mDayFourRelative, mFourthDayTextComment, mFourthDayText, mFourthImage);
                break;
            case 4:
                renderRewardConsumed(mDayFifthRelative, mFifthDayTextComment, mFifthDayText, mFifthImage);
                break;
        }
    }

    private void setRewardAvailable(int dayIndex)
    {
        switch(dayIndex)
        {
            case 0:
                renderRewardAvailable(mDayOneRelative, mFirstDayTextComment, mFirstImage);
                break;

            case 1:
                renderRewardAvailable(mDayTwoRelative, mSecondDayTextComment, mSecondImage);
                break;

            case 2:
                renderRewardAvailable(mDayThreeRelative, mThirdDayTextComment, mThirdImage);
                break;

            case 3:
                renderRewardAvailable(mDayFourRelative, mFourthDayTextComment, mFourthImage);
                break;

            case 4:
                renderRewardAvailable(mDayFifthRelative, mFifthDayTextComment, mFifthImage);
                break;

        }
    }

    private void setRewardUnavailable(int dayIndex, boolean today, long nextRewardAvailableAt)
    {
        // Computed before the switch on every call, including future days where
        // AVAILABLE_TIMESTAMP_NOT_SET is passed and the text is not shown.
        String timeleft = DateUtils.getRemainingTime(this, nextRewardAvailableAt);

        switch(dayIndex)
        {
            case 0:
                renderRewardUnavailable(mDayOneRelative, mFirstDayTextComment, mFirstImage, today, timeleft);
                break;

            case 1:
                renderRewardUnavailable(mDayTwoRelative, mSecondDayTextComment, mSecondImage, today, timeleft);
                break;

            case 2:
                renderRewardUnavailable(mDayThreeRelative, mThirdDayTextComment, mThirdImage, today, timeleft);
                break;

            case 3:
                renderRewardUnavailable(mDayFourRelative, mFourthDayTextComment, mFourthImage, today ,timeleft);
                break;

            case 4:
                renderRewardUnavailable(mDayFifthRelative, mFifthDayTextComment, mFifthImage, today, timeleft);
                break;
        }
    }

    /**
     * Keyed by view id rather than index because the value comes from the clicked View in onClick.
     */
    private void setRewardPending(int layoutId)
    {
        switch (layoutId)
        {
            case R.id.day_one_relative:
                renderRewardPending(mDayOneRelative);
                break;

            case R.id.day_two_relative:
                renderRewardPending(mDayTwoRelative);
                break;

            case R.id.day_three_relative:
                renderRewardPending(mDayThreeRelative);
                break;

            case R.id.day_four_relative:
                renderRewardPending(mDayFourRelative);
                break;

            case R.id.day_five_relative:
                renderRewardPending(mDayFifthRelative);
                break;
        }
    }

    /**
     * Applies the same visibility to all five tiles at once.
     */
    private void toggleUIVisibility(int visibility)
    {
        mDayOneRelative.setVisibility(visibility);
        mDayTwoRelative.setVisibility(visibility);
        mDayThreeRelative.setVisibility(visibility);
        mDayFourRelative.setVisibility(visibility);
        mDayFifthRelative.setVisibility(visibility);
    }

    /********************************** TopitappBaseActivity implementation  *****************************************/
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find the views.
        setContentView(R.layout.activity_daily_rewards);

        // Registered before the service call is made, so the fetch result event can reach onEvent.
        mEventBus.register(this);

        mDayOneRelative = findViewById(R.id.day_one_relative);
        mDayOneRelative.setOnClickListener(this);

        mDayTwoRelative = findViewById(R.id.day_two_relative);
        mDayTwoRelative.setOnClickListener(this);

        mDayThreeRelative = findViewById(R.id.day_three_relative);
        mDayThreeRelative.setOnClickListener(this);

        mDayFourRelative = findViewById(R.id.day_four_relative);
        mDayFourRelative.setOnClickListener(this);

        mDayFifthRelative = findViewById(R.id.day_five_relative);
        mDayFifthRelative.setOnClickListener(this);

        mFirstDayText = findViewById(R.id.first_day_reward_text);
        mSecondDayText = findViewById(R.id.second_day_reward_text);
        mThirdDayText = findViewById(R.id.third_day_reward_text);
        mFourthDayText = findViewById(R.id.fourth_day_reward_text);
        mFifthDayText = findViewById(R.id.fifth_day_reward_text);

        mFirstDayTextComment = findViewById(R.id.first_day_comment_text);
        mSecondDayTextComment = findViewById(R.id.second_day_comment_text);
        mThirdDayTextComment = findViewById(R.id.third_day_comment_text);
        mFourthDayTextComment = findViewById(R.id.fourth_day_comment_text);
        mFifthDayTextComment = findViewById(R.id.fifth_day_comment_text);

        mFirstImage = findViewById(R.id.day_one_left_img);
        mSecondImage = findViewById(R.id.day_two_left_img);
        mThirdImage = findViewById(R.id.day_three_left_img);
        mFourthImage = findViewById(R.id.day_four_left_img);
        mFifthImage = findViewById(R.id.day_five_left_img);

        // Kept hidden until onEvent has applied the fetched states.
        toggleUIVisibility(View.INVISIBLE);

        //Set up actionBar
        assert(getSupportActionBar() != null);
        // Uses the support action bar with an up arrow for navigation back.
        getSupportActionBar().setTitle(R.string.activity_earn_credits_daily_rewards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Show status bar in red
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // setStatusBarColor exists only from Lollipop, and the flag is needed for the window
            // to draw the coloured status bar.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.topitup_status_bar_red));
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops the bus from keeping this destroyed activity and calling onEvent on
        // it.
        mEventBus.unregister(this);
    }

    @Override
    public void onClick(View v) {
        try
        {
            // The dialog is shown before the claim is posted; any exception from these steps is
            // only printed and the dialog stays open.
            showDialog();
            // Remembered so the dialog's positive button can detach this tile's listener.
            mClickedRewardLayoutId = v.getId();
            mService.postDailyRewards();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceInitiated() {
        //Once Service ready
        try
        {
            // The fetch waits until the service reports ready; its result comes back through
            // onEvent rather than a return value.
            mService.getDailyRewards();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showDialog()
    {
        // A new dialog instance per click, added under a fixed tag.
        DialogFragment newFragment = new DailyRewardSubmittedDialogFragment();
        newFragment.show(getSupportFragmentManager(), "DailyRewardSubmittedDialogFragment");
    }

    /***************************** OnDialogDismissListener implementation ***********************************/
    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        // -1 means no click is waiting; resetting it makes a second positive press skip the
        // pending step.
        if (mClickedRewardLayoutId != -1)
        {
            setRewardPending(mClickedRewardLayoutId);
            mClickedRewardLayoutId = -1;
        }
        
        //Which dialog
        if (dialogClass.equals(DailyRewardSubmittedDialogFragment.class))
        {
            // Confirming the submitted dialog closes the screen.
            finish();
        }
    }

    /**
     * Negative presses do nothing, and mClickedRewardLayoutId keeps its value.
     */
    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {

    }
}
