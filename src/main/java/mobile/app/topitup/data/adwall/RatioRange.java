package mobile.app.topitup.data.adwall;

/**
 * 
 * This class is custom Class used to define & use the PAYOUT ranges based on Ratios.
 *
 */
public class RatioRange{
    
	private Number mStart;
    private Number mEnd;
    private Number mValue;
    
    public RatioRange(Number st, Number ed, Number vl){
        this.mStart = st;
        this.mEnd = ed;
        this.mValue = vl;
    }
    
    public Number getStart(){
    	return mStart;
    }
    
    public Number getEnd(){
    	return mEnd;
    }
    
    public Number getValue(){
    	return mValue;
    }
    
}
