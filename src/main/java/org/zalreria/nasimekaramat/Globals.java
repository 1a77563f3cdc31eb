package org.zalreria.nasimekaramat;

/**
 * App-wide settings and preference keys.
 */
public class Globals {

    /**
     * The app's server; every CustomRequest goes to this address plus its endpoint. It points at
     * this machine, where stubs/backend answers; tests point it at their own stand-in.
     */
    public static String serverUrl = "http://127.0.0.1:8765/";

    public static final String siteUrl = "http://127.0.0.1:8765/";

    public static final String appFont = "fonts/DejaVuSans.ttf";

    /**
     * The lowest plan that has the chat and the comments.
     */
    public static final int minPlan = 4;

    /**
     * Preference keys; each holds "on" or "off", and anything else counts as on.
     */
    public static final String GET_Notifications = "get_notifications";
    public static final String Download_Images = "download_images";
}
