/*
 * Sends analytics events to Mixpanel through MixpanelAPI, gated by the static MixPanelEnabled
 * flag, with TrackDataPoint as the single entry point.
 */
package mobile.app.topitup.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class WasabeeMixPanel {


    /**
     * Mutable switch; when false, TrackDataPoint returns without contacting Mixpanel.
     */
    public static Boolean MixPanelEnabled = true;
    public static String Version = "1.0";
    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    public enum TrackTypes{
        TrackFunnel,
        TrackUser,
    }

    /**
     * For TrackFunnel, sends EventName with EventValue under the W_Value property. JSON and
     * tracking exceptions are printed, not thrown.
     */
    public static void TrackDataPoint(Context context, TrackTypes trackType, String EventName, String EventValue){
        if(MixPanelEnabled) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            try {
                switch (trackType) {
                    case TrackFunnel:
                        props.put("W_Value", EventValue);
                        mixpanel.track(EventName, props);
                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
