/*
 * Shows the saved collections as a tree that is browsed one branch at a time. loadAllNodes
 * rebuilds every node from the "collections" preference string. refreshView then picks which part
 * of the tree to show and where the back button leads. The node click listener either drills into
 * a branch or opens NewsListActivity for a leaf. collections, root and topparent are shared by
 * these steps and are overwritten on each refresh, and onCreateView must find the back button
 * before its first refreshView(null), since refreshView always touches it.
 */
package org.zalreria.nasimekaramat.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import atv.holder.SelectableHeaderHolder;
import atv.holder.SelectableItemHolder;
import atv.holder.TreeItemHolder;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

public class CollectionsTab extends Fragment {

    private View rootView;

    private JSONArray array;

    /**
     * Maps each collection id to its node, and is refilled from scratch by every loadAllNodes.
     */
    private Map<String, TreeNode> collections;
    private TreeNode root, shownRoot;

    private AndroidTreeView tView;

    /**
     * currentparent is the id whose branch is shown, and topparent is the id the back button
     * returns to; null means the full tree.
     */
    private String currentparent = null;
    private String topparent = null;

    private View backbtn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Parsing takes two passes: the first makes one node per entry and the second links them, so a
     * child listed before its parent is still attached. A duplicate id replaces the earlier node
     * in the map. If the preference is empty, the map is emptied but root keeps its previous
     * value. A JSONException stops parsing and leaves whatever was built up to that point.
     */
    public void loadAllNodes() {
        collections = new HashMap<String, TreeNode>();

        MySharedPreferences sp = new MySharedPreferences(getActivity());
        String t = sp.getFromPreferences("collections");
        if (!t.equals("")) {
            root = TreeNode.root();
            try {
                array = new JSONArray(t);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    TreeNode node = new TreeNode(new TreeItemHolder.IconTreeItem(object.getString("id"), object.getString("name")));

                    // Entries that have children or sit at the top level get the header holder,
                    // and the rest get the item holder.
                    if(object.getBoolean("has_child") || object.getString("parent").equals("-1")) {
                        node.setViewHolder(new SelectableHeaderHolder(getActivity()));
                    }
                    else {
                        node.setViewHolder(new SelectableItemHolder(getActivity()));
                    }

                    collections.put(object.getString("id"), node);
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    String id = object.getString("id");
                    String parent = object.getString("parent");

                    if (parent.equals("-1")) {
                        TreeNode node = collections.get(id);
                        root.addChild(node);
                    } else {
                        // A node whose parent id was never loaded stays detached and is never
                        // shown.
                        if (collections.containsKey(parent))
                            collections.get(parent).addChild(collections.get(id));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nodes are reloaded first, so each call works on fresh nodes. A non-null mainparent is looked
     * up directly and is expected to be one of the loaded ids.
     */
    public void refreshView(final String mainparent) {
        loadAllNodes();

        if (mainparent == null) {
            topparent = null;
            backbtn.setVisibility(View.GONE);
        } else {
            // The back target is found by scanning the map for the entry that holds this exact
            // parent node. For A > B > C with A at the top level, showing C sets topparent to "B",
            // and showing A sets it to null.
            TreeNode parentnode = collections.get(mainparent).getParent();
            if (parentnode != root) {
                for (Map.Entry<String, TreeNode> entry : collections.entrySet()) {
                    if (entry.getValue() == parentnode) {
                        topparent = entry.getKey();
                        break;
                    }
                }
            } else
                topparent = null;
            backbtn.setVisibility(View.VISIBLE);
        }
        currentparent = mainparent;

        if (mainparent == null)
            shownRoot = root;
        else {
            // A branch is shown under a new root that holds only the chosen node, which is then
            // expanded so its children appear.
            shownRoot = TreeNode.root();
            shownRoot.addChild(collections.get(mainparent));
        }

        LinearLayout treeContainer = (LinearLayout) rootView.findViewById(R.id.container);
        treeContainer.removeAllViews();

        // With no saved collections root is null, so the container is left empty.
        if (root != null && shownRoot != null) {
            tView = new AndroidTreeView(getActivity(), shownRoot);

            tView.setDefaultAnimation(true);
            tView.setSelectionModeEnabled(false);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyle);
            tView.setDefaultViewHolder(TreeItemHolder.class);
            tView.setDefaultNodeClickListener(nodeClickListener);

            if (shownRoot != root) {
                if (shownRoot.getChildren().get(0) != null)
                    tView.expandNode(shownRoot.getChildren().get(0));
            }

            treeContainer.addView(tView.getView());

            backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // topparent is read at click time, so each press climbs one level from the
                    // branch shown then.
                    CollectionsTab.this.refreshView(topparent);
                }
            });
        }
    }

    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            final TreeItemHolder.IconTreeItem item = (TreeItemHolder.IconTreeItem) value;
            // A leaf opens the news list for that collection, and its id must parse as an int. Any
            // other node redraws the tab with that node as the shown branch.
            if (node.isLeaf()) {
                Intent intent = new Intent(CollectionsTab.this.getActivity(), NewsListActivity.class);
                intent.putExtra("id", Integer.parseInt(item.id));
                intent.putExtra("url", "news/search_by_collection");
                CollectionsTab.this.getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
            } else {
                CollectionsTab.this.refreshView(item.id);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.board_collections_fragment, null, false);

        backbtn = rootView.findViewById(R.id.back_btn);

        refreshView(null);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tView != null) {
            outState.putString("tState", tView.getSaveState());
        }
    }
}
