package mobile.app.topitup.listener;

public interface RegistrationProgressListener {

    /**
     * Called when the retry message button is pressed.
     */
    void onMessageRetry();

    /**
     * Called when the edit number button is pressed.
     */
    void onPhoneNumberEdit();

    /**
     * Called when the registration credentials (msisdn and country) are entered.
     */
    void onRegistrationCredentialsEntered();

    /**
     * Called when the registration is complete successfully.
     */
    void onRegistrationComplete();

    /**
     * Called when the registration is finished, including the first user activity.
     */
    void onRegistrationFinished();

    /**
     * Called when the flashcall authentication process fails.
     */
    void onFlashCallFailed();

    /**
     * Called when the registration is initialized, but not finished.
     */
    void onRegistrationInit();

    /**
     * Called when the sms message fails to be received.
     */
    void onMessageFail();
}
