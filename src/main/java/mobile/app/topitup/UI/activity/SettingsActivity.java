/*
 * Shows a switch tied to the stored notification preference: onResume copies the saved value into
 * the switch, and each toggle is written back through onCheckedChanged.
 */
package mobile.app.topitup.UI.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.PreferencesManager;

public class SettingsActivity extends TopitappBaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private Switch mNotificationSwitch;

    private PreferencesManager mPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNotificationSwitch = findViewById(R.id.settings_notifications_switch);
        mNotificationSwitch.setOnCheckedChangeListener(this);

        mPreferences = PreferencesManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setChecked fires onCheckedChanged when the state changes, so loading the value also
        // writes that same value back to the preferences.
        if (mPreferences.isNotificationEnabled()) {
            mNotificationSwitch.setChecked(true);
        } else {
            mNotificationSwitch.setChecked(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the notification switch is handled; changes from any other button are ignored.
        switch (buttonView.getId()) {
            case R.id.settings_notifications_switch:
                mNotificationSwitch.setChecked(isChecked);
                // Each toggle is saved at once, so there is no save step on pause.
                mPreferences.setNotificationsEnabled(isChecked);

                break;
        }
    }

    /**
     * This screen needs nothing from the service, so the hook does nothing.
     */
    @Override
    protected void onServiceInitiated() {

    }
}
