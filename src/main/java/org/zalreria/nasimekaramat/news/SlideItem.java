/*
 * Holds a slide's id, text and image link, read either from a cursor's first three columns or from
 * JSON, where id is never set and stays 0.
 */
package org.zalreria.nasimekaramat.news;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideItem {

    public int id;
    public String text, image;

    public SlideItem(Cursor c) {
        id = c.getInt(0);
        text = c.getString(1);
        image = c.getString(2);
    }

    public SlideItem(JSONObject object) {

        try {
            text = object.getString("text");
            image = object.getString("link");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
