package mobile.app.topitup.listener;

public interface RequestsProgressListener {

    /**
     * Called when the message registration request is sent.
     */
    void onRegistrationSMSRequest();

    /**
     * Called when the registration flow start request is sent.
     */
    void onRegistrationFlowStartRequest();

    /**
     * Called when the phone number validation request is sent.
     *
     * @param number The used phone number.
     */
    void onValidationSMSRequest(String number);

    /**
     * Called when the phone number validation request for flashcall is sent.
     *
     * @param number The used phone number.
     */
    void onValidationFlashCallRequest(String number);

    /**
     * Called when the authentication request is sent.
     */
    void onAuthenticationRequestSent();

    /**
     * Called when the flashcall request is sent.
     */
    void onFlashCallRequestSent();

    /**
     * Called when the user is already registered.
     */
    void onUserAlreadyRegistered();
}
