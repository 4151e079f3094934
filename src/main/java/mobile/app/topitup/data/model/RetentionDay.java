/*
 * Plain holder for one retention day: its number, credits, consumed flag and date text.
 */
package mobile.app.topitup.data.model;

public class RetentionDay {

    public int mDay;
    public String mCredits;
    public boolean mConsumed;
    public String mDate;

}
