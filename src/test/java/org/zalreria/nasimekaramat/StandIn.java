/*
 * Test helper that launches the Python server stubs/backend/server.py as a child process, reads
 * the port it reports on its first output line, and writes the resulting base URL into
 * Globals.serverUrl, which both the app and post() use. A test calls start() in setup and stop()
 * in teardown; post and signIn only reach the server between those two calls. data() and
 * start(JSONObject) let a test edit the server's JSON and start it on a temporary copy. waitFor,
 * ended and goOffline do not use the process at all: they act on the app's main looper, its Volley
 * queue and Robolectric's connectivity shadow.
 */
package org.zalreria.nasimekaramat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.RequestQueue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

/**
 * Runs a fresh stubs/backend on a free port for one test and points the app at it.
 */
public class StandIn {

    private final Process process;

    private StandIn(Process process) {
        this.process = process;
    }

    /** Extra arguments go to server.py, such as "--data", a path. */
    public static StandIn start(String... arguments) throws IOException {
        // With "--port 0" the command fixes no port; the port actually in use is read back from
        // the process's output below.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/backend/server.py", "--port", "0"));
        command.addAll(Arrays.asList(arguments));
        // Errors from the process go straight to the test's own error output, while its standard
        // output stays piped so the port line can be read.
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the process prints its first line or closes its output; null means
        // it ended before printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("PORT "))
            throw new IOException("the stand-in did not start: " + line);
        Globals.serverUrl = "http://127.0.0.1:" + line.substring(5).trim() + "/";
        return new StandIn(process);
    }

    /** The stand-in's own data, stubs/backend/data.json, to change before start(data). */
    public static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), "UTF-8"));
    }

    /** Starts the stand-in on the given data in place of its own. */
    public static StandIn start(JSONObject data) throws IOException {
        File file = File.createTempFile("data", ".json");
        // The temporary file is removed when the JVM exits, and start passes it to the server with
        // "--data".
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return start("--data", file.getPath());
    }

    public void stop() {
        process.destroy();
    }

    /**
     * A direct call, to read or change the stand-in's state; pass "sid", sid to act as a user.
     */
    public JSONObject post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Keys and values alternate, so the array needs an even length or keysAndValues[i + 1]
        // throws; only values are URL-encoded, so ("sid", "a b", "id", "8") gives "sid=a+b&id=8".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0)
                body.append('&');
            body.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Globals.serverUrl + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing the body sends the POST; getInputStream then throws IOException when the server
        // answers with an error status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Signs in directly and stores what Login stores; returns the session id.
     */
    public String signIn(Context context, String username, String password, String systemId) throws Exception {
        // The reply must carry "sid" at top level and the user fields under "value"; getJSONObject
        // and getString throw JSONException when either is missing.
        JSONObject reply = post("login", "username", username, "password", password, "system_id", systemId);
        JSONObject value = reply.getJSONObject("value");
        MySharedPreferences sp = new MySharedPreferences(context);
        // plan is fixed at "4"; a test that needs another plan overwrites it afterwards, as the
        // suggestion test does with "1", and commit writes at once so the app reads these values
        // straight away.
        sp.editor.putString("sid", reply.getString("sid"))
                .putString("userid", value.getString("userid"))
                .putString("first_name", value.getString("first_name"))
                .putString("last_name", value.getString("last_name"))
                .putString("username", username)
                .putString("password", password)
                .putString("system_id", systemId)
                .putString("plan", "4")
                .commit();
        return reply.getString("sid");
    }

    /**
     * Idles the main looper, where Volley hands its replies, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time; each pass idles the main looper first, so Volley replies
        // already handed to it run before the condition is checked, and the 10 ms sleep leaves
        // time for network threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the stand-in");
            Thread.sleep(10);
        }
    }

    /** Counts, from now on, the app's requests to endpoint that have ended, answered or not. */
    public static int[] ended(final String endpoint) {
        // A one-element array is returned so the listener can increment it and the caller sees
        // every later count; a request counts when it finishes, whether it succeeded or failed,
        // and only when its URL ends with endpoint.
        final int[] count = {0};
        // The listener is never removed, so it keeps counting on the app's queue for the rest of
        // the test, across any server restarts.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) request -> count[0] += request.getUrl().endsWith(endpoint) ? 1 : 0);
        return count;
    }

    public static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Afterwards getActiveNetworkInfo returns null while the server keeps running; tests that
        // come back online first save the earlier NetworkInfo and then set it again.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
