/*
 * Runs a sign-in screen that sends typed credentials to a "login" request and, on success, stores
 * the returned name and user id in shared preferences before opening MainActivity. If the server
 * answers with userid -1 and a list of systems, chooseSchool stores the system (directly, or after
 * the user picks a row) and calls login again with that system_id. The guest button instead
 * fetches a list of guest accounts, and each row hands its credentials to guest_login.
 * checkForUpdate runs on creation and may set forceUpdate, which both sign-in paths check,
 * re-running the update check instead of signing in while it is true.
 */
package org.zalreria.nasimekaramat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.ConnectionDetector;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.progress_button.ActionProcessButton;
import org.zalreria.nasimekaramat.utils.snack_bar.SnackBar;
import org.zalreria.nasimekaramat.utils.views.CheckBox;
import org.zalreria.nasimekaramat.utils.views.TextViewCustom;

public class Login extends Activity {

    /**
     * Tag for the sign-in requests; onDestroy cancels whatever is still queued under it.
     */
    private static final String TAG = "Login";
    private EditText username;
    private EditText password;
    private ActionProcessButton btnSignIn;
    private ActionProcessButton btnGuestIn;
    private Typeface typeface;
    private CheckBox rememberMe;
    private MySharedPreferences sp;
    private ConnectionDetector cd;
    /**
     * Both version values are read from the package info in onCreate and sent by checkForUpdate;
     * if the lookup fails they stay null and 0.
     */
    private String versionName;
    private int versionCode;
    /**
     * Only checkForUpdate's response assigns this; while true, login and guest_login call
     * checkForUpdate instead of sending credentials.
     */
    private boolean forceUpdate = false;
    private TextViewCustom lbl;
    /**
     * Set by the sign-in and guest buttons; when true, login ignores the text fields and sends
     * "guest" as both username and password.
     */
    private boolean guest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        cd = new ConnectionDetector(this);
        sp = new MySharedPreferences(this);
        try {
            // A failed lookup only prints the trace, so the activity still starts with unset
            // version values.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        username = (EditText) findViewById(R.id.username);
        // login writes empty strings here when remember-me is unchecked, so in that case both
        // fields come up blank.
        username.setText(sp.getFromPreferences("username"));

        password = (EditText) findViewById(R.id.password);
        password.setText(sp.getFromPreferences("password"));
        rememberMe = (CheckBox) findViewById(R.id.remember_me);
        lbl = (TextViewCustom) findViewById(R.id.label_login_list);
        btnSignIn = (ActionProcessButton) findViewById(R.id.login);
        btnSignIn.setMode(ActionProcessButton.Mode.ENDLESS);
        btnSignIn.setTypeface(Typeface.createFromAsset(getAssets(), Globals.appFont));
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typing a username different from the stored one clears system_id, so a system
                // picked for an earlier account is not sent with the new one.
                if (!username.getText().toString().equals(sp.getFromPreferences("username")))
                    sp.saveToPreferences("system_id", "");
                guest = false;
                lbl.setText(getString(R.string.choose_sys));
                login();
            }
        });

        btnGuestIn = (ActionProcessButton) findViewById(R.id.login_guest);
        btnGuestIn.setMode(ActionProcessButton.Mode.ENDLESS);
        btnGuestIn.setTypeface(Typeface.createFromAsset(getAssets(), Globals.appFont));
        btnGuestIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!username.getText().toString().equals(sp.getFromPreferences("username")))
                    sp.saveToPreferences("system_id", "");
                // Guest sign-in does not go through login at first; chooseUserGuest fetches the
                // account list, and the chosen row signs in through guest_login.
                guest = true;
                lbl.setText(getString(R.string.choose_guest_us));
                chooseUserGuest();
            }
        });
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the password field signs in like the button, after
                // hiding the keyboard, but leaves the list label as it is.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (!username.getText().toString().equals(sp.getFromPreferences("username")))
                        sp.saveToPreferences("system_id", "");
                    guest = false;
                    login();
                    return true;
                }
                return false;
            }
        });
        // The help listener is attached only while the "help" preference is empty; otherwise this
        // activity sets no click action on the help view.
        if (sp.getFromPreferences("help").equals("")) {
            View help = findViewById(R.id.help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(Login.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_help);
                    ActionProcessButton closeBtn = (ActionProcessButton) dialog.findViewById(R.id.close_btn);
                    closeBtn.setTypeface(typeface);
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }

        // Runs on every creation, so its response can set forceUpdate before the user taps
        // sign-in.
        checkForUpdate();
    }

    /**
     * Validates the fields, sends them with the stored system_id to "login" and handles the
     * answer; chooseSchool calls it again once a system has been stored.
     */
    private void login() {
        if (forceUpdate)
            checkForUpdate();
        else {
            String tu = username.getText().toString();
            String pu = password.getText().toString();
            if (guest) {
                tu = "guest";
                pu = "guest";
            }
            // Copied into final locals so the anonymous response callback can read them.
            final String tUsername = tu;
            final String tPassword = pu;

            // An empty field sends nothing; the sign-in button shakes and a snack explains.
            if (tUsername.equals("") || tPassword.equals("")) {
                Tools.showSnack(this, getString(R.string.empty_username_or_password), (short) 3500, 0);
                btnSignIn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            } else if (cd.isConnectingToInternet()) {
                // The stored sid is cleared before each new sign-in request.
                sp.saveToPreferences("sid", "");
                Map<String, String> params = new HashMap<>();
                params.put("username", tUsername);
                params.put("password", tPassword);
                params.put("system_id", sp.getFromPreferences("system_id"));
                // parent_id_p4 is empty only when the stored system_id is exactly "1"; for example
                // "" or "7" both send "1".
                if (sp.getFromPreferences("system_id").equals("1"))
                    params.put("parent_id_p4", "");
                else
                    params.put("parent_id_p4", "1");


                // The inputs stay disabled while the request is in flight; every failure branch
                // below re-enables them and sets progress -1.
                username.setEnabled(false);
                btnSignIn.setEnabled(false);
                password.setEnabled(false);
                btnSignIn.setProgress(1);
                CustomRequest request = new CustomRequest(this, "login", params, new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject object) {
                        try {
                            if (object.getBoolean("status")) {
                                JSONObject item = object.getJSONObject("value");
                                if (item.getInt("userid") == -1) {
                                    // the account belongs to several systems; let the user pick one
                                    chooseSchool(item.getJSONArray("systems"));
                                } else {
                                    btnSignIn.setProgress(100);
                                    // Credentials are kept only with remember-me checked;
                                    // otherwise blanks are stored, which onCreate and onResume
                                    // then show.
                                    if (rememberMe.isChecked()) {
                                        sp.editor.putString("username", tUsername);
                                        sp.editor.putString("password", tPassword);
                                    } else {
                                        sp.editor.putString("username", "");
                                        sp.editor.putString("password", "");
                                    }
                                    // These edits go through sp.editor and are written together by
                                    // the single commit below.
                                    sp.editor.putString("first_name", item.getString("first_name"));
                                    sp.editor.putString("last_name", item.getString("last_name"));
                                    sp.editor.putString("userid", item.getString("userid"));
                                    sp.editor.commit();

                                    startActivity(new Intent(Login.this, MainActivity.class));
                                    overridePendingTransition(R.anim.fade_in, R.anim.nude);
                                    // Finishing removes the login screen, so leaving MainActivity
                                    // does not come back here.
                                    finish();

                                }
                            } else {
                                // A rejected sign-in clears the password and resets the form; only
                                // that exact server message also shows the wrong-credentials
                                // snack.
                                password.setText("");
                                btnSignIn.setProgress(-1);
                                username.setEnabled(true);
                                btnSignIn.setEnabled(true);
                                password.setEnabled(true);

                                if (object.getString("msg").equals("Invalid Username and Password.")) {
                                    Tools.showSnack(Login.this, getString(R.string.wrong_username_or_password), (short) 3500, -1);
                                }
                            }
                        } catch (JSONException e) {
                            // A response missing an expected key resets the form the same way and
                            // logs the parse message.
                            password.setText("");
                            btnSignIn.setProgress(-1);
                            username.setEnabled(true);
                            btnSignIn.setEnabled(true);
                            password.setEnabled(true);
                            Log.e("Response Error _ " + Login.this.getClass().getSimpleName(), "----" + e.getMessage());
                        }
                    }

                    @Override
                    public void onErrorAction(VolleyError error) {
                        btnSignIn.setProgress(-1);
                        username.setEnabled(true);
                        btnSignIn.setEnabled(true);
                        password.setEnabled(true);
                        // After restoring the controls, the default error handling of the response
                        // action still runs.
                        super.onErrorAction(error);
                    }
                });
                // Queued under TAG so onDestroy can cancel it.
                AppController.getInstance().addToRequestQueue(request, TAG);
            } else
                Tools.showSnack(this, getString(R.string.connection_error), (short) 3500, -1);

        }
    }


    /**
     * Same flow as login for one guest account picked in chooseUserGuest, but system_id is fixed
     * and a userid -1 answer is not treated specially.
     */
    private void guest_login(final String tUsername, final String tPassword) {
        if (forceUpdate)
            checkForUpdate();
        else {
            // The sign-in button shakes here too, since this path shares the form's controls.
            if (tUsername.equals("") || tPassword.equals("")) {
                Tools.showSnack(this, getString(R.string.empty_username_or_password), (short) 3500, 0);
                btnSignIn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            } else if (cd.isConnectingToInternet()) {
                sp.saveToPreferences("sid", "");
                Map<String, String> params = new HashMap<>();
                params.put("username", tUsername);
                params.put("password", tPassword);
                // system_id is fixed at "1" while parent_id_p4 still follows the stored value; for
                // example a stored "5" sends system_id "1" with parent_id_p4 "1".
                params.put("system_id", "1");
                if (sp.getFromPreferences("system_id").equals("1"))
                    params.put("parent_id_p4", "");
                else
                    params.put("parent_id_p4", "1");


                username.setEnabled(false);
                btnSignIn.setEnabled(false);
                password.setEnabled(false);
                btnSignIn.setProgress(1);
                CustomRequest request = new CustomRequest(this, "login", params, new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject object) {
                        try {
                            if (object.getBoolean("status")) {
                                JSONObject item = object.getJSONObject("value");
                                btnSignIn.setProgress(100);
                                // With remember-me checked the guest account's credentials are
                                // stored, and onResume blanks any stored username containing
                                // "guest".
                                if (rememberMe.isChecked()) {
                                    sp.editor.putString("username", tUsername);
                                    sp.editor.putString("password", tPassword);
                                } else {
                                    sp.editor.putString("username", "");
                                    sp.editor.putString("password", "");
                                }
                                sp.editor.putString("first_name", item.getString("first_name"));
                                sp.editor.putString("last_name", item.getString("last_name"));
                                sp.editor.putString("userid", item.getString("userid"));
                                sp.editor.commit();

                                startActivity(new Intent(Login.this, MainActivity.class));
                                overridePendingTransition(R.anim.fade_in, R.anim.nude);
                                finish();
                            } else {
                                password.setText("");
                                btnSignIn.setProgress(-1);
                                username.setEnabled(true);
                                btnSignIn.setEnabled(true);
                                password.setEnabled(true);

                                if (object.getString("msg").equals("Invalid Username and Password.")) {
                                    Tools.showSnack(Login.this, getString(R.string.wrong_username_or_password), (short) 3500, -1);
                                }
                            }
                        } catch (JSONException e) {
                            password.setText("");
                            btnSignIn.setProgress(-1);
                            username.setEnabled(true);
                            btnSignIn.setEnabled(true);
                            password.setEnabled(true);
                            Log.e("Response Error _ " + Login.this.getClass().getSimpleName(), "----" + e.getMessage());
                        }
                    }

                    @Override
                    public void onErrorAction(VolleyError error) {
                        btnSignIn.setProgress(-1);
                        username.setEnabled(true);
                        btnSignIn.setEnabled(true);
                        password.setEnabled(true);
                        super.onErrorAction(error);
                    }
                });
                AppController.getInstance().addToRequestQueue(request, TAG);
            } else
                Tools.showSnack(this, getString(R.string.connection_error), (short) 3500, -1);

        }
    }

    /**
     * Handles the system list from a userid -1 answer: more than one entry slides the form out and
     * shows a tappable row per system; otherwise the first entry is stored and login runs at once.
     */
    private void chooseSchool(JSONArray systems) {
        try {
            if (systems.length() > 1) {
                findViewById(R.id.login_pane).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left));
                findViewById(R.id.login_pane).setVisibility(View.GONE);

                final LinearLayout schoolsContainer = (LinearLayout) findViewById(R.id.choose_school);
                schoolsContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right));
                schoolsContainer.setVisibility(View.VISIBLE);

                LayoutInflater inflater = getLayoutInflater();
                // Each row captures its own JSON object, so a tap stores the values of that row's
                // system.
                for (int i = 0; i < systems.length(); i++) {
                    final JSONObject obj = systems.getJSONObject(i);

                    View schoolView = inflater.inflate(R.layout.school_item, null);
                    ((TextView) schoolView.findViewById(R.id.school_name)).setText(obj.getString("name"));
                    ((TextView) schoolView.findViewById(R.id.address)).setText(obj.getString("address"));
                    ((TextView) schoolView.findViewById(R.id.phone)).setText(obj.getString("tel"));
                    schoolView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // After storing the chosen id, name and plan "4", login sends the
                                // request again with this system_id.
                                sp.saveToPreferences("system_id", obj.getString("id"));
                                sp.saveToPreferences("system_name", obj.getString("name"));
                                sp.saveToPreferences("plan", "4");
                                login();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    schoolsContainer.addView(schoolView);
                }
            } else {
                // With exactly one system no list is shown; an empty array makes getJSONObject(0)
                // throw, and the catch below only prints it.
                JSONObject obj = systems.getJSONObject(0);
                sp.saveToPreferences("system_id", obj.getString("id"));
                sp.saveToPreferences("system_name", obj.getString("name"));
                sp.saveToPreferences("plan", "4");
                login();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests "guest_login" with no parameters and, on success, replaces the form with a list of
     * guest account names; the typed fields are not read.
     */
    private void chooseUserGuest() {
        sp.saveToPreferences("sid", "");

        username.setEnabled(false);
        btnSignIn.setEnabled(false);
        password.setEnabled(false);
        btnSignIn.setProgress(1);
        CustomRequest request = new CustomRequest(this, "guest_login", new HashMap<String, String>(), new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject object) {
                try {
                    if (object.getBoolean("status")) {
                        // Here value is an array of accounts, unlike the single object login
                        // receives.
                        JSONArray item = object.getJSONArray("value");
                        btnSignIn.setProgress(100);
                        findViewById(R.id.login_pane).startAnimation(AnimationUtils.loadAnimation(Login.this, R.anim.slide_out_to_left));
                        findViewById(R.id.login_pane).setVisibility(View.GONE);

                        final LinearLayout schoolsContainer = (LinearLayout) findViewById(R.id.choose_school);
                        schoolsContainer.startAnimation(AnimationUtils.loadAnimation(Login.this, R.anim.slide_in_from_right));
                        schoolsContainer.setVisibility(View.VISIBLE);

                        LayoutInflater inflater = getLayoutInflater();
                        for (int i = 0; i < item.length(); i++) {
                            final JSONObject obj = item.getJSONObject(i);

                            // Each row shows only the account's name; its user_name and password
                            // are passed to guest_login when tapped.
                            View schoolView = inflater.inflate(R.layout.login_choose_user_item, null);
                            ((TextView) schoolView.findViewById(R.id.user_name)).setText(obj.getString("name"));
                            schoolView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Stores plan "4" before signing in, as chooseSchool does
                                        // for a picked system.
                                        sp.saveToPreferences("plan", "4");
                                        guest_login(obj.getString("user_name"), obj.getString("password"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            schoolsContainer.addView(schoolView);
                        }
                        sp.editor.commit();
                    } else {
                        // A failed status resets the form like login's failure branch, with the
                        // snack only for that exact message.
                        password.setText("");
                        btnSignIn.setProgress(-1);
                        username.setEnabled(true);
                        btnSignIn.setEnabled(true);
                        password.setEnabled(true);
                        if (object.getString("msg").equals("Invalid Username and Password.")) {
                            Tools.showSnack(Login.this, getString(R.string.wrong_username_or_password), (short) 3500, -1);
                        }
                    }

                } catch (JSONException e) {
                    // A response missing an expected key resets the form and logs the parse
                    // message.
                    password.setText("");
                    btnSignIn.setProgress(-1);
                    username.setEnabled(true);
                    btnSignIn.setEnabled(true);
                    password.setEnabled(true);
                    Log.e("Response Error _ " + Login.this.getClass().getSimpleName(), "----" + e.getMessage());
                }
            }

            @Override
            public void onErrorAction(VolleyError error) {
                // Restores the controls before the default error handling runs.
                btnSignIn.setProgress(-1);
                username.setEnabled(true);
                btnSignIn.setEnabled(true);
                password.setEnabled(true);
                super.onErrorAction(error);
            }
        });
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Sends the installed version to "update"; when the answer's state is 0, forceUpdate takes the
     * "force" flag and a snackbar with duration 0 offers Tools.getLastVersion. Any other state
     * leaves forceUpdate unchanged.
     */
    protected void checkForUpdate() {
        if (cd.isConnectingToInternet()) {
            Map<String, String> params = new HashMap<>();
            params.put("version_name", versionName);
            // Concatenating with "" sends the code as text, for example 12 becomes "12".
            params.put("version_code", versionCode + "");
            CustomRequest request = new CustomRequest(this, "update", params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject object) {
                    try {
                        if (object.getBoolean("status")) {
                            JSONObject item = object.getJSONObject("value");
                            if (item.getInt("state") == 0) {
                                forceUpdate = item.getBoolean("force");
                                new SnackBar.Builder(Login.this).withMessage(getString(R.string.new_version_available)).withBackgroundColorId(R.color.sb__snack_succes_bkgnd).withDuration((short) 0).withActionMessage(getString(R.string.update)).withTypeFace(Typeface.createFromAsset(getAssets(), Globals.appFont)).withOnClickListener(new SnackBar.OnMessageClickListener() {
                                    @Override
                                    public void onMessageClick(Parcelable parcelable) {
                                        Tools.getLastVersion(Login.this);
                                    }
                                }).show();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Queued under MainActivity.TAG rather than TAG, so the cancel in onDestroy does not
            // reach it.
            AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
        } else
            Tools.showSnack(this, getString(R.string.connection_error), (short) 3500, -1);
    }

    @Override
    public void onBackPressed() {
        // Back goes to Tools.exitApp instead of the default finish.
        Tools.exitApp(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling before destruction stops queued sign-in callbacks from reaching this
        // activity's views.
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the typed fields under the keys the restore method reads back.
        outState.putString("username", username.getText().toString());
        outState.putString("password", password.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // Reads back the keys written in onSaveInstanceState.
        username.setText(savedInstanceState.getString("username"));
        password.setText(savedInstanceState.getString("password"));
    }

    @Override
    protected void onResume() {
        // onResume runs after onCreate and any state restore, so these stored values replace what
        // those set; a stored username containing "guest" is shown blank, while the stored
        // password is still filled in.
        username.setText(sp.getFromPreferences("username").contains("guest") ? "" : sp.getFromPreferences("username"));
        password.setText(sp.getFromPreferences("password"));
        super.onResume();
    }
}
