/*
 * Keeps the user's state in one private SharedPreferences file, reached through a singleton bound
 * to the application context. Every setter writes with apply(), so the value is visible to later
 * getters at once while the disk write happens in the background. Getters fall back to a default
 * when a key was never written (an empty string, null, false, 0 or -1, and true for
 * notifications), so callers never see a missing-key error. The device id is the only stored value
 * that a getter works out and saves on first read. JsonParser reads and writes the notification
 * switch and the multilevel counters to keep them in step with the server.
 */
package mobile.app.topitup.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

import mobile.app.topitup.utils.TopitupUtils;

/**
 * Keeps the user's state in one private SharedPreferences file: the registration and
 * authentication data, the flags of the registration flow and of push registration, the credit
 * totals and the settings.
 */
public class PreferencesManager {

    /**
     * Name of the file on disk; changing it makes every getter return its default, since earlier
     * values stay in the old file.
     */
    private static final String PREFERENCES_NAME = "topitup_preferences";

    // User
    private static final String KEY_AUTH_TOKEN = "auth_token";
    /**
     * Each key string is the name stored on disk; renaming one makes its old value unreadable and
     * the getter falls back to its default.
     */
    private static final String KEY_USER_MSISDN = "user_msisdn";
    private static final String KEY_USER_DEVICE_ID = "user_device_id";
    private static final String KEY_USER_COUNTRY_CODE = "user_country_code";
    private static final String KEY_USER_INTERNATIONAL_CALLING_CODE = "user_international_calling_code";
    private static final String KEY_USER_CREDITS = "user_credits";
    private static final String KEY_USER_REGISTERED = "user_registered";
    private static final String KEY_FORCE_USER_REGISTRATION = "force_user_registration";
    private static final String KEY_FORCE_APPLICATION_UPDATE = "force_application_update";
    private static final String KEY_INSTALL_REFERRER = "install_referrer";

    // Registration flow
    private static final String KEY_FLASH_CALL_PENDING = "flash_call_pending";
    /**
     * The two failure flags only have setters here; their values persist across restarts until
     * overwritten.
     */
    private static final String KEY_REGISTRATION_FLASHCALL_FAILED = "registration_flashcall_failed";
    private static final String KEY_REGISTRATION_SMS_FAILED = "registration_sms_failed";
    private static final String KEY_REGISTRATION_CODE_VALIDATION_PENDING = "registration_code_validation_pending";

    // Push registration
    private static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
    /**
     * Written as an int, so it must also be read with getInt; SharedPreferences throws
     * ClassCastException when a key is read as a different type than it was stored.
     */
    private static final String KEY_GCM_APP_VERSION = "gcm_app_version";
    private static final String KEY_GCM_REGISTRATION_PENDING = "gcm_registration_pending";
    private static final String KEY_GCM_SENT = "gcm_sent";

    // Settings and rewards
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_SHOULD_UPDATE_TRANSACTION_HISTORY = "should_update_transaction_history";
    private static final String KEY_DAILY_REWARD = "daily_reward";
    private static final String KEY_NEXT_FB_SHARE_TIME_AVAILABLE = "next_fb_share_time_available";
    private static final String KEY_APP_VERSION = "app_version";

    // Multilevel
    private static final String KEY_MULTILEVEL_LEVEL1_PEOPLE = "multilevel_level1_people";
    private static final String KEY_MULTILEVEL_LEVEL2_PEOPLE = "multilevel_level2_people";
    private static final String KEY_MULTILEVEL_LEVEL3_PEOPLE = "multilevel_level3_people";
    private static final String KEY_MULTILEVEL_LEVEL1_CREDITS = "multilevel_level1_credits";
    private static final String KEY_MULTILEVEL_LEVEL2_CREDITS = "multilevel_level2_credits";
    private static final String KEY_MULTILEVEL_LEVEL3_CREDITS = "multilevel_level3_credits";

    /**
     * Shared by all callers and replaced only inside getInstance, whose class lock guards it.
     */
    private static PreferencesManager sInstance;

