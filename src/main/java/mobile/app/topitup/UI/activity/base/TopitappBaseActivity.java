package mobile.app.topitup.UI.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import mobile.app.topitup.service.RequestsHandlingService;

/**
 * Base of every activity of the app. While the activity is started it is bound to
 * RequestsHandlingService; mService and mBound are set once the binding is made, and
 * onServiceInitiated() is called then, so subclasses start their requests from there.
 */
public abstract class TopitappBaseActivity extends AppCompatActivity {

    private static final String TAG = "TopitappBaseActivity";

    /** The bound service, null until the first connection. */
    protected RequestsHandlingService mService;

    /** True while the service is connected. */
    protected boolean mBound = false;

    /** True between a successful bindService call and its unbindService call. */
    private boolean mBindRequested = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in this process, so its LocalBinder hands out the object itself.
            if (!(service instanceof RequestsHandlingService.LocalBinder)) {
                Log.e(TAG, "Unexpected binder for RequestsHandlingService: " + service);
                return;
            }
            mService = ((RequestsHandlingService.LocalBinder) service).getService();
            mBound = true;
            onServiceInitiated();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!mBindRequested) {
            Intent intent = new Intent(this, RequestsHandlingService.class);
            mBindRequested = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

    /**
     * The Up button of the screens that show it goes back like the Back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on the main thread each time the binding to RequestsHandlingService is made, with
     * mService set and mBound true.
     */
    protected abstract void onServiceInitiated();
}
