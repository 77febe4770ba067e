package de.bralevel.dashface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (Surefire's includes don't match the name): the host's part of a start, run by
 * LaunchApp. Resolves the launcher intent from the package manager, starts it, follows the
 * activities it starts, prints each screen's views and saves a screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Screens.start(intent);
            for (int i = 0; i < 30; i++) { // lets the activity's background work finish
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("=== screen: " + activity.getClass().getName());
            System.out.print(Screens.describe(activity));
            File png = Screens.savePng(Screens.capture(activity),
                    new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png"));
            System.out.println("screenshot: " + png.getAbsolutePath());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
