/*
 * Starts the app through the manifest's launcher entry with no registered user stored, and follows
 * the redirect to registration. The launch intent is resolved through the package manager rather
 * than built by hand. The registration activity is then opened from the intent the main screen
 * recorded, and its text is printed and saved as an image.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, also the README's start command: the launcher activity opens as Android
 * opens it, an unregistered user is sent on to registration; the screen is printed and saved.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

    @Test
    public void launcherSendsUnregisteredUserToRegistration() throws Exception {
        // The intent comes from the manifest's launcher filter, so a wrong launcher activity fails
        // the assertion below.
        Intent launch = app.getPackageManager()
                .getLaunchIntentForPackage("mobile.app.topitup");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity main = TestSupport.open(MainActivity.class, launch).get();

        // No user was registered, so the main screen's first act is to start registration.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        Activity registration = TestSupport.open(RegistrationActivity.class, next).get();
        // Any visible text means the registration layout has been drawn.
        TestSupport.waitFor("the registration screen", () -> TestSupport.screenText(
                registration.getWindow().getDecorView()).length() > 0);

        System.out.println("=== The screen (" + registration.getClass().getSimpleName() + ") ===");
        System.out.println(TestSupport.screenText(registration.getWindow().getDecorView()));
        // Written under target/ next to the other screens.
        TestSupport.savePng(registration, new File("target/screen-start.png"));
    }
}
