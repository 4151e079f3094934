/*
 * Holds one stored offer click: click id, app id, referrer, device id and click date as strings,
 * plus a row id set separately. AppInstalledReceiver fetches it by package name and sends only
 * getClickId to the server.
 */
package mobile.app.topitup.data.adwall;

public class ClickedOfferDetails {
	private String mClickid;
	private String mAppid;
	private String mReferrer;
	private String mDeviceid;
	private String mClickdate;
	/**
	 * Stays 0 unless setColumnId is called, since neither constructor sets it.
	 */
	private int mColumnId;
	
	public ClickedOfferDetails ()
	{
		
	}
	
	public ClickedOfferDetails (String clickid, String appid,
			String referrer, String deviceId, String clickDate)
	{
		mClickid = clickid;
		mAppid = appid;
		mReferrer = referrer;
		mDeviceid = deviceId;
		mClickdate = clickDate;
	}
	public void setColumnId(int columnId ) {
		this.mColumnId = columnId;
	}
	
	public int getColumnId() {
		return mColumnId;
	}
	
	public void setmClickid(String clickid) {
		this.mClickid = clickid;
	}
	
	public String getClickId() {
		return mClickid;
	}
	
	public void setmAppid(String appid) {
		this.mAppid = appid;
	}
	
	public String getAppid() {
		return mAppid;
	}
	
	public void setmReferrer(String referrer) {
		this.mReferrer = referrer;
	}
	
	public String getReferrer() {
		return mReferrer;
	}
	
	public void setmDeviceid(String deviceId) {
		this.mDeviceid = deviceId;
	}
	
	public String getDeviceid() {
		return mDeviceid;
	}
	
	public void setmClickdate(String clickdate) {
		this.mClickdate = clickdate;
	}
	
	public String getClickdate() {
		return mClickdate;
	}
	
	
}
