package tw.com.alvovik.light;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: a phone with Bluetooth and location on, and a fresh process after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void phoneOn() {
        AppHost.phoneOn();
    }

    @After
    public void endProcess() {
        AppHost.endProcess();
    }
}
