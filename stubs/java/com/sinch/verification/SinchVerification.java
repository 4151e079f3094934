// Stand-in for the Sinch verification SDK entry point (com.sinch.verification.SinchVerification):
// builds the Config and the flash-call Verification that RequestsHandlingService uses.
package com.sinch.verification;

public final class SinchVerification {

    private SinchVerification() {
    }

    public static Config.Builder config() {
        return new Config.Builder();
    }

    /**
     * Creates a flash-call verification of the E.164 number. The custom string travels with the
     * verification as the caller's own reference (the app passes its device id).
     */
    public static Verification createFlashCallVerification(Config config, String number,
            String custom, VerificationListener listener) {
        return new FlashCallVerification(config, number, custom, listener);
    }
}
