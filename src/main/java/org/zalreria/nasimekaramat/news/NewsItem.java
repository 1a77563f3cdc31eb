/*
 * Builds a news record either from a server JSON object or from a database cursor row. The JSON
 * path packs several values into ";;;"-separated strings. details holds five counters and flags,
 * attachments holds file triples, and addresses holds link pairs, so the cursor path can restore
 * them from single text columns. Images, collections and tags are parsed only from JSON. Both
 * paths set the same scalar fields, but the cursor path expects a fixed column order.
 */
package org.zalreria.nasimekaramat.news;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {

    public int id;
    public String title, content, createDate, publisher, type;
    public double timestamp;
    public int state;
    public int[] collections;
    public String[] images;
    public List<NewsTag> tags;
    public String details;
    public String source;
    public String attachments;
    public String addresses;
    /**
     * Start as empty arrays and are replaced only when the JSON has files or links.
     */
    JSONArray files = new JSONArray();
    JSONArray links = new JSONArray();

    /**
     * The keys id, title, type, date and user.name must be present. A missing one throws, the
     * catch swallows it, and every field after it keeps its default, so timestamp and state then
     * stay 0 and the ";;;" strings stay null.
     */
    public NewsItem(JSONObject object) {

        try {

            Log.e("Error: ", object + "");
            id = object.getInt("id");
            title = object.getString("title");
            type = object.getString("type");
            createDate = object.getString("date");
            JSONObject user = object.getJSONObject("user");
            publisher = user.getString("name");
            if (object.has("text"))
                content = object.getString("text");
            if (object.has("images")) {
                JSONArray array = object.getJSONArray("images");
                // An empty images, collections or tags array leaves the field null, as does a
                // missing key.
                if (array.length() > 0) {
                    images = new String[array.length()];
                    for (int ii = 0; ii < array.length(); ii++) {
                        images[ii] = array.getString(ii);
                    }
                }
            }
            if (object.has("collections")) {
                JSONArray array = object.getJSONArray("collections");
                if (array.length() > 0) {
                    collections = new int[array.length()];
                    for (int ii = 0; ii < array.length(); ii++) {
                        collections[ii] = array.getInt(ii);
                    }
                }
            }
            if (object.has("tags")) {
                JSONArray array = object.getJSONArray("tags");
                if (array.length() > 0) {
                    tags = new ArrayList<>();
                    for (int ii = 0; ii < array.length(); ii++) {
                        JSONObject tag = array.getJSONObject(ii);
                        tags.add(new NewsTag(tag.getInt("id"), tag.getString("name")));
                    }
                }
            }

            // Five values in a fixed order, liked, is_favorite, like, visit and comment, each
            // followed by ";;;". A missing key writes a fixed literal in its place. For example,
            // liked true, no is_favorite, 5 likes, 12 visits and 3 comments give "true;;;" then
            // the literal, then "5;;;12;;;3;;;".
            details = "";

            Log.e("~~~~", "liked?:" + object.optString("liked"));
            Log.e("~~~~", "faved?:" + object.optString("is_favorite"));
            Log.d("~~~~", "comments:" + object.optInt("comment"));
            Log.d("~~~~", "visits:"+object.optInt("visit"));
            Log.e("~~~~", "likes:" + object.optInt("like"));
            if (object.has("liked")) {
                details += object.getString("liked");
                details += ";;;";
            } else {
                details += "dick";
                details += ";;;";
            }
            if (object.has("is_favorite")) {
                details += object.getString("is_favorite");
                details += ";;;";
            } else {
                details += "dick";
                details += ";;;";
            }
            if (object.has("like")) {
                details += object.getString("like");
                details += ";;;";
            } else {
                details += "dick";
                details += ";;;";
            }
            if (object.has("visit")) {
                details += object.getString("visit");
                details += ";;;";
            } else {
                details += "dick";
                details += ";;;";
            }
            if (object.has("comment")) {
                details += object.getString("comment");
                details += ";;;";
            } else {
                details += "dick";
                details += ";;;";
            }
            if (object.has("source")) {
                source = object.getString("source");
            }
            // Each file adds link, name_file and file_type, each followed by ";;;", so two files
            // give six segments. An empty array gives "", while a missing files key leaves
            // attachments null.
            if (object.has("files")) {
                files = object.getJSONArray("files");
                attachments = "";
                for (int i1 = 0; i1 < files.length(); i1++) {
                    Log.e("~~~~: ", "link:" + files.getJSONObject(i1).getString("link"));
                    attachments += files.getJSONObject(i1).getString("link");
                    attachments += ";;;";
                    Log.e("~~~~: ", "name:" + files.getJSONObject(i1).getString("name_file"));
                    attachments += files.getJSONObject(i1).getString("name_file");
                    attachments += ";;;";
                    Log.e("~~~~: ", "type:" + files.getJSONObject(i1).getString("file_type"));
                    attachments += files.getJSONObject(i1).getString("file_type");
                    attachments += ";;;";
                }
            }

            // Each link adds link_address then link_name, each followed by ";;;"; as with files, a
            // missing key leaves the field null.
            if (object.has("links")) {
                links = object.getJSONArray("links");
                addresses = "";
                for (int i2 = 0; i2 < links.length(); i2++) {
                    Log.e("~~~~: ", "address:" + links.getJSONObject(i2).getString("link_address"));
                    addresses += links.getJSONObject(i2).getString("link_address");
                    addresses += ";;;";
                    Log.e("~~~~: ", "name:" + links.getJSONObject(i2).getString("link_name"));
                    addresses += links.getJSONObject(i2).getString("link_name");
                    addresses += ";;;";
                }
                Log.e("~~~~~~~~~~~~~~~~linka~~", addresses);
            }
            // Only reached when parsing didn't throw; JSON items always start with timestamp and
            // state at 0.
            timestamp = 0;
            state = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Columns are read by position 0 to 11, so the query feeding this must select them in that
     * order. The timestamp column is read as an int, and images, collections and tags stay null.
     */
    public NewsItem(Cursor cursor) {

        id = cursor.getInt(0);
        title = cursor.getString(1);
        content = cursor.getString(2);
        createDate = cursor.getString(3);
        timestamp = cursor.getInt(4);
        publisher = cursor.getString(5);
        type = cursor.getString(6);
        state = cursor.getInt(7);
        attachments = cursor.getString(8);
        addresses = cursor.getString(9);
        details = cursor.getString(10);
        source = cursor.getString(11);
        Log.e("~~~~SOURCEEEEEE: ", "cursor.getString(11):" + cursor.getString(11));


    }
}
