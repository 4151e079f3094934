/*
 * Builds offer wall rows from the AdwallOffer items held by the ArrayAdapter base class. getView
 * either reuses a recycled row with its ViewHolder or inflates a new one. It then fills in the
 * title, description, a remaining-count line, a credits label, and either the app image or a
 * loader. A remaining count above 500 is shown as a random number from 500 to 950 rather than the
 * real count.
 */
package mobile.app.topitup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import mobile.app.topitup.R;
import mobile.app.topitup.data.model.AdwallOffer;

public class OfferwallAppAdapter extends ArrayAdapter<AdwallOffer>{

    public ArrayList<AdwallOffer> mOffer = new ArrayList<AdwallOffer>();
    private String mAppId;
    private boolean shouldReCheckAppRemainTime = true;
    private Context mContext;
    /**
     * Last value drawn by checkAppCountRemaining.
     */
    private int mRandom;

    public OfferwallAppAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public AdwallOffer getItem(int position) {
        return super.getItem(position);
    }

    /**
     * counter is -1 until getView stores the offer's parsed remaining count in it.
     */
    public static class ViewHolder {
        ImageView appImage;
        TextView appName;
        TextView appDescription;
        TextView appCountRemains;
        TextView creditsTxt;
        ProgressBar imageLoader;
        int counter = -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A new holder is made on every call, but for a recycled row it is replaced by the holder
        // stored in the row's tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_offerwall_app, parent, false);
            holder.appImage = rowView.findViewById(R.id.offer_app_image);
            holder.appName = rowView.findViewById(R.id.offer_app_name);
            holder.appDescription = rowView.findViewById(R.id.offer_app_description_text);
            holder.appCountRemains = rowView.findViewById(R.id.offer_app_count_remains);
            holder.creditsTxt = rowView.findViewById(R.id.offer_app_credits_txt);
            holder.imageLoader = rowView.findViewById(R.id.offer_app_image_loader);
            rowView.setTag(holder);
        }
        else
            holder = (ViewHolder)rowView.getTag();
        AdwallOffer adwallApp = getItem(position);
        holder.appName.setText(adwallApp.mTitle);
        holder.appDescription.setText(adwallApp.mDescription);
        //Get the app count remaining  , apply the random, then show the number
        try {
            // For example, remains "1200" shows a random count such as 731, while "120" shows 120.
            // Only a holder whose counter is still -1 gets a random count.
            if (Integer.parseInt(adwallApp.getmAppRemains()) > 500) {
                if (holder.counter == -1) {
                    holder.appCountRemains.setText(String.format(mContext.getResources().getString(R.string.activity_offerwall_apps_remains), String.valueOf(checkAppCountRemaining(adwallApp.getmAppId()))));
                }
            }
            else
                holder.appCountRemains.setText(String.format(mContext.getResources().getString(R.string.activity_offerwall_apps_remains), adwallApp.getmAppRemains()));
            holder.counter = Integer.parseInt(adwallApp.getmAppRemains());
        }
        catch (Exception ex){
            // A remains value that is null or not an integer shows 45, and so does any other
            // exception in the block.
            holder.appCountRemains.setText(String.format(mContext.getResources().getString(R.string.activity_offerwall_apps_remains), 45));
        }
        // The literal text "null" in mCredits shows 0 credits. Any other value is shown as it is,
        // followed by the credits label in upper case.
        if(!(adwallApp.mCredits.equalsIgnoreCase("null"))){
            holder.creditsTxt.setText(adwallApp.mCredits + " " + mContext.getResources().getString(R.string.topup_activity_credits_dynamic_btn).toUpperCase());
        }else{
            holder.creditsTxt.setText("0" + " " + mContext.getResources().getString(R.string.topup_activity_credits_dynamic_btn).toUpperCase());
        }

        // Without an image, the loader is shown in place of any bitmap of a recycled row.
        if (adwallApp.getImage() != null) {
            holder.appImage.setImageBitmap(adwallApp.getImage());
            holder.imageLoader.setVisibility(View.INVISIBLE);
        } else {
            holder.appImage.setImageBitmap(null);
            holder.imageLoader.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    private int checkAppCountRemaining(String appId) {
        Random rand = new Random();
        int min = 500;
        int max = 950;
        // nextInt(451) returns 0 to 450, so the result runs from 500 to 950 inclusive; for
        // example, a draw of 231 gives 731. Every call makes a new draw.
        mRandom = rand.nextInt((max - min) + 1) + min;
        return mRandom;
    }

}
