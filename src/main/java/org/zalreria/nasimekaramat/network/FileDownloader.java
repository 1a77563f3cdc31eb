package org.zalreria.nasimekaramat.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into a file of the app's storage off the main thread, then reports the file on
 * the main thread. A file already there is whole (callers delete a partial one), so it is reported
 * as it is.
 */
public class FileDownloader {

    /**
     * true while a download is running. The caller sets it before execute; it is cleared when the
     * download ends.
     */
    public boolean run = false;
    /**
     * true only when the whole file arrived.
     */
    public boolean tamam = false;
    private String url;
    private File file;
    private onFinishListener listener;

    public interface onFinishListener {
        void onFinish(File file);
    }

    public FileDownloader(Context context, String url, String fileName) {
        this.url = url;
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        file = new File(dir, fileName);
    }

    public void setOnFinishListener(onFinishListener listener) {
        this.listener = listener;
    }

    public boolean fileExists() {
        return file.exists();
    }

    public void fileRemover() {
        file.delete();
    }

    public void execute() {
        tamam = false;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean complete = file.exists() || download();
                // A partly written file is not kept.
                if (!complete)
                    file.delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tamam = complete;
                        FileDownloader.this.run = false;
                        if (listener != null)
                            listener.onFinish(file);
                    }
                });
            }
        }).start();
    }

    private boolean download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            // -1 when the server does not tell the length.
            long length = connection.getContentLength();
            long total = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                }
            } finally {
                in.close();
                out.close();
            }
            return length < 0 || total == length;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
