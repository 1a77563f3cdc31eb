/*
 * Static helpers used by the screens. Snack bars and toasts share one -1/0/1 kind scale through
 * kindColor. Other helpers open the download page, convert dp to pixels, dismiss a shared loading
 * dialog, and start the push-token and notification services.
 */
package org.zalreria.nasimekaramat.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.network.NotificationsIntentService;
import org.zalreria.nasimekaramat.network.RegistrationIntentService;
import org.zalreria.nasimekaramat.utils.snack_bar.SnackBar;

public class Tools {

    /**
     * Static, so a single dialog reference is shared by all callers across activities.
     */
    private static Dialog loadingDialog;

    /**
     * kind: -1 error, 0 warning, 1 success.
     */
    public static void showSnack(Activity activity, String text, short duration, int kind) {
        new SnackBar.Builder(activity)
                .withMessage(text)
                .withBackgroundColorId(kindColor(kind))
                .withDuration(duration)
                .withTypeFace(Typeface.createFromAsset(activity.getAssets(), Globals.appFont))
                .show();
    }

    public static void makeToast(Context context, String text, int length, int kind) {
        Toast toast = Toast.makeText(context, text, length);
        View view = toast.getView();
        // When the toast has no view, its color is left unchanged and only the text is shown.
        if (view != null)
            view.setBackgroundResource(kindColor(kind));
        toast.show();
    }

    /**
     * Any kind above 0 counts as success, so kind 2 also gives the success color.
     */
    private static int kindColor(int kind) {
        if (kind < 0)
            return R.color.sb__snack_alert_bkgnd;
        if (kind == 0)
            return R.color.sb__snack_warning_bkgnd;
        return R.color.sb__snack_succes_bkgnd;
    }

    /**
     * Opens the app's download page in the browser.
     */
    public static void getLastVersion(Activity activity) {
        // The address is Globals.siteUrl directly followed by "download"; no separator is added.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.siteUrl + "download")));
    }

    public static void exitApp(Activity activity) {
        activity.finish();
    }

    /**
     * With density 2.0, 24 dp gives 48 px; with 1.5, 3 dp gives 4.5, which rounds to 5.
     */
    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        // The reference is cleared even when the dialog was not showing, so the next call finds
        // nothing to dismiss.
        loadingDialog = null;
    }

    /**
     * Sends the push token to the server, and starts polling for notifications unless the user
     * turned them off.
     */
    public static void checkFCM(Activity activity) {
        activity.startService(new Intent(activity, RegistrationIntentService.class));
        // Token registration always starts; notification polling is skipped only when the value is
        // exactly "off", so an unset value counts as on.
        if (!new MySharedPreferences(activity).getFromPreferences(Globals.GET_Notifications).equals("off"))
            activity.startService(new Intent(activity, NotificationsIntentService.class));
    }
}
