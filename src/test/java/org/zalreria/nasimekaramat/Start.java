/*
 * Runnable entry point written as a JUnit test: it starts the server process, resolves the
 * launcher activity from the package manager's launch intent, builds it under Robolectric, waits
 * for a snackbar message, then prints every visible text view in the window, depth first. The
 * try/finally stops the server even when the wait times out or the launch fails.
 */
package org.zalreria.nasimekaramat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -q test -Dtest=Start): runs the server stand-in, then the launcher activity that the
 * manifest names, under Robolectric, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandIn standIn = StandIn.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class name comes from the manifest's launch intent, so it is loaded by
            // reflection; asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // the update check's reply shows as a snack
            StandIn.waitFor(new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The snackbar's message view only exists once a snackbar is shown, so a
                    // non-null lookup marks the reply's arrival.
                    return activity.findViewById(R.id.sb__message) != null;
                }
            });
            System.out.println("== " + launcher.getSimpleName() + " ==");
            print(activity.getWindow().getDecorView());
        } finally {
            standIn.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, so an empty EditText with the hint
            // "Username" prints "EditText: [Username]"; with no hint as well the result is
            // "[null]", which is not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]"))
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
