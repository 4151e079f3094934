/*
 * Presents the earn-credits offers and wires a click handler to each. Daily rewards, loyalty
 * rewards and multilevel open their own activities, the Facebook invite hands off to the hosting
 * TopItUpListener, and the videos entry plays a rewarded video. Video clicks rotate through
 * AdColony, Vungle and AppLovin: mNextVideo names the next source and advances after every click,
 * whether or not an ad was shown. Views are looked up in onViewCreated, which runs before onResume
 * resets the Facebook progress indicator. The AppLovin ad is created and preloaded in
 * onActivityCreated.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.facebook.FacebookSdk;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.vungle.publisher.VunglePub;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.DailyRewardsActivity;
import mobile.app.topitup.UI.activity.MultilevelActivity;
import mobile.app.topitup.UI.activity.RetentionActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.TopItUpListener;

public class TopupOfferListPageFragment extends Fragment implements AppLovinAdDisplayListener,
        AdColonyAdAvailabilityListener , AdColonyAdListener {

    //Log identifier
    private static final String TAG = "TopupOfferListPageFragment";

    /**
     * Applovin Incentivized Ad
     */
    private AppLovinIncentivizedInterstitial myIncent;

    /**
     * TopItUpListener interface
     */
    private TopItUpListener mTopitUpListener;
    /**
     * Vungle publisher instance
     */
    private VunglePub mVunglePub;
    /**
     * Next video source to be shown after playing
     */
    private String mNextVideo;
    //Credits shown for each offer
    private String mDailyCredits = "50";
    /**
     * Each credit value is a string substituted into its offer's description format in
     * onViewCreated.
     */
    private String mFbCredits = "50";
    private String mVideosCredits = "5";
    private TextView mDailyTextView;
    private TextView mFbTextView;
    private TextView mVideosTextView;
    private RelativeLayout mDailyRewardsRelative;
    private RelativeLayout mVideosRelative;
    private RelativeLayout mRetentionRewardsRelative;
    private RelativeLayout mShareFacebookRelative;
    private RelativeLayout mMultilevelRelative;
    private ProgressBar mProgressBar;
    private ImageView mCoinsImage;

    // Constructor
    public TopupOfferListPageFragment() {
        // Fetched in the constructor, so the Vungle instance is in place before any video click.
        mVunglePub = VunglePub.getInstance();
    }

    public static TopupOfferListPageFragment newInstance() {

        TopupOfferListPageFragment f = new TopupOfferListPageFragment();
        Bundle args = new Bundle();
        // The arguments hold only the TAG constant under the key "TAG".
        args.putString("TAG", TAG);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The second assignment below replaces this one, so the first video click uses Vungle,
        // then AppLovin, then AdColony.
        mNextVideo = NextVideo.ADCOLONY.name();
        // The host must implement TopItUpListener; the Facebook invite click calls it.
        mTopitUpListener = (TopItUpListener) getActivity();
        mNextVideo = NextVideo.VUNGLE.name();

        myIncent = AppLovinIncentivizedInterstitial.create(getActivity());
        // The AppLovin ad is tagged with the device id from preferences and preloaded with no load
        // listener, so readiness is checked only later, through isAdReadyToDisplay.
        myIncent.setUserIdentifier(PreferencesManager.getInstance(getActivity()).getUserDeviceId());
        myIncent.preload(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        // Undoes what the Facebook invite click does, showing the coins and hiding the progress
        // bar; these views are set in onViewCreated, which runs before any resume.
        mCoinsImage.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topup_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDailyRewardsRelative = view.findViewById(R.id.earn_credits_daily_rewards_layout);
        mDailyRewardsRelative.setOnClickListener(setupDailyRewardsOnClickListener());
        mVideosRelative = view.findViewById(R.id.earn_credits_videos_layout);
        mVideosRelative.setOnClickListener(setupVideosOnClickListener());
        mRetentionRewardsRelative = view.findViewById(R.id.earn_credits_loyalty_rewards_layout);
        mRetentionRewardsRelative.setOnClickListener(setupRetentionRewardOnClickListener());
        mShareFacebookRelative = view.findViewById(R.id.earn_credits_fb_invite_layout);
        mShareFacebookRelative.setOnClickListener(setupShareButtonOnClickListener());
        mMultilevelRelative = view.findViewById(R.id.earn_credits_multilevel_layout);
        mMultilevelRelative.setOnClickListener(setupMultilevelOnClickListener());
        //Setting text for each offer
        mDailyTextView = view.findViewById(R.id.earn_daily_description);
        // String.format places each credit value into its description resource, for example "50"
        // for daily rewards.
        mDailyTextView.setText(String.format(getResources().getString(R.string.activity_earn_credit_dailyrewards_description),mDailyCredits));
        mFbTextView = view.findViewById(R.id.earn_fb_description);
        mFbTextView.setText(String.format(getResources().getString(R.string.activity_earn_credits_facebook_invitation_description),mFbCredits));
        mVideosTextView = view.findViewById(R.id.earn_videos_description);
        mVideosTextView.setText(String.format(getResources().getString(R.string.activity_earn_credit_video_description),mVideosCredits));
        //Coins facebook
        mProgressBar = view.findViewById(R.id.facebook_progressbar);
        mCoinsImage = view.findViewById(R.id.img_fb_invite_right);
        //Initialize Facebook
        FacebookSdk.sdkInitialize(getActivity());



    }


    private View.OnClickListener setupVideosOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // valueOf turns the stored name back into the enum; a name outside NextVideo would
                // throw IllegalArgumentException.
                switch (NextVideo.valueOf(mNextVideo)) {
                    case ADCOLONY:
                        // The AdColony ad reports back to this fragment, and its
                        // onAdColonyAdAttemptFinished shows a toast when there is no fill.
                        new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID").withListener(TopupOfferListPageFragment.this).show();
                        switchNextVideoSource();
                        break;

                    case VUNGLE:
                        // Every branch calls switchNextVideoSource even when no ad was ready, so a
                        // click on an unready Vungle ad still moves the next click to AppLovin.
                        if (mVunglePub.isAdPlayable()) {
                            mVunglePub.playAd();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
                        }
                        switchNextVideoSource();
                        break;
                    case APPLOVIN:
                        if ( myIncent.isAdReadyToDisplay() ) {
                            // This fragment, an AppLovinAdDisplayListener, is passed as the last
                            // argument; the two arguments before it are null.
                            myIncent.show(getActivity(), null, null, TopupOfferListPageFragment.this);
                        } else {
                            // All three sources reuse the vungle_ad_unavailable message when no ad
                            // can be shown.
                            Toast.makeText(getActivity(), getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
                        }
                        switchNextVideoSource();
                        break;

                }
            }
        };
    }




    /**
     * Click listener for retention reward
     *
     * @return onOfferClickListener
     */
    private View.OnClickListener setupRetentionRewardOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three activity offers starts its screen with a plain explicit intent
                // that carries no extras.
                Intent retentionIntent = new Intent(getActivity(), RetentionActivity.class);
                startActivity(retentionIntent);
            }
        };
    }

    /**
     * Click listener for daily rewards offer.
     *
     * @return onOfferClickListener
     */
    private View.OnClickListener setupDailyRewardsOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dailyRewardsIntent = new Intent(getActivity(), DailyRewardsActivity.class);
                startActivity(dailyRewardsIntent);
            }
        };
    }

    /**
     * Click listener for multilevel activity launch.
     *
     * @return onOfferClickListener
     */
    private View.OnClickListener setupMultilevelOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent multilevelIntent = new Intent(getActivity(), MultilevelActivity.class);
                startActivity(multilevelIntent);
            }
        };
    }
    /**
     * OnClickListener for inviting friends by sharing on facebook
     * @return OnClickListener
     */
    private View.OnClickListener setupShareButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the coin icon for a progress bar while the host handles the invite;
                // onResume swaps them back.
                mCoinsImage.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mTopitUpListener.onfacebookGetInvitation();
            }
        };
    }

    /**
     * Switches source from which the next video will be displayed
     */
    private void switchNextVideoSource() {
        // Cycles ADCOLONY to VUNGLE to APPLOVIN and back to ADCOLONY, so starting from VUNGLE,
        // three clicks bring it back to VUNGLE.
        switch (NextVideo.valueOf(mNextVideo)) {
            case ADCOLONY:
                mNextVideo = NextVideo.VUNGLE.name();
                break;
            case VUNGLE:
                mNextVideo = NextVideo.APPLOVIN.name();
                break;
            case APPLOVIN:
                mNextVideo = NextVideo.ADCOLONY.name();
            break;

        }
        Log.d("Video Source:", mNextVideo);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {

    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {

    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {

    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
        // noFill means the attempt ended without an ad to show, so the user is told that no video
        // is available.
        if (adColonyAd.noFill()){
            Toast.makeText(getActivity(), getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {

    }

    /**
     * The rotation order comes from switchNextVideoSource, not from the order of these constants.
     */
    private static enum NextVideo {
        ADCOLONY,
        VUNGLE,
        APPLOVIN,
    }
}
