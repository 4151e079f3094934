package mobile.app.topitup.UI.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.fragment.TopupActivityPageFragment;
import mobile.app.topitup.UI.fragment.TopupOfferListPageFragment;
import mobile.app.topitup.UI.fragment.TopupOfferwallAppsFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.utils.DateUtils;

import org.json.JSONObject;

/**
 * Launcher screen. An unregistered user is sent to RegistrationActivity; a registered one sees the
 * credits, the three pages (offers, offerwall apps, activity history) and the way to the top-up
 * and settings screens. Once the service is bound it asks for the credits, the history and the
 * offerwall offers; results arrive as EventBus posts.
 */
public class MainActivity extends TopitappBaseActivity implements TopItUpListener {

    private static final String TAG = "MainActivity";

    /** Options menu item opening SettingsActivity (top-up has its button in the credits header). */
    public static final int MENU_ITEM_SETTINGS = Menu.FIRST;

    /** Pages, in the order they are shown. */
    public static final int PAGE_OFFERS = 0;
    public static final int PAGE_OFFERWALL_APPS = 1;
    public static final int PAGE_ACTIVITY = 2;
    private static final int PAGE_COUNT = 3;

    /**
     * The history is asked for from the epoch on. Stored transactions are updated by their id, so
     * asking again never duplicates rows.
     */
    private static final long HISTORY_START_MILLIS = 0;

    private EventBus mEventBus = EventBus.getDefault();
    private PreferencesManager mPreferences;

    private TextView mCreditsText;
    private ViewPager mViewPager;

    /** Set while an invitation asked for by the offers page is on its way. */
    private boolean mInvitationPending = false;

    /** Preferences carried by a push, kept until the service can post them. */
    private JSONObject mPendingPreferences;

    /**
     * Push events are posted from the push service's worker thread, so they are taken on the main
     * thread here.
     */
    public void onEventMainThread(MainActivityEvent event) {
        String action = event.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case MainActivityEvent.CREDITS_UPDATED:
                showCredits();
                break;

            case MainActivityEvent.GCM_PUSH_RECEIVED:
                // The push already changed the stored credits; the server's values follow.
                showCredits();
                refreshCreditsAndHistory();
                break;

            case MainActivityEvent.GCM_PUSH_RECEIVED_WITH_PREFERENCES:
                showCredits();
                refreshCreditsAndHistory();
                mPendingPreferences = event.getJsonObject();
                postPendingPreferences();
                break;
        }
    }

    /**
     * Only invitations this screen asked for are shared; MultilevelActivity shares its own.
     */
    public void onEvent(MultilevelEvent event) {
        if (!mInvitationPending) {
            return;
        }
        String status = event.getmStatus();
        if (MultilevelEvent.INVITATION_FETCH_SUCCEDED.equals(status)) {
            mInvitationPending = false;
            shareAppInvite(event.getmMessage());
        } else if (MultilevelEvent.INVITATION_FETCH_FAILED.equals(status)) {
            mInvitationPending = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferencesManager.getInstance(this);

        // Registration opens this screen again once it is complete.
        if (!mPreferences.isUserRegistered()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        mEventBus.register(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.main_activity_action_bar_title);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.topitup_status_bar_red));
        }

        mCreditsText = findViewById(R.id.main_credits_text);
        Button topupButton = findViewById(R.id.main_topup_btn);
        topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTopup();
            }
        });

        PagerTabStrip tabStrip = findViewById(R.id.main_pager_tab_strip);
        tabStrip.setTabIndicatorColorResource(R.color.topitup_dialog_title_red);

        mViewPager = findViewById(R.id.main_view_pager);
        // All three pages stay alive, so the offerwall page is subscribed when its offers arrive
        // and the history page keeps its loader.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        mViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        showCredits();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens (top-up, pushes) may have changed the stored credits meanwhile.
        showCredits();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEventBus.isRegistered(this)) {
            mEventBus.unregister(this);
        }
    }

    @Override
    protected void onServiceInitiated() {
        if (isFinishing()) {
            return;
        }
        mService.getCredits();
        mService.getTransactionHistory(DateUtils.getJavaScriptFriendlyDateString(HISTORY_START_MILLIS));
        mService.getOfferwallApps();
        postPendingPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, R.string.activity_settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////// TopItUpListener ///////////////////////////////////////

    @Override
    public void onAdwallRefreshed() {
        if (mBound) {
            mService.getOfferwallApps();
        }
    }

    @Override
    public void onAdwallClick(String installUrl, MarketReport referrer) {
        if (mBound) {
            mService.postOfferwallApp(installUrl, referrer);
        } else {
            Log.w(TAG, "Click report not sent, service not bound: " + referrer.getClickId());
        }
    }

    @Override
    public void onfacebookGetInvitation() {
        if (mBound) {
            mInvitationPending = true;
            mService.getReferrerInvitation();
        } else {
            Log.w(TAG, "Invitation not requested, service not bound");
        }
    }

    //////////////////////////////////////// private ////////////////////////////////////////

    private void showCredits() {
        if (mCreditsText != null) {
            mCreditsText.setText(String.valueOf(mPreferences.getUserCredits()));
        }
    }

    private void openTopup() {
        startActivity(new Intent(this, TopupFinalActivity.class));
    }

    /**
     * Without a binding nothing is sent; the next binding asks for both anyway.
     */
    private void refreshCreditsAndHistory() {
        if (mBound) {
            mService.getCredits();
            mService.getTransactionHistory(DateUtils.getJavaScriptFriendlyDateString(HISTORY_START_MILLIS));
        }
    }

    private void postPendingPreferences() {
        if (mBound && mPendingPreferences != null) {
            mService.postPreferences(mPendingPreferences);
            mPendingPreferences = null;
        }
    }

    /** Shares the invitation link the way MultilevelActivity does. */
    private void shareAppInvite(String referrer) {
        MultilevelActivity.shareText(this, RequestManager.SERVER_HOSTNAME + "/referral/" + "invite_" + referrer);
    }

    /**
     * The three pages. Each fragment reaches this activity through its TopItUpListener cast.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_OFFERS:
                    return TopupOfferListPageFragment.newInstance();
                case PAGE_OFFERWALL_APPS:
                    return TopupOfferwallAppsFragment.newInstance();
                default:
                    return TopupActivityPageFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_OFFERS:
                    return getString(R.string.main_page_offers);
                case PAGE_OFFERWALL_APPS:
                    return getString(R.string.main_page_offerwall_apps);
                default:
                    return getString(R.string.main_page_activity);
            }
        }
    }
}
