/*
 * Shows forum topics in a single-column vertical list fetched from the server's forum/topic/get
 * endpoint. onCreateView finds the progress and not-found views, and onActivityCreated wires a
 * ForumTopicListAdapter to the shared listItems list before starting the fetch. The response
 * callback adds parsed ForumItem objects to that same list and then tells the adapter to redraw. A
 * false status shows a snackbar whose action repeats the fetch.
 */
package org.zalreria.nasimekaramat.forum;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.adapter.ForumTopicListAdapter;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.board.ForumItem;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.snack_bar.SnackBar;

public class ForumListFragment extends Fragment {

    private View rootView;
    private View notFoundMessage;
    private View progress;

    /**
     * The adapter receives this same list, so items added here appear once notifyDataSetChanged is
     * called, without passing the adapter a new list.
     */
    private List<ForumItem> listItems = new ArrayList<>();
    private ForumTopicListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recyclerview_layout, container, false);

        notFoundMessage = rootView.findViewById(R.id.not_found);

        progress = rootView.findViewById(R.id.progress);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        rv.setHasFixedSize(true);
        // One span in vertical orientation lays the items out as a plain top-to-bottom list.
        rv.setLayoutManager(new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL));

        adapter = new ForumTopicListAdapter(getActivity(), listItems);
        rv.setAdapter(adapter);

        // The fetch starts only after the adapter exists, because the response callback calls
        // adapter.notifyDataSetChanged.
        getForumList();

    }

    private void getForumList() {
        // Shown before every request, including snackbar retries, and hidden at the start of the
        // response callback whatever the outcome.
        progress.setVisibility(View.VISIBLE);
        // No parameters are sent; the map stays empty.
        HashMap<String, String> hashMap = new HashMap<>();

        CustomRequest jsObjRequest = new CustomRequest(getActivity(),
                "forum/topic/get",
                hashMap,
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject object) {
                        progress.setVisibility(View.GONE);
                        try {
                            // There are three outcomes: a true status with topics fills the list,
                            // a true status with an empty array shows the not-found view, and a
                            // false status shows the retry snackbar.
                            if (object.getBoolean("status")) {
                                JSONArray topicsJson = object.getJSONArray("value");
                                if (topicsJson.length() > 0) {
                                    notFoundMessage.setVisibility(View.GONE);

                                    // One ForumItem is built for each object in the value array,
                                    // in server order, and a single refresh follows the loop.
                                    for (int i = 0; i < topicsJson.length(); i++) {
                                        //Create new item and fill it
                                        listItems.add(new ForumItem(topicsJson.getJSONObject(i)));
                                    }

                                    adapter.notifyDataSetChanged();

                                } else
                                    notFoundMessage.setVisibility(View.VISIBLE);
                            } else {
                                new SnackBar.Builder(getActivity())
                                        .withMessage(getString(R.string.error_occured))
                                        .withBackgroundColorId(R.color.sb__snack_alert_bkgnd)
                                        .withDuration((short) 0)
                                        .withActionMessage(getString(R.string.try_again))
                                        .withTypeFace(Typeface.createFromAsset(getActivity().getAssets()
                                                , Globals.appFont))
                                        .withOnClickListener(new SnackBar.OnMessageClickListener() {
                                            @Override
                                            public void onMessageClick(Parcelable token) {
                                                // The snackbar action calls getForumList again,
                                                // which shows the progress view and queues a new
                                                // request.
                                                getForumList();
                                            }
                                        })
                                        .show();
                            }
                        } catch (JSONException e) {
                            // A missing key or wrong type stops parsing here and is logged under a
                            // tag built from the host activity's class name. Topics added before
                            // the failure stay in the list, but the adapter is not notified of
                            // them.
                            Log.e("Response Error _ " + getActivity().getClass().getSimpleName(),
                                    "----" + e.getMessage());
                        }
                    }
                });
        // The request is tagged with MainActivity.TAG, which groups it with other requests queued
        // under that tag.
        AppController.getInstance().addToRequestQueue(jsObjRequest,
                MainActivity.TAG);
    }
}
