package org.zalreria.nasimekaramat.network;

import android.app.Activity;
import android.content.Intent;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * Sends a text to one messaging app: 1 Viber, 2 WhatsApp, 3 Telegram, 4 Line, 5 Hike.
 */
public class Share {

    private static final String[] packages = {"com.viber.voip", "com.whatsapp", "org.telegram.messenger",
            "jp.naver.line.android", "com.bsb.hike"};

    public static void sendMessage(Activity activity, String text, int app) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packages[app - 1]);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Tools.showSnack(activity, activity.getString(R.string.app_not_installed), (short) 3500, 0);
        }
    }
}
