package tw.com.alvovik.light;

import android.app.Activity;

import org.junit.Test;

/**
 * Starts the app as Android does, under Robolectric as its host: the Application named in the
 * manifest, then the MAIN/LAUNCHER activity, with the host's Bluetooth and location on. It lets the
 * main looper run past the welcome page's wait and prints the screen reached and its texts.
 * Run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTest {
    @Test
    public void start() {
        AppHost.launch();
        Activity screen = AppHost.run(3000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
