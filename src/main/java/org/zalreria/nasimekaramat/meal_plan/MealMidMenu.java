/*
 * Lists the food schedule collections from the server and opens the chosen one in the meal_plan
 * activity. onActivityCreated calls sendrequest, which posts type=food to schedule/get. On a true
 * status the callback rebuilds listItems from each collection's name and food_sch_id, then binds a
 * fresh MyListAdapter to the RecyclerView found in onCreateView. Tapping a name passes that
 * collection's id to meal_plan as a string extra.
 */
package org.zalreria.nasimekaramat.meal_plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class MealMidMenu extends Fragment {
    View rootView;
    RecyclerView rv;
    LayoutInflater inflater;
    public MealMidMenu() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.mid_child_container, container, false);
        // Kept as a field because the response callback, which runs later, sets the layout manager
        // and adapter on it.
        rv = (RecyclerView) rootView.findViewById(R.id.mid_child_container);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rv and rootView are already set when the request is queued.
        sendrequest();
    }
    /**
     * Each successful response replaces the list, so a second sendrequest lists nothing twice.
     */
    private List<CollectionItem> listItems = new ArrayList<>();
    public void sendrequest() {

        Map<String, String> hashMap = new HashMap<>();
        // Only the type is sent here; the detail screen later sends the same type together with
        // the chosen food_sch_id.
        hashMap.put("type", "food");
        CustomRequest jsObjRequest = new CustomRequest(getActivity(),
                "schedule/get",
                hashMap,
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject object) {
                        try {
                            // Only a false status shows the not_found view. A true status with an
                            // empty value array binds an empty list and leaves that view as it
                            // was.
                            if (object.getBoolean("status")) {
                                JSONArray collections = object.getJSONArray("value");
                                listItems.clear();
                                for (int i = 0; i < collections.length(); i++) {
                                    JSONObject collection = collections.getJSONObject(i);
                                    CollectionItem collectionItem = new CollectionItem();
                                    // Each collection supplies collection_name for the label and
                                    // food_sch_id, which becomes the id passed on when the row is
                                    // tapped.
                                    collectionItem.name = collection.getString("collection_name");
                                    collectionItem.id = collection.getInt("food_sch_id");
                                    listItems.add(collectionItem);
                                }

                                // The layout manager and a new adapter are set on every successful
                                // response, so each response rebinds the list from scratch.
                                rv.setHasFixedSize(true);
                                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                                rv.setLayoutManager(llm);

                                MyListAdapter adapter = new MyListAdapter(getActivity(), listItems);
                                rv.setAdapter(adapter);

                                adapter.notifyDataSetChanged();
                            } else
                                rootView.findViewById(R.id.not_found).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            // A JSON error is only printed. Items added before it stay in
                            // listItems, and no adapter is set or notified for them.
                            e.printStackTrace();
                        }
                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest, "food_schedule");

    }

    //ListAdapter
    class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.MyViewHolder> {

        private Activity activity;
        /**
         * This is the fragment's own list, so getItemCount follows whatever the fragment last put
         * into it.
         */
        private List<CollectionItem> listItems;

        public MyListAdapter(Activity activity, List<CollectionItem> items) {
            this.activity = activity;
            listItems = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            //create ViewHolder based on layout
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.mid_child, viewGroup, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int position) {

            final CollectionItem collectionItem = listItems.get(position);

            myViewHolder.collectionName.setText(collectionItem.name);

            // A new listener is set on every bind, so a recycled holder opens the collection now
            // bound to it, not the one it showed before.
            myViewHolder.collectionName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, meal_plan.class);
                    // The id is sent as a string, for example 12 becomes "12", because meal_plan
                    // reads it with getStringExtra and puts it straight into its request map.
                    intent.putExtra("id", collectionItem.id + "");
                    activity.startActivity(intent);
                    // Slides the new screen in from the right; meal_plan's back button plays the
                    // matching slide-out.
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
            // Only calls the superclass and adds no behaviour.
            super.onAttachedToRecyclerView(recyclerView);
        }

        //ViewHolder for the list item
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView collectionName;
            View cv;

            MyViewHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.cv);
                collectionName = (TextView) itemView.findViewById(R.id.mid_child_name);
            }
        }
    }
}
