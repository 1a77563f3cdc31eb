/*
 * Drives the forum screens under Robolectric against a StandIn that each test starts and signs
 * "ali" into, and that tearDown stops. The first test goes from the menu's topic list to a topic's
 * message list, posts a message, and checks it both on screen and through a direct query of the
 * StandIn. The second opens topic 1 directly and checks that a blank message is refused before it
 * reaches the list or the StandIn. Both tests rely on topic 1 starting with two messages: the
 * first is not the user's and the second is.
 */
package org.zalreria.nasimekaramat.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.MenuScreen;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    private StandIn standIn;
    private String sid;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        // The returned sid is kept so that stored() can query the StandIn as the same signed-in
        // user.
        sid = standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Reads topic 1's messages straight from the StandIn and not through the app, so a test can
     * tell a stored post from one that is only shown.
     */
    private JSONArray stored() throws Exception {
        return standIn.post("forum/message/get", "sid", sid, "topic", "1").getJSONArray("value");
    }

    @Test
    public void aTopicsMessagesShowAndAPostIsStored() throws Exception {
        MainActivity main = MenuScreen.open(R.string.forum);
        final RecyclerView topics = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The topics load asynchronously, so this waits until both are in the adapter before
        // reading it.
        StandIn.waitFor(() -> topics.getAdapter().getItemCount() == 2);
        // RecyclerView creates its view holders only during layout, so without this measure and
        // layout, findViewHolderForAdapterPosition(0) would return null.
        topics.measure(480, 800);
        topics.layout(0, 0, 480, 800);
        TextView name = (TextView) topics.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name);
        assertEquals("Homework help", name.getText().toString());
        name.performClick();

        // Robolectric records the activity start that the click asks for and does not launch it,
        // so ForumActivity is built here from that recorded intent and keeps its extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        final ListView list = (ListView) forum.findViewById(R.id.list);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(((ForumMessage) list.getAdapter().getItem(0)).isUserPost);
        assertTrue(((ForumMessage) list.getAdapter().getItem(1)).isUserPost);

        ((EditText) forum.findViewById(R.id.text)).setText("Thanks, page 32 helped.");
        forum.findViewById(R.id.send).performClick();
        StandIn.waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(((ForumMessage) list.getAdapter().getItem(2)).isUserPost);
        assertEquals("Thanks, page 32 helped.", ((TextView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.content)).getText().toString());
        // Index 2 is the third message: the two existing messages come first, then the new post.
        assertEquals("Thanks, page 32 helped.", stored().getJSONObject(2).getString("text"));
    }

    @Test
    public void anEmptyPostIsRefused() throws Exception {
        // Passes the same "topic" extra that the topic click supplies, so the menu step is
        // skipped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class).putExtra("topic", 1);
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        final ListView list = (ListView) forum.findViewById(R.id.list);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 2);

        ((EditText) forum.findViewById(R.id.text)).setText("   ");
        // Text made only of spaces must be refused just like empty text for the assertions below
        // to pass.
        forum.findViewById(R.id.send).performClick();
        assertEquals(forum.getString(R.string.forum_empty_message), MenuScreen.snack(forum));
        // These checks run without waiting, so the count must still be 2 both on screen and in the
        // StandIn.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, stored().length());
    }
}
