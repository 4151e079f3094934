package mobile.app.topitup.data.model;

/**
 * A model class for a single carrier topup offer
 * 
 * 
 */
public class TopUpOffer {
    public String id;
    public String value;
    public String currency;
    /**
     * Credits is an int while value stays text, matching the transactions table columns.
     */
    public int credits;
    public String countryCode;
    public String carrier;
}
