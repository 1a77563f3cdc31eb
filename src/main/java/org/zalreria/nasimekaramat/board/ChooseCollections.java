/*
 * Shows the server's collections as a selectable tree and sends back the user's choice. onCreate
 * wires the back and submit buttons and calls getCollections, which posts "collections/get"; its
 * response builds TreeNodes in two passes over the JSON array and puts them in an AndroidTreeView,
 * and the submit button is shown once the tree exists. saveCollections gathers the ids of the
 * selected nodes, posts them to "collections/set" and, on success, stores the returned value in
 * shared preferences, returns RESULT_OK and closes. Both requests are tagged with TAG so onDestroy
 * can cancel any still pending.
 */
package org.zalreria.nasimekaramat.board;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import atv.holder.SelectableHeaderHolder;
import atv.holder.SelectableItemHolder;
import atv.holder.TreeItemHolder;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.progress_button.ActionProcessButton;
import org.zalreria.nasimekaramat.utils.snack_bar.SnackBar;

public class ChooseCollections extends ActionBarActivity {
    private static final String TAG = "ChooseCollections";
    private LinearLayout collectionsContainer;
    private View notFoundMessage;
    private AndroidTreeView tView;
    /**
     * Maps each collection id string from the response to its node, so the second pass can find
     * parents; a later load overwrites entries with the same id.
     */
    private Map<String, TreeNode> collections = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_colletions);

        //back button
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
            }
        });

        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.choose_collections));
        notFoundMessage = findViewById(R.id.not_found);
        collectionsContainer = (LinearLayout) findViewById(R.id.collections_list);
        // ENDLESS mode is set here, and the button gets the app font from assets.
        ActionProcessButton submit = (ActionProcessButton) findViewById(R.id.submit);
        submit.setMode(ActionProcessButton.Mode.ENDLESS);
        submit.setTypeface(Typeface.createFromAsset(getAssets(), Globals.appFont));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCollections();
            }
        });


        // Loading starts at once; the submit button stays hidden until the tree is built.
        getCollections();
    }

    /**
     * Shows the progress view, then posts "collections/get" with no parameters; the response
     * either builds the tree, shows the not-found message, or offers a retry.
     */
    private void getCollections() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        CustomRequest request = new CustomRequest(this, "collections/get", new HashMap<String, String>(), new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject jObject) {
                // Hidden before parsing, so it goes away on every response, including a false
                // status or unreadable JSON.
                findViewById(R.id.progress).setVisibility(View.GONE);

                try {
                    if (jObject.getBoolean("status")) {
                        JSONArray colects = jObject.getJSONArray("value");
                        // An empty array shows the not-found message and builds no tree, so submit
                        // stays hidden.
                        if (colects.length() > 0) {
                            notFoundMessage.setVisibility(View.GONE);
                            TreeNode root = TreeNode.root();
                            // first pass: create a node for every collection
                            for (int i = 0; i < colects.length(); i++) {
                                JSONObject colectionJson = colects.getJSONObject(i);
                                TreeNode collection = new TreeNode(new TreeItemHolder.IconTreeItem(colectionJson.getString("id"), colectionJson.getString("name")));
                                // A node gets the header holder if it has children or is top level
                                // (parent "-1"), so a top-level leaf is still a header, while a
                                // leaf under another node gets the item holder.
                                if (colectionJson.getBoolean("has_child") || colectionJson.getString("parent").equals("-1")) {
                                    collection.setViewHolder(new SelectableHeaderHolder(ChooseCollections.this));
                                } else {
                                    collection.setViewHolder(new SelectableItemHolder(ChooseCollections.this));
                                }
                                collections.put(colectionJson.getString("id"), collection);
                            }
                            // second pass: attach each node to its parent
                            for (int i = 0; i < colects.length(); i++) {
                                JSONObject colectionJson = colects.getJSONObject(i);
                                String id = colectionJson.getString("id");
                                String parent = colectionJson.getString("parent");
                                TreeNode collection = collections.get(id);
                                // The server's checked flag sets the node's starting selection.
                                collection.setSelected(colectionJson.getBoolean("checked"));
                                if (parent.equals("-1")) {
                                    root.addChild(collection);
                                } else if (collections.containsKey(parent)) {
                                    collections.get(parent).addChild(collection);
                                }
                            }
                            tView = new AndroidTreeView(ChooseCollections.this, root);
                            tView.setDefaultAnimation(true);
                            // Makes nodes checkable; saveCollections reads the choice back through
                            // getSelected.
                            tView.setSelectionModeEnabled(true);
                            tView.setDefaultContainerStyle(R.style.TreeNodeStyle);
                            tView.setDefaultViewHolder(TreeItemHolder.class);
                            collectionsContainer.addView(tView.getView());
                            // Submit appears only once tView is set, so saveCollections has a tree
                            // to read.
                            findViewById(R.id.submit).setVisibility(View.VISIBLE);

                        } else {
                            notFoundMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A false status shows a snack bar whose action calls getCollections
                        // again, showing the progress view and sending a new request.
                        new SnackBar.Builder(ChooseCollections.this).withMessage(getString(R.string.error_occured))
                                .withBackgroundColorId(R.color.sb__snack_alert_bkgnd)
                                .withDuration((short) 0)
                                .withActionMessage(getString(R.string.try_again))
                                .withTypeFace(Typeface.createFromAsset(getAssets(), Globals.appFont))
                                .withOnClickListener(new SnackBar.OnMessageClickListener() {
                                    @Override
                                    public void onMessageClick(Parcelable token) {
                                        getCollections();
                                    }
                                })
                                .show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the screen stays without a tree and with
                    // submit hidden.
                    Log.e("Response Error _ " + ChooseCollections.this.getClass().getSimpleName(), "----" + e.getMessage());
                }
            }
        });

        AppController.getInstance().addToRequestQueue(request, TAG);
    }


    private void saveCollections() {
        // Does nothing until the tree has loaded.
        if (tView != null) {
            List<Integer> selectedIds = new ArrayList<>();
            List<TreeNode> selected = tView.getSelected();
            for (TreeNode node : selected) {
                TreeItemHolder.IconTreeItem value = (TreeItemHolder.IconTreeItem) node.getValue();
                // Each node id must be a decimal integer, else Integer.valueOf throws
                // NumberFormatException.
                selectedIds.add(Integer.valueOf(value.id));
            }
            Map<String, String> params = new HashMap<>();
            // List.toString sends the ids as text, e.g. ids 3, 7 and 12 become "[3, 7, 12]", and
            // an empty selection sends "[]".
            params.put("collections", selectedIds.toString());
            CustomRequest request = new CustomRequest(this, "collections/set", params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject jObject) {
                    Tools.hideLoadingDialog();

                    try {
                        if (jObject.getBoolean("status")) {
                            MySharedPreferences preferences = new MySharedPreferences(ChooseCollections.this);
                            // Keeps the server's returned value under the "collections" key for
                            // later use elsewhere in the app.
                            preferences.saveToPreferences("collections", jObject.getString("value"));
                            Tools.showSnack(ChooseCollections.this, getString(R.string.collections_saved), (short) 3500, 1);
                            // The result is set before finish so the calling screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
                        } else {
                            Tools.makeToast(ChooseCollections.this, getString(R.string.error_occured), Toast.LENGTH_SHORT, -1);
                        }
                    } catch (JSONException e) {
                        Log.e("Response Error _ " + ChooseCollections.this.getClass().getSimpleName(), "----" + e.getMessage());
                    }
                }
            });
            AppController.getInstance().addToRequestQueue(request, TAG);
        }
    }



    @Override
    protected void onDestroy() {
        // Cancels both load and save requests queued under TAG when the screen is destroyed.
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }

}
