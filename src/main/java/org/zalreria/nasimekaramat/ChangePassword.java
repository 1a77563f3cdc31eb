/*
 * A form that checks its three password fields, then posts the current and new password to
 * change_password through the shared request queue. While the request runs, the submit button is
 * disabled and shows progress. Each callback re-enables it and sets the final progress. On success
 * the fields are cleared, and a password already saved in preferences is overwritten.
 */
package org.zalreria.nasimekaramat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.progress_button.ActionProcessButton;

/**
 * Sends the current and the new password. A remembered password is replaced by the new one.
 */
public class ChangePassword extends Fragment {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText repeatPassword;
    private ActionProcessButton submit;
    private MySharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.change_password, container, false);
        sp = new MySharedPreferences(getActivity());
        oldPassword = (EditText) rootView.findViewById(R.id.old_password);
        newPassword = (EditText) rootView.findViewById(R.id.new_password);
        repeatPassword = (EditText) rootView.findViewById(R.id.repeat_password);
        submit = (ActionProcessButton) rootView.findViewById(R.id.submit);
        submit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), Globals.appFont));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        return rootView;
    }

    private void changePassword() {
        String oldPass = oldPassword.getText().toString();
        final String newPass = newPassword.getText().toString();
        // Empty means zero characters; nothing is trimmed, so a field of spaces passes and is sent
        // as typed.
        if (oldPass.equals("") || newPass.equals("") || repeatPassword.getText().toString().equals("")) {
            Tools.showSnack(getActivity(), getString(R.string.password_fields_empty), (short) 3500, 0);
            return;
        }
        // This runs only after all three fields are filled, so the empty-field message takes
        // priority over the mismatch message.
        if (!newPass.equals(repeatPassword.getText().toString())) {
            Tools.showSnack(getActivity(), getString(R.string.passwords_do_not_match), (short) 3500, 0);
            return;
        }
        // Disabling the button keeps a second tap from queuing another request while this one is
        // pending.
        submit.setEnabled(false);
        // Progress values used here: 1 while sending, 100 on success, -1 on failure.
        submit.setProgress(1);
        Map<String, String> params = new HashMap<>();
        params.put("old_password", oldPass);
        params.put("new_password", newPass);

        CustomRequest request = new CustomRequest(getActivity(), "change_password", params,
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        submit.setEnabled(true);
                        try {
                            // The reply's boolean status decides success; on failure its msg
                            // string is shown as the error text.
                            if (response.getBoolean("status")) {
                                submit.setProgress(100);
                                // Only a remembered password is kept up to date.
                                if (!sp.getFromPreferences("password").equals(""))
                                    sp.saveToPreferences("password", newPass);
                                oldPassword.setText("");
                                newPassword.setText("");
                                repeatPassword.setText("");
                                Tools.showSnack(getActivity(), getString(R.string.password_changed), (short) 3500, 1);
                            } else {
                                submit.setProgress(-1);
                                Tools.showSnack(getActivity(), response.getString("msg"), (short) 3500, -1);
                            }
                        } catch (JSONException e) {
                            // A reply without status, or a false status without msg, ends here:
                            // the button shows failure but no snack appears.
                            submit.setProgress(-1);
                            Log.e("Response Error _ ChangePassword", "----" + e.getMessage());
                        }
                    }

                    @Override
                    public void onErrorAction(VolleyError error) {
                        submit.setEnabled(true);
                        submit.setProgress(-1);
                        // The button is reset before super.onErrorAction runs CustomRequest's own
                        // error handling.
                        super.onErrorAction(error);
                    }
                });
        // The request is tagged with MainActivity.TAG, so cancelling that tag drops it along with
        // the main screen's other requests.
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }
}
