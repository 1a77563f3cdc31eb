/*
 * Robolectric tests of the weekly plan list and the plan screen. setUp starts StandIn and signs
 * in; tearDown stops it. openPlan opens the list from the side menu, waits for a named row, taps
 * it and returns the intent it started. One test builds weekly_plan from that intent and checks
 * the days, times and colours. The other two check the not_found view: for a plan with no entries,
 * and for a StandIn restarted with no plans at all.
 */
package org.zalreria.nasimekaramat.weekly_plan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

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
public class WeeklyPlanTest {

    private StandIn standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        context = RuntimeEnvironment.getApplication();
        standIn.signIn(context, "ali", "1234", "1");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Taps a side-menu row of a new MainActivity once its main page has loaded, then the listed
     * plan with the given name.
     */
    public static Intent openPlan(int menuTitle, final String planName) throws Exception {
        final MainActivity main = MenuScreen.open(menuTitle);
        // A one-element array lets the anonymous Callable record the match, since a captured local
        // must be effectively final.
        final TextView[] name = new TextView[1];
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.mid_child_container);
                // The list may not be inflated yet, so a null list just means this poll round
                // finds nothing.
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    TextView t = (TextView) list.getChildAt(i).findViewById(R.id.mid_child_name);
                    // The loop doesn't break, so with duplicate names the last matching row is the
                    // one tapped.
                    if (t.getText().toString().equals(planName)) name[0] = t;
                }
                return name[0] != null;
            }
        });
        name[0].performClick();
        // The caller gets the intent, not an activity, and must build weekly_plan from it itself.
        // If the tap started nothing, this is null.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aPlanShowsItsSevenDaysColouredByPlace() throws Exception {
        Intent intent = openPlan(R.string.weekly_plan, "Class 7A");
        assertEquals(weekly_plan.class.getName(), intent.getComponent().getClassName());
        weekly_plan plan = Robolectric.buildActivity(weekly_plan.class, intent).setup().get();
        final LinearLayout days = (LinearLayout) plan.findViewById(R.id.day_container);
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The days arrive asynchronously, so waitFor polls until all seven day views are
                // added.
                return days.getChildCount() == 7;
            }
        });
        // The week starts on Saturday, so index 0 is Saturday and index 6 is Friday.
        View saturday = days.getChildAt(0);
        assertEquals("Saturday", text(saturday, R.id.plan_day_name));
        ViewGroup lessons = (ViewGroup) saturday.findViewById(R.id.plan_day_event_container);
        assertEquals(2, lessons.getChildCount());
        assertEquals("Maths", text(lessons.getChildAt(0), R.id.plan_day_event_course_title));
        // The time text carries a space on each side of its brackets, so the assert compares those
        // spaces too.
        assertEquals(" (8:00 to 9:30) ", text(lessons.getChildAt(0), R.id.plan_day_event_course_time));
        assertEquals(" (9:45 to 11:15) ", text(lessons.getChildAt(1), R.id.plan_day_event_course_time));
        // a lesson with no set time shows none
        assertEquals("", text(days.getChildAt(5), R.id.plan_day_event_course_time));
        // six colours: the second day takes the second, the seventh the first again
        assertEquals(color(R.color.sb__button_text_color_yellow), dayColor(days.getChildAt(1)));
        assertEquals("Friday", text(days.getChildAt(6), R.id.plan_day_name));
        // Day index 6 wraps back to colour index 0, the same main_color as Saturday.
        assertEquals(color(R.color.main_color), dayColor(days.getChildAt(6)));
    }

    @Test
    public void aPlanWithNoEntriesShowsNotFound() throws Exception {
        // The plan screen is started directly with id "2", skipping the list. This plan has no
        // entries.
        Intent intent = new Intent(context, weekly_plan.class).putExtra("id", "2");
        final weekly_plan plan = Robolectric.buildActivity(weekly_plan.class, intent).setup().get();
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plan.findViewById(R.id.not_found).getVisibility() == View.VISIBLE;
            }
        });
        // With no entries, no day views are added at all.
        assertEquals(0, ((ViewGroup) plan.findViewById(R.id.day_container)).getChildCount());
    }

    @Test
    public void withNoPlansTheListShowsNotFound() throws Exception {
        // The running StandIn is stopped and a new one started with an empty week_plans array. The
        // sign-in is repeated against the new instance.
        standIn.stop();
        standIn = StandIn.start(StandIn.data().put("week_plans", new JSONArray()));
        standIn.signIn(context, "ali", "1234", "1");
        final MainActivity main = MenuScreen.open(R.string.weekly_plan);
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is the view of the fragment in R.id.container, and not_found is looked
                // up inside it.
                View list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
                return list.findViewById(R.id.not_found).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Reads the text of the TextView with the given id under parent. It is public static so other
     * tests can use it.
     */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The day colour is read from the text colour of the day's name.
     */
    private int dayColor(View day) {
        return ((TextView) day.findViewById(R.id.plan_day_name)).getCurrentTextColor();
    }

    private int color(int id) {
        // getColor resolves the resource to an ARGB int, the same form that getCurrentTextColor
        // returns, so the two compare directly.
        return context.getResources().getColor(id);
    }
}
