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
    
    public RatioRange(Number start, Number end, Number value){
        this.mStart = start;
        this.mEnd = end;
        this.mValue = value;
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
