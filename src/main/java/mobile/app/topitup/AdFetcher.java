/*
 * Runs on a background thread to request one banner ad, parse the JSON reply into a BannerAd and
 * hand it to the owning view. It builds request parameters from AdPrefs, sends them through
 * AdHttpHelper and reads the body as UTF-8 text. Early failures store a BannerAd that carries only
 * a refresh interval in view.currentAd and post view.noAdRunnable to the view's handler. Success
 * stores a filled ad and posts view.showAdRunnable. Listener notifications go through
 * mmsdk1373235031.handler, and a tracking Intent goes to Service1373235031 once the JSON has been
 * parsed.
 */
package mobile.app.topitup;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class AdFetcher implements Runnable {
	final BannerAdView1373235031 view;
    AdFetcher(BannerAdView1373235031 view){
    	this.view = view;
    }
    
    @Override
    public void run() {
    	// The labelled block lets each failure branch jump straight to the fetchThread reset at
    	// the end, skipping the parsing stage.
    	fetch: {
    	String responseString;
    	BannerAd ad;
    	try {
    		// Each extra pair is inserted at size()-1, just ahead of the last base parameter,
    		// which therefore stays last. With an empty list the index is -1, so the add throws
    		// and the catch below takes the error path.
    		List<NameValuePair> nameValuePairs = AdPrefs.getBaseParams(view.context);
			if(view.demoMode)
				nameValuePairs.add(nameValuePairs.size() - 1, new BasicNameValuePair("action","getdemomessage"));
			else
				nameValuePairs.add(nameValuePairs.size() - 1, new BasicNameValuePair("action","getmessage"));
			nameValuePairs.add(nameValuePairs.size() - 1, new BasicNameValuePair("adchannel","banner"));
			HttpEntity response = AdHttpHelper.request(nameValuePairs,view.context);
			// A null entity takes the fallback path: it keeps the current ad's refresh interval,
			// or 60000 ms (one minute) when no ad is held yet.
			if(response==null){
				BannerAd errorad = new BannerAd();
				if(view.currentAd!=null){
					errorad.setNextmessagecheck(view.currentAd.getNextmessagecheck());
				}else{
					errorad.setNextmessagecheck(60000L);
				}
				view.currentAd = errorad;
				view.handler.post(view.noAdRunnable);
				// Notifiers are posted only when a listener is registered, because their run
				// methods call it directly.
				if(mmsdk1373235031.listener != null){
       		 	    mmsdk1373235031.handler.post(new AdFetchNullNotifier(this));
       		 	}
				break fetch;
			}    
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getContent(), "UTF-8"));
			StringBuilder responseBuilder = new StringBuilder();
		 
			String line = null;
			// readLine strips line terminators, so the lines are joined with nothing between them.
			while ((line = reader.readLine()) != null) {
			    responseBuilder.append(line);
			}
			reader.close();
			responseString = responseBuilder.toString();
			
			ad = new BannerAd();
			// A quick text check before parsing: a body missing either key counts as invalid and
			// gets the same fallback interval as a null response.
			if((!responseString.contains("nextmessagecheck") || !responseString.contains("host"))){
	                	if(view.currentAd!=null){
                			ad.setNextmessagecheck(view.currentAd.getNextmessagecheck());
                		}else{
                			ad.setNextmessagecheck(60000L);
                		}
                		view.currentAd = ad;
                		view.handler.post(view.noAdRunnable);
						if(mmsdk1373235031.listener != null){
		       		 	    mmsdk1373235031.handler.post(new AdFetchInvalidNotifier(this));
		       		 	}
						break fetch;
			 }
	} catch (Exception e) {
		BannerAd errorad = new BannerAd();
		if(view.currentAd!=null){
			errorad.setNextmessagecheck(view.currentAd.getNextmessagecheck());
		}else{
			errorad.setNextmessagecheck(60000L);
		}
		view.currentAd = errorad;
		view.handler.post(view.noAdRunnable);
		
		if(mmsdk1373235031.listener != null){
   		 	    mmsdk1373235031.handler.post(new AdFetchErrorNotifier(this));
   		 	}
		break fetch;
	}
	// responseString and ad are definitely assigned here, because every path that fails to set
	// them ends in break fetch.
	try {
			JSONObject json = new JSONObject(responseString);
			ad.setAdchannel(Service1373235031.getOptional(json,"adchannel"));
			try {
				// The message id is optional. A value that Long.parseLong rejects is swallowed by
				// the Throwable catch, so it never blocks the ad.
				String messageId = Service1373235031.getOptional(json,"messageid");
				
				if (messageId != null) {
					final long id = Long.parseLong(messageId);
					if (mmsdk1373235031.listener != null){
						mmsdk1373235031.handler.post(new AdServedWithIdTask(this,id));
					}
				}
			}catch (Throwable e) {}
			
			
			// Only these four channels can be displayed. Any other channel, including one that was
			// never set, becomes a no-ad result whose interval still comes from the server.
			if (!("interstitialbanner".equals(ad.getAdchannel()) || "banner".equals(ad
					.getAdchannel()) || "bannerimage".equals(ad.getAdchannel()) || "interstitialbannerimage".equals(ad.getAdchannel()))) {
				// nextmessagecheck arrives in seconds and defaults to 60 when it is missing or not
				// a long. It is stored in milliseconds, so 30 becomes 30000.
				long nextCheckSeconds = 60;
					    try {
						nextCheckSeconds =  Long.parseLong(json.get("nextmessagecheck").toString());
					    }catch (Exception e) {
						}
					    ad.setNextmessagecheck(nextCheckSeconds*1000);
				view.currentAd = ad;
				view.handler.post(view.noAdRunnable);
				if(mmsdk1373235031.listener != null){
       		 	    mmsdk1373235031.handler.post(new AdFetchDefaultNotifier(this));
       		 	}
			}else{
				    long nextCheckSeconds = 60;
				    try {
					nextCheckSeconds =  Long.parseLong(json.get("nextmessagecheck").toString());
				    }catch (Exception e) {
				    }
				    ad.setNextmessagecheck(nextCheckSeconds*1000);
				
					String expiryTime =  Service1373235031.getOptional(json,"expirytime");
					
					// An expiry time that does not parse as a long is ignored, and the BannerAd
					// keeps its own value.
					if(expiryTime !=null){
						try {
							ad.setExpirytime(Long.parseLong(expiryTime));
						}catch (Throwable e) {
						}
					}
					
					String host =  Service1373235031.getOptional(json,"host");
					
					// A returned host is saved in AdPrefs.
					if(host !=null){
						AdPrefs.setHost(host, view.context);
					}
					
					String showOptInDialog =  Service1373235031.getOptional(json,"showoptindialog");
					String optinDialogText =  Service1373235031.getOptional(json,"optindialogtext");
					// Only the exact string "true" sets the opt-in flag, and nothing here clears
					// it. The dialog text is stored only when the reply includes it.
					if( "true".equals(showOptInDialog)){
						AdPrefs.setShowOptinDialog(view.context, true);
						if(optinDialogText != null){
							AdPrefs.setOptinDialogText(view.context, optinDialogText);
						}
					}
					
				    ad.setAdtype(Service1373235031.getOptional(json,"adtype"));
				    ad.setCreativeId(Service1373235031.getOptional(json,"creativeid"));
					
					// Web banners take a bannerurl. Image banners take an image URL plus a width
					// and height, each left unset if it is missing or not an integer, since
					// Integer.parseInt throws in both cases.
					if ("interstitialbanner".equals(ad.getAdchannel())
							|| "banner".equals(ad.getAdchannel())) {
						ad.setBannerurl(Service1373235031.getOptional(json,"bannerurl"));
					}else if ("interstitialbannerimage".equals(ad.getAdchannel())
							|| "bannerimage".equals(ad.getAdchannel())) {
						ad.setBannerimageurl(Service1373235031.getOptional(json,"bannerimageurl"));
						try{
							ad.setBannerWidth(Integer.parseInt(Service1373235031.getOptional(json,"bannerwidth")));
						}catch (Throwable e) {
						}
						try{
							ad.setBannerHeight(Integer.parseInt(Service1373235031.getOptional(json,"bannerheight")));
						}catch (Throwable e) {
						}
						
					}
								
					// Click fields depend on adtype: web and market need only a URL, call adds a
					// phone number and direct flag, and sms adds an SMS body as well. Any other
					// type sets none of them.
					if ("web".equals(ad.getAdtype())|| "market"
							.equals(ad.getAdtype())) {
						ad.setUrl(Service1373235031.getOptional(json,"url"));
					} else if ("call".equals(ad.getAdtype())) {
						ad.setPhonenumber(Service1373235031.getOptional(json,"phonenumber"));
						ad.setDirect(Service1373235031.getOptional(json,"direct"));
						ad.setUrl(Service1373235031.getOptional(json,"url"));
					} else if ("sms".equals(ad.getAdtype())) {
						ad.setPhonenumber(Service1373235031.getOptional(json,"phonenumber"));
						ad.setSmsbody(Service1373235031.getOptional(json,"smsbody"));
						ad.setDirect(Service1373235031.getOptional(json,"direct"));
						ad.setUrl(Service1373235031.getOptional(json,"url"));
					} 
					
					
					// Only an ad that got through the displayable branch reaches showAdRunnable.
					view.currentAd = ad;
					view.handler.post(view.showAdRunnable);
				}
			
				// The tracking intent is sent for displayable and non-displayable channels alike,
				// carrying whatever creative id the ad holds. In the non-displayable branch
				// creativeid is never read from the JSON.
				Intent intent =  new  Intent(view.context,
						Service1373235031.class); 
				intent.putExtra("type", "tracking"); 
				intent.putExtra("creativeid", ad.getCreativeId());
				view.context.startService(intent);
	
	} catch (Exception e) {
		// A JSON or service failure posts noAdRunnable but does not replace view.currentAd here,
		// unlike the earlier fallbacks.
		view.handler.post(view.noAdRunnable);
		if(mmsdk1373235031.listener != null){
   		 	    mmsdk1373235031.handler.post(new AdFetchErrorNotifier(this));
   		 	}
	}
    	}
	// This runs after every break and after normal completion, so the view's fetchThread reference
	// is reset however the fetch ended.
	view.fetchThread = null;
    	
    }
    
}
