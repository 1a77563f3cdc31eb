package org.zalreria.nasimekaramat.network;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.message.ServerUtilities;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

/**
 * Sends the FCM token to the server and keeps rechecking until the "sentTokenToServer" preference
 * reads "true".
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private MySharedPreferences sp;
    /**
     * Delay before the first recheck, in ms. Each recheck doubles it before the next one, so
     * the waits run 2000, 4000, 8000 ms and so on.
     */
    private int checkFCMRetry = 1000 * 2;

    public RegistrationIntentService() {
        super(TAG);
    }

    protected void onHandleIntent(Intent intent) {

        sp = new MySharedPreferences(RegistrationIntentService.this);

        // Only an explicit true value registers "SERVICE_NOT_AVAILABLE" before the normal check
        // runs.
        if (intent.hasExtra("empty_token")) {
            if (intent.getBooleanExtra("empty_token", false))
                updateToken("SERVICE_NOT_AVAILABLE");
        }

        checkFCM();
    }

    private void checkFCM() {

        // keep retrying until the token has been sent to the server
        if (!sp.getFromPreferences("sentTokenToServer").equals("true")) {

            try {
                String token = FirebaseInstanceId.getInstance().getToken();

                // A null token returns before a recheck is scheduled. No further check happens
                // until the service is started again.
                if (token == null)
                    return;

                Log.i(TAG, "### FCM Registration Token: " + token);

                sp.saveToPreferences("fcm_token", token);
                updateToken(token);

            } catch (Exception e) {
                Log.d(TAG, "### Failed to complete token refresh", e);
                sp.saveToPreferences("sentTokenToServer", "false");
            }

            // The recheck waits on this worker thread, so the service stays alive until it runs.
            // It follows a send too. The chain ends only when a later check finds the preference
            // set to "true".
            try {
                Thread.sleep(checkFCMRetry);
            } catch (InterruptedException e) {
                return;
            }
            checkFCMRetry = (checkFCMRetry * 2);
            checkFCM();
        }
    }

    private void updateToken(String token) {

        Log.i(TAG, "### UPDATING FCM TOKEN ON SERVER: " + token);
        ServerUtilities.register(RegistrationIntentService.this, token);
    }

    @Override
    public void onDestroy() {

        AppController.getInstance().cancelPendingRequests("RegIntentService");
        super.onDestroy();
    }
}
