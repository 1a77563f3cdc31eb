/*
 * DisplayImage first looks in a memory cache shared by all loaders. If the image is not there and
 * the stored preference has not turned downloads off, it hands the fetch to a shared three-thread
 * pool. download streams the bytes on that thread and posts percent updates to the main thread,
 * where the decoded bitmap is also shown after it is cached. Updates from worker threads reach
 * views only through a main-looper handler, and they are dropped once the views map holds a newer
 * url for that view. saveImage uses the same download path and writes the bytes to the public
 * pictures folder.
 */
package org.zalreria.nasimekaramat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

/**
 * Loads images off the main thread into image views, showing the download's progress, and keeps
 * the decoded images in a small memory cache. While the stored Globals.Download_Images value is
 * "off" nothing is downloaded.
 */
public class CustomImageLoader {

    /**
     * The limit is counted in bytes because sizeOf returns each bitmap's byte count. That gives 8
     * MiB in total, so a 1000x1000 ARGB_8888 bitmap of 4,000,000 bytes takes about half of it, and
     * the least recently used entries are evicted first.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Static, so every loader instance shares the same three threads, and any extra requests wait
     * in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The url each view waits for, so a recycled view only shows its latest image.
     */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * False until loadDefault is called, so by default a view keeps whatever it showed before.
     */
    private boolean showDefault;

    public CustomImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Whether a view shows the placeholder image while its image loads or when it can't be loaded.
     */
    public void loadDefault(boolean showDefault) {
        this.showDefault = showDefault;
    }

    /**
     * An unset preference reads as "", so downloads stay on unless the value is exactly "off".
     */
    private boolean downloadsOff() {
        return new MySharedPreferences(context).getFromPreferences(Globals.Download_Images).equals("off");
    }

    public void DisplayImage(final String url, final ImageView imageView, final DonutProgress progress) {
        // This is registered before the cache lookup, so a second call for the same view replaces
        // any pending url and the older result is ignored when it arrives.
        views.put(imageView, url);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // A cached hit needs no ring, so the ring is hidden at once.
            setProgress(progress, -1);
            return;
        }
        if (showDefault)
            imageView.setImageResource(R.drawable.image_placeholder);
        // With downloads off the view keeps the placeholder (if one is set) and the ring is
        // hidden; nothing is queued.
        if (downloadsOff()) {
            setProgress(progress, -1);
            return;
        }
        // The ring becomes visible at 0% before the task starts, because download only posts when
        // the percent changes.
        setProgress(progress, 0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = download(url, imageView, progress);
                // A failed download or bytes that BitmapFactory cannot decode both leave bitmap
                // null. Nothing is then cached, and the view keeps its current image.
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null)
                    cache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread because the view may have been recycled for
                        // another url while the task ran; only the request the view still waits
                        // for may change its image and ring.
                        if (url.equals(views.get(imageView))) {
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                            setProgress(progress, -1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the progress (0 to 100) on the ring, or hides it for -1.
     */
    private void setProgress(DonutProgress progress, int value) {
        if (progress == null)
            return;
        progress.setVisibility(value < 0 ? View.GONE : View.VISIBLE);
        if (value >= 0)
            progress.setProgress(value);
    }

    /**
     * Runs off the main thread; reports the progress to the view while it still waits for url.
     */
    private byte[] download(final String url, final ImageView imageView, final DonutProgress progress) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getContentLength returns -1 when the server sends no length, and percent then stays
            // 0.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read, shown = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The math is done in long so large downloads cannot overflow. For example, 8192
                // of 40960 bytes gives 819200 / 40960 = 20.
                final int percent = length > 0 ? (int) (100L * out.size() / length) : 0;
                // A post is made only when the whole percent changes, so at most about 100 posts
                // are made per image. With an unknown length the percent stays at the initial 0,
                // so none are made.
                if (progress != null && percent != shown) {
                    shown = percent;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(views.get(imageView)))
                                progress.setProgress(percent);
                        }
                    });
                }
            }
            in.close();
            // Only an HTTP 200 response yields the bytes; any other code gives null, as does any
            // IOException below.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? out.toByteArray() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, so the connection is released on every path.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Downloads the image into the device's pictures folder and tells the user how it went.
     */
    public void saveImage(final String url) {
        // The warning toast (kind 0) is shown and nothing is downloaded.
        if (downloadsOff()) {
            Tools.makeToast(context, context.getString(R.string.images_off), Toast.LENGTH_SHORT, 0);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                // Null view and ring mean no progress is posted for a save.
                byte[] data = download(url, null, null);
                if (data != null) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // The file name is the url's text after its last slash, so a url ending in
                    // /photo.jpg saves as photo.jpg and replaces a file with that name.
                    File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
                    try {
                        // The return value is not checked; if the folder cannot be made, the
                        // FileOutputStream call throws and the save counts as failed.
                        dir.mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(data);
                        out.close();
                        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
                        saved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Copied into a final local so the main-thread runnable can read it; the toast
                // must be shown from the main looper.
                final boolean done = saved;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Tools.makeToast(context, context.getString(done ? R.string.image_saved : R.string.error_occured),
                                Toast.LENGTH_SHORT, done ? 1 : -1);
                    }
                });
            }
        });
    }
}
