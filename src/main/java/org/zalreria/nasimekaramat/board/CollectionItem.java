/*
 * Holds one collection's name, id, parent id and checked flag, read from a JSON object.
 */
package org.zalreria.nasimekaramat.board;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionItem {
    public String name;
    public int id;
    public int parentId;
    public boolean checked;

    /**
     * A missing or mistyped key stops reading there and only prints the trace, so later fields
     * keep their defaults (null, 0, false).
     */
    public CollectionItem(JSONObject jsonObject) {
        try {
            this.name = jsonObject.getString("name");
            this.id = jsonObject.getInt("id");
            this.parentId = jsonObject.getInt("parent");
            this.checked = jsonObject.getBoolean("checked");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public CollectionItem() {
    }
}
