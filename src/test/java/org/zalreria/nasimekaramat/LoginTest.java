/*
 * Robolectric tests of the Login screen, with StandIn started before and stopped after each test.
 * signIn builds a fresh Login, fills the username and password, sets the remember-me box and taps
 * login. The tests then pass Callables to StandIn.waitFor to wait for a snack bar message or an
 * activity start. After that they check the stored preferences, the school or guest list and the
 * next started intent. The cases cover a one-school account, a several-school account, a guest,
 * refused input, the help dialog and the new-version notice.
 */
package org.zalreria.nasimekaramat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandIn standIn;
    private MySharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        sp = new MySharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Reads the snack bar's message view; returns null when no snack bar is in the hierarchy,
     * which the equals in snackShows treats as not shown yet.
     */
    private static String snack(Activity activity) {
        TextView message = (TextView) activity.findViewById(R.id.sb__message);
        return message == null ? null : message.getText().toString();
    }

    private static Callable<Boolean> snackShows(final Activity activity, final int text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(text).equals(snack(activity));
            }
        };
    }

    private static Callable<Boolean> opens(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so a test can still take it afterwards with
                // getNextStartedActivity.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        };
    }

    private Login signIn(String username, String password, boolean remember) throws Exception {
        // A new activity per call, so a second sign-in in one test starts from a freshly set-up
        // Login rather than the one the first call left.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((android.widget.CheckBox) login.findViewById(R.id.remember_me)).setChecked(remember);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void signInRemembersOrClearsTheAccountAndOpensMainActivityWithTheName() throws Exception {
        Login login = signIn("sara", "5678", true);
        // sara has one school: it is picked without a list
        StandIn.waitFor(opens(login));
        // With a single school the list stays GONE and MainActivity starts directly.
        assertEquals(View.GONE, login.findViewById(R.id.choose_school).getVisibility());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With remember-me on, the username and password are stored along with system id 1, and
        // Login finishes.
        assertEquals("sara", sp.getFromPreferences("username"));
        assertEquals("5678", sp.getFromPreferences("password"));
        assertEquals("1", sp.getFromPreferences("system_id"));
        assertTrue(login.isFinishing());

        // MainActivity is built from the captured intent so that the full name it shows can be
        // checked.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Sara Ahmadi", ((TextView) mainActivity.findViewById(R.id.full_name)).getText().toString());

        // Same account with remember-me off: once MainActivity opens, the stored username and
        // password are empty strings, clearing what the first sign-in kept.
        login = signIn("sara", "5678", false);
        StandIn.waitFor(opens(login));
        assertEquals("", sp.getFromPreferences("username"));
        assertEquals("", sp.getFromPreferences("password"));
    }

    @Test
    public void anAccountInSeveralSchoolsChoosesOneFromTheList() throws Exception {
        final Login login = signIn("ali", "1234", false);
        final LinearLayout schools = (LinearLayout) login.findViewById(R.id.choose_school);
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the list to hold three children before checking that it shows and the
                // login pane is hidden; the child at index 2 is then tapped.
                return schools.getChildCount() == 3;
            }
        });
        assertEquals(View.VISIBLE, schools.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_pane).getVisibility());
        View second = schools.getChildAt(2);
        assertEquals("Nasim School", ((TextView) second.findViewById(R.id.school_name)).getText().toString());
        second.performClick();
        StandIn.waitFor(opens(login));
        // The chosen school's system id 2, its plan 4 and the account's first name are stored
        // before MainActivity opens.
        assertEquals("2", sp.getFromPreferences("system_id"));
        assertEquals("4", sp.getFromPreferences("plan"));
        assertEquals("Ali", sp.getFromPreferences("first_name"));
    }

    @Test
    public void aGuestChoosesAGuestAccount() throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The guest button fills the same choose_school list, with the label switched to
        // choose_guest_us; tapping the child at index 1 stores the guest name and a non-null sid.
        login.findViewById(R.id.login_guest).performClick();
        final LinearLayout list = (LinearLayout) login.findViewById(R.id.choose_school);
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        });
        assertEquals(login.getString(R.string.choose_guest_us),
                ((TextView) login.findViewById(R.id.label_login_list)).getText().toString());
        list.getChildAt(1).performClick();
        StandIn.waitFor(opens(login));
        assertEquals("Guest", sp.getFromPreferences("first_name"));
        assertNotNull(sp.getFromPreferences("sid"));
    }

    @Test
    public void emptyFieldsAWrongPasswordAndNoConnectionAreRefused() throws Exception {
        // An empty password is refused without waiting, and the login button is given an
        // animation.
        Login login = signIn("sara", "", false);
        assertEquals(login.getString(R.string.empty_username_or_password), snack(login));
        assertNotNull(login.findViewById(R.id.login).getAnimation());

        // A wrong password is reported after a wait; both fields are enabled again, the password
        // is cleared and no activity starts.
        login = signIn("sara", "wrong", false);
        StandIn.waitFor(snackShows(login, R.string.wrong_username_or_password));
        assertTrue(login.findViewById(R.id.username).isEnabled());
        assertTrue(login.findViewById(R.id.password).isEnabled());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // Offline, the connection error is checked at once, with no wait.
        StandIn.goOffline();
        login = signIn("sara", "5678", false);
        assertEquals(login.getString(R.string.connection_error), snack(login));
    }

    @Test
    public void theHelpDialogOpensAndCloses() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.help).performClick();
        // The help dialog is taken as the latest dialog Robolectric recorded, and its close button
        // must dismiss it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewerVersionOffersTheDownloadPageOnLoginAndOnMainActivity() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The new-version snack bar appears on Login setup without any tap, and its action opens
        // the site's download page with ACTION_VIEW.
        StandIn.waitFor(snackShows(login, R.string.new_version_available));
        login.findViewById(R.id.sb__action).performClick();
        Intent download = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Globals.siteUrl + "download", download.getDataString());

        // After signing in, MainActivity shows the same notice, and its action also starts an
        // ACTION_VIEW intent.
        standIn.signIn(RuntimeEnvironment.getApplication(), "sara", "5678", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(snackShows(main, R.string.new_version_available));
        main.findViewById(R.id.sb__action).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }
}
