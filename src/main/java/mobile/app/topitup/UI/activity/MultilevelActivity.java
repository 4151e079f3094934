/*
 * Shows the user's three-level referral network and lets them share an invite link. Each level
 * appears as a grid of identical person icons, with text for its people and credits, and the
 * screen also shows network totals. Counts and credits come from PreferencesManager and are drawn
 * by initLevelsFromPreferences. onServiceInitiated sends the level-data request, and
 * MultilevelEvent posts on the default EventBus reach onEvent. Tapping the invite button shows a
 * spinner and requests a referrer; a success event builds the link and opens a share chooser
 * through shareText.
 */
package mobile.app.topitup.UI.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.MultilevelData;
import mobile.app.topitup.listener.TopItUpListener;

public class MultilevelActivity extends TopitappBaseActivity {

    private static final String TAG = "MultilevelActivity";

    /**
     * EventBus calls this for each posted MultilevelEvent while the activity is registered. The
     * event's data list replaces dataArrayList before the status is checked, whatever the status
     * is. On fetch success, list index i is drawn as level i+1, so an entry past index 2 matches
     * no case in renderLevels. Status strings must match exactly, and an unknown status takes no
     * branch.
     */
    public void onEvent(MultilevelEvent event) {

        String status = event.getmStatus();
        dataArrayList = event.getmMultilevelData();
        switch (status) {

            case "MultilevelDataFetchSucceded" :
                Log.i(TAG, "MULTILEVEL_DATA_FETCH_SUCCEEDED");

                for (int i = 0; i < dataArrayList.size(); i++) {

                    MultilevelData data = dataArrayList.get(i);
                    renderLevels(i + 1, data.getPersons());
                }
                break;

            case "MultilevelDataFetchFailed":
                Log.i(TAG, "MULTILEVEL_DATA_FETCH_FAILED");
                break;

            case "InvitationFetchSucceded":
                shareAppInvite(event.getmMessage());
                break;

            case "InvitationFetchFailed":
                // Only the failed-invitation branch hides the spinner here; on success,
                // shareInvitationUrl hides it.
                hideProgressBar();
                break;
        }
        // Runs for every status and replaces each grid's adapter with one sized from the stored
        // people counts. It also recomputes the totals.
        initLevelsFromPreferences();
    }

    TextView multilevelDescription;
    TextView level1PeopleCreditsText;
    TextView level2PeopleCreditsText;
    TextView level3PeopleCreditsText;

    GridView gridViewLevel1;
    GridView gridViewLevel2;
    GridView gridViewLevel3;
    ImageView emptyImageLevel1;
    ImageView emptyImageLevel2;
    ImageView emptyImageLevel3;
    RelativeLayout mInvitationRelativeButton;

    ImageView inviteImage;
    TextView peopleOnNetwork;
    TextView creditsFromNetwork;

    private EventBus mEventBus = EventBus.getDefault();

    private ProgressBar mProgressBar;

    private ArrayList<MultilevelData> dataArrayList;
    private PreferencesManager mPreferences;
    private TopItUpListener mTopitAppListener;

    /**
     * These fill the description's format string in level order; all three are fixed at 10%.
     */
    private String mPercentageLevel1 = "10%";
    private String mPercentageLevel2 = "10%";
    private String mPercentageLevel3 = "10%";

    /**
     * Credits are read from preferences only in onCreate. initLevelsFromPreferences sums these
     * fields without reloading them, while it re-reads the people counts on every call.
     */
    private int level1Credits = 0;
    private int level2Credits = 0;
    private int level3Credits = 0;
    private int totalPeople = 0;
    private int totalCredits = 0;


    /**
     * Starts empty so the field is non-null before any event arrives.
     */
    public MultilevelActivity() {

        super();
        dataArrayList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multilevel);
        // Pairs with unregister in onDestroy; until then the bus holds a reference to this
        // activity and delivers events to onEvent.
        mEventBus.register(this);
        mPreferences = PreferencesManager.getInstance(this);

