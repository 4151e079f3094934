package mobile.app.topitup.data.model;

/**
 * App item model class that consists the following :
 * Icon - reward image
 * Name - application name
 * Status - reward description text
 * Times - how many times left to consume
 *
 *
 */
public class AppItem {


    /**
     * mTimes holds how many uses are left, per the class description.
     */
    public int mImage;
    public String mName;
    public String mStatus;
    public int mTimes;
}