    /**
     * Application context, used for the device id lookup and the telephony service, and compared
     * by reference in getInstance to detect a new application.
     */
    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context. A new application instance (a new process, or a new
     * test application) gets a new manager bound to it.
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        // When getApplicationContext returns null the given context is used itself, so the
        // comparison below always has a non-null context to compare.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by reference: a different application context object drops the old manager and
        // builds a new one on the same named file.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PreferencesManager(appContext);
        }
        return sInstance;
    }

    ///////////////////////////////////////////// USER //////////////////////////////////////////////////////

    /**
     * Empty until the server hands out a token.
     */
    public String getAuthToken() {
        // Callers test for an empty string, not null, to see whether a token is present.
        return mPreferences.getString(KEY_AUTH_TOKEN, "");
    }

    public void setAuthToken(String token) {
        // Passing null removes the key, so the getter returns "" again.
        mPreferences.edit().putString(KEY_AUTH_TOKEN, token).apply();
    }

    /**
     * Null until the user enters a number.
     */
    public String getUserMsisdn() {
        return mPreferences.getString(KEY_USER_MSISDN, null);
    }

    public void setUserMsisdn(String msisdn) {
        mPreferences.edit().putString(KEY_USER_MSISDN, msisdn).apply();
    }

    /**
     * The device id is worked out once and kept: the telephony id, else ANDROID_ID (both through
     * TopitupUtils.getDeviceId), else a random UUID when the device offers neither.
     */
    public synchronized String getUserDeviceId() {
        // The method is synchronized so two threads reading an unset id cannot each generate and
        // store a different UUID.
        String deviceId = mPreferences.getString(KEY_USER_DEVICE_ID, null);
        // An empty stored string counts as unset and is worked out again.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = TopitupUtils.getDeviceId(mContext);
            if (deviceId == null || deviceId.isEmpty()) {
                // A random UUID differs on every call, so it is stable only because it is saved
                // below and read back afterwards.
                deviceId = UUID.randomUUID().toString();
            }
            // Saved before returning, so every later call gets the same id even before apply has
            // reached the disk.
            mPreferences.edit().putString(KEY_USER_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * ISO country code of the country the user picked, empty until then.
     */
    public String getUserCountryCode() {
        return mPreferences.getString(KEY_USER_COUNTRY_CODE, "");
    }

    public void setUserCoutryCode(String countryCode) {
        mPreferences.edit().putString(KEY_USER_COUNTRY_CODE, countryCode).apply();
    }

    public void setUserInternationalCallingCode(String callingCode) {
        mPreferences.edit().putString(KEY_USER_INTERNATIONAL_CALLING_CODE, callingCode).apply();
    }

    public int getUserCredits() {
        // Zero credits until the first value is stored.
        return mPreferences.getInt(KEY_USER_CREDITS, 0);
    }

    public void setUserCredits(int credits) {
        mPreferences.edit().putInt(KEY_USER_CREDITS, credits).apply();
    }

    public boolean isUserRegistered() {
        return mPreferences.getBoolean(KEY_USER_REGISTERED, false);
    }

    public void setUserRegistered(boolean registered) {
        mPreferences.edit().putBoolean(KEY_USER_REGISTERED, registered).apply();
    }

    public void setForceUserRegistration(boolean force) {
        mPreferences.edit().putBoolean(KEY_FORCE_USER_REGISTRATION, force).apply();
    }

    public void setForceApplicationUpdate(boolean force) {
        mPreferences.edit().putBoolean(KEY_FORCE_APPLICATION_UPDATE, force).apply();
    }

    /**
     * Empty when no referrer was received.
     */
    public String getInstallReferrer() {
        return mPreferences.getString(KEY_INSTALL_REFERRER, "");
    }

    public void setInstallReferrer(String referrer) {
        mPreferences.edit().putString(KEY_INSTALL_REFERRER, referrer).apply();
    }

    /**
     * True when the device has a usable SIM card, so a flash call can reach it.
     */
    public boolean isSimCardEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; an absent, locked or unknown SIM, or a missing telephony
        // service, gives false.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    ///////////////////////////////////////////// REGISTRATION FLOW //////////////////////////////////////////////////////

    public boolean isFlashCallPending() {
        // False until set, so a fresh install starts with no flash call pending.
        return mPreferences.getBoolean(KEY_FLASH_CALL_PENDING, false);
    }

    public void setFlashCallPending(boolean pending) {
        mPreferences.edit().putBoolean(KEY_FLASH_CALL_PENDING, pending).apply();
    }

    public void setRegistrationFlashcallFailed(boolean failed) {
        mPreferences.edit().putBoolean(KEY_REGISTRATION_FLASHCALL_FAILED, failed).apply();
    }

    public boolean didRegistrationSmsFail() {
        return mPreferences.getBoolean(KEY_REGISTRATION_SMS_FAILED, false);
    }

    public void setRegistrationSmsFailed(boolean failed) {
        mPreferences.edit().putBoolean(KEY_REGISTRATION_SMS_FAILED, failed).apply();
    }

    public boolean isRegistrationCodeValidationPending() {
        // Defaults to false, like every flag of the registration flow.
        return mPreferences.getBoolean(KEY_REGISTRATION_CODE_VALIDATION_PENDING, false);
    }

    public void setRegistrationCodeValidationPending(boolean pending) {
        mPreferences.edit().putBoolean(KEY_REGISTRATION_CODE_VALIDATION_PENDING, pending).apply();
    }

    ///////////////////////////////////////////// PUSH REGISTRATION //////////////////////////////////////////////////////

    /**
     * Null when the device has no push registration id yet.
     */
    public String getGcmRegistrationId() {
        return mPreferences.getString(KEY_GCM_REGISTRATION_ID, null);
    }

    public void setGcmRegistrationId(String registrationId) {
        // Storing null clears the id, making the getter return null again.
        mPreferences.edit().putString(KEY_GCM_REGISTRATION_ID, registrationId).apply();
    }

    /**
     * Version code of the app that obtained the stored registration id, -1 when none did.
     */
    public int getGcmAppVersion() {
        return mPreferences.getInt(KEY_GCM_APP_VERSION, -1);
    }

    public void setGcmAppVersion(int versionCode) {
        mPreferences.edit().putInt(KEY_GCM_APP_VERSION, versionCode).apply();
    }

    /**
     * True while a registration id is stored but not yet sent to the server.
     */
    public boolean isGcmRegistrationPending() {
        // Defaults to false, so with nothing stored the app does not treat a send as pending.
        return mPreferences.getBoolean(KEY_GCM_REGISTRATION_PENDING, false);
    }

    public void setGcmRegistrationPending(boolean pending) {
        mPreferences.edit().putBoolean(KEY_GCM_REGISTRATION_PENDING, pending).apply();
    }

    public void setGcmSent(boolean sent) {
        // Only a setter is shown; the flag persists until overwritten.
        mPreferences.edit().putBoolean(KEY_GCM_SENT, sent).apply();
    }

    ///////////////////////////////////////////// SETTINGS AND REWARDS //////////////////////////////////////////////////////

    /**
     * Notifications are on until the user turns them off.
     */
    public boolean isNotificationEnabled() {
        return mPreferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public void setShouldUpdateTransactionHistory(boolean shouldUpdate) {
        // Stored as a boolean that defaults to false if it is ever read.
        mPreferences.edit().putBoolean(KEY_SHOULD_UPDATE_TRANSACTION_HISTORY, shouldUpdate).apply();
    }

    /**
     * Time (ms) the last daily reward was claimed.
     */
    public void setDailyReward(long timeMillis) {
        // Written as a long; any reader must use getLong, since getInt on this key throws
        // ClassCastException.
        mPreferences.edit().putLong(KEY_DAILY_REWARD, timeMillis).apply();
    }

    /**
     * Time (ms) from which a Facebook share earns credits again.
     */
    public void setNextFbShareTimeAvailable(long timeMillis) {
        // Also stored as a long, with the same rule for reading.
        mPreferences.edit().putLong(KEY_NEXT_FB_SHARE_TIME_AVAILABLE, timeMillis).apply();
    }

    /**
     * Version code seen at the last start, -1 before the first one.
     */
    public int getAppVersion() {
        // Since -1 is returned before any value is stored, a comparison with the installed version
        // code shows a first start or an upgrade.
        return mPreferences.getInt(KEY_APP_VERSION, -1);
    }

    public void setAppVersion(int versionCode) {
        mPreferences.edit().putInt(KEY_APP_VERSION, versionCode).apply();
    }

    ///////////////////////////////////////////// MULTILEVEL //////////////////////////////////////////////////////

    public int getMultilevelLevel1People() {
        // Each level counter defaults to 0 and is set by JsonParser.parsePreferencesFromServer
        // only when the server's answer carries its key.
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL1_PEOPLE, 0);
    }

    public void setMultilevelLevel1People(int people) {
        mPreferences.edit().putInt(KEY_MULTILEVEL_LEVEL1_PEOPLE, people).apply();
    }

    public int getMultilevelLevel2People() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL2_PEOPLE, 0);
    }

    public void setMultilevelLevel2People(int people) {
        mPreferences.edit().putInt(KEY_MULTILEVEL_LEVEL2_PEOPLE, people).apply();
    }

    public int getMultilevelLevel3People() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL3_PEOPLE, 0);
    }

    public void setMultilevelLevel3People(int people) {
        mPreferences.edit().putInt(KEY_MULTILEVEL_LEVEL3_PEOPLE, people).apply();
    }

    /**
     * The credit counters are read back by JsonParser.preferenceToJson, so whatever is stored here
     * is what the server receives.
     */
    public int getMultilevelLevel1Credits() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL1_CREDITS, 0);
    }

    public void setMultilevelLevel1Credits(int credits) {
        mPreferences.edit().putInt(KEY_MULTILEVEL_LEVEL1_CREDITS, credits).apply();
    }

    public int getMultilevelLevel2Credits() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL2_CREDITS, 0);
    }

    public void setMultilevelLevel2Credits(int credits) {
        mPreferences.edit().putInt(KEY_MULTILEVEL_LEVEL2_CREDITS, credits).apply();
    }

    public int getMultilevelLevel3Credits() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL3_CREDITS, 0);
    }

    public void setMultilevelLevel3Credits(int credits) {
        // Like every setter, this overwrites the old value with no merging or accumulation.
        mPreferences.edit().putInt(KEY_MULTILEVEL_LEVEL3_CREDITS, credits).apply();
    }
}
