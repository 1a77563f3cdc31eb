/*
 * Polls the server's notification/get endpoint and raises a status-bar notice when the reply lists
 * messages. onStartCommand first reads the poll interval from preferences. With an instance_run
 * extra it runs one request. On the first start without that extra it runs one request at once and
 * schedules a Runnable that reposts itself every requestRetry ms on the handler. Each reply's
 * message count goes to notifyNewMessages, which always posts under id 0, so a newer notice
 * replaces the last. onDestroy removes the Runnable and cancels queued requests under the same tag
 * that requestNotifications uses.
 */
package org.zalreria.nasimekaramat.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

public class NotificationsIntentService extends Service {

    private static final String TAG = "NotIntentService";
    private MySharedPreferences sp;
    /**
     * Poll interval in ms, 15000 by default; a stored device.notification.retry value replaces it
     * on every start.
     */
    private int requestRetry = 1000 * 15;
    private Handler handler;
    private Runnable runnable;
    /**
     * Set on the first start without instance_run, so repeated starts never add a second polling
     * loop.
     */
    private boolean triggered = false;

    public NotificationsIntentService() {
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (sp == null)
            sp = new MySharedPreferences(this);

        String t = sp.getFromPreferences("device.notification.retry");
        // An empty stored value keeps the current interval; a non-numeric value makes parseInt
        // throw here.
        if (!t.equals(""))
            requestRetry = Integer.parseInt(t);

        if (intent.hasExtra("instance_run"))
            requestNotifications();
        else if (!triggered) {
            triggered = true;
            requestNotifications();
            runnable = new Runnable() {
                public void run() {
                    requestNotifications();
                    // The delay is read on each run, so an interval stored and loaded by a later
                    // start applies from the next repost onward.
                    handler.postDelayed(this, requestRetry);
                }
            };
            handler.postDelayed(runnable, requestRetry);
        }
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    private void requestNotifications() {

        Log.i("Notifications", "--- Getting notifications from server...");
        CustomRequest request = new CustomRequest(this, "notification/get", new HashMap<String, String>(),
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        // A false or missing status counts as zero messages; with status true the
                        // length of the value array is the count, so three entries give 3.
                        int count = response.optBoolean("status") ? response.optJSONArray("value").length() : 0;
                        if (count > 0)
                            notifyNewMessages(count);
                    }
                });
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Tells of the new system messages; a tap hands their number to MainActivity's badge.
     */
    private void notifyNewMessages(int count) {
        Intent open = new Intent(this, MainActivity.class).putExtra("new_message", count);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with request code 0 takes the new
        // extras, so a tap carries the latest count.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notifications)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.new_messages, count))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        //We don't provide binding, so return null
        return null;
    }


    @Override
    public void onDestroy() {

        if (handler != null)
            handler.removeCallbacks(runnable);

        AppController.getInstance().cancelPendingRequests("NotIntentService");
        super.onDestroy();
    }
}
