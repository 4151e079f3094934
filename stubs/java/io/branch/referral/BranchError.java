// Stand-in for the Branch SDK's BranchError: why a session could not read its link.
package io.branch.referral;

public class BranchError {

    private final String mMessage;

    public BranchError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
