/*
 * Starts the stub dispatch server from stubs/server/data.json, launches SplashActivity under
 * Robolectric, then keeps opening whichever activity the current top screen started until a screen
 * starts nothing. It prints the class name of that last screen and walks its view tree
 * depth-first. For each visible edit field it prints the hint; for each visible text view with
 * non-empty text it prints that text.
 */
package lct.vdispatch.appBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Path;

import dispatchserver.DispatchServer;
import lct.vdispatch.appBase.ui.activities.splash.SplashActivity;

/**
 * The start: plays the host. The servers come up, Robolectric creates App from the manifest and
 * launches SplashActivity; the screen on top is printed with its visible texts. Run it with
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void launch() throws IOException, ClassNotFoundException {
        DispatchServer.start(Path.of("stubs/server/data.json"));
        Activity top = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity takes the intent off the queue, and top moves to the new screen
        // at once. So if a screen started two activities, only the first is followed; the rest
        // stay queued on the old screen.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
            // The class is loaded by the name in the intent's component, and the intent itself is
            // passed, so the new screen sees the extras its starter put in.
            top = Robolectric.buildActivity(getClass().getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Any non-visible view, whether INVISIBLE or GONE, returns here before the ViewGroup
        // branch, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is tested first because it is also a TextView. An edit field prints its hint in
        // brackets, never its typed text.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
