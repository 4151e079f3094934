/*
 * Carries one banner answer from the ad server as a Parcelable: plain fields with getters and
 * setters, written to a Parcel and rebuilt through the Parcel constructor. A Parcel stores no
 * field names, so the constructor and writeToParcel must handle the same fields in the same order
 * with the same types. A new field has to be added at the same position in both.
 */
package mobile.app.topitup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer of the ad server for the banner channel (see AdFetcher): what to show, where a tap
 * leads, when to ask again (nextmessagecheck, ms) and when the banner expires (expirytime, ms
 * timestamp; 0 when it does not).
 */
public class BannerAd implements Parcelable {
    /**
     * The platform looks up a public static field with exactly this name when it unparcels a
     * BannerAd.
     */
    public static final BannerAdCreator CREATOR = new BannerAdCreator();

    private String adchannel;
    /**
     * A delay in ms. The banner view's scheduleNextFetch treats 0 or less as one minute.
     */
    private long nextmessagecheck;
    /**
     * An absolute time in ms. The banner view skips the hide for 0 or less and clamps a time
     * already past to a delay of 0, so the banner hides at once.
     */
    private long expirytime;
    private String adtype;
    private String creativeId;
    private String bannerurl;
    private String bannerimageurl;
    /**
     * In dp: the banner view multiplies by the screen density, so 320 on a density-2 screen gives
     * 640 px. A value of 0 or less gives full width here, and wrap content for the height.
     */
    private int bannerWidth;
    private int bannerHeight;
    private String url;
    private String phonenumber;
    /**
     * The banner view compares this with "true"; then a call or SMS ad opens its phone number
     * instead of url.
     */
    private String direct;
    private String smsbody;

    /**
     * Fields stay null or 0 until the setters fill them.
     */
    public BannerAd() {
    }

    /**
     * Reads fields in writeToParcel's order: strings, two longs, three strings, two ints, four
     * strings. Swapping any two reads would put values into the wrong fields or misread the bytes.
     */
    public BannerAd(final Parcel in) {
        adchannel = in.readString();
        nextmessagecheck = in.readLong();
        expirytime = in.readLong();
        adtype = in.readString();
        creativeId = in.readString();
        bannerurl = in.readString();
        bannerimageurl = in.readString();
        bannerWidth = in.readInt();
        bannerHeight = in.readInt();
        url = in.readString();
        phonenumber = in.readString();
        direct = in.readString();
        smsbody = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Null strings are written as null and read back as null.
        out.writeString(adchannel);
        out.writeLong(nextmessagecheck);
        out.writeLong(expirytime);
        out.writeString(adtype);
        out.writeString(creativeId);
        out.writeString(bannerurl);
        out.writeString(bannerimageurl);
        out.writeInt(bannerWidth);
        out.writeInt(bannerHeight);
        out.writeString(url);
        out.writeString(phonenumber);
        out.writeString(direct);
        out.writeString(smsbody);
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    public String getAdchannel() {
        return adchannel;
    }

    public void setAdchannel(final String adchannel) {
        this.adchannel = adchannel;
    }

    public long getNextmessagecheck() {
        return nextmessagecheck;
    }

    public void setNextmessagecheck(final long nextmessagecheck) {
        this.nextmessagecheck = nextmessagecheck;
    }

    public long getExpirytime() {
        return expirytime;
    }

    public void setExpirytime(final long expirytime) {
        this.expirytime = expirytime;
    }

    public String getAdtype() {
        return adtype;
    }

    public void setAdtype(final String adtype) {
        this.adtype = adtype;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(final String creativeId) {
        this.creativeId = creativeId;
    }

    public String getBannerurl() {
        return bannerurl;
    }

    public void setBannerurl(final String bannerurl) {
        this.bannerurl = bannerurl;
    }

    public String getBannerimageurl() {
        return bannerimageurl;
    }

    public void setBannerimageurl(final String bannerimageurl) {
        this.bannerimageurl = bannerimageurl;
    }

    public int getBannerWidth() {
        return bannerWidth;
    }

    public void setBannerWidth(final int bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public int getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(final int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(final String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getDirect() {
        return direct;
    }

    public void setDirect(final String direct) {
        this.direct = direct;
    }

    public String getSmsbody() {
        return smsbody;
    }

    public void setSmsbody(final String smsbody) {
        this.smsbody = smsbody;
    }
}
