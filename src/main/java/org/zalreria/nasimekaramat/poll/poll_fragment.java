package org.zalreria.nasimekaramat.poll;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * The open polls. Choosing an option of a poll not yet voted sends the vote; a voted poll shows
 * the counts and takes no vote.
 */
public class poll_fragment extends Fragment {

    private LayoutInflater inflater;
    private LinearLayout polls;
    private View progress;
    private View notFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.poll_fragment, container, false);
        polls = (LinearLayout) rootView.findViewById(R.id.polls);
        progress = rootView.findViewById(R.id.loading);
        notFound = rootView.findViewById(R.id.not_found);
        getPolls();
        return rootView;
    }

    private void getPolls() {
        progress.setVisibility(View.VISIBLE);
        CustomRequest request = new CustomRequest(getActivity(), "poll/get",
                new HashMap<String, String>(), new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                if (!isAdded()) return;
                progress.setVisibility(View.GONE);
                try {
                    if (response.getBoolean("status")) {
                        JSONArray pollsJson = response.getJSONArray("value");
                        notFound.setVisibility(pollsJson.length() == 0 ? View.VISIBLE : View.GONE);
                        for (int i = 0; i < pollsJson.length(); i++) {
                            View pollView = inflater.inflate(R.layout.poll_item, polls, false);
                            showPoll(pollView, pollsJson.getJSONObject(i));
                            polls.addView(pollView);
                        }
                    } else
                        Tools.showSnack(getActivity(), getString(R.string.error_occured), (short) 3500, -1);
                } catch (JSONException e) {
                    Log.e("Response Error _ " + getClass().getSimpleName(), "----" + e.getMessage());
                }
            }

            @Override
            public void onErrorAction(VolleyError error) {
                progress.setVisibility(View.GONE);
                super.onErrorAction(error);
            }
        });
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }

    /**
     * Fills pollView with the question and one row per option: clickable while not voted, with
     * the counts once voted.
     */
    private void showPoll(final View pollView, final JSONObject poll) throws JSONException {
        final int pollId = poll.getInt("id");
        boolean voted = poll.getBoolean("voted");
        ((TextView) pollView.findViewById(R.id.question)).setText(poll.getString("question"));
        LinearLayout options = (LinearLayout) pollView.findViewById(R.id.options);
        options.removeAllViews();
        JSONArray optionsJson = poll.getJSONArray("options");
        for (int i = 0; i < optionsJson.length(); i++) {
            JSONObject option = optionsJson.getJSONObject(i);
            final int optionId = option.getInt("id");
            View row = inflater.inflate(R.layout.poll_option, options, false);
            ((TextView) row.findViewById(R.id.option_text)).setText(option.getString("text"));
            TextView votes = (TextView) row.findViewById(R.id.votes);
            if (voted) {
                votes.setText(getString(R.string.poll_votes, option.getInt("votes")));
                votes.setVisibility(View.VISIBLE);
            } else
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vote(pollView, poll, pollId, optionId);
                    }
                });
            options.addView(row);
        }
    }

    private void vote(final View pollView, final JSONObject poll, int pollId, int optionId) {
        // The rows take no more clicks while the vote is on its way.
        LinearLayout options = (LinearLayout) pollView.findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++)
            options.getChildAt(i).setOnClickListener(null);
        Map<String, String> params = new HashMap<>();
        params.put("poll_id", "" + pollId);
        params.put("option_id", "" + optionId);
        CustomRequest request = new CustomRequest(getActivity(), "poll/vote", params,
                new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                if (!isAdded()) return;
                try {
                    if (response.getBoolean("status")) {
                        showPoll(pollView, response.getJSONObject("value"));
                    } else {
                        Tools.showSnack(getActivity(), response.getString("msg"), (short) 3500, -1);
                        showPoll(pollView, poll);
                    }
                } catch (JSONException e) {
                    Log.e("Response Error _ " + getClass().getSimpleName(), "----" + e.getMessage());
                }
            }

            @Override
            public void onErrorAction(VolleyError error) {
                if (!isAdded()) return;
                try {
                    showPoll(pollView, poll);
                } catch (JSONException e) {
                    Log.e("Response Error _ " + getClass().getSimpleName(), "----" + e.getMessage());
                }
                super.onErrorAction(error);
            }
        });
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }
}
