package org.zalreria.nasimekaramat.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation: type "u2s" is what the user sent, "s2u" what the admin sent.
 */
public class ChatItem {

    public String type;
    public String date;
    public String content;
    public String username;

    public ChatItem(JSONObject data) {
        try {
            type = data.getString("type");
            date = data.getString("date");
            content = data.getString("text");
            username = data.getString("user");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
