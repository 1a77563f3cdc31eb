package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.zalreria.nasimekaramat.app.AppController;

/**
 * A plain stand-in for the push service's client, which can't be had here. It only hands out a
 * token made once for this install (a random UUID kept in the app's SharedPreferences); no push
 * messages ever arrive through it.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "firebase_iid";
    private static final String KEY = "token";
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = AppController.getInstance()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, token).commit();
        }
        return token;
    }
}
