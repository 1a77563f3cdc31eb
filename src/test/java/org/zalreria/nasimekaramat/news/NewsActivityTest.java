/*
 * Exercises NewsActivity against a StandIn signed in as "ali". It covers a news item's fields,
 * tags, links, attachments and images, pull-to-refresh, the fallback to a stored copy when
 * offline, like and favourite, the comment panel with paging and sending, sharing, downloading and
 * opening an attachment, and links and tags that start other screens. The helpers open, loaded,
 * text, snack, background and install are static and package-visible. open idles the main looper
 * past the delayed first load, and loaded then waits until the title is filled. Server state is
 * checked by posting straight to the StandIn with the test's sid, independent of the app's views.
 */
package org.zalreria.nasimekaramat.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;
import org.zalreria.nasimekaramat.board.NewsListActivity;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.views.SlidingUpPanelLayout;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private StandIn standIn;
    private Application app;
    /**
     * Holds the session that shown() queries; aGuestIsRefused replaces it with the guest's
     * session.
     */
    private String sid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = StandIn.start();
        sid = standIn.signIn(app, "ali", "1234", "1");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts the screen the way a news card does; the first load is posted 100 ms later. */
    static NewsActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("news_id", id);
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        // 200 ms is twice the delay before the load is posted, so the load has started when this
        // returns, though its result may arrive later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    static NewsActivity loaded(int id) throws Exception {
        final NewsActivity activity = open(id);
        // A non-empty title is taken as the sign that the first load has finished.
        StandIn.waitFor(() -> !text(activity, R.id.title).isEmpty());
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String snack(Activity activity) {
        TextView message = (TextView) activity.findViewById(R.id.sb__message);
        // The message view exists only while a snackbar is shown, so null means that no snackbar
        // is showing.
        return message == null ? null : message.getText().toString();
    }

    static int background(View view) {
        // Drawables are compared through the resource id they were created from, not by identity.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Registers an activity named <package>.Send that accepts ACTION_SEND with text/plain, so a
     * share aimed at that package resolves; an unregistered package counts as not installed.
     */
    static void install(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private JSONObject shown(int id) throws Exception {
        // Returns the item as the StandIn sees it for this sid, including the liked and
        // is_favorite flags.
        return standIn.post("news/show", "sid", sid, "id", "" + id).getJSONObject("value");
    }

    private Intent nextStarted() {
        // Removes and returns the next recorded activity start, or null if there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    private View attachment(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.attachment_container)).getChildAt(index);
    }

    private int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.attachment_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aNewsItemOpensWithAllItsPartsAndAPullRefreshesIt() throws Exception {
        // News 3 has tags, a link, a Word file, a PDF file and two images, so every optional
        // section is expected to be visible.
        final NewsActivity activity = loaded(3);
        assertEquals("Science fair", text(activity, R.id.title));
        assertTrue(text(activity, R.id.content).startsWith("Students can register"));
        assertEquals("Science Department", text(activity, R.id.publisher));
        assertEquals("2017-09-10 09:00", text(activity, R.id.date));
        assertEquals(app.getString(R.string.news), text(activity, R.id.action_bar_title));
        assertEquals("5", text(activity, R.id.likes));
        assertEquals("61", text(activity, R.id.visits));
        assertEquals("0", text(activity, R.id.commenta));
        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.container_left);
        assertEquals("science", ((TextView) tags.getChildAt(0).findViewById(R.id.collection_name)).getText().toString());
        ViewGroup links = (ViewGroup) activity.findViewById(R.id.link_container);
        assertEquals("Fair website", ((TextView) links.getChildAt(0).findViewById(R.id.attachment_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.link_sign).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.attachment_sign).getVisibility());
        assertEquals(R.mipmap.ic_word_found, icon(attachment(activity, 0)));
        assertEquals(R.mipmap.ic_pdf_found, icon(attachment(activity, 1)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.news_images).getVisibility());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.flipper)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_icon).getVisibility());

        // Someone else likes it; a pull shows the new count.
        String sara = standIn.post("login", "username", "sara", "password", "5678", "system_id", "1").getString("sid");
        standIn.post("news/like", "sid", sara, "id", "3");
        // The main looper is idled 2 s before the pull gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        View frame = activity.findViewById(R.id.rotate_header_list_view_frame);
        // A drag from y 20 to y 600 in 15 px steps, with all events sharing time t, is long enough
        // to trigger the pull refresh.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 30; y <= 600; y += 15)
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // The count goes from 5 to 6 because of sara's like, which the screen learns only through
        // the refresh.
        StandIn.waitFor(() -> text(activity, R.id.likes).equals("6"));
        // the refresh stores the images again in place of the earlier ones
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.flipper)).getChildCount());
    }

    @Test
    public void offlineShowsTheStoredCopyAndAnUnknownIdGivesTheError() throws Exception {
        // The unknown id brings up the error snackbar, yet the screen stays open.
        final NewsActivity unknown = open(999);
        StandIn.waitFor(() -> app.getString(R.string.error_loading_news).equals(snack(unknown)));
        assertFalse(unknown.isFinishing());
        // Loading item 5 while online leaves a stored copy that the offline open below reads.
        loaded(5);
        StandIn.goOffline();
        NewsActivity stored = open(5);
        assertEquals("Parents meeting", text(stored, R.id.title));
        // The stored copy still shows its title and both links, and the bar title here is the
        // notification string.
        assertEquals(app.getString(R.string.notification), text(stored, R.id.action_bar_title));
        assertEquals(2, ((ViewGroup) stored.findViewById(R.id.link_container)).getChildCount());
        // No stored copy and no connection: the screen leaves with the error.
        NewsActivity missing = open(6);
        // open returns after 200 ms with no extra wait, so the screen must already be finishing by
        // then.
        assertTrue(missing.isFinishing());
        assertEquals(app.getString(R.string.error_loading_news), snack(missing));
    }

    @Test
    public void likeAndFavouriteChangeTheirIconsAndTheStandIn() throws Exception {
        final NewsActivity activity = loaded(1);
        final View like = activity.findViewById(R.id.is_liked);
        final View fav = activity.findViewById(R.id.is_fav);
        // The like icon switches between ic_like_nist and ic_like_hast with each click, and the
        // StandIn's liked flag follows each switch.
        assertEquals(R.mipmap.ic_like_nist, background(like));
        like.performClick();
        StandIn.waitFor(() -> background(like) == R.mipmap.ic_like_hast);
        fav.performClick();
        StandIn.waitFor(() -> background(fav) == R.mipmap.ic_favorite_hast);
        assertTrue(shown(1).getBoolean("liked"));
        assertTrue(shown(1).getBoolean("is_favorite"));
        like.performClick();
        StandIn.waitFor(() -> background(like) == R.mipmap.ic_like_nist);
        assertFalse(shown(1).getBoolean("liked"));
    }

    @Test
    public void aGuestIsRefused() throws Exception {
        // The sid now belongs to guest1, so shown() below reads the guest's flags.
        sid = standIn.signIn(app, "guest1", "guest1", "1");
        NewsActivity activity = loaded(1);
        activity.findViewById(R.id.is_liked).performClick();
        // The guest refusal appears at once, without waiting on the server.
        assertEquals(app.getString(R.string.error_guest), snack(activity));
        activity.findViewById(R.id.is_fav).performClick();
        // The looper is idled so a favourite request, had one been sent, could finish before the
        // flags are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(1).getBoolean("liked"));
        assertFalse(shown(1).getBoolean("is_favorite"));
    }

    private void sixCommentsOnNews2() throws Exception {
        for (int i = 1; i <= 6; i++)
            standIn.post("news/comment/send", "sid", sid, "id", "2", "text", "Comment " + i);
    }

    @Test
    public void openingThePanelLoadsCommentsAndScrollingLoadsMore() throws Exception {
        // With these six comments, the first page holds exactly six, newest first, so "Comment 6"
        // is at index 0.
        sixCommentsOnNews2();
        final NewsActivity activity = loaded(2);
        final ViewGroup list = (ViewGroup) activity.findViewById(R.id.comment_list);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        activity.findViewById(R.id.dragView).performClick();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        StandIn.waitFor(() -> list.getChildCount() == 6);
        assertEquals("Comment 6", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
        assertEquals("Ali Rezaei", ((TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // with the server away, the failed page is asked for again by a later scroll
        final int[] asked = StandIn.ended("news/comment/get");
        standIn.stop();
        // Scrolling to the bottom asks for page 2 while the server is down, and this waits until
        // that request has ended.
        activity.findViewById(R.id.comments).scrollTo(0, 100000);
        StandIn.waitFor(() -> asked[0] == 1);
        standIn = StandIn.start();
        sid = standIn.signIn(app, "ali", "1234", "1");
        // The six comments are posted again on the restarted StandIn so that page 2 follows the
        // same six entries.
        sixCommentsOnNews2();
        activity.findViewById(R.id.comments).scrollTo(0, 0);
        // The list scrolls to the top and back down because a second scrollTo to the same position
        // changes nothing and would not ask again.
        activity.findViewById(R.id.comments).scrollTo(0, 100000);
        // Page 2 adds two entries, taking the list from 6 to 8, and "Good luck to the team!" is
        // the last.
        StandIn.waitFor(() -> list.getChildCount() == 8);
        assertEquals("Good luck to the team!", ((TextView) list.getChildAt(7).findViewById(R.id.content)).getText().toString());
        // Back collapses the expanded panel; the test checks only the panel state.
        activity.onBackPressed();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
    }

    @Test
    public void sendingStoresACommentAndAnEmptyOneIsRefused() throws Exception {
        final NewsActivity activity = loaded(1);
        activity.findViewById(R.id.send_comment).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.submit).performClick();
        // An empty comment is refused with the empty_username_or_password string.
        assertEquals(app.getString(R.string.empty_username_or_password), snack(activity));
        ((EditText) dialog.findViewById(R.id.content)).setText("See you there");
        dialog.findViewById(R.id.submit).performClick();
        StandIn.waitFor(() -> app.getString(R.string.comment_sent).equals(snack(activity)));
        assertFalse(dialog.isShowing());
        // Page 1 with count 6 lists the newest comments first, so index 0 is the comment just
        // sent.
        JSONObject comment = standIn.post("news/comment/get", "sid", sid, "id", "1", "page", "1", "count", "6")
                .getJSONArray("value").getJSONObject(0);
        assertEquals("See you there", comment.getString("text"));
        assertEquals("Ali Rezaei", comment.getString("user"));
    }

    @Test
    public void aPlanBelowTheMinimumShowsNoPanel() throws Exception {
        // A plan one below Globals.minPlan must hide the comment panel's handle.
        new MySharedPreferences(app).saveToPreferences("plan", "" + (Globals.minPlan - 1));
        NewsActivity activity = open(1);
        assertEquals(View.GONE, activity.findViewById(R.id.dragView).getVisibility());
    }

    @Test
    public void shareSendsTheTextToTheChosenAppOrTellsItIsMissing() throws Exception {
        // Only this app is registered, so the Viber share later finds nothing.
        install("org.telegram.messenger");
        NewsActivity activity = loaded(1);
        activity.findViewById(R.id.right_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.share_this_news), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.share_by_telegram).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.telegram.messenger", sent.getPackage());
        // The shared text is the title, a newline, the content, a newline and Globals.siteUrl.
        assertEquals("Welcome back to school\nThe new school year starts on Saturday. Classes begin at eight.\n"
                + Globals.siteUrl, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_by_viber).performClick();
        // The missing app leads to no activity start, only the snackbar.
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.app_not_installed), snack(activity));
    }

    @Test
    public void anAttachmentDownloadsOpensAndShowsDoneNextTime() throws Exception {
        NewsActivity activity = loaded(2);
        final View row = attachment(activity, 0);
        assertEquals(R.mipmap.ic_song_found, icon(row));
        row.performClick();
        // Once the download finishes, the icon switches from ic_song_found to ic_song_done.
        StandIn.waitFor(() -> icon(row) == R.mipmap.ic_song_done);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        // The intent's data path is the downloaded file, and its bytes must match the source file
        // byte for byte.
        File file = new File(view.getData().getPath());
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/backend/files/anthem.mp3")),
                Files.readAllBytes(file.toPath())));

        NewsActivity again = loaded(2);
        // A fresh screen finds the file already stored and shows the done icon right away.
        assertEquals(R.mipmap.ic_song_done, icon(attachment(again, 0)));
        // the stored file opens as it is, even with the server away
        standIn.stop();
        attachment(again, 0).performClick();
        // The one-slot array lets the lambda keep the intent, because nextStarted removes it and
        // it cannot be read a second time.
        final Intent[] opened = new Intent[1];
        StandIn.waitFor(() -> (opened[0] = nextStarted()) != null);
        assertEquals(file.getPath(), opened[0].getData().getPath());
        assertTrue(file.exists());
    }

    @Test
    public void newsWithoutItsCountsStillGetsItsSourceAndFiles() throws Exception {
        // The JSON has no like, visit or comment counts; source must still be read, and an empty
        // files array gives empty attachments.
        NewsItem item = new NewsItem(new JSONObject("{\"id\": 9, \"title\": \"Sports day\", \"type\": \"news\", "
                + "\"date\": \"2017-09-01 08:00\", \"user\": {\"name\": \"School Office\"}, \"source\": \"School Office\", \"files\": []}"));
        assertEquals("School Office", item.source);
        assertEquals("", item.attachments);
    }

    @Test
    public void withNoViewerTheStoreIsOffered() throws Exception {
        NewsActivity activity = loaded(4);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, as a
        // device would, so the missing viewer leads to the store dialog.
        shadowOf(app).checkActivities(true);
        attachment(activity, 0).performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.Download_one_from_Android_Market),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The download finished before the open failed, so the icon still shows done.
        assertEquals(R.mipmap.ic_pdf_done, icon(attachment(activity, 0)));
    }

    @Test
    public void aLinkOpensTheBrowserAndATagItsNewsList() throws Exception {
        NewsActivity activity = loaded(3);
        ((ViewGroup) activity.findViewById(R.id.link_container)).getChildAt(0).findViewById(R.id.attachment_title).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/science-fair", browser.getDataString());
        ((ViewGroup) activity.findViewById(R.id.container_left)).getChildAt(0).findViewById(R.id.collection_name).performClick();
        Intent list = nextStarted();
        assertEquals(NewsListActivity.class.getName(), list.getComponent().getClassName());
        // The tag's click passes its id 4 and the search_by_tag path to the list screen.
        assertEquals(4, list.getIntExtra("id", 0));
        assertEquals("news/search_by_tag", list.getStringExtra("url"));
    }
}
