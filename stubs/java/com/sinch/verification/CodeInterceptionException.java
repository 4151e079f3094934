// Stand-in for the Sinch verification SDK's CodeInterceptionException: the incoming call or code could not be intercepted.
package com.sinch.verification;

public class CodeInterceptionException extends Exception {

    public CodeInterceptionException(String message) {
        super(message);
    }
}
