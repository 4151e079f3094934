package mobile.app.topitup;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/**
 * The setup the app's tests share: the backend stand-in started before anything touches
 * RequestManager, the application, and every screen the test opened closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;
    protected Application app;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /** The screens leave the app-wide EventBus, bound service and timers, as when Android destroys them. */
    @After
    public void tearDown() {
        TestSupport.closeAll();
    }
}
