/*
 * Parses a topic from JSON; on a missing key the trace is printed and unread fields stay 0 or
 * null.
 */
package org.zalreria.nasimekaramat.board;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One forum topic: {id, name}.
 */
public class ForumItem {

    public int id;
    public String name;

    public ForumItem(JSONObject data) {
        try {
            id = data.getInt("id");
            name = data.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
