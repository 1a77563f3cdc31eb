/*
 * Opens About Us from the side menu, builds the activity from the intent the menu started, and
 * waits until its member list has loaded. It then picks the second member and checks the details
 * panel, the web and mail intents that panel starts, and that back returns to the list. Each test
 * gets its own server process and a signed-in session.
 */
package org.zalreria.nasimekaramat.about_us;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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
public class AboutUsTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void aChosenMembersDetailsShowAndTheirLinksOpen() throws Exception {
        // MenuScreen.open returns the main activity; Robolectric records the started intent
        // without creating its activity, so the About Us screen is built from that intent on the
        // next line.
        Intent intent = shadowOf(MenuScreen.open(R.string.about_us)).getNextStartedActivity();
        AboutUs aboutUs = Robolectric.buildActivity(AboutUs.class, intent).setup().get();
        final ListView list = (ListView) aboutUs.findViewById(R.id.list);
        // The server's data holds three members, and the test depends on their order, with Maryam
        // Hosseini at index 1.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 3);

        // The adapter builds a fresh row for position 1 to pass as the clicked view, and 1 is
        // passed as the id as well.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(View.VISIBLE, aboutUs.findViewById(R.id.details).getVisibility());
        assertEquals("Maryam Hosseini", ((TextView) aboutUs.findViewById(R.id.member_name)).getText().toString());

        aboutUs.findViewById(R.id.web_link).performClick();
        Intent web = shadowOf(aboutUs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/maryam", web.getDataString());
        aboutUs.findViewById(R.id.mail).performClick();
        // The mail intent is the next one after the web intent, so the two reads have to stay in
        // this order.
        assertEquals("mailto:maryam@example.org", shadowOf(aboutUs).getNextStartedActivity().getDataString());

        aboutUs.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
