/*
 * Runs the app's main screen: a navigation drawer whose choices swap fragments into one container,
 * a toolbar title, a notification button with a count badge, and an update check at start.
 * onCreate builds the drawer, toolbar, arrow icon and listeners, calls Tools.checkFCM, then asks
 * the server about updates. onResume shows the stored notification count and, while the
 * "app_state" preference is "reloaded", schedules the collection chooser; a RESULT_OK from that
 * chooser under request code 100 loads the board fragment. Drawer choices post delayed fragment
 * swaps on one shared Handler. onDestroy drops every pending post and cancels the network requests
 * tagged with TAG.
 */
package org.zalreria.nasimekaramat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.about_us.AboutUs;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.board.BoardFragment;
import org.zalreria.nasimekaramat.board.ChooseCollections;
import org.zalreria.nasimekaramat.chat.ChatFragment;
import org.zalreria.nasimekaramat.chat.SuggestionTab;
import org.zalreria.nasimekaramat.consultation.ConsultationFragment;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.forum.ForumListFragment;
import org.zalreria.nasimekaramat.meal_plan.MealMidMenu;
import org.zalreria.nasimekaramat.message.Message;
import org.zalreria.nasimekaramat.my_favorite.MyFavoriteFragment;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.news_search.SearchFragment;
import org.zalreria.nasimekaramat.poll.poll_fragment;
import org.zalreria.nasimekaramat.the_most_like.TheMostLikeFragment;
import org.zalreria.nasimekaramat.the_most_visit.TheMostVisitFragment;
import org.zalreria.nasimekaramat.utils.ConnectionDetector;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.snack_bar.SnackBar;
import org.zalreria.nasimekaramat.utils.views.DrawerArrowDrawable;
import org.zalreria.nasimekaramat.weekly_plan.WeekMidMenu;

public class MainActivity extends ActionBarActivity implements SideMenuFragment.NavigationDrawerCallbacks {

