/*
 * Builds a tree row from an IconTreeItem by inflating the layout, showing its name and showing the
 * arrow only for nodes with children. It also wires a check box that writes its checked state back
 * into the node. The tree calls toggle to rotate the arrow on expand and collapse, and
 * toggleSelectionMode to show or hide the check box and resync it from the node. createNodeView
 * stores the views in fields, so until it runs both toggles do nothing.
 */
package atv.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import org.zalreria.nasimekaramat.R;

/**
 * A collection's row in the tree: an arrow when it has children, its name, and in selection mode
 * a check box bound to the node's selected state.
 */
public class TreeItemHolder extends TreeNode.BaseNodeViewHolder<TreeItemHolder.IconTreeItem> {

    protected TextView name;
    private View arrow;
    private CheckBox checkBox;

    public TreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        View view = LayoutInflater.from(context).inflate(R.layout.tree_node_item, null, false);
        name = (TextView) view.findViewById(R.id.node_name);
        name.setText(value.name);
        arrow = view.findViewById(R.id.node_arrow);
        // INVISIBLE rather than GONE keeps the arrow's space, so leaf names line up with their
        // siblings' names.
        arrow.setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
        checkBox = (CheckBox) view.findViewById(R.id.node_selector);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                node.setSelected(isChecked);
            }
        });
        // Before the node is attached to a tree view there is none, and selection mode then counts
        // as off.
        toggleSelectionMode(getTreeView() != null && getTreeView().isSelectionModeEnabled());
        return view;
    }

    @Override
    public void toggle(boolean active) {
        if (arrow != null)
            arrow.setRotation(active ? 90 : 0);
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        if (checkBox != null) {
            checkBox.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
            // When the value differs, setChecked fires the listener above, which writes the node's
            // own state back to it, so the two stay equal.
            checkBox.setChecked(mNode.isSelected());
        }
    }

    public static class IconTreeItem {
        public String id;
        public String name;

        public IconTreeItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
