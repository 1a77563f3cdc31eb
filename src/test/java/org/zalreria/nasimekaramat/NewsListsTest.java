/*
 * Robolectric tests that open news screens through MenuScreen.open after signing in through
 * StandIn, and read the ListView's NewsItem ids as comma-joined strings. The assertions fix the
 * order in which StandIn's replies are shown. They also expect a first page of six and a second
 * page of two, loaded when row 5 is selected. Finally, the most visited list must end up stored
 * through DBHelper.
 */
package org.zalreria.nasimekaramat;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.news.NewsItem;

/**
 * The news search and the most visited, most liked and favourite news lists.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListsTest {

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

    /** The ids the list shows once it holds count news. */
    private static String ids(final ListView list, final int count) throws Exception {
        // Waits until the adapter holds exactly count items, so a call for 8 after setSelection
        // waits for the next page; the ids come back as, say, "7,2".
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < count; i++)
            ids.append(i == 0 ? "" : ",").append(((NewsItem) list.getAdapter().getItem(i)).id);
        return ids.toString();
    }

    @Test
    public void theSearchShowsTheResultsPageByPage_orItsMessage() throws Exception {
        final MainActivity main = MenuScreen.open(R.string.news_search);
        EditText words = (EditText) main.findViewById(R.id.et);
        ListView list = (ListView) main.findViewById(R.id.list_view);
        words.setText("football");
        main.findViewById(R.id.iv).performClick();
        assertEquals("7,2", ids(list, 2));

        words.setText("the");
        main.findViewById(R.id.iv).performClick();
        assertEquals("8,7,6,5,4,3", ids(list, 6));
        // Selecting the last of six rows brings in the next page, two more ids.
        list.setSelection(5);
        assertEquals("8,7,6,5,4,3,2,1", ids(list, 8));

        // a search sent while another is on its way shows only its own results
        final int[] searches = StandIn.ended("news/search_by_word");
        words.setText("football");
        main.findViewById(R.id.iv).performClick();
        words.setText("the");
        main.findViewById(R.id.iv).performClick();
        StandIn.waitFor(() -> searches[0] == 2);
        assertEquals("8,7,6,5,4,3", ids(list, 6));

        list.setSelection(5);
        assertEquals("8,7,6,5,4,3,2,1", ids(list, 8));
        // the list is scrolled before the reply is back
        words.setText("zebra");
        main.findViewById(R.id.iv).performClick();
        // dragDown scrolls the list while the zebra search is on its way, and the not-found snack
        // must still appear.
        MenuScreen.dragDown(list);
        StandIn.waitFor(() -> main.getString(R.string.not_found_news).equals(MenuScreen.snack(main)));
    }

    @Test
    public void theMostVisitedMostLikedAndFavouriteNewsAreListedAndStored() throws Exception {
        ListView visited = (ListView) MenuScreen.open(R.string.the_most_visit_news).findViewById(R.id.list_view);
        assertEquals("4,7,3,1,6,2", ids(visited, 6));
        visited.setSelection(5);
        assertEquals("4,7,3,1,6,2,8,5", ids(visited, 8));
        // All eight visited items from both pages are returned by DBHelper's getNewsItems(false).
        assertEquals(8, new DBHelper(RuntimeEnvironment.getApplication()).getNewsItems(false).size());

        ListView liked = (ListView) MenuScreen.open(R.string.the_most_like_news).findViewById(R.id.list_view);
        assertEquals("7,6,2,3,1,8", ids(liked, 6));
        ListView favourites = (ListView) MenuScreen.open(R.string.my_favorite_news).findViewById(R.id.list_view);
        // Favourites hold a single item, id 3.
        assertEquals("3", ids(favourites, 1));
    }
}