        //set layout views
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_earn_credits_multilevel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        multilevelDescription   = findViewById(R.id.multilevel_large_description);
        multilevelDescription.setText(String.format(getResources()
                .getString(R.string.activity_multilevel_large_description),
                mPercentageLevel1, mPercentageLevel2, mPercentageLevel3));

        mInvitationRelativeButton   = findViewById(R.id.topup_proceeded_relative);
        mInvitationRelativeButton.setOnClickListener(setupInvitationOnClickListener());

        peopleOnNetwork             = findViewById(R.id.multilevel_network_people_counter);
        creditsFromNetwork          = findViewById(R.id.multilevel_total_credits);
        mProgressBar                = findViewById(R.id.multilevel_progressbar);
        inviteImage                 = findViewById(R.id.multilevel_invite_icon);

        level1PeopleCreditsText     = findViewById(R.id.multilevel_level_1_person_credits);
        level2PeopleCreditsText     = findViewById(R.id.multilevel_level_2_person_credits);
        level3PeopleCreditsText     = findViewById(R.id.multilevel_level_3_person_credits);
        emptyImageLevel1            = findViewById(R.id.multilevel_no_persons_level1);
        emptyImageLevel2            = findViewById(R.id.multilevel_no_persons_level2);
        emptyImageLevel3            = findViewById(R.id.multilevel_no_persons_level3);

        gridViewLevel1              = findViewById(R.id.multilevel_level1_gridview);
        gridViewLevel2              = findViewById(R.id.multilevel_level2_gridview);
        gridViewLevel3              = findViewById(R.id.multilevel_level3_gridview);

        // Loaded before initLevelsFromPreferences so the first totals include them; for example,
        // stored credits 5, 2 and 0 show 7.
        level1Credits = mPreferences.getMultilevelLevel1Credits();
        level2Credits = mPreferences.getMultilevelLevel2Credits();
        level3Credits = mPreferences.getMultilevelLevel3Credits();

