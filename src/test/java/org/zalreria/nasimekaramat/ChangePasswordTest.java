/*
 * Robolectric tests of the change-password screen. Each test signs a test account in through
 * StandIn with password 1234, opens the screen with MenuScreen.open, fills the current, new and
 * repeated fields and taps submit. It then checks the snack bar text, the stored password, and
 * whether a login post to StandIn succeeds with the old or the new password.
 */
package org.zalreria.nasimekaramat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private StandIn standIn;
    private MySharedPreferences sp;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
        sp = new MySharedPreferences(RuntimeEnvironment.getApplication());
        main = MenuScreen.open(R.string.change_password);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void submit(String current, String password, String repeated) {
        ((EditText) main.findViewById(R.id.old_password)).setText(current);
        ((EditText) main.findViewById(R.id.new_password)).setText(password);
        ((EditText) main.findViewById(R.id.repeat_password)).setText(repeated);
        main.findViewById(R.id.submit).performClick();
    }

    /**
     * Posts a login with the account name, the given password and system id 1, and returns the
     * reply's status flag.
     */
    private boolean signsIn(String password) throws Exception {
        return standIn.post("login", "username", "ali", "password", password, "system_id", "1",
                "parent_id_p4", "").getBoolean("status");
    }

    @Test
    public void theNewPasswordSignsIn() throws Exception {
        submit("1234", "4321", "4321");
        // Waits until the stored password reads 4321, and only then checks the snack bar and signs
        // in with the new password.
        StandIn.waitFor(() -> sp.getFromPreferences("password").equals("4321"));
        assertEquals(main.getString(R.string.password_changed), MenuScreen.snack(main));
        assertTrue(signsIn("4321"));
    }

    @Test
    public void emptyOrMismatchedFieldsAreRefused() throws Exception {
        // Both refusals are checked right after the tap with no wait, and the final sign-in shows
        // that the password on StandIn is still 1234.
        submit("1234", "", "");
        assertEquals(main.getString(R.string.password_fields_empty), MenuScreen.snack(main));
        submit("1234", "4321", "4322");
        assertEquals(main.getString(R.string.passwords_do_not_match), MenuScreen.snack(main));
        assertTrue(signsIn("1234"));
    }

    @Test
    public void aWrongCurrentPasswordIsRefused() throws Exception {
        submit("0000", "4321", "4321");
        // This message is compared as literal text, not through a string resource; the stored
        // password must stay 1234.
        StandIn.waitFor(() -> "Wrong password.".equals(MenuScreen.snack(main)));
        assertEquals("1234", sp.getFromPreferences("password"));
        assertTrue(signsIn("1234"));
    }
}
