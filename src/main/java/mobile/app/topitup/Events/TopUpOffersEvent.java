/*
 * Event shared by operator fetches and top-up posts. The status constants cover fetch success and
 * failure, post success, and two kinds of post failure: not enough credits and a top-up error. The
 * operator offer list travels alongside, and both fields are set once in the constructor.
 */
package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.TopUpOffer;

public class TopUpOffersEvent {
    public static final String OPERATOR_FETCH_FAILURE = "OperatorFailure";
    public static final String OPERATOR_FETCH_SUCCESS = "OperatorSuccess";
    public static final String TOPUP_POST_SUCCESS = "TopupPostSuccess";
    public static final String TOPUP_POST_FAILURE_NOT_ENOUGH_CREDITS = "TopupPostFailureNotEnoughCredits";
    public static final String TOPUP_POST_FAILURE_TOPUP_ERROR = "TopupPostFailureTopupError";
    private String mStatus;
    private ArrayList<TopUpOffer> mOperatorArray;

    public TopUpOffersEvent(String status,ArrayList<TopUpOffer> operatorList) {
        this.mStatus = status;
        this.mOperatorArray = operatorList;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<TopUpOffer> getmOperatorArray() {
        return mOperatorArray;
    }
}