        initLevelsFromPreferences();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        mEventBus.unregister(this);
    }

    /**
     * Sets one level's people-and-credits text and resizes its grid. The credits shown are read
     * straight from preferences, not from the level fields. A level outside 1 to 3 changes
     * nothing.
     */
    private void renderLevels(int level, int persons) {

        String people = String.valueOf(persons);
        switch (level) {

            case 1:
                level1PeopleCreditsText.setText(String.format(getResources()
                        .getString(R.string.activity_multilevel_people_credits),
                        people, mPreferences.getMultilevelLevel1Credits()));
                updateGridViews(gridViewLevel1, persons);
                break;
            case 2:
                level2PeopleCreditsText.setText(String.format(getResources()
                        .getString(R.string.activity_multilevel_people_credits),
                        people, mPreferences.getMultilevelLevel2Credits()));
                updateGridViews(gridViewLevel2, persons);
                break;
            case 3:
                level3PeopleCreditsText.setText(String.format(getResources()
                        .getString(R.string.activity_multilevel_people_credits),
                        people, mPreferences.getMultilevelLevel3Credits()));
                updateGridViews(gridViewLevel3, persons);
                break;
        }
    }

    /**
     * Requires the grid to already hold an ImageAdapter; initLevelsFromPreferences sets one up
     * from onCreate onward.
     */
    private void updateGridViews(GridView view, int persons) {

        ImageAdapter imgAdapter = (ImageAdapter) view.getAdapter();
        imgAdapter.updateResults(persons);
    }

    /**
     * Gives each grid a new adapter sized from the stored people counts, then shows the sums. For
     * example, people 3, 1 and 0 with credits 5, 2 and 0 show 4 people and 7 credits. The
     * empty-level images are only hidden, for counts above zero; this method never makes them
     * visible.
     */
    private void initLevelsFromPreferences() {

        int people1 = mPreferences.getMultilevelLevel1People();
        int people2 = mPreferences.getMultilevelLevel2People();
        int people3 = mPreferences.getMultilevelLevel3People();

        gridViewLevel1.setAdapter(new ImageAdapter(this, people1));
        gridViewLevel2.setAdapter(new ImageAdapter(this, people2));
        gridViewLevel3.setAdapter(new ImageAdapter(this, people3));

        totalPeople = people1 + people2 + people3;
        totalCredits = level1Credits + level2Credits + level3Credits;
        creditsFromNetwork.setText(String.valueOf(totalCredits));
        peopleOnNetwork.setText(String.valueOf(totalPeople));

        if (people1 > 0) {
            emptyImageLevel1.setVisibility(View.INVISIBLE);
        }
        if (people2 > 0) {
            emptyImageLevel2.setVisibility(View.INVISIBLE);
        }
        if (people3 > 0) {
            emptyImageLevel3.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener setupInvitationOnClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner replaces the invite icon until an invitation event hides it again,
                // or until the request throws.
                showProgressBar();
                getInvitationReferrer();
            }
        };
    }


    /**
     * Asks the service for a referrer, and the answer arrives in onEvent with an invitation
     * status. An exception thrown by the call restores the invite icon, so the spinner does not
     * stay on.
     */
    private void getInvitationReferrer() {

        try {
            mService.getReferrerInvitation();
        }
        catch (Exception e){
            e.printStackTrace();
            hideProgressBar();
        }
    }

    /**
     * The spinner and the invite icon share one spot, so this method and hideProgressBar always
     * switch both, in opposite directions.
     */
    private void showProgressBar() {

        mProgressBar.setVisibility(View.VISIBLE);
        inviteImage.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {

        mProgressBar.setVisibility(View.INVISIBLE);
        inviteImage.setVisibility(View.VISIBLE);
    }


    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private void shareAppInvite(String referrer) {

        // The referrer is appended after an invite_ prefix, so referrer abc gives a link ending in
        // invite_abc.
        String url = "http://backend.example/referral/"
                + "invite_" + referrer;
        shareInvitationUrl(url);
    }

    /**
     * The spinner is hidden before the chooser opens, so the icon is back when the user returns.
     */
    private void shareInvitationUrl(String url) {
        hideProgressBar();
        shareText(this, url);
    }

    /**
     * Builds a chooser of plain-text ACTION_SEND targets, leaving out packages in
     * R.array.packages. If no target remains, nothing is started. The main screen shares with it too.
     */
    static void shareText(Activity activity, String url) {
        List<Intent> targetShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        @SuppressWarnings("deprecation")
        List<ResolveInfo> resInfos =  activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        if(!resInfos.isEmpty()){
            System.out.println("Have package");
            for(ResolveInfo resInfo : resInfos){
                String packageName = resInfo.activityInfo.packageName;
                Log.i("Package Name", packageName);
                String[] excludedPackages = activity.getResources().getStringArray(R.array.packages);
                // packages listed in R.array.packages are left out of the chooser
                if (!Arrays.asList(excludedPackages).contains(packageName)) {
                    Intent intent = new Intent();
                    // Each kept intent is pinned to one resolved activity, so the chooser offers
                    // exactly the targets that were not excluded.
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                }
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The first kept intent becomes the chooser's main target and is removed from the
                // list, so it is not offered a second time. For example, three kept targets give
                // one main intent plus two initial intents.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), activity.getResources().getString(R.string.main_activity_action_bar_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                activity.startActivity(chooserIntent);
            }else{
                System.out.println("Do not Have Intent");
            }
        }
    }

    /**
     * Adapter whose item count is a level's person count. Every cell shows the same person
     * drawable, so items carry no data.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private Context mContext;
        private int mPersonImage = R.drawable.img_people_unit;
        private int totalPersons;

        public ImageAdapter(Context c)
        {
            mContext = c;
        }

        public ImageAdapter(Context c, int persons) {
            mContext = c;
            totalPersons = persons;
        }

        public int getCount() {
            return totalPersons;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mPersonImage);
            return imageView;
        }

        /**
         * Changes the count on the existing adapter and notifies the grid to redraw; renderLevels
         * calls this.
         */
        public void updateResults(int persons) {
            totalPersons = persons;
            notifyDataSetChanged();
        }
    }

    private static int randInt(int min, int max) {

        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    @Override
    protected void onServiceInitiated() {

        try {
            mService.createMultilevelGetDataRequest();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
