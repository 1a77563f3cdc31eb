package org.zalreria.nasimekaramat.forum;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.adapter.ForumMessageListAdapter;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * The messages of the topic whose id comes in the "topic" extra, with a box to post one.
 */
public class ForumActivity extends ActionBarActivity {

    public static final String TAG = "ForumActivity";

    private List<ForumMessage> listItems = new ArrayList<>();
    private ForumMessageListAdapter adapter;
    private ListView list;
    private EditText text;
    private View send;
    private View progress;
    private View notFound;
    private int topic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity);
        topic = getIntent().getIntExtra("topic", 0);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumActivity.this.finish();
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
            }
        });
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.forum));

        progress = findViewById(R.id.progress);
        notFound = findViewById(R.id.not_found);
        text = (EditText) findViewById(R.id.text);
        list = (ListView) findViewById(R.id.list);
        adapter = new ForumMessageListAdapter(this, listItems);
        list.setAdapter(adapter);

        send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        getMessages();
    }

    private void getMessages() {
        progress.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("topic", "" + topic);

        CustomRequest request = new CustomRequest(this, "forum/message/get", params,
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        progress.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("status")) {
                                JSONArray messages = response.getJSONArray("value");
                                listItems.clear();
                                for (int i = 0; i < messages.length(); i++) {
                                    listItems.add(new ForumMessage(messages.getJSONObject(i)));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            Log.e("Response Error _ " + TAG, "----" + e.getMessage());
                        }
                        notFound.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * An empty message is refused without a request. A posted message is appended to the list.
     */
    private void sendMessage() {
        String content = text.getText().toString().trim();
        if (content.equals("")) {
            Tools.showSnack(this, getString(R.string.forum_empty_message), (short) 3500, 0);
            return;
        }
        send.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("topic", "" + topic);
        params.put("text", content);

        CustomRequest request = new CustomRequest(this, "forum/message/send", params,
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        send.setEnabled(true);
                        try {
                            if (response.getBoolean("status")) {
                                listItems.add(new ForumMessage(response.getJSONObject("value")));
                                adapter.notifyDataSetChanged();
                                list.setSelection(listItems.size() - 1);
                                notFound.setVisibility(View.GONE);
                                text.setText("");
                            } else {
                                Tools.showSnack(ForumActivity.this, response.getString("msg"), (short) 3500, -1);
                            }
                        } catch (JSONException e) {
                            Log.e("Response Error _ " + TAG, "----" + e.getMessage());
                        }
                    }

                    @Override
                    public void onErrorAction(VolleyError error) {
                        send.setEnabled(true);
                        super.onErrorAction(error);
                    }
                });
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onDestroy() {
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }
}
