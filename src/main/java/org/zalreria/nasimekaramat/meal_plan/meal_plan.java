/*
 * Shows the food plan for one schedule collection, with one card per day and a row per meal.
 * onCreate sets up the back button and title, then calls sendrequest. That method posts type=food
 * and the food_sch_id from the launching intent's id extra to schedule/show. The callback inflates
 * a plan_day view for each day that has schedule entries, fills it with plan_day_event rows and
 * adds it to mainContainer, while isEmpty records whether any day was added so the not-found view
 * can be shown otherwise.
 */
package org.zalreria.nasimekaramat.meal_plan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;

public class meal_plan extends Activity {

    LayoutInflater inflater;
    LinearLayout mainContainer;
    /**
     * Starts true and turns false at the first day with at least one entry. After the loop it
     * decides whether the not_found view appears.
     */
    boolean isEmpty = true;

    /**
     * Colour resource IDs are cycled by day index, so the day at index i uses colors[i % 6]; for
     * example, index 7 uses colors[1]. The index counts every day in the response, including
     * skipped empty ones, so a day's colour depends on its place in the response, not its place
     * among the shown days.
     */
    int[] colors = {R.color.main_color, R.color.sb__button_text_color_yellow,
            R.color.cube_holo_orange_dark, R.color.red, R.color.blue, R.color.holo_blue_bright};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meal_plan);

        mainContainer = (LinearLayout) findViewById(R.id.meal_container);
        inflater = getLayoutInflater();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays the slide-out to the right, which matches the slide-in used when the list
                // opened this screen.
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
            }
        });

        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.meal_plan));

        sendrequest();


    }

    public void sendrequest() {

        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("type", "food");
        // The id extra arrives as a string and goes into the map unchanged as food_sch_id.
        hashMap.put("food_sch_id", getIntent().getStringExtra("id"));

        CustomRequest jsObjRequest = new CustomRequest(this,
                "schedule/show",
                hashMap,
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject object) {

                        try {

                            if (object.getBoolean("status")) {
                                JSONArray days = object.getJSONArray("value");


                                for (int i = 0; i < days.length(); i++) {
                                    JSONObject dayJSONObject = days.getJSONObject(i);
                                    JSONArray scheduleOfTheDay = dayJSONObject.getJSONArray("schedule");

                                    // Days with an empty schedule array are skipped entirely: no
                                    // card and no day name is added for them.
                                    if (scheduleOfTheDay.length() > 0) {
                                        isEmpty = false;
                                        // Passing mainContainer with attachToRoot false gives the
                                        // card the container's layout params. The card is added by
                                        // hand only after its rows are filled.
                                        View day = inflater.inflate(R.layout.plan_day, mainContainer, false);
                                        LinearLayout day_container = (LinearLayout) day.findViewById(R.id.plan_day_event_container);

                                        TextView day_name = (TextView) day.findViewById(R.id.plan_day_name);
                                        // The day name and every event card in that day share the
                                        // same colour.
                                        day_name.setTextColor(getResources().getColor(colors[i % colors.length]));

                                        day_name.setText(dayJSONObject.getString("day"));

                                        for (int j = 0; j < scheduleOfTheDay.length(); j++) {
                                            // Rows are inflated without a parent and added to
                                            // day_container afterwards.
                                            View event = inflater.inflate(R.layout.plan_day_event, null);
                                            TextView meal_name = (TextView) event.findViewById(R.id.plan_day_event_course_title);
                                            TextView food_name = (TextView) event.findViewById(R.id.plan_day_event_course_time);
                                            CardView colorer = (CardView) event.findViewById(R.id.cv);
                                            colorer.setCardBackgroundColor(getResources().getColor(colors[i % colors.length]));
                                            String time = "";
                                            // A start of "0:00:00" means no time is shown.
                                            // Otherwise the seconds are dropped, e.g. "7:30:00"
                                            // becomes "7:30" and "11:15:00" becomes "11:15".
                                            if (!scheduleOfTheDay.getJSONObject(j).getString("start").equals("0:00:00"))
                                                time = " (" + scheduleOfTheDay.getJSONObject(j).getString("start").replaceFirst(":\\d\\d$", "")
                                                        + " " + getString(R.string.to) + " " +
                                                        scheduleOfTheDay.getJSONObject(j).getString("end").replaceFirst(":\\d\\d$", "")
                                                        + ") ";
                                            meal_name.setText(scheduleOfTheDay.getJSONObject(j).getString("meal_name"));
                                            // The food name carries the optional time suffix. For
                                            // example, a start of "7:30:00" and an end of
                                            // "8:30:00" append " (7:30 ", then R.string.to, then "
                                            // 8:30) " after the name, while a start of "0:00:00"
                                            // leaves the name alone.
                                            food_name.setText(scheduleOfTheDay.getJSONObject(j).getString("food_name") + time);
                                            day_container.addView(event);
                                        }

                                        mainContainer.addView(day);
                                    }

                                }

                                // Only reached with a true status. not_found shows when no day had
                                // entries, which includes an empty value array.
                                if(isEmpty)
                                    findViewById(R.id.not_found).setVisibility(View.VISIBLE);

                            } else
                                findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            // A JSON error is only printed. Cards added before it stay on screen,
                            // and the not_found check is skipped.
                            e.printStackTrace();
                        }
                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest, "food_details_schedule");
    }

}
