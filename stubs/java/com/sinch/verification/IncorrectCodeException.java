// Stand-in for the Sinch verification SDK's IncorrectCodeException: the code given does not match.
package com.sinch.verification;

public class IncorrectCodeException extends Exception {

    public IncorrectCodeException(String message) {
        super(message);
    }
}
