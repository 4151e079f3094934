// Stand-in for the Sinch verification SDK's InvalidInputException: the number (or other input) is not valid.
package com.sinch.verification;

public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
