/*
 * Represents one stored transaction, built during cursor parsing with the constructor that matches
 * its type. One constructor takes the common fields, one adds an offer name for adwall rows and
 * one adds top-up details. Type and status are kept as strings, and the boolean checks compare
 * them with the names of the nested Type and Status enums. Stored values must therefore match
 * those names exactly, including case.
 */
package mobile.app.topitup.data.model;

/**
 * Represents transaction that happened in the application
 *
 *
 */
public class Transaction {

    // --- Members
    private String mType;
    private String mTransactionStatus;
    private String mTimestamp;
    private String mTransactionId;
    private int mCredits;
    /**
     * Holds the row's _id, which is set after construction through setColumnId.
     */
    private int mColumnId;
    private String mOfferName;
    private String mRecipient;
    private String mValue;
    private String mCurrency;
    private String mCarrier;
    private String mCountryCode;

    // --- Construction
    public Transaction(){}
    /**
     * Fields a constructor does not take stay null, or 0 for ints. For example, getRecipient on an
     * adwall transaction returns null.
     */
    public Transaction(String type, String status, String timestamp,
	    String transactionId, int credits) {
	mType = type;
	mTransactionStatus = status;
	mTimestamp = timestamp;
	mTransactionId = transactionId;
	mCredits = credits;
    }

    public Transaction(String type, String status, String timestamp,
	    String transactionId, String offerDescription, int credits) {
	mType = type;
	mTransactionStatus = status;
	mTimestamp = timestamp;
	mTransactionId = transactionId;
	mOfferName = offerDescription;
	mCredits = credits;
    }

    public Transaction(String type, String status, String timestamp,
	    String transactionId, String value, String recipientPhone, String currency,
	    String carrier, String countryCode, int credits) {
	mType = type;
	mCredits = credits;
	mTransactionStatus = status;
	mTimestamp = timestamp;
	mTransactionId = transactionId;
	mRecipient = recipientPhone;
	mValue = value;
	mCurrency = currency;
	mCarrier = carrier;
	mCountryCode = countryCode;
    }

    public void setColumnId(int columnId) {
	mColumnId = columnId;
    }

    public int getColumnId() {
	return mColumnId;
    }

    public String getTransactionId() {
	return mTransactionId;
    }

    /**
     * These checks call equals on mType, so they need a non-null type. The no-argument constructor
     * leaves mType null, and the checks then throw NullPointerException.
     */
    public boolean isFacebookLike() {
	return mType.equals(Type.FACEBOOK.name());
    }

    public boolean isFacebookShare() {
        return mType.equals(Type.FBINV.name());
    }

    public boolean isFacebookReferrer() {
        return mType.equals(Type.FBREF.name());
    }

    public boolean isVideo() {
	return mType.equals(Type.VIDEO.name());
    }

    public boolean isTopup() {
	return mType.equals(Type.TOPUP.name());
    }

    public boolean isAdWall() {
	return mType.equals(Type.ADWALL.name());
    }

    public boolean isDailyRewards() {
	return mType.equals(Type.DAILY.name());
    }

    public boolean isLoyaltyRewards(){
        return mType.equals(Type.LOYALTY.name());
    }

    public boolean isAdwallTree(){
        return mType.equals(Type.ADW_TREE.name());
    }

    public String getTransactionStatus() {
	return mTransactionStatus;
    }

    /**
     * Status checks compare mTransactionStatus with enum names in the same way. For example, a
     * stored "PENDING" makes this return true, and a null status throws.
     */
    public boolean isTransactionPending() {
        return mTransactionStatus.equals(Status.PENDING.name());
    }

    public boolean isTransactionSuccessfull() {
	return mTransactionStatus.equals(Status.SUCCESSFULL.name());
    }

    public boolean isTransactionFailed() {
	return mTransactionStatus.equals(Status.FAILED.name());
    }

    public String getValue() {
        return mValue;
    }

    public String getOfferName() {
        return mOfferName;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getType() {
        return mType;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public int getCredits() {
        return mCredits;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    // --- Transaction types
    public static enum Type
    {
	/**
	 * The names of these constants are the strings stored in the type column and parsed back with
	 * valueOf.
	 */
	TOPUP, ADWALL, VIDEO, FACEBOOK, DAILY, LOYALTY, FBINV, FBREF, ADW_TREE
    }

    // --- Status
    public static enum Status
    {
	/**
	 * These names are the values the status checks compare mTransactionStatus against.
	 */
	PENDING, SUCCESSFULL, FAILED
    }
}
