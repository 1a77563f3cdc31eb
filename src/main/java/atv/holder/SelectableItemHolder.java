/*
 * Adds nothing to TreeItemHolder; only a constructor is declared.
 */
package atv.holder;

import android.content.Context;

/**
 * A collection without children.
 */
public class SelectableItemHolder extends TreeItemHolder {

    public SelectableItemHolder(Context context) {
        super(context);
    }
}
