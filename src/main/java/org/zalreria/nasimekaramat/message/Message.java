package org.zalreria.nasimekaramat.message;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;

/**
 * The list of system messages, each {id, title, text, date}.
 */
public class Message extends ActionBarActivity {

    public static final String TAG = "Message";

    private List<JSONObject> listItems = new ArrayList<>();
    private ArrayAdapter<JSONObject> adapter;
    private View progress;
    private View notFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.this.finish();
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
            }
        });
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.system_messages));

        progress = findViewById(R.id.progress);
        notFound = findViewById(R.id.not_found);
        adapter = new ArrayAdapter<JSONObject>(this, R.layout.message_item, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.message_item, parent, false);
                JSONObject item = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(item.optString("title"));
                ((TextView) view.findViewById(R.id.text)).setText(item.optString("text"));
                ((TextView) view.findViewById(R.id.date)).setText(item.optString("date"));
                return view;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);

        getMessages();
    }

    private void getMessages() {
        progress.setVisibility(View.VISIBLE);
        CustomRequest request = new CustomRequest(this, "message/get", new HashMap<String, String>(),
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        progress.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("status")) {
                                JSONArray messages = response.getJSONArray("value");
                                for (int i = 0; i < messages.length(); i++) {
                                    listItems.add(messages.getJSONObject(i));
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

    @Override
    protected void onDestroy() {
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }
}
