/*
 * A one-field form: its trimmed text is posted as text to suggestion/send. On a true status the
 * field is cleared and a confirmation snack is shown; otherwise a general error snack appears.
 */
package org.zalreria.nasimekaramat.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * Shown instead of the chat for plans below Globals.minPlan: a form that sends a suggestion.
 */
public class SuggestionTab extends Fragment {

    private EditText suggestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.suggestion_tab, container, false);
        suggestion = (EditText) rootView.findViewById(R.id.suggestion);
        rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSuggestion();
            }
        });
        return rootView;
    }

    private void sendSuggestion() {
        // Trimming means blank input is stopped here and never reaches the server.
        String text = suggestion.getText().toString().trim();
        if (text.equals("")) {
            Tools.showSnack(getActivity(), getString(R.string.suggestion_empty), (short) 3500, 0);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("text", text);
        CustomRequest request = new CustomRequest(getActivity(), "suggestion/send", params,
                new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                // The reply may arrive after the fragment is detached, when getString and
                // getActivity would fail.
                if (!isAdded()) return;
                try {
                    if (response.getBoolean("status")) {
                        // The field is cleared only on success, so the user's text stays after a
                        // failed send.
                        suggestion.setText("");
                        Tools.showSnack(getActivity(), getString(R.string.suggestion_sent), (short) 3500, 1);
                    } else
                        Tools.showSnack(getActivity(), getString(R.string.error_occured), (short) 3500, -1);
                } catch (JSONException e) {
                    // The log prefix uses the runtime class name, so the entry shows which
                    // screen's reply failed to parse.
                    Log.e("Response Error _ " + getClass().getSimpleName(), "----" + e.getMessage());
                }
            }
        });
        // The request carries MainActivity.TAG, the same tag as the chat requests, so cancelling
        // that tag drops it too; network errors go to ResponseAction's own onErrorAction, which
        // this class does not override.
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }
}
