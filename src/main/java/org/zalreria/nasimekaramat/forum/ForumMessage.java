/*
 * Parses one forum message from JSON into public fields. Keys are read in order, so a missing or
 * mistyped key leaves that field and every later one at null, 0 or false.
 */
package org.zalreria.nasimekaramat.forum;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumMessage {

    public String username;
    public String date;
    public String content;
    public int id;
    public boolean isUserPost;

    public ForumMessage(JSONObject data) {

        try {
            id = data.getInt("id");
            date = data.getString("date");
            content = data.getString("text");
            isUserPost = data.getBoolean("user_post");
            username = data.getJSONObject("user").getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
