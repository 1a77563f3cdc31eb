/*
 * Robolectric tests of MainActivity's side menu, back handling, drawer toggle, exit and message
 * notifications, each run after StandIn signs a test account in with system id 1. Screens are
 * opened through MenuScreen.open. The helpers read back the fragment in R.id.container, the action
 * bar title, and a menu row found by its text. idle moves time on by advancing the paused main
 * looper, so posted work such as a fragment swap or a drawer step gets to run.
 */
package org.zalreria.nasimekaramat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zalreria.nasimekaramat.about_us.AboutUs;
import org.zalreria.nasimekaramat.board.BoardFragment;
import org.zalreria.nasimekaramat.board.ChooseCollections;
import org.zalreria.nasimekaramat.chat.ChatFragment;
import org.zalreria.nasimekaramat.consultation.ConsultationFragment;
import org.zalreria.nasimekaramat.forum.ForumListFragment;
import org.zalreria.nasimekaramat.meal_plan.MealMidMenu;
import org.zalreria.nasimekaramat.message.Message;
import org.zalreria.nasimekaramat.my_favorite.MyFavoriteFragment;
import org.zalreria.nasimekaramat.news_search.SearchFragment;
import org.zalreria.nasimekaramat.poll.poll_fragment;
import org.zalreria.nasimekaramat.the_most_like.TheMostLikeFragment;
import org.zalreria.nasimekaramat.the_most_visit.TheMostVisitFragment;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.weekly_plan.WeekMidMenu;

/**
 * The drawer, exit and the notifications of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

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

    private static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString();
    }

    /**
     * Uses the same text match as MenuScreen.open, and fails the test when no row's item_text
     * equals the title.
     */
    private static View row(Activity main, int titleId) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.menu_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_text)).getText().toString().equals(main.getString(titleId)))
                return row;
        }
        throw new AssertionError("No menu row " + main.getString(titleId));
    }

    @Test
    public void eachRowShowsItsScreenAndTitle() {
        // Each pair holds a menu title and the fragment class that title's row must put in the
        // container.
        Object[][] screens = {{R.string.main_page, BoardFragment.class}, {R.string.chat, ChatFragment.class},
                {R.string.consultation, ConsultationFragment.class}, {R.string.poll, poll_fragment.class},
                {R.string.forum, ForumListFragment.class}, {R.string.weekly_plan, WeekMidMenu.class},
                {R.string.meal_plan, MealMidMenu.class}, {R.string.news_search, SearchFragment.class},
                {R.string.the_most_visit_news, TheMostVisitFragment.class},
                {R.string.the_most_like_news, TheMostLikeFragment.class},
                {R.string.my_favorite_news, MyFavoriteFragment.class},
                {R.string.change_password, ChangePassword.class}, {R.string.preferences, Preferences.class}};
        for (Object[] screen : screens) {
            // A new MainActivity per row, so each check starts from the main page.
            MainActivity main = MenuScreen.open((Integer) screen[0]);
            assertEquals(screen[1], shown(main).getClass());
            assertEquals(main.getString((Integer) screen[0]), title(main));
        }
        // About us starts an activity rather than swapping a fragment, so it is checked through
        // the next started intent.
        assertEquals(AboutUs.class.getName(), shadowOf(MenuScreen.open(R.string.about_us))
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToTheMainPageThenLeaves_andTheToggleIconFollowsTheDrawer() throws Exception {
        MainActivity main = MenuScreen.open(R.string.poll);
        // Back from another screen returns to the main page after the 600 ms swap and leaves the
        // activity running.
        main.onBackPressed();
        idle(600);
        assertEquals(BoardFragment.class, shown(main).getClass());
        assertEquals(main.getString(R.string.main_page), title(main));
        assertFalse(main.isFinishing());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Object icon = ((ImageView) main.findViewById(R.id.sidebar_toggle_btn)).getDrawable();
        // The toggle icon's private float parameter is read by reflection; the test expects 1 with
        // the drawer open and 0 once it is closed.
        Field parameter = icon.getClass().getDeclaredField("parameter");
        parameter.setAccessible(true);
        main.findViewById(R.id.sidebar_toggle_btn).performClick();
        // Each step moves the clock 50 ms and calls computeScroll to advance the drawer's settle;
        // 40 steps bound the wait at 2 s.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            idle(50);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(1f, parameter.getFloat(icon), 0.01f);
        main.findViewById(R.id.sidebar_toggle_btn).performClick();
        // Closing waits on isDrawerVisible rather than isDrawerOpen, so the loop runs until the
        // drawer is fully off screen.
        for (int i = 0; i < 40 && drawer.isDrawerVisible(Gravity.LEFT); i++) {
            idle(50);
            drawer.computeScroll();
        }
        assertEquals(0f, parameter.getFloat(icon), 0.01f);

        // With the main page shown and the drawer closed, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitClearsTheSignInAndTheNextSignInChoosesCollections() throws Exception {
        MySharedPreferences sp = new MySharedPreferences(RuntimeEnvironment.getApplication());
        // A collections value is saved first so that exit can be seen clearing it.
        sp.saveToPreferences("collections", "[]");
        MainActivity main = MenuScreen.open(R.string.exit);
        assertTrue(main.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Exit empties the stored password and collections and starts Login.
        assertEquals("", sp.getFromPreferences("password"));
        assertEquals("", sp.getFromPreferences("collections"));

        standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the next sign-in and 1100 ms, MainActivity has asked for ChooseCollections with
        // request code 100.
        idle(1100);
        Fragment board = shown(again);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser =
                shadowOf(again).getNextStartedActivityForResult();
        assertEquals(ChooseCollections.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(100, chooser.requestCode);
        // Returning RESULT_OK to that request must replace the main page with a new BoardFragment
        // instance, not the one shown before.
        shadowOf(again).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle(10);
        assertTrue(shown(again) instanceof BoardFragment);
        assertNotSame(board, shown(again));
    }

    @Test
    public void newMessagesCountOnTheBadgeAndTheBellAndTheRowOpenMessages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Two new intents carrying 3 and 2 new messages add up to a badge of 5.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("new_message", 3));
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("new_message", 2));
        assertEquals("5", ((TextView) main.findViewById(R.id.notifications_count)).getText().toString());

        // The bell opens Message.
        main.findViewById(R.id.notifications).performClick();
        assertEquals(Message.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the system messages row stays enabled (a disabled row takes no tap), so it can be tapped again
        View messages = row(main, R.string.system_messages);
        // The row is tapped twice to check that it still opens Message after the first tap.
        for (int i = 0; i < 2; i++) {
            assertTrue(messages.isEnabled());
            messages.performClick();
            assertEquals(Message.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
