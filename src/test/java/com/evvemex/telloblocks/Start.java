package com.evvemex.telloblocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host's part, as Android does it, with Robolectric as the host: starts the manifest's launcher
 * activity, chooses Code as a user would, runs the main looper for -Dstart.seconds seconds (10 by
 * default) and prints the action bar's two lines each second. Not run by the test command; README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + launcher.getLocalClassName() + ", choosing Code");
        shadowOf(launcher).clickMenuItem(R.id.action_code);
        Intent code = shadowOf(launcher).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, code).setup().get();

        long seconds = Long.getLong("start.seconds", 10);
        for (int tick = 1; tick <= seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tick % 10 == 0) {
                View bar = main.getSupportActionBar().getCustomView();
                System.out.println(tick / 10 + " s | " + ((TextView) bar.findViewById(R.id.first_line)).getText()
                        + " | " + ((TextView) bar.findViewById(R.id.second_line)).getText());
            }
        }
    }
}
