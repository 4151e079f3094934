/*
 * Fills the activity history list from a database cursor, one row per transaction. newView
 * inflates a row and caches its three child views in a ViewHolder stored as the view's tag.
 * bindView runs for both new and recycled rows: it parses the cursor's current row into a
 * Transaction, then sets the timestamp, an icon and a message. The message depends on the
 * transaction type, checked in a fixed order, and for top-ups also on the status.
 */
package mobile.app.topitup.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobile.app.topitup.R;
import mobile.app.topitup.data.db.utils.TopitAppDBUtils;
import mobile.app.topitup.data.model.Transaction;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.utils.DateUtils;
import mobile.app.topitup.utils.TopitupUtils;

public class OfferHistoryAdapter extends CursorAdapter {
    /**
     * Holds the child views so that bindView does not call findViewById on every rebind.
     */
    private static class ViewHolder {
        public TextView mEarnedCreditsText;
        public TextView mEarnedCreditsTimestampText;
        public ImageView mOfferTypeImageView;
    }
    private TopItUpListener mListener;
    private int mSelectedPosition;
    /**
     * Compared with the transaction status in bindView's switch. Because they are final and set
     * from literals, they are constants and can serve as case labels.
     */
    private final String TRANSACTION_SUCCESS = "SUCCESS";
    private final String TRANSACTION_FAILURE = "FAIL";
    private final String TRANSACTION_PENDING = "PENDING";

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Starts with no cursor, so the list is empty until a cursor is supplied. Flag 0 registers no
     * content observer and turns off automatic requery. The context must implement
     * TopItUpListener, or the cast throws.
     */
    public OfferHistoryAdapter(Context context) {
        super(context,null,0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = (TopItUpListener)context;
    }

    /**
     * Starts with the given cursor, also with flag 0.
     */
    public OfferHistoryAdapter(Context context, Cursor cursor) {
        super(context, cursor,0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // Inflated without attaching, because the list view attaches the row itself.
        View view = mInflater.inflate(R.layout.row_offer_history_item, parent, false);
        viewHolder.mOfferTypeImageView = view.findViewById(R.id.offer_type_image);
        viewHolder.mEarnedCreditsText = view.findViewById(R.id.offer_earned_credits_text);
        viewHolder.mEarnedCreditsTimestampText = view.findViewById(R.id.offer_earned_credits_timestamp_text);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The cursor is already positioned on the row being bound, and parseTransaction reads that
        // row.
        Transaction offerHistory = TopitAppDBUtils.parseTransaction(cursor);
        // The stored timestamp is converted to milliseconds before it is formatted for display.
        viewHolder.mEarnedCreditsTimestampText.setText(DateUtils.getTimestampChatHistory(TopitupUtils.getMillsFromTimeStamp(offerHistory.getTimestamp())));
        // Types are tested in this order and the first match wins. A transaction of none of these
        // types gets only its timestamp, so a recycled row keeps its previous icon and message.
        if (offerHistory.isAdWall()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_app), offerHistory.getCredits()));
        } else if (offerHistory.isTopup()) {
            // Top-ups show the recipient's raw number, and their message also depends on the
            // status. A status other than the three constants sets neither the icon nor the
            // message.
            String phoneRawNumber = TopitupUtils.getRawPhoneNumber(offerHistory.getRecipient());

            switch (offerHistory.getTransactionStatus()) {
                case TRANSACTION_SUCCESS:
                    viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_success);
                    // The success message receives the number, the value and the currency, in that
                    // order.
                    viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_topped_up),
                            phoneRawNumber,
                            offerHistory.getValue(),
                            offerHistory.getCurrency()));
                    break;
                case TRANSACTION_FAILURE:
                    viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_failure);
                    viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_topped_up_fail), phoneRawNumber));
                    break;
                case TRANSACTION_PENDING:
                    viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_pending);
                    viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_topped_up_pending), phoneRawNumber));
                    break;
            }
        } else if (offerHistory.isFacebookLike()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_invitation), offerHistory.getCredits()));
        } else if(offerHistory.isDailyRewards()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), offerHistory.getCredits()));
        } else if(offerHistory.isVideo()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_video), offerHistory.getCredits()));
        } else if(offerHistory.isLoyaltyRewards()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_loaylty_reward), offerHistory.getCredits()));
        } else if(offerHistory.isFacebookShare()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            // Facebook shares and Facebook referrers both use the same invite message.
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_invite), offerHistory.getCredits()));
        } else if(offerHistory.isFacebookReferrer()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_invite), offerHistory.getCredits()));
        } else if(offerHistory.isAdwallTree()) {
            viewHolder.mOfferTypeImageView.setImageResource(R.drawable.ic_activity_credits);
            viewHolder.mEarnedCreditsText.setText(String.format(mContext.getResources().getString(R.string.activity_page_credits_earned_from_adwalltree), offerHistory.getCredits()));
        }
    }
    

    /**
     * Stores the position and calls notifyDataSetChanged, which makes the list rebind its visible
     * rows.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

}
