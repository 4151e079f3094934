package mobile.app.topitup;

import android.os.Handler;
import android.os.Looper;

/**
 * The ad SDK's hook for the app: set listener to hear, on the main thread, whether each banner
 * fetch served an ad.
 */
public class mmsdk1373235031 {
    public interface AdListener {
        /** served: an ad was served; false for no ad, an invalid answer or an error. */
        void adServed(boolean served);
    }

    public static volatile AdListener listener;

    static final Handler handler = new Handler(Looper.getMainLooper());

    private mmsdk1373235031() {
    }
}
