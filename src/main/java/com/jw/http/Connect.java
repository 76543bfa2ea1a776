package com.jw.http;

import com.sonyericsson.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP GET through the Generic Connection Framework, one read at a time.
 */
public class Connect {
    private String url;
    private volatile int progress;
    private volatile boolean cancelled;
    private boolean stopped;

    public Connect(String url) {
        this.url = url;
    }

    /**
     * Returns the body, or null on any failure, when cancelled, or once stopped.
     */
    public byte[] read(String url) {
        synchronized (this) {
            if (stopped) {
                return null;
            }
            this.url = url;
            cancelled = false;
            progress = 0;
        }
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                Log.error(url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            long length = connection.getLength();
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (!cancelled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (length > 0) {
                    progress = (int) (out.size() * 100 / length);
                }
            }
            if (cancelled) {
                return null;
            }
            progress = 100;
            return out.toByteArray();
        } catch (Exception e) {
            Log.error("read " + url + ": " + e.toString());
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                Log.error("close " + url + ": " + e.toString());
            }
        }
    }

    /**
     * Percent of the current read's body received so far.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Aborts the current read, which then returns null.
     */
    public synchronized void cancelHTTP() {
        Log.info("cancel: " + url);
        cancelled = true;
    }

    /**
     * Cancels the current read and refuses all later ones.
     */
    public synchronized void stopThread() {
        stopped = true;
        cancelHTTP();
    }
}
