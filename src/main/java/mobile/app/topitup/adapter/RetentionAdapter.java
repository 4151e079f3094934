package mobile.app.topitup.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.RetentionActivity;
import mobile.app.topitup.data.model.Retention;
import mobile.app.topitup.data.model.RetentionDay;
import mobile.app.topitup.utils.DateUtils;

/**
 * Lists the installed loyalty (retention) apps: icon, title, one box per reward day (collected
 * ones in green) and the state of the next reward. Tapping a row hands its Retention to
 * RetentionActivity.onClickedAdapter.
 */
public class RetentionAdapter extends RecyclerView.Adapter<RetentionAdapter.ViewHolder> {

    private final RetentionActivity mActivity;
    private final ArrayList<Retention> mRetentions;

    /**
     * The list is copied, so the activity can clear or replace its own list without touching the
     * rows shown here; rows change only through addItem and removeAll.
     */
    public RetentionAdapter(RetentionActivity activity, ArrayList<Retention> retentions) {
        mActivity = activity;
        mRetentions = retentions == null ? new ArrayList<Retention>() : new ArrayList<>(retentions);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mTitle;
        final TextView mCredits;
        final TextView mStatus;
        final LinearLayout mDays;

        ViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.retention_item_icon);
            mTitle = itemView.findViewById(R.id.retention_item_title);
            mCredits = itemView.findViewById(R.id.retention_item_credits);
            mStatus = itemView.findViewById(R.id.retention_item_status);
            mDays = itemView.findViewById(R.id.retention_item_days);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_retention, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mActivity.onClickedAdapter(mRetentions.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Retention retention = mRetentions.get(position);

        holder.mTitle.setText(retention.getmTitle());
        if (retention.getmLogoImage() != null) {
            holder.mIcon.setImageDrawable(retention.getmLogoImage());
        } else {
            holder.mIcon.setImageResource(R.drawable.ic_activity_credits);
        }

        int collectedCredits = 0;
        int totalCredits = 0;
        RetentionDay nextDay = null;
        holder.mDays.removeAllViews();
        ArrayList<RetentionDay> days = retention.getmReward();
        if (days != null) {
            for (RetentionDay day : days) {
                int credits = parseCredits(day.mCredits);
                totalCredits += credits;
                if (day.mConsumed) {
                    collectedCredits += credits;
                } else if (nextDay == null) {
                    nextDay = day;
                }
                holder.mDays.addView(createDayView(holder, day));
            }
        }

        holder.mCredits.setText(mActivity.getString(R.string.retention_item_credits, collectedCredits, totalCredits));

        // The server's available_at (milliseconds) is the time of the next reward; it can be
        // collected once that time has passed.
        if (nextDay == null) {
            holder.mStatus.setText(R.string.retention_item_all_collected);
        } else if (System.currentTimeMillis() >= retention.getmAvailableat()) {
            holder.mStatus.setText(mActivity.getString(R.string.retention_item_reward_available, nextDay.mCredits));
        } else {
            holder.mStatus.setText(mActivity.getString(R.string.retention_item_reward_waiting, nextDay.mCredits,
                    DateUtils.getRemainingTime(mActivity, retention.getmAvailableat())));
        }
    }

    /**
     * One box per reward day, e.g. "Day 1" over "+20"; day numbers are shown from 1.
     */
    private View createDayView(ViewHolder holder, RetentionDay day) {
        TextView dayView = new TextView(holder.itemView.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        dayView.setLayoutParams(params);
        dayView.setGravity(Gravity.CENTER);
        dayView.setText(mActivity.getString(R.string.retention_item_day, day.mDay + 1, day.mCredits));
        dayView.setTextColor(ContextCompat.getColor(mActivity,
                day.mConsumed ? R.color.wasabee_green : R.color.topitup_hint_text_color));
        return dayView;
    }

    private static int parseCredits(String credits) {
        try {
            return Integer.parseInt(credits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return mRetentions.size();
    }

    /**
     * Stable per retention: taken from its click id (its package id when there is none), so a row
     * keeps its id wherever it moves.
     */
    @Override
    public long getItemId(int position) {
        Retention retention = mRetentions.get(position);
        String key = retention.getmClickId() != null ? retention.getmClickId() : retention.getmPkgId();
        return key == null ? position : key.hashCode();
    }

    public void removeAll() {
        int count = mRetentions.size();
        mRetentions.clear();
        notifyItemRangeRemoved(0, count);
    }

    /**
     * Inserts at the position, or at the end when the position is past it.
     */
    public void addItem(int position, Retention retention) {
        int index = Math.min(Math.max(position, 0), mRetentions.size());
        mRetentions.add(index, retention);
        notifyItemInserted(index);
    }
}
