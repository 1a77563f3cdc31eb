/*
 * Shows a list of weekly schedule collections, each of which opens its own day-by-day plan. The
 * fragment inflates its layout first, then asks the server for the collections once the activity
 * exists. On success it fills listItems and attaches a fresh MyListAdapter to the RecyclerView.
 * Tapping a row starts weekly_plan with that collection's id.
 */
package org.zalreria.nasimekaramat.weekly_plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.board.CollectionItem;
import org.zalreria.nasimekaramat.network.CustomRequest;

public class WeekMidMenu extends Fragment {

    /**
     * Assigned in onCreateView and read later inside the network callback, so onCreateView must
     * run before sendrequest.
     */
    RecyclerView rv;
    LayoutInflater inflater;
    View rootView;
    /**
     * The adapter keeps this same list object, so clearing and refilling it here is what the
     * adapter reads.
     */
    private List<CollectionItem> listItems = new ArrayList<>();


    public WeekMidMenu() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.mid_child_container, container, false);
        rv = (RecyclerView) rootView.findViewById(R.id.mid_child_container);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so rv and rootView are already set when the response arrives.
        sendrequest();
    }

    /**
     * Posts a "schedule/get" request with type=week and handles the reply asynchronously. A false
     * status shows the not_found view instead of a list.
     */
    public void sendrequest() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "week");

        CustomRequest req = new CustomRequest(getActivity(), "schedule/get", params, new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                try {
                    if (response.getBoolean("status")) {

                        JSONArray data = response.getJSONArray("value");
                        // Clearing first keeps a repeated call from adding the same collections
                        // twice.
                        listItems.clear();

                        for (int i = 0; i < data.length(); i++) {

                            JSONObject curr = data.getJSONObject(i);

                            CollectionItem item = new CollectionItem();
                            // getString and getInt throw JSONException if a key is missing. The
                            // catch below then ends the loop before the adapter is attached, so a
                            // partly filled list is never shown.
                            item.name = curr.getString("collection_name");

                            item.id = curr.getInt("weekly_sch_id");

                            Log.i("test", "---- error: " + curr.getInt("weekly_sch_id"));
                            Log.i("test", "---- error: " + curr.getString("collection_name"));

                            listItems.add(item);
                        }
                        // An empty "value" array still reaches here, leaving an empty list without
                        // showing not_found.
                        rv.setHasFixedSize(true);

                        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
                        rv.setLayoutManager(lm);

                        // A new adapter is created on each successful response, built on the
                        // shared listItems.
                        MyListAdapter adapter = new MyListAdapter(getActivity(), listItems);

                        rv.setAdapter(adapter);

                        adapter.notifyDataSetChanged();

                    } else rootView.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The tag names this request in the app-wide queue.
        AppController.getInstance().addToRequestQueue(req, "week_schedule");
    }

    /**
     * Binds each CollectionItem's name to a mid_child row and turns a tap on the name into
     * navigation.
     */
    public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.MyViewHolder> {
        private Activity activity;
        private List<CollectionItem> listItems;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            View cv;
            TextView collectionName;

            MyViewHolder(View itemView) {
                super(itemView);

                cv = itemView.findViewById(R.id.cv);
                collectionName = (TextView) itemView.findViewById(R.id.mid_child_name);
            }
        }

        public MyListAdapter(Activity activity, List<CollectionItem> listItems) {
            this.activity = activity;
            this.listItems = listItems;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.mid_child,
                            viewGroup, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            // Declared final so the click listener below can read this row's id.
            final CollectionItem collectionItem = listItems.get(i);


            myViewHolder.collectionName.setText(collectionItem.name);
            myViewHolder.collectionName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, weekly_plan.class);
                    // The id is sent as a String, for example 12 becomes "12", because weekly_plan
                    // reads it with getStringExtra.
                    intent.putExtra("id", "" + collectionItem.id);
                    activity.startActivity(intent);
                    // The new screen slides in from the right, matching the slide-out used by
                    // weekly_plan's back button.
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);


                }
            });
        }

        @Override
        public int getItemCount() {
            return listItems.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
