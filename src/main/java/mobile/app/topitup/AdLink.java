package mobile.app.topitup;

import android.content.Context;

/**
 * Where a banner tap leads (url) and the id the click is reported under (trackingId).
 */
class AdLink {
    final Context context;
    final String trackingId;
    final String url;

    AdLink(final Context context, final String trackingId, final String url) {
        this.context = context;
        this.trackingId = trackingId;
        this.url = url;
    }
}
