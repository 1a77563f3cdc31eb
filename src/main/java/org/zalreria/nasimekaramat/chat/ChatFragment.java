/*
 * Loads a conversation from getEndpoint when the view is created, replacing the local list with
 * the server's messages. Sending posts the trimmed text of the message box to sendEndpoint and
 * appends the message the server returns. Both paths end in showLast, which refreshes the adapter
 * over the same list and scrolls to its end. Replies that arrive once the fragment is detached are
 * dropped.
 */
package org.zalreria.nasimekaramat.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.adapter.ChatListAdapter;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * The conversation with the system admin. Subclasses talk to another conversation by overriding
 * the endpoint methods.
 */
public class ChatFragment extends Fragment {

    private View progress;
    private ListView listView;
    private EditText messageBox;
    /**
     * The adapter shares this list, which is changed only in the reply callbacks; Volley runs
     * those on the main thread.
     */
    private List<ChatItem> listItems = new ArrayList<>();
    private ChatListAdapter adapter;

    /**
     * A subclass overrides this together with sendEndpoint so that both requests reach the same
     * conversation.
     */
    protected String getEndpoint() {
        return "chat/get";
    }

    protected String sendEndpoint() {
        return "chat/send";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_fragment, container, false);
        progress = rootView.findViewById(R.id.loading);
        listView = (ListView) rootView.findViewById(R.id.chat_list);
        messageBox = (EditText) rootView.findViewById(R.id.message_box);
        adapter = new ChatListAdapter(getActivity(), listItems);
        listView.setAdapter(adapter);
        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Each new view reloads the whole conversation, so coming back to the fragment refreshes
        // it.
        getMessages();
        return rootView;
    }

    private void getMessages() {
        progress.setVisibility(View.VISIBLE);
        CustomRequest request = new CustomRequest(getActivity(), getEndpoint(),
                new HashMap<String, String>(), new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                // The reply may come after the user has left, and getString and getActivity need
                // an attached fragment.
                if (!isAdded()) return;
                progress.setVisibility(View.GONE);
                try {
                    if (response.getBoolean("status")) {
                        JSONArray messages = response.getJSONArray("value");
                        // Clearing first makes a reload replace the messages instead of adding
                        // duplicates.
                        listItems.clear();
                        for (int i = 0; i < messages.length(); i++)
                            listItems.add(new ChatItem(messages.getJSONObject(i)));
                        showLast();
                    } else
                        Tools.showSnack(getActivity(), getString(R.string.error_occured), (short) 3500, -1);
                } catch (JSONException e) {
                    Log.e("Response Error _ " + getClass().getSimpleName(), "----" + e.getMessage());
                }
            }

            @Override
            public void onErrorAction(VolleyError error) {
                // Network errors also hide the spinner before the shared error handling runs; this
                // path has no isAdded check.
                progress.setVisibility(View.GONE);
                super.onErrorAction(error);
            }
        });
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }

    private void sendMessage() {
        // Trimming means a box of only spaces counts as empty and is never sent.
        String text = messageBox.getText().toString().trim();
        if (text.equals("")) {
            Tools.showSnack(getActivity(), getString(R.string.chat_empty_message), (short) 3500, 0);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("text", text);
        CustomRequest request = new CustomRequest(getActivity(), sendEndpoint(), params,
                new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                if (!isAdded()) return;
                try {
                    if (response.getBoolean("status")) {
                        // The box is cleared only on success, so text from a failed send stays for
                        // another try.
                        messageBox.setText("");
                        // The appended message is the server's copy, not one built from the local
                        // text, so its date and user come from the server.
                        listItems.add(new ChatItem(response.getJSONObject("value")));
                        showLast();
                    } else
                        Tools.showSnack(getActivity(), getString(R.string.error_occured), (short) 3500, -1);
                } catch (JSONException e) {
                    Log.e("Response Error _ " + getClass().getSimpleName(), "----" + e.getMessage());
                }
            }
        });
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }

    private void showLast() {
        adapter.notifyDataSetChanged();
        // Index size() - 1 is the newest message, so the list shows the end of the conversation.
        listView.setSelection(listItems.size() - 1);
    }
}
