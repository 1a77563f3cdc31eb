/*
 * Holds one comment's date, text and author read from JSON; a missing key stops parsing and leaves
 * that field and later ones null.
 */
package org.zalreria.nasimekaramat.news;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentItem {

    public String date, content, username;

    public CommentItem(JSONObject object) {

        try {
            date = object.getString("date");
            content = object.getString("text");
            username = object.getString("user");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
