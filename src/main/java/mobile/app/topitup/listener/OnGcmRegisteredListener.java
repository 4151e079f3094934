package mobile.app.topitup.listener;

public interface OnGcmRegisteredListener {
    /**
     * Called when the gcm is successfully registered
     *
     * @param token the device's GCM registration token
     */
    void OnGcmRegistered(String token);

    /**
     * Called when gcm registration fails
     *
     * @param e Exception thrown while trying registration
     */
    void OnGcmRegistrationError(Exception e);
}
