/*
 * Robolectric tests for the board (MainActivity's news feed and collections tab),
 * ChooseCollections and NewsListActivity, each run against a fresh server process with user ali
 * signed in. Helpers build the board and let it settle, wait for the feed to reach a given size,
 * find tree nodes by their text, and restart the server on edited data through serve(). serve()
 * replaces both standIn and sid, so later posts and the final stop go to the new process. Tests
 * read the app's local database through DBHelper to check what was stored, and switch connectivity
 * off with goOffline and back on by restoring a saved NetworkInfo.
 */
package org.zalreria.nasimekaramat.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.news.NewsActivity;
import org.zalreria.nasimekaramat.news.NewsItem;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

/**
 * The board's news feed and collections tree, the collection chooser and the news list of a
 * collection or a tag.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private StandIn standIn;
    /**
     * Reassigned by serve() together with standIn, since each new process needs its own sign-in.
     */
    private String sid;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        sid = standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
        db = new DBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static void idle(int ms) {
        // idleFor advances the main looper's clock by ms and runs the delayed tasks that fall due,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Restarts the stand-in with the first count news of its data; those past its eight are copies
     * of Exam timetable, in Announcements.
     */
    private void serve(int count) throws Exception {
        // The old process is stopped before the new one starts; start then points
        // Globals.serverUrl at the new port, and signIn makes a session on the new process.
        standIn.stop();
        JSONObject data = StandIn.data();
        JSONArray given = data.getJSONArray("news");
        JSONArray news = new JSONArray();
        for (int i = 0; i < count; i++)
            news.put(new JSONObject(given.getJSONObject(i < given.length() ? i : 3).toString()).put("id", i + 1));
        standIn = StandIn.start(data.put("news", news));
        sid = standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
    }

    private static MainActivity board() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 600 ms of looper time runs the delayed tasks posted while the board was built, before
        // the test touches it.
        idle(600);
        return main;
    }

    /** The feed's list once it holds count news (the list adds a header and a footer). */
    private static ListView feed(MainActivity main, final int count) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.list_view);
        // The list's count includes one header and one footer, so six news give a count of eight.
        StandIn.waitFor(() -> list.getCount() == count + 2);
        return list;
    }

    /** The clickable view of the tree node named name, or null. */
    private static View node(View view, String name) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(name)) {
            // Climbs from the matching TextView to its nearest ancestor with a click listener, so
            // a node found here needs a clickable ancestor; the search is depth first, so the
            // first match in child order wins.
            while (!view.hasOnClickListeners())
                view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = node(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View collectionsTab(MainActivity main) {
        // The tab's view is a child fragment of the board fragment in the container, found by its
        // type after 100 ms of looper time for the tab switch.
        main.findViewById(R.id.tab_collections).performClick();
        idle(100);
        Fragment board = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment tab : board.getChildFragmentManager().getFragments())
            if (tab instanceof CollectionsTab)
                return tab.getView();
        throw new AssertionError("no collections tab");
    }

    @Test
    public void theFeedLoadsPageByPageStoresItAndShowsTheStoredNewsOffline() throws Exception {
        MainActivity main = board();
        // The first page holds six news and each is stored; selecting the last row asks for the
        // next page, which brings the feed and the database to eight with the default data.
        final ListView list = feed(main, 6);
        assertEquals(6, db.getNewsItems(false).size());
        list.setSelection(list.getCount() - 1);
        feed(main, 8);
        assertEquals(8, db.getNewsItems(false).size());

        // a pull asks for the first page again and stores what changed
        standIn.post("news/like", "sid", sid, "id", "8");
        ((PtrFrameLayout) main.findViewById(R.id.rotate_header_list_view_frame)).autoRefresh();
        // The like is made by a direct post, so only the refresh can bring it in; position 1 is
        // the first news after the header, and the stored copy of news 8 must carry the same
        // "true;;;" details.
        StandIn.waitFor(() -> list.getAdapter().getCount() > 2 && ((NewsItem) list.getAdapter().getItem(1)).details.startsWith("true;;;"));
        assertTrue(db.getNews(8).details.startsWith("true;;;"));

        StandIn.goOffline();
        // Without a network a new board falls back to the database, and after 2100 ms of looper
        // time it shows all eight stored news, with news 8 first.
        MainActivity offline = board();
        idle(2100);
        ListView stored = feed(offline, 8);
        assertEquals(8, ((NewsItem) stored.getItemAtPosition(1)).id);
    }

    @Test
    public void aPullEmptiesTheFeedAndItsEndAsksForTheSecondPageAgain() throws Exception {
        // The counter is registered before serve() and lives on the app's queue, so it still
        // counts after the restart; six news give one full page and an empty second page, two
        // requests in all.
        final int[] asked = StandIn.ended("news/get");
        // with six news, the end's ask for a second page finds none
        serve(6);
        MainActivity main = board();
        ListView list = feed(main, 6);
        list.setSelection(list.getCount() - 1);
        StandIn.waitFor(() -> asked[0] == 2);

        // The restart with eight news gives the feed a second page again; after the pull the list
        // is back to six, and reaching its end must load the second page rather than skip it as
        // already asked for.
        serve(8);
        ((PtrFrameLayout) main.findViewById(R.id.rotate_header_list_view_frame)).autoRefresh();
        // a frame is drawn and the list scrolled before the first page is back
        MenuScreen.dragDown(list);
        feed(main, 6);
        list.setSelection(list.getCount() - 1);
        feed(main, 8);
    }

    @Test
    public void aFailedPullClosesTheHeaderForAnotherPull() throws Exception {
        MainActivity main = board();
        feed(main, 6);
        standIn.stop();
        PtrFrameLayout frame = (PtrFrameLayout) main.findViewById(R.id.rotate_header_list_view_frame);
        frame.autoRefresh();
        // the header closes once it has shown for its least loading time, 500 ms
        StandIn.waitFor(() -> {
            idle(100);
            return !frame.isRefreshing();
        });
        idle(100);
        // A new server with eight news, and a second pull on the same frame, must load the first
        // page of six.
        serve(8);
        frame.autoRefresh();
        feed(main, 6);
    }

    @Test
    public void anEmptyFeedShowsNotFoundUntilNewsLoads() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before going offline so the same network can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        StandIn.goOffline();
        MainActivity main = board();
        idle(2100);
        final View notFound = main.findViewById(R.id.not_found);
        // With no network and nothing stored, the not-found view is shown; restoring the network
        // and pulling loads six news, and the view is gone once the header has completed.
        assertEquals(View.VISIBLE, notFound.getVisibility());
        shadowOf(manager).setActiveNetworkInfo(online);
        ((PtrFrameLayout) main.findViewById(R.id.rotate_header_list_view_frame)).autoRefresh();
        feed(main, 6);
        // the header completes once it has shown for its least loading time, 500 ms
        idle(500);
        assertEquals(View.GONE, notFound.getVisibility());
    }

    @Test
    public void aNewsCardOpensTheNewsAndGreysItsTitle() throws Exception {
        MainActivity main = board();
        ListView list = feed(main, 6);
        // Child 1 is the first card after the header, which the test expects to be news 8; opening
        // it must store state 1 for that news and grey its title.
        View card = list.getChildAt(1);
        card.findViewById(R.id.cv).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(8, opened.getIntExtra("news_id", 0));
        assertEquals(1, db.getNews(8).state);
        assertEquals(main.getResources().getColor(R.color.light_gray),
                ((TextView) card.findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void theCollectionsTabShowsTheStoredTreeOneBranchAtATime() throws Exception {
        // The reply holds the tree of the chosen collections (ids 5 and 2); storing it under
        // "collections" lets the tab show it without asking the server.
        JSONArray chosen = standIn.post("collections/set", "sid", sid, "collections", "[5, 2]").getJSONArray("value");
        new MySharedPreferences(RuntimeEnvironment.getApplication()).saveToPreferences("collections", chosen.toString());
        MainActivity main = board();
        View tab = collectionsTab(main);
        View back = tab.findViewById(R.id.back_btn);
        // Only the top level is shown at first: Announcements appears, Sports does not.
        assertNotNull(node(tab, "Announcements"));
        assertNull(node(tab, "Sports"));

        // Opening a branch replaces the shown level with its children and shows back; each back
        // click returns one level, and back hides again at the top.
        node(tab, "School News").performClick();
        assertNotNull(node(tab, "Sports"));
        assertNull(node(tab, "Announcements"));
        assertEquals(View.VISIBLE, back.getVisibility());
        node(tab, "Sports").performClick();
        assertNotNull(node(tab, "Football"));
        assertNull(node(tab, "School News"));

        back.performClick();
        assertNotNull(node(tab, "School News"));
        assertNull(node(tab, "Announcements"));
        back.performClick();
        assertNotNull(node(tab, "Announcements"));
        assertEquals(View.GONE, back.getVisibility());

        // Announcements (id 2) opens NewsListActivity with the collection search URL.
        node(tab, "Announcements").performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("id", 0));
        assertEquals("news/search_by_collection", list.getStringExtra("url"));
    }

    @Test
    public void choosingCollectionsStoresTheChoiceAndTheTabShowsIt() throws Exception {
        final ChooseCollections chooser = Robolectric.buildActivity(ChooseCollections.class).setup().get();
        // The submit button becomes visible once the tree has loaded.
        StandIn.waitFor(() -> chooser.findViewById(R.id.submit).getVisibility() == View.VISIBLE);
        View tree = chooser.findViewById(R.id.collections_list);
        // After a click on the School News row, Science is expected checked and Sports unchecked;
        // Events is then checked through its own box.
        node(tree, "School News").performClick();
        assertTrue(((CheckBox) node(tree, "Science").findViewById(R.id.node_selector)).isChecked());
        assertFalse(((CheckBox) node(tree, "Sports").findViewById(R.id.node_selector)).isChecked());
        node(tree, "Events").findViewById(R.id.node_selector).performClick();

        chooser.findViewById(R.id.submit).performClick();
        StandIn.waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        JSONArray checked = standIn.post("collections/get", "sid", sid).getJSONArray("value");
        // Indices 3 and 5 of the server's list are the entries expected to be checked after
        // submitting.
        assertTrue(checked.getJSONObject(3).getBoolean("checked") && checked.getJSONObject(5).getBoolean("checked"));

        // A new board reads the stored choice, so under School News only the chosen Science and
        // Events appear.
        View tab = collectionsTab(board());
        node(tab, "School News").performClick();
        assertNotNull(node(tab, "Science"));
        assertNotNull(node(tab, "Events"));
        assertNull(node(tab, "Sports"));
    }

    @Test
    public void theNewsListOfACollectionOrATagIsStoredAndShownOffline() throws Exception {
        // Collection 2 holds three news and tag 2 holds two; each list is stored, so the
        // collection list opens offline with the same three.
        assertEquals(3, list(2, "news/search_by_collection"));
        assertEquals(2, list(2, "news/search_by_tag"));
        StandIn.goOffline();
        NewsListActivity offline = Robolectric.buildActivity(NewsListActivity.class, new Intent()
                .putExtra("id", 2).putExtra("url", "news/search_by_collection")).setup().get();
        assertEquals(3, ((RecyclerView) offline.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aPageAskedForOfflineIsLoadedOnceOnline() throws Exception {
        // Announcements' thirteen news come in pages of six, six and one
        serve(18);
        // The eighteen news are the eight given, three of them in Announcements, plus ids 9 to 18,
        // ten copies of entry 3, which makes thirteen: pages of six, six and one.
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class, new Intent()
                .putExtra("id", 2).putExtra("url", "news/search_by_collection")).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 6);
        idle(500);

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        StandIn.goOffline();
        // Scrolling to the end offline shows the connection_error snack; once the network is
        // restored, a scroll up and down again asks for the second page, bringing the list to
        // twelve.
        list.scrollBy(0, 10000);
        assertEquals(activity.getString(R.string.connection_error), MenuScreen.snack(activity));
        shadowOf(manager).setActiveNetworkInfo(online);
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 12);

        // with the server away, the failed page is asked for again by a later scroll
        final int[] asked = StandIn.ended("news/search_by_collection");
        // With the server stopped, the third page's request ends with a failure, and exactly one
        // ended request is counted.
        standIn.stop();
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        StandIn.waitFor(() -> asked[0] == 1);
        // A new server with the same eighteen news, and another scroll to the end, must ask for
        // the failed page again and load its one news.
        serve(18);
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 13);
    }

    private static int list(int id, String url) throws Exception {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class, new Intent()
                .putExtra("id", id).putExtra("url", url)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        final View progress = activity.findViewById(R.id.progress);
        // Waits until items exist and the progress view is gone, then idles 500 ms more so later
        // posted work has run before counting.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() > 0 && progress.getVisibility() == View.GONE);
        idle(500);
        return list.getAdapter().getItemCount();
    }
}
