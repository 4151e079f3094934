/*
 * Lists past transactions from the app's content provider, newest first, in a ListFragment backed
 * by OfferHistoryAdapter. The adapter is created in onActivityCreated. onResume then starts or
 * restarts the cursor loader, so the list is queried again each time the page returns to the
 * foreground. onLoadFinished swaps the result into the adapter, or shows the empty-state layout
 * when no rows come back.
 */
package mobile.app.topitup.UI.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import mobile.app.topitup.R;
import mobile.app.topitup.adapter.OfferHistoryAdapter;
import mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider;

public class TopupActivityPageFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "TopupActivityPageFragment";
    private static final int LOADER_ID = 1;
    protected FragmentActivity mActivity;
    private ListView mListView;
    private OfferHistoryAdapter mOfferHistoryAdapter;
    private RelativeLayout mEmptyView;

    public TopupActivityPageFragment() {
    }

    public static TopupActivityPageFragment newInstance() {

        TopupActivityPageFragment f = new TopupActivityPageFragment();
        Bundle args = new Bundle();
        // The arguments carry only the TAG constant under the key "TAG".
        args.putString("TAG", TAG);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_topup_activity, container, false);
        mEmptyView = v.findViewById(R.id.empty_offeractivity_relative);
        // The empty-state layout starts visible and stays so until a load returns at least one
        // row.
        mEmptyView.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void onResume() {
        // restartLoader drops an existing loader's data and queries again, while initLoader would
        // reuse it; on the first resume there is no loader yet, so one is created.
        if (getLoaderManager().getLoader(LOADER_ID) != null)
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            mActivity = getActivity();
            mActivity = getActivity();
            // Built here, before onResume starts the loader, because onLoadFinished writes into
            // this adapter.
            mOfferHistoryAdapter = initAdapter();
            setListAdapter(mOfferHistoryAdapter);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Protected, so a subclass can supply a different adapter.
     */
    protected OfferHistoryAdapter initAdapter() {
        return (new OfferHistoryAdapter(getActivity()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every transaction row with the provider's projection and no selection, ordered
        // by the timestamp column descending.
        return new CursorLoader(getActivity(),
                TopitAppContentProvider.CONTENT_URI_TRANSACTIONS,
                TopitAppContentProvider.TRANSACTIONS_PROJECTION,
                null,
                null,
                "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i("onLoadFinishedData:", "" + data.getCount());

        // With zero rows the adapter gets a null cursor instead of the empty one and the empty
        // view is shown; otherwise the new cursor replaces the old one and the empty view is
        // hidden.
        if (data.getCount() == 0) {
            mOfferHistoryAdapter.swapCursor(null);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mOfferHistoryAdapter.swapCursor(data);
            mEmptyView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
