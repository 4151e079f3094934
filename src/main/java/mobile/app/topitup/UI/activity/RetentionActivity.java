/*
 * Lists retention-reward apps fetched through the bound service, showing only those whose package
 * is installed on the device. onResume registers with EventBus and, when bound, asks the service
 * for the list, and onServiceInitiated also sends that request. onEvent takes the RetentionEvent
 * reply and rebuilds the adapter. A tap reaches onClickedAdapter, which reports the click id and
 * launches the app.
 */
package mobile.app.topitup.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import mobile.app.topitup.Events.RetentionEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.adapter.RetentionAdapter;
import mobile.app.topitup.data.model.Retention;
import mobile.app.topitup.utils.TopitupUtils;

public class RetentionActivity extends TopitappBaseActivity {
    private ArrayList<Retention> mRetentions = new ArrayList<>();
    /**
     * Fetched entries whose package is not installed; its size at each step is the offset passed
     * to toAdapterPosition.
     */
    private ArrayList<Retention> mUnistalledRetentions = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RetentionAdapter mAdapter;
    private ProgressBar mProgressBar;
    private EventBus mEventBus = EventBus.getDefault();
    private ImageView mEmptyImage;
    private RelativeLayout mRetentionRelative, mEmptyRelative;

    public RetentionActivity() {
    }

    /**
     * Runs for each RetentionEvent posted between onResume and onPause; the progress bar is hidden
     * for any status, and other statuses change nothing else.
     */
    public void onEvent(RetentionEvent event) {
        String status = event.getmStatus();
        mProgressBar.setVisibility(View.GONE);
        switch (status) {
            case "RetentionFetchSucceded":

                mRetentions.clear();
                mUnistalledRetentions.clear();
                mRetentions = event.getmRetention();
                // Emptied before refilling so a repeated fetch, such as one on each resume,
                // doesn't duplicate rows.
                mAdapter.removeAll();

                if (mRetentions.size() > 0) {
                    hideEmptyView();
                }

                for (int i = 0; i < mRetentions.size(); i++) {
                    Retention data = mRetentions.get(i);

                    if (TopitupUtils.isPackageExisted(this, data.getmPkgId())) {
                        data.setmLogoImage(TopitupUtils.getPacageLauncherDrawable(this, data.getmPkgId()));
                        // Installed apps get their launcher icon and are placed past the skipped
                        // ones: for [A installed, B missing, C installed], A goes to 0 and C to 2
                        // - 1 = 1.
                        mAdapter.addItem(toAdapterPosition(i, mUnistalledRetentions.size()), data);
                    } else {
                        mUnistalledRetentions.add(data);
                    }
                }
                // Also true for an empty reply (0 == 0), so both an empty list and a list with no
                // installed app end on the empty view.
                if (mRetentions.size() == mUnistalledRetentions.size()) {
                    showEmptyView();
                }

                break;
            case "RetentionFetchFailed":
                showEmptyView();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention_rewards);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_earn_credits_loyalty_rewards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRetentionRelative = findViewById(R.id.retentino_main_relative);
        mEmptyImage = findViewById(R.id.empty_retention_image);
        mEmptyRelative = findViewById(R.id.empty_retention_relative);
        mProgressBar = findViewById(R.id.retention_progressbar);
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView = findViewById(R.id.recycler_view);
        // use a vertical linear layout manager
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // set adapter
        mAdapter = new RetentionAdapter(this, mRetentions);

        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        // greenrobot EventBus throws if the same subscriber registers twice, hence the check.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }

        // When not yet bound, the request is left to onServiceInitiated.
        if (mBound) {
            getRetention();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while paused don't reach this activity; the request made in onResume
        // refreshes the list instead.
        mEventBus.unregister(this);
    }

    private void showEmptyView() {
        // Clears the rows so none remain behind the empty view.
        mAdapter.removeAll();
        mRetentionRelative.setVisibility(View.GONE);
        mEmptyImage.setVisibility(View.VISIBLE);
        mEmptyRelative.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mRetentionRelative.setVisibility(View.VISIBLE);
        mEmptyImage.setVisibility(View.GONE);
        mEmptyRelative.setVisibility(View.GONE);
    }

    @Override
    protected void onServiceInitiated() {
        getRetention();
    }

    /**
     * Reports the click id, opens the app's launcher activity and closes this screen; if any step
     * throws, the exception is printed and the screen stays open.
     */
    public void onClickedAdapter(Retention retention) {
        try {
            mService.postRetentionApp(retention.mClickId);
            Intent launchApp = getPackageManager().getLaunchIntentForPackage(retention.getmPkgId());
            startActivity(launchApp);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param fetchedIndex index of the item in the fetched list
     * @param skippedCount number of items skipped so far because their package is not installed
     * @return new adapter item index
     */
    private Integer toAdapterPosition(Integer fetchedIndex, Integer skippedCount) {
        // Subtracting the skipped count keeps installed items contiguous in fetch order.
        Integer position = fetchedIndex - skippedCount;
        position = position > 0 ? position : 0;
        return position;
    }

    private void getRetention() {
        try {
            // The reply is handled in onEvent; if sending throws, the error is only printed and
            // the progress bar stays visible.
            mService.getRetentionApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