    /**
     * Set true in onCreate and false in onDestroy. It is static, so one value is shared by all
     * instances, and any instance's onDestroy clears it.
     */
    public static boolean active = false;
    /**
     * Tag for the update request, so onDestroy can cancel it by this tag.
     */
    public static String TAG = "MainActivity";
    /**
     * Created in onCreate and null until then; onResume and onNewIntent read it.
     */
    public MySharedPreferences sp;
    public DBHelper db;
    public ConnectionDetector cd;
    /**
     * String resource id of the last drawer item whose fragment swap has run. It stays 0 until a
     * swap runs, so an early back press selects the main item instead of exiting.
     */
    private int selectedMenuItemId;
    /**
     * Built with no Looper argument during field init, so it posts to the thread that creates the
     * activity, and every delayed swap runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The most recently posted task. onDestroy cancels every pending task, not only this one.
     */
    private Runnable runnable;
    /**
     * Toolbar title view; each fragment swap sets its text.
     */
    private TextView title;
    /**
     * versionCode and versionName stay 0 and null if the package lookup fails, and checkForUpdate
     * then sends those values.
     */
    private int versionCode;
    private String versionName;
    /**
     * Taken from the server's "force" flag when the update response reports a newer version.
     */
    private boolean forceUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before the helpers below are created, so it is already true while the rest of
        // onCreate runs.
        active = true;
        cd = new ConnectionDetector(this);
        sp = new MySharedPreferences(this);
        // cd, sp and db are built here, before onResume runs, because onResume reads sp.
        db = new DBHelper(this);
        try {
            // Both values come from this app's own package info; a NameNotFoundException is only
            // logged.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer fragment is found in the layout inflated above. setUp receives its container
        // id and the DrawerLayout it works with.
        SideMenuFragment mSideMenuFragment =
                (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mSideMenuFragment.setUp(R.id.navigation_drawer, drawerLayout);
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        title = (TextView) findViewById(R.id.action_bar_title);
        Resources resources = getResources();
        // The arrow icon uses the main color and is placed on the sidebar toggle button. The slide
        // listener below animates it.
        final DrawerArrowDrawable drawerArrowDrawable = new DrawerArrowDrawable(resources);
        drawerArrowDrawable.setStrokeColor(resources.getColor(R.color.main_color));
        ((ImageView) findViewById(R.id.sidebar_toggle_btn)).setImageDrawable(drawerArrowDrawable);
        // The toolbar notification button opens Message with a slide-in animation.
        findViewById(R.id.notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Message.class));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
            }
        });
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slideOffset runs from 0 when closed to 1 when open. The flip turns on only near
                // fully open and off only near fully closed; in between it keeps its last value.
                // For example, opening from 0 through 0.5 leaves flip false until the offset
                // reaches 0.995. Closing then keeps it true through 0.5 until the offset falls to
                // 0.005.
                if (slideOffset >= .995) {
                    drawerArrowDrawable.setFlip(true);
                } else if (slideOffset <= .005) {
                    drawerArrowDrawable.setFlip(false);
                }
                drawerArrowDrawable.setParameter(slideOffset);
            }
        });
        // The FCM check and the update request run only after the views and listeners are set up.
        Tools.checkFCM(this);
        checkForUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SharedPreferences.Editor editor = sp.sharedPreferences.edit();
        // The new count is the stored count plus the intent's "new_message" extra. A stored 3 with
        // an extra of 2 gives 5; a missing extra adds 0.
        int oldCount = sp.sharedPreferences.getInt("notification_count", 0);
        int count = intent.getIntExtra("new_message", 0) + oldCount;
        // commit writes at once, so the onResume call below reads the new count.
        editor.putInt("notification_count", count).commit();
        // Calls onResume directly so the badge is redrawn right away. That call also repeats the
        // app_state check and calls super.onResume.
        onResume();
    }

    @Override
    protected void onResume() {
        int count = sp.sharedPreferences.getInt("notification_count", 0);
        // The badge changes only for a positive count. A count of 0 leaves the view's current text
        // as it is.
        if (count > 0) {
            ((TextView) findViewById(R.id.notifications_count)).setText("" + count);
        }
        try {
            // "reloaded" is written by the exit item in the drawer, so this branch runs on the
            // first resume after a fresh login.
            if (sp.getFromPreferences("app_state").equals("reloaded")) {
                if (sp.getFromPreferences("collections").equals("")) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(new Intent(MainActivity.this, ChooseCollections.class), 100);
                            Tools.showSnack(MainActivity.this, getString(R.string.choose_your_collections), (short) 3500, 0);
                        }
                    };
                    // The chooser opens 1000 ms later. Only this runnable is kept in the field;
                    // onDestroy cancels every pending one.
                    handler.postDelayed(runnable, 1000);
                } else {
                    // When collections are stored but user_collections parses to an empty array,
                    // the chooser is scheduled the same way. Malformed JSON throws before the flag
                    // is cleared below, so the check runs again on the next resume.
                    if (new JSONArray(sp.getFromPreferences("user_collections")).length() == 0) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(new Intent(MainActivity.this, ChooseCollections.class), 100);
                                Tools.showSnack(MainActivity.this, getString(R.string.choose_your_collections), (short) 3500, 0);
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                }
                // Clearing the flag means the chooser is scheduled at most once for each reload.
                sp.saveToPreferences("app_state", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // super.onResume runs last, after the badge and chooser logic.
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the chooser (request 100) reloads the board. The title and
        // selectedMenuItemId are not changed here.
        if ((resultCode == RESULT_OK) && (requestCode == 100)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new BoardFragment()).commit();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int itemId) {
        // Each fragment case wraps its swap in a runnable posted 500 ms later. The title and
        // selectedMenuItemId change only when that runnable runs. Cases that start an activity act
        // at once and leave selectedMenuItemId as it was.
        switch (itemId) {
            case R.string.main_page:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().replace(R.id.container
                                , new BoardFragment()).commit();
                        title.setText(R.string.main_page);
                        selectedMenuItemId = itemId;
                    }
                };
                // The 500 ms delay applies to every fragment case below. The runnable is also
                // stored in the shared field, replacing the one kept before.
                handler.postDelayed(runnable, 500);
                break;
            case R.string.preferences:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().replace(R.id.container
                                , new Preferences()).commit();
                        title.setText(R.string.preferences);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.change_password:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                new ChangePassword()).commit();
                        title.setText(R.string.change_password);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.about_us:
                startActivity(new Intent(MainActivity.this, AboutUs.class));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
                break;
            // Logging out clears the password, system id and both collection lists. It also marks
            // app_state "reloaded", so the next resume of this screen schedules the collection
            // chooser. Login is then started and this activity finishes.
            case R.string.exit:
                sp.saveToPreferences("password", "");
                sp.saveToPreferences("system_id", "");
                sp.saveToPreferences("collections", "");
                sp.saveToPreferences("user_collections", "");
                sp.saveToPreferences("app_state", "reloaded");
                startActivity(new Intent(MainActivity.this, Login.class));
                finish();
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
                break;

            case R.string.news_search:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new SearchFragment()).commit();
                        title.setText(R.string.news_search);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.my_favorite_news:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new MyFavoriteFragment()).commit();
                        title.setText(R.string.my_favorite_news);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.the_most_like_news:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new TheMostLikeFragment()).commit();
                        title.setText(R.string.the_most_like_news);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.the_most_visit_news:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new TheMostVisitFragment()).commit();
                        title.setText(R.string.the_most_visit_news);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.chat:
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        // The stored "plan" is parsed as an integer. A plan below Globals.minPlan
                        // gets SuggestionTab and any other gets ChatFragment; both show the chat
                        // title.
                        if (Integer.parseInt(sp.getFromPreferences("plan")) < Globals.minPlan)
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, new SuggestionTab()).commit();
                        else
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, new ChatFragment()).commit();
                        title.setText(R.string.chat);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.consultation:
                runnable = new Runnable() {

                    @Override
                    public void run() {

                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, new ConsultationFragment()).commit();

                        title.setText(R.string.consultation);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.weekly_plan:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new WeekMidMenu()).commit();
                        title.setText(R.string.weekly_plan);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.meal_plan:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new MealMidMenu()).commit();
                        title.setText(R.string.meal_plan);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.forum:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new ForumListFragment()).commit();
                        title.setText(R.string.forum);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.poll:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new poll_fragment()).commit();
                        title.setText(R.string.poll);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
                break;
            case R.string.system_messages:
                startActivity(new Intent(MainActivity.this, Message.class));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
                break;
            // Unknown ids fall back to the board with the main page title, but the given itemId is
            // stored. So a later back press selects the main item instead of exiting.
            default:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().replace(R.id.container
                                , new BoardFragment()).commit();
                        title.setText(R.string.main_page);
                        selectedMenuItemId = itemId;
                    }
                };
                handler.postDelayed(runnable, 500);
        }
    }

    /**
     * Sends this build's version name and code to the "update" endpoint, but only while connected;
     * otherwise it shows a connection error snack. A response with status true and value.state 0
     * shows a snackbar whose action calls Tools.getLastVersion. Any other state shows nothing.
     */
    protected void checkForUpdate() {
        if (cd.isConnectingToInternet()) {
            Map<String, String> params = new HashMap<>();
            params.put("version_name", versionName);
            // The int code is sent as a string, so 12 becomes "12".
            params.put("version_code", "" + versionCode);
            CustomRequest request = new CustomRequest(this, "update",
                    params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject response) {
                    try {
                        if (response.getBoolean("status")) {
                            JSONObject value = response.getJSONObject("value");
                            // Only state 0 offers the update; "force" is read only in this case.
                            if (value.getInt("state") == 0) {
                                forceUpdate = value.getBoolean("force");
                                new SnackBar.Builder(MainActivity.this).withMessage(getString(R.string.new_version_available))
                                        .withBackgroundColorId(R.color.sb__snack_succes_bkgnd).withDuration((short) 0)
                                        .withActionMessage(getString(R.string.update))
                                        .withTypeFace(
                                                Typeface.createFromAsset(MainActivity.this.getAssets(), Globals.appFont))
                                        .withOnClickListener(new SnackBar.OnMessageClickListener() {
                                            @Override
                                            public void onMessageClick(Parcelable token) {
                                                Tools.getLastVersion(MainActivity.this);
                                            }
                                        }).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key or a wrong type in the response is logged and the response
                        // is ignored.
                        e.printStackTrace();
                    }
                }
            });
            // Queued under TAG so it can be cancelled as a group in onDestroy.
            AppController.getInstance().addToRequestQueue(request, TAG);
        } else {
            Tools.showSnack(this, getString(R.string.connection_error), (short) 3500, -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels every task still pending, not only the last one posted.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Pending requests under TAG are cancelled, so the update response is not handled after
        // this activity is destroyed.
        AppController.getInstance().cancelPendingRequests(TAG);
        active = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back exits the app through Tools.exitApp only when the main page is the current item.
        // From any other item it asks the drawer fragment to select its main item. super is never
        // called, so back never finishes the activity directly.
        if (selectedMenuItemId == R.string.main_page) {
            Tools.exitApp(this);
        } else {
            SideMenuFragment sideMenuFragment =
                    (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            sideMenuFragment.selectMainItem();
        }
    }
}
