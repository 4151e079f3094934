package gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push and hands it, under a wake lock, to the intent service named by
 * getGcmIntentServiceClassName, which releases the lock when it has handled it.
 */
public abstract class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(),
                getGcmIntentServiceClassName(intent));
        startWakefulService(context, intent.setComponent(component));
        // Only an ordered broadcast carries a result back.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Full class name of the GcmIntentService subclass, in this app's package, that handles the
     * push.
     */
    protected abstract String getGcmIntentServiceClassName(Intent intent);
}
