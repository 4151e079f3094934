/*
 * Shows the offer wall as a list and turns a tap on an offer into a timed, reported visit to the
 * app store. Offers arrive through EventBus in onEvent, are sorted by app id and put into the
 * adapter, and onItemClick reads the same sorted list, so list positions and offers match. A tap
 * loads the offer URL in a RedirectHistoryWebView. That view calls back onMarkAppDetails to record
 * the click, then one of the three onMarketUrl methods to end it. Timing and click id are fields
 * shared by the start and the end of tracking, so only one click is followed at a time and each
 * new tap resets them.
 */
package mobile.app.topitup.UI.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.app.topitup.Events.AdwallAppsEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.dialog.OfferNotAvailableDialogFragment;
import mobile.app.topitup.adapter.OfferwallAppAdapter;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.data.db.operations.TopitAppDBOperations;
import mobile.app.topitup.data.model.AdwallOffer;
import mobile.app.topitup.listener.RedirectHistoryWebViewListener;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.utils.DateUtils;
import mobile.app.topitup.utils.WasabeeMixPanel;
import mobile.app.topitup.view.RedirectHistoryWebView;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The host activity must implement TopItUpListener, because onActivityCreated casts the activity
 * to it and any other host fails there with a ClassCastException.
 */
@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public class TopupOfferwallAppsFragment extends ListFragment implements AdapterView.OnItemClickListener, RedirectHistoryWebViewListener {

    private static final String TAG = TopupOfferwallAppsFragment.class.getSimpleName();
    /**
     * Default bus: the fragment registers in onResume and unregisters in onDetach, so fetch events
     * reach onEvent between those two calls.
     */
    private EventBus mEventBus = EventBus.getDefault();
    private OfferwallAppAdapter mOfferwallAppsAdapter;
    /**
     * Last fetched offers, sorted in place by sortOffers. onItemClick indexes this list by row
     * position, so it must keep the same items in the same order as the adapter.
     */
    private ArrayList<AdwallOffer> mOfferApps;
    private RelativeLayout mEmptyView;
    private RedirectHistoryWebView mRedirectHistoryWebView;
    private ImageView mEmptyImageView;
    private ProgressDialog mProgressDialog;
    private TopItUpListener mTopItUpListener;
    /**
     * Set by StartClickTracking on each tap. ClickIdClicked is filled by onMarkAppDetails if that
     * callback arrives before the click ends, and stays empty otherwise.
     */
    private String OfferURLClicked;
    private String ClickIdClicked = "";
    /**
     * Wall-clock times of the tap and of the end of the click; their difference is the load time
     * in the report.
     */
    long StartTimeinMillis = 0, EndTimeinMillis = 0;

    public TopupOfferwallAppsFragment() {
    }

    /**
     * The arguments carry the class's simple name under the key TAG.
     */
    public static TopupOfferwallAppsFragment newInstance() {
        TopupOfferwallAppsFragment fragment = new TopupOfferwallAppsFragment();
        Bundle b = new Bundle();
        b.putString("TAG", TAG);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Receives fetch results posted on the default EventBus; any status other than the two handled
     * here is ignored.
     */
    public void onEvent(AdwallAppsEvent event) {
        String status = event.getmStatus();

        switch (status) {
            case "OfferwallFetchSucceded": {
                // Clearing first makes a repeated fetch replace the rows rather than append to
                // them.
                mOfferwallAppsAdapter.clear();
                Log.i("success", "");
                hideEmptyView();

                mOfferApps = event.getmOffers();

                WasabeeMixPanel.TrackDataPoint(getActivity(), WasabeeMixPanel.TrackTypes.TrackFunnel, "Offerwall fetch succeeded", "");
                // An empty result shows the empty view, whose image lets the user ask for a
                // refresh; the addAll below then adds nothing.
                if (mOfferApps.size() == 0) {
                    showEmptyView();
                } else {
                    // Sorting must come before addAll so that the adapter and mOfferApps share one
                    // order.
                    sortOffers();
                    hideEmptyView();
                    for (AdwallOffer offer : mOfferApps) {
                        // Each offer is given the adapter; until an offer has a bitmap, its row
                        // shows a loader instead.
                        offer.loadImage(mOfferwallAppsAdapter);
                    }

                }
                mOfferwallAppsAdapter.addAll(mOfferApps);
                mOfferwallAppsAdapter.notifyDataSetChanged();
            }
            break;
            // A failed fetch only hides the empty view and leaves any rows already in the adapter
            // as they are.
            case "OfferwallFetchFailed": {
                Log.i("failure", "");
                hideEmptyView();
            }
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that it exists before onResume reads it and before the list view
        // is bound to it.
        mOfferwallAppsAdapter = new OfferwallAppAdapter(getActivity(), android.R.id.list);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views found there are ready; the web view reports back
        // to this fragment through RedirectHistoryWebViewListener.
        mTopItUpListener = (TopItUpListener) getActivity();
        mEmptyImageView.setOnClickListener(setupRefreshOfferwallClickListener());
        getListView().setAdapter(mOfferwallAppsAdapter);
        getListView().setOnItemClickListener(this);
        mRedirectHistoryWebView.init(this);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please wait..");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topup_apps, container, false);
        mEmptyView = view.findViewById(R.id.empty_offerapps_relative);
        mRedirectHistoryWebView = view.findViewById(R.id.topup_apps_redirectsHistoryWebview);
        mEmptyImageView = view.findViewById(R.id.activity_offerwall_apps_empty_image);
        return view;
    }

    @Override
    public void onResume() {
        // The empty view follows the adapter's contents on each resume, for example when returning
        // with offers already loaded.
        if (mOfferwallAppsAdapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
        mOfferwallAppsAdapter.notifyDataSetChanged();
        // greenrobot EventBus throws if a subscriber registers twice, so registration is checked
        // first.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the register call in onResume; the progress dialog is also dismissed here.
        mEventBus.unregister(this);
        mProgressDialog.dismiss();
    }

    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // The position indexes mOfferApps directly, which is in the adapter's order. Any
            // exception ends the tap without a message.
            AdwallOffer appItem = mOfferApps.get(position);
            Map<String, String> extraHeaders = new HashMap<>();
            // The stored auth token is sent as a Bearer header on the request to the offer URL.
            extraHeaders.put("Authorization", "Bearer " + PreferencesManager.getInstance(getActivity()).getAuthToken());

            mRedirectHistoryWebView.clearData();
            mRedirectHistoryWebView.loadUrl(appItem.getmObjectiveUrl(), extraHeaders);
            // Timing starts once loading begins; the progress dialog stays up until one of the
            // onMarketUrl callbacks hides it.
            StartClickTracking(appItem.getmObjectiveUrl());
            mProgressDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Resetting the click id keeps a report from carrying the id of an earlier click.
     */
    private void StartClickTracking(String clickUrl) {
        OfferURLClicked = clickUrl;
        ClickIdClicked = "";
        StartTimeinMillis = System.currentTimeMillis();
    }

    private void StopClickTracking(String marketURL, boolean wasValid) {
        EndTimeinMillis = System.currentTimeMillis();
        // Only a click that reached the store with a referrer is reported, with the click id
        // onMarkAppDetails received for it.
        if (wasValid) {
            MarketReport report = new MarketReport();
            report.setValidURL(true);
            report.setClickId(ClickIdClicked);
            report.setMarketURL(marketURL);
            // For example, a tap at 1000 ms and a store redirect at 3500 ms give a total time of
            // 2500 ms.
            report.setTotalTime(EndTimeinMillis - StartTimeinMillis);
            // The report goes to the host activity, tagged with
            // RequestManager.PUSH_OFFERWALL_APPS.
            mTopItUpListener.onAdwallClick(RequestManager.PUSH_OFFERWALL_APPS, report);
        }
    }

    @Override
    public void onMarketUrlLoaded(String marketUrl) {

        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            // Without a store app, the store's web page for the same app opens.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    marketUrl.replaceFirst("^market://", "https://play.google.com/store/apps/"))));
        }
        // Loading stops and the dialog from onItemClick is hidden before reporting; this is the
        // only path that reports the click as valid.
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();
        StopClickTracking(marketUrl, true);
    }

    @Override
    public void onMarketUrlWithoutReferrer(String marketUrl) {
        // A store link without a referrer ends the click like an error: the user sees the
        // offer-not-available dialog, and no report is sent because StopClickTracking reports only
        // valid clicks.
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();
        showOfferNotAvailableDialog();
        StopClickTracking(marketUrl, false);
    }

    @Override
    public void onMarketUrlError(String marketUrl) {
        // Same ending as onMarketUrlWithoutReferrer, here for a redirect chain that failed.
        mRedirectHistoryWebView.StopWebViewLoading();
        mProgressDialog.hide();
        showOfferNotAvailableDialog();
        StopClickTracking(marketUrl, false);
    }

    @Override
    public void onMarkAppDetails(String packageID, String referrer, String clickId) {
        // Stores one click record in the database and keeps its click id for the report sent when
        // the store URL loads.
        ClickedOfferDetails offer = new ClickedOfferDetails();
        offer.setmAppid(packageID);
        offer.setmClickid(clickId);
        // Kept so that StopClickTracking can put it into the MarketReport.
        ClickIdClicked = clickId;
        offer.setmReferrer(referrer);
        offer.setmDeviceid(PreferencesManager.getInstance(getActivity()).getUserDeviceId());
        offer.setmClickdate(DateUtils.getJavaScriptFriendlyDateString());

        ArrayList<ClickedOfferDetails> details = new ArrayList<ClickedOfferDetails>();
        details.add(offer);

        // The batch insert takes a list, so the single record is wrapped in a one-element list.
        TopitAppDBOperations.batchInsertClickedOffers(getActivity(), details);
    }

    /**
     * Sends a MarketReport as a form POST to the given server URL; the arguments passed to execute
     * are ignored and the result is always null.
     */
    public class PostData extends AsyncTask<String, Void, String> {

        String mServer;
        MarketReport mReport;

        public PostData(String serverUrl, MarketReport report) {
            mServer = serverUrl;
            mReport = report;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(mServer);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The form fields are clickID, marketURL and loadtime, the last being the report's
                // total time as decimal text.
                nameValuePairs.add(new BasicNameValuePair("clickID", mReport.getClickId()));
                nameValuePairs.add(new BasicNameValuePair("marketURL", mReport.getMarketURL()));
                nameValuePairs.add(new BasicNameValuePair("loadtime", String.valueOf(mReport.getTotalTime())));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                try {
                    httpClient.execute(post);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                // A network failure is only logged and is not retried.
                Log.i("HTTP Failed", e.toString());
            }
            return null;
        }
    }

    /**
     * Show Offer Not Available Dialog
     */
    private void showOfferNotAvailableDialog() {
        // Any earlier dialog with the same tag is removed in the same transaction, so only one is
        // shown; the back-stack entry lets Back remove the dialog. Any exception, for example with
        // no activity, ends the call silently.
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            OfferNotAvailableDialogFragment offerNotAvailableDialog = new OfferNotAvailableDialogFragment();
            offerNotAvailableDialog.show(ft, "OfferNotAvailableDialog");
        } catch (Exception ex) {

        }
    }

    /**
     * Sorts by mAppId in ascending String order. For example, "a1" comes before "b2", and "B"
     * comes before "a" because upper case sorts first.
     */
    private void sortOffers() {
        Collections.sort(mOfferApps, new Comparator<AdwallOffer>() {
            public int compare(AdwallOffer first,
                               AdwallOffer second) {
                return first.mAppId.compareTo(second.mAppId);
            }
        });
    }

    private View.OnClickListener setupRefreshOfferwallClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty image asks the host activity to refresh the offer wall.
                mTopItUpListener.onAdwallRefreshed();
            }
        };
    }

}
