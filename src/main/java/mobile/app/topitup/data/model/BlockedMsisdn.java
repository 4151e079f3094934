/*
 * Holds a single blocked msisdn string, which has no setter in this class.
 */
package mobile.app.topitup.data.model;

/**
 * Represents blacklisted msisdn
 *
 *
 */
public class BlockedMsisdn {

    private String mMsisdn;


    public String getmMsisdn() {
	return mMsisdn;
    }

}
