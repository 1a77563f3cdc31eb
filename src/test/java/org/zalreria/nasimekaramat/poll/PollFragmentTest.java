/*
 * A Robolectric test of the poll screen reached through the side menu. A vote is posted to StandIn
 * before the screen opens, so one poll arrives already voted. The test then votes on the other
 * poll, checks that a second tap while the vote is sending is ignored, and reads the counts back
 * with poll/get. StandIn is started before each test and stopped after it.
 */
package org.zalreria.nasimekaramat.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;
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

@RunWith(RobolectricTestRunner.class)
public class PollFragmentTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void pollsLoadAndAVoteIsCountedOnce() throws Exception {
        // signIn returns the session id that the later posts need.
        String sid = standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
        // Ali has voted "Yes" on the second poll already, so it shows its counts at once.
        standIn.post("poll/vote", "sid", sid, "poll_id", "2", "option_id", "4");

        MainActivity activity = MenuScreen.open(R.string.poll);
        final LinearLayout polls = (LinearLayout) activity.findViewById(R.id.polls);
        // The polls load asynchronously, so waitFor polls until both rows are inflated.
        StandIn.waitFor(() -> polls.getChildCount() == 2);

        View trip = polls.getChildAt(0);
        assertEquals("Which day suits the school trip?",
                ((TextView) trip.findViewById(R.id.question)).getText().toString());
        final LinearLayout tripOptions = (LinearLayout) trip.findViewById(R.id.options);
        assertEquals(3, tripOptions.getChildCount());
        // The counts on a poll stay hidden until this user has voted on it.
        assertEquals(View.GONE, tripOptions.getChildAt(0).findViewById(R.id.votes).getVisibility());

        LinearLayout lunchOptions = (LinearLayout) polls.getChildAt(1).findViewById(R.id.options);
        assertEquals(activity.getString(R.string.poll_votes, 1), votes(lunchOptions, 0));
        // performClick returns false when no click listener ran, so an option of a poll that is
        // already voted can't be tapped.
        assertFalse(lunchOptions.getChildAt(1).performClick());

        // Sara has voted "Wednesday" in the seed data.
        tripOptions.getChildAt(0).performClick();
        // A second choice while the vote is on its way sends nothing.
        assertFalse(tripOptions.getChildAt(2).performClick());
        StandIn.waitFor(() -> tripOptions.getChildAt(0).findViewById(R.id.votes).getVisibility() == View.VISIBLE);
        // Option 0 holds Ali's single vote, option 1 keeps Sara's and option 2 has none. A doubled
        // send would show 2 here or 1 on option 2.
        assertEquals(activity.getString(R.string.poll_votes, 1), votes(tripOptions, 0));
        assertEquals(activity.getString(R.string.poll_votes, 1), votes(tripOptions, 1));
        assertEquals(activity.getString(R.string.poll_votes, 0), votes(tripOptions, 2));
        assertFalse(tripOptions.getChildAt(2).performClick());

        // value[0] is the trip poll. Its stored counts matching the shown ones proves the vote was
        // counted once.
        JSONArray stored = standIn.post("poll/get", "sid", sid).getJSONArray("value")
                .getJSONObject(0).getJSONArray("options");
        assertEquals(1, stored.getJSONObject(0).getInt("votes"));
        assertEquals(0, stored.getJSONObject(2).getInt("votes"));
    }

    /**
     * Reads the count text on row i of an options list.
     */
    private String votes(LinearLayout options, int i) {
        return ((TextView) options.getChildAt(i).findViewById(R.id.votes)).getText().toString();
    }
}
