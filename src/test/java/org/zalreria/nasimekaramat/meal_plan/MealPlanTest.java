/*
 * Checks that a meal plan chosen from the plans menu opens the meal_plan activity and lays out its
 * days with their meals. The test starts the StandIn and signs in "sara" itself, and tearDown
 * stops it. Opening the plan and reading a view's text go through WeeklyPlanTest helpers. The
 * expected content is five rows in meal_container, with Sunday at index 1 holding a snack and then
 * a lunch.
 */
package org.zalreria.nasimekaramat.meal_plan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;
import org.zalreria.nasimekaramat.weekly_plan.WeeklyPlanTest;

@RunWith(RobolectricTestRunner.class)
public class MealPlanTest {

    private StandIn standIn;

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void aPlanShowsItsDaysWithMealsAndFoods() throws Exception {
        // tearDown stops whatever StandIn this field holds.
        standIn = StandIn.start();
        standIn.signIn(RuntimeEnvironment.getApplication(), "sara", "5678", "1");
        // Before building the activity, the next assertion checks that the intent returned for the
        // plan titled "Lunch menu" targets meal_plan.
        Intent intent = WeeklyPlanTest.openPlan(R.string.meal_plan, "Lunch menu");
        assertEquals(meal_plan.class.getName(), intent.getComponent().getClassName());
        meal_plan plan = Robolectric.buildActivity(meal_plan.class, intent).setup().get();
        final LinearLayout days = (LinearLayout) plan.findViewById(R.id.meal_container);
        // The days are added asynchronously, so this waits for all five rows.
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return days.getChildCount() == 5;
            }
        });
        View sunday = days.getChildAt(1);
        assertEquals("Sunday", WeeklyPlanTest.text(sunday, R.id.plan_day_name));
        ViewGroup meals = (ViewGroup) sunday.findViewById(R.id.plan_day_event_container);
        assertEquals(2, meals.getChildCount());
        assertEquals("Snack", WeeklyPlanTest.text(meals.getChildAt(0), R.id.plan_day_event_course_title));
        // The comparison is exact, so the trailing space after the bracketed time range is part of
        // the expected text.
        assertEquals("Fruit (10:30 to 10:45) ", WeeklyPlanTest.text(meals.getChildAt(0), R.id.plan_day_event_course_time));
        assertEquals("Lunch", WeeklyPlanTest.text(meals.getChildAt(1), R.id.plan_day_event_course_title));
        // The lunch entry shows only its food, with no time range.
        assertEquals("Pasta", WeeklyPlanTest.text(meals.getChildAt(1), R.id.plan_day_event_course_time));
        // A hidden not_found view together with the rows above shows that the plan loaded.
        assertEquals(View.GONE, plan.findViewById(R.id.not_found).getVisibility());
    }
}
