// Stand-in for the Sinch verification SDK's Verification (com.sinch.verification.Verification):
// one verification of one number; outcomes go to its VerificationListener.
package com.sinch.verification;

public interface Verification {

    /** Starts the verification; the outcome arrives through the listener on the main thread. */
    void initiate();
}
