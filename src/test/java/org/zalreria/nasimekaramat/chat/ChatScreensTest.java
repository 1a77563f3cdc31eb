/*
 * Tests the chat, consultation and suggestion screens reached from the side menu, each against its
 * own server process with user ali signed in at plan "4". converse() opens a screen, waits for its
 * first messages, sends a text and waits for the list to grow by one; lastStored() then reads the
 * server's copy directly through post with the same session id. snack() reads the current snackbar
 * text of the activity field, so it only works after a screen has been opened. The suggestion test
 * lowers the stored plan to "1" before opening the chat entry, and the screen then shows a
 * suggestion box instead of a conversation.
 */
package org.zalreria.nasimekaramat.chat;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.MenuScreen;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

/**
 * The chat, consultation and suggestion screens, each opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private StandIn standIn;
    private String sid;
    /**
     * Set by each test, or by converse, before snack() reads it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        sid = standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private String snack() {
        return MenuScreen.snack(activity);
    }

    /** Opens the conversation, waits for its messages, sends text and waits for it to show. */
    private ListView converse(int titleId, int messages, String text) throws Exception {
        activity = MenuScreen.open(titleId);
        final ListView list = (ListView) activity.findViewById(R.id.chat_list);
        // messages is the number of messages the server already holds for this screen; the first
        // of them must have type "s2u".
        StandIn.waitFor(() -> list.getAdapter().getCount() == messages);
        assertEquals("s2u", ((ChatItem) list.getAdapter().getItem(0)).type);
        ((EditText) activity.findViewById(R.id.message_box)).setText(text);
        activity.findViewById(R.id.send).performClick();
        // The text counts as shown once the adapter has exactly one more message.
        StandIn.waitFor(() -> list.getAdapter().getCount() == messages + 1);
        return list;
    }

    private String lastStored(String endpoint) throws Exception {
        JSONArray stored = standIn.post(endpoint, "sid", sid).getJSONArray("value");
        // The last element of the server's list is taken as the message just sent.
        return stored.getJSONObject(stored.length() - 1).getString("text");
    }

    @Test
    public void chatLoadsAndShowsASentMessageAsTheUsers() throws Exception {
        ListView list = converse(R.string.chat, 1, "When is the exam?");
        // getView builds a row outside the list so its text can be read; the row for the first
        // message names the system_admin string.
        View admin = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.system_admin),
                ((TextView) admin.findViewById(R.id.username)).getText().toString());
        ChatItem sent = (ChatItem) list.getAdapter().getItem(1);
        assertEquals("u2s", sent.type);
        LinearLayout row = (LinearLayout) list.getAdapter().getView(1, null, list);
        // Masking with END checks that the sent row's gravity includes END, whatever vertical
        // gravity it also has.
        assertEquals(Gravity.END, row.getGravity() & Gravity.END);
        assertEquals("When is the exam?", ((TextView) row.findViewById(R.id.content)).getText().toString());
        // The name is the first and last name that signIn stored from the login reply.
        assertEquals("Ali Rezaei", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.message_box)).getText().toString());
        assertEquals("When is the exam?", lastStored("chat/get"));
    }

    @Test
    public void emptyChatMessageIsRefused() throws Exception {
        activity = MenuScreen.open(R.string.chat);
        final ListView list = (ListView) activity.findViewById(R.id.chat_list);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 1);
        ((EditText) activity.findViewById(R.id.message_box)).setText("   ");
        // Text of spaces only is refused like empty text: the snack shows, and neither the list
        // nor the server gains a message.
        activity.findViewById(R.id.send).performClick();
        assertEquals(activity.getString(R.string.chat_empty_message), snack());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, standIn.post("chat/get", "sid", sid).getJSONArray("value").length());
    }

    @Test
    public void consultationLoadsAndStoresASentMessage() throws Exception {
        converse(R.string.consultation, 1, "I need advice.");
        assertEquals("I need advice.", lastStored("consultation/get"));
        // The consultation message is stored apart from the chat, whose list still holds only its
        // one message.
        assertEquals(1, standIn.post("chat/get", "sid", sid).getJSONArray("value").length());
    }

    @Test
    public void lowerPlanSendsASuggestion() throws Exception {
        // Overwrites the plan "4" that signIn stored, before the screen is opened.
        new MySharedPreferences(RuntimeEnvironment.getApplication()).saveToPreferences("plan", "1");
        activity = MenuScreen.open(R.string.chat);
        final EditText box = (EditText) activity.findViewById(R.id.suggestion);
        // Sending with the box still empty gives the suggestion_empty snack.
        activity.findViewById(R.id.send).performClick();
        assertEquals(activity.getString(R.string.suggestion_empty), snack());
        box.setText("More sport lessons.");
        activity.findViewById(R.id.send).performClick();
        // The stand-in answers status true only once it has stored the suggestion.
        StandIn.waitFor(() -> activity.getString(R.string.suggestion_sent).equals(snack()));
        // The box is emptied once the suggestion has been sent.
        assertEquals("", box.getText().toString());
    }
}
