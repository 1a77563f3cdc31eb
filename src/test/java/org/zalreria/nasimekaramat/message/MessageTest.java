/*
 * Opens the system messages from the menu with "sara" signed in. It checks that the menu starts
 * the Message activity, builds that activity from the recorded intent, and waits for its list to
 * hold two entries with "Holiday" first. Each test starts the StandIn and signs in before it runs,
 * and stops the StandIn afterwards.
 */
package org.zalreria.nasimekaramat.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.MenuScreen;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        standIn.signIn(RuntimeEnvironment.getApplication(), "sara", "5678", "1");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void theSystemMessagesLoad() throws Exception {
        // open returns the menu activity; its shadow hands back the intent that the menu asked to
        // start.
        Intent intent = shadowOf(MenuScreen.open(R.string.system_messages)).getNextStartedActivity();
        assertEquals(Message.class.getName(), intent.getComponent().getClassName());
        Message messages = Robolectric.buildActivity(Message.class, intent).setup().get();
        final ListView list = (ListView) messages.findViewById(R.id.list);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 2);
        // getView(0, null, list) inflates a new row from the adapter, so the title can be read
        // without laying out the ListView.
        assertEquals("Holiday", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.title)).getText().toString());
    }
}
