/*
 * Hosts the screen for one news item, chosen by the news_id extra, with a sliding comment panel.
 * Expanding the panel loads page 1 of comments through refreshComments. Scrolling the comment list
 * to its bottom asks for the next page. Collapsing the panel cancels requests tagged Comments and
 * rearms the load. Comments arrive from news/comment/get in pages of pageCount and are appended as
 * inflated rows, and a dialog posts new comments to news/comment/send. The loadComments, isLoading
 * and page fields carry state between these callbacks.
 */
package org.zalreria.nasimekaramat.news;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.ConnectionDetector;
import org.zalreria.nasimekaramat.utils.CustomScrollView;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.progress_button.ActionProcessButton;
import org.zalreria.nasimekaramat.utils.views.SlidingUpPanelLayout;

public class NewsActivity extends ActionBarActivity {


    public static final String TAG = "NewsActivity";
    /**
     * Comments asked for per page; sent as the count parameter.
     */
    private static final int pageCount = 6;
    public ConnectionDetector cd;
    protected DBHelper db;

    protected int newsId;
    /**
     * True while the next panel expansion should reload comments; expansion clears it and collapse
     * sets it back, so repeated expansions without a collapse reload nothing.
     */
    boolean loadComments = true;
    private SlidingUpPanelLayout mLayout;
    private LinearLayout commentsContainer;
    private LayoutInflater inflater;
    /**
     * Last page requested; refreshComments resets it to 1, each bottom-scroll adds one, and a
     * failed or offline request takes it back.
     */
    private int page;
    private boolean isLoading = false;
    private View progressBar, notFoundMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);
        cd = new ConnectionDetector(this);
        db = new DBHelper(this);

        newsId = getIntent().getIntExtra("news_id", 0);
        // A missing extra gives 0, and the screen closes at once through onBackPressed before
        // mLayout is set, which is why onBackPressed checks mLayout for null.
        if (newsId == 0)
            onBackPressed();
        else {

            notFoundMessage = findViewById(R.id.not_found);
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();
                    overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
                }
            });


            mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float v) {
                }

                @Override
                public void onPanelExpanded(View view) {

                    if (loadComments) {
                        loadComments = false;
                        refreshComments();
                    }
                }

                @Override
                public void onPanelCollapsed(View view) {

                    // Requests for comment pages use the Comments tag, so this drops any page
                    // still in flight when the panel closes.
                    AppController.getInstance().cancelPendingRequests("Comments");
                    loadComments = true;
                }

                @Override
                public void onPanelAnchored(View view) {

                }

                @Override
                public void onPanelHidden(View view) {

                }
            });




            inflater = getLayoutInflater();
            progressBar = findViewById(R.id.progress);
            commentsContainer = (LinearLayout) findViewById(R.id.comment_list);

            CustomScrollView sv = (CustomScrollView) findViewById(R.id.comments);
            sv.setScrollViewListener(new CustomScrollView.ScrollViewListener() {
                @Override
                public void onScrollChanged(CustomScrollView customScrollView, int x, int y, int oldx, int oldy) {

                    View view = customScrollView.getChildAt(customScrollView.getChildCount() - 1);
                    // Distance from the last child's bottom edge to the viewport's bottom. For
                    // example, child bottom 2000, height 800 and scrollY 1200 give 0, which loads
                    // a page; scrollY 1100 gives 100 and does nothing.
                    int diff = (view.getBottom() - (customScrollView.getHeight() + customScrollView.getScrollY()));

                    // isLoading keeps scrolling from firing overlapping page requests. The
                    // response handler, or the offline branch, clears it.
                    if (!isLoading && diff <= 0) {
                        isLoading = true;

                        page++;
                        requestForComments();
                    }
                }
            });

            findViewById(R.id.send_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    sendComment();
                }
            });

            // do not allow commenting if user plan is less than the minimum
            if (Integer.parseInt(new MySharedPreferences(NewsActivity.this).getFromPreferences("plan")) < Globals.minPlan) {
                // The plan check reads the stored plan as an integer, so a missing or non-numeric
                // value throws here. Hiding the drag handle and clearing the content padding
                // removes the comment panel when the plan is below Globals.minPlan.
                findViewById(R.id.dragView).setVisibility(View.GONE);
                findViewById(R.id.main_content).setPadding(0, 0, 0, 0);
            }



        }
    }

    /**
     * Starts the list over from page 1 after clearing the rows already shown. Offline, it slides
     * the panel down after one second and shows a connection error instead.
     */
    public void refreshComments() {

        if (cd.isConnectingToInternet()) {
            commentsContainer.removeAllViews();

            page = 1;
            requestForComments();
        } else {

            mLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayout.smoothToBottom();
                }
            }, 1000);

            Tools.showSnack(NewsActivity.this, getString(R.string.connection_error), (short) 3500, -1);
        }
    }


    /**
     * Fetches the current page and appends its comments below the rows already shown, so pages
     * must be requested in order for the list to read in order.
     */
    private void requestForComments() {

        if (cd.isConnectingToInternet()) {

            progressBar.setVisibility(View.VISIBLE);

            Map<String, String> data = new HashMap<>();
            // For example, the first bottom-scroll after a refresh sends page 2, count 6 and the
            // news id.
            data.put("page", page + "");
            data.put("count", pageCount + "");
            data.put("id", newsId + "");

            CustomRequest request = new CustomRequest(this, "news/comment/get", data, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject response) {

                    try {
                        if (response.getBoolean("status")) {
                            JSONArray array = response.getJSONArray("value");
                            if (array.length() > 0) {

                                for (int i = 0; i < array.length(); i++) {
                                    CommentItem item = new CommentItem(array.getJSONObject(i));
                                    commentsContainer.addView(getCommentView(item));
                                }
                            }
                        } else {
                            // A false status shows the not-found message only when no comment is
                            // on screen yet; after earlier pages it just means no more rows.
                            if (commentsContainer.getChildCount() == 0)
                                notFoundMessage.setVisibility(View.VISIBLE);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressBar.setVisibility(View.GONE);
                    // Cleared after success, false status or a parse error alike, so the next
                    // bottom-scroll can request again.
                    isLoading = false;
                }

                @Override
                public void onErrorAction(VolleyError error) {
                    // A failed page is given back, so a later scroll asks for it again.
                    isLoading = false;
                    page--;
                    progressBar.setVisibility(View.GONE);
                    super.onErrorAction(error);
                }
            });
            // Tagged Comments rather than TAG, so panel collapse cancels it.
            AppController.getInstance().addToRequestQueue(request, "Comments");
        } else {
            // No request is made, so the page asked for is given back and a later scroll asks for
            // it again.
            isLoading = false;
            page--;
            progressBar.setVisibility(View.GONE);
            Tools.showSnack(NewsActivity.this, getString(R.string.error_occured), (short) 3500, -1);
        }
    }

    private View getCommentView(CommentItem c) {

        // Inflating against the container without attaching it gives the row the container's
        // layout params; the caller adds the row itself.
        View view = inflater.inflate(R.layout.news_comment_item, commentsContainer, false);

        ((TextView) view.findViewById(R.id.date)).setText(c.date);
        ((TextView) view.findViewById(R.id.content)).setText(c.content);
        ((TextView) view.findViewById(R.id.username)).setText(c.username);

        return view;
    }

    /**
     * Opens a dialog with a text field and a submit button. An empty text shakes the button, and
     * being offline shows a snack. Otherwise the text and news id go to news/comment/send.
     */
    private void sendComment() {


        final Dialog dialog = new Dialog(NewsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.send_comment);

        final EditText content = (EditText) dialog.findViewById(R.id.content);
        final ActionProcessButton submit = (ActionProcessButton) dialog.findViewById(R.id.submit);
        submit.setTypeface(Typeface.createFromAsset(getAssets(), Globals.appFont));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check for empty data in the form
                if (content.getText().toString().equals("")) {

                    Tools.showSnack(NewsActivity.this, getString(R.string.empty_username_or_password), (short) 3500, 0);
                    submit.startAnimation(AnimationUtils.loadAnimation(NewsActivity.this, R.anim.shake));
                } else if (cd.isConnectingToInternet()) {

                    // Disabled while the request runs so repeated taps don't send the same comment
                    // twice; any parsed response re-enables it.
                    submit.setEnabled(false);

                    submit.setProgress(1);

                    Map<String, String> data = new HashMap<>();
                    data.put("text", content.getText().toString());
                    data.put("id", newsId + "");

                    CustomRequest request = new CustomRequest(NewsActivity.this, "news/comment/send", data, new CustomRequest.ResponseAction() {
                        @Override
                        public void onResponseAction(JSONObject response) {

                            submit.setEnabled(true);

                            try {
                                if (response.getBoolean("status")) {

                                    // The button's progress goes to 100 on success and to -1 on a
                                    // false status or an unparsable reply; only success clears the
                                    // text and closes the dialog.
                                    submit.setProgress(100);
                                    content.setText("");
                                    dialog.dismiss();
                                    Tools.showSnack(NewsActivity.this, getString(R.string.comment_sent), (short) 3500, 1);

                                } else {
                                    submit.setProgress(-1);
                                }
                            } catch (JSONException e) {

                                submit.setProgress(-1);
                                Log.e("Response Error _ " + NewsActivity.this.getClass().getSimpleName(), "----" + e.getMessage());
                            }
                        }
                    });
                    // Tagged TAG, so onDestroy cancels a send still in flight.
                    AppController.getInstance().addToRequestQueue(request, TAG);
                } else {

                    Tools.showSnack(NewsActivity.this, getString(R.string.connection_error), (short) 3500, -1);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {

        // Cancels only TAG requests; comment-page requests use the Comments tag and are cancelled
        // on panel collapse.
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back first collapses an expanded or anchored comment panel; only a second press, or a
        // collapsed panel, closes the screen.
        if (mLayout != null &&
                (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            finish();
            overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
        }
    }


}
