/*
 * Wraps one private preference file named nasimekaramat, which is read and written as strings
 * through one editor made in the constructor.
 */
package org.zalreria.nasimekaramat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, as strings; an unset key reads as "".
 */
public class MySharedPreferences {

    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;

    public MySharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("nasimekaramat", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public String getFromPreferences(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void saveToPreferences(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before saveToPreferences returns.
        editor.commit();
    }
}
