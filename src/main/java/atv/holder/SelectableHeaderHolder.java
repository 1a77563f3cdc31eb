/*
 * Builds the row exactly as TreeItemHolder does, then makes its name bold.
 */
package atv.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;

/**
 * A top-level collection or one with children: shown in bold.
 */
public class SelectableHeaderHolder extends TreeItemHolder {

    public SelectableHeaderHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        View view = super.createNodeView(node, value);
        // This must follow the super call, which sets the name field; passing the current typeface
        // keeps its family and only adds bold.
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        return view;
    }
}
