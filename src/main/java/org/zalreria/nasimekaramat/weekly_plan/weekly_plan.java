/*
 * Shows one weekly schedule as a column of day cards, each listing its lessons and times. The
 * screen reads the collection id passed in its intent, sends a "schedule/show" request, and builds
 * the views when the reply comes back. Days without lessons are skipped. If no day is drawn, or
 * the status is false, the not_found view appears instead.
 */
package org.zalreria.nasimekaramat.weekly_plan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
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

public class weekly_plan extends Activity {
    LayoutInflater inflater;
    LinearLayout mainContainer;
    /**
     * Day colors are picked by position modulo the array length, so with six entries a seventh day
     * reuses the first color.
     */
    int colors[] = {R.color.main_color, R.color.sb__button_text_color_yellow, R.color.cube_holo_orange_dark, R.color.red, R.color.blue, R.color.holo_blue_bright,};
    /**
     * Any day with at least one lesson clears this flag; while it stays true the not_found view is
     * shown.
     */
    private boolean isEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekly_plan);
        mainContainer = (LinearLayout) findViewById(R.id.day_container);
        inflater = getLayoutInflater();


        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The reverse of the slide-in used when WeekMidMenu opens this screen.
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);

            }
        });
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.weekly_plan));

        sendrequest();
    }

    public void sendrequest() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "week");
        // The id arrives as a String extra, which WeekMidMenu puts there.
        params.put("weekly_sch_id", getIntent().getStringExtra("id"));

        CustomRequest req = new CustomRequest(this, "schedule/show", params, new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                try {
                    if (response.getBoolean("status")) {

                        JSONArray data = response.getJSONArray("value");

                        for (int i = 0; i < data.length(); i++) {

                            JSONObject curr = data.getJSONObject(i);
                            JSONArray schedule = curr.getJSONArray("schedule");
                            Log.i("test", "---- error: " + schedule);
                            Log.i("test", "---- error: " + curr);
                            Log.i("test", "---- error: " + data);
                            if (schedule.length() > 0) {
                                isEmpty = false;
                                View day = inflater.inflate(R.layout.plan_day, mainContainer, false);
                                LinearLayout day_container = (LinearLayout) day.findViewById(R.id.plan_day_event_container);
                                TextView day_name = (TextView) day.findViewById(R.id.plan_day_name);
                                // The index i counts every day in the array, skipped days
                                // included, so a day keeps the same color whatever comes before
                                // it. For example, i=7 gives colors[1].
                                day_name.setTextColor(getResources().getColor(colors[i % colors.length]));
                                day_name.setText(curr.getString("day"));

                                for (int j = 0; j < schedule.length(); j++) {
                                    // Each lesson row is filled in and added to its day's
                                    // container; the day itself is added to mainContainer only
                                    // after all its rows are in place.
                                    View event = inflater.inflate(R.layout.plan_day_event, null);
                                    TextView event_title = (TextView) event.findViewById(R.id.plan_day_event_course_title);
                                    TextView event_time = (TextView) event.findViewById(R.id.plan_day_event_course_time);
                                    CardView colorer = (CardView) event.findViewById(R.id.cv);
                                    // The lesson card uses the same color as its day's name, so
                                    // rows are grouped by color.
                                    colorer.setCardBackgroundColor(getResources().getColor(colors[i % colors.length]));
                                    String time = "";
                                    // a start of "0:00:00" means the lesson has no set time
                                    if (!schedule.getJSONObject(j).getString("start").equals("0:00:00"))
                                        time = " (" +

                                                schedule.getJSONObject(j).getString("start").replaceFirst(":\\d\\d$", "")

                                                + " " +

                                                getString(R.string.to)

                                                + " " +

                                                schedule.getJSONObject(j).getString("end").replaceFirst(":\\d\\d$", "")

                                                + ") ";

                                    // Trimming the trailing seconds turns start "8:30:00" and end
                                    // "10:00:00" into " (8:30 <to> 10:00) ", where <to> is the
                                    // localized R.string.to.
                                    event_title.setText(schedule.getJSONObject(j).getString("lesson"));
                                    event_time.setText(time);

                                    day_container.addView(event);
                                }

                                // Inflated with mainContainer only for layout params and attached
                                // here, so each day is added exactly once.
                                mainContainer.addView(day);
                            }
                        }


                        // Covers a successful reply in which every day's schedule was empty.
                        if (isEmpty) findViewById(R.id.not_found).setVisibility(View.VISIBLE);

                    } else findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // A missing key stops processing partway, leaving the days already added on
                    // screen.
                    e.printStackTrace();
                }
            }
        });

        // The tag names this request in the app-wide queue.
        AppController.getInstance().addToRequestQueue(req, "week_details_schedule");
    }
}
