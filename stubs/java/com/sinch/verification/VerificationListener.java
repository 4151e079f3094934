// Stand-in for the Sinch verification SDK's VerificationListener: the callbacks
// RequestsHandlingService implements, called on the main thread.
package com.sinch.verification;

public interface VerificationListener {

    void onInitiated();

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);
}
