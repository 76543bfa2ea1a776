/*
 * Runs record store reads and writes on one background thread that the constructor starts. Each
 * public call wraps its work in a Runnable, post queues it, and run takes jobs oldest first, so a
 * write posted before a read is done before it. Each of the three stores keeps a single record, id
 * 1, which every save replaces. The cache record is a row count, then each row's type, nStatusType
 * and four nullable strings, then a picture count and each picture's key, length and bytes;
 * readCache must read exactly what writeCache writes.
 */
package com.sonyericsson.kx;

import com.sonyericsson.Log;
import com.sonyericsson.kx.widget.ItemHolder;
import com.sonyericsson.kx.widget.KxBaseThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store work on a thread of its own, started here, done in the order asked. Each store
 * holds one record: the cached rows and their pictures, the login, the session.
 */
public class RecordStoreAccessThread extends KxBaseThread {
    private static final String CACHE = "KxCache";
    private static final String LOGIN = "KxLogin";
    private static final String SESSION = "KxSession";

    /**
     * Jobs waiting to run, oldest first; post and run touch it only while holding this object's
     * lock.
     */
    private final Vector jobs = new Vector();

    public RecordStoreAccessThread() {
        // The thread runs from construction on; the queue already exists because field
        // initialisers run before the constructor body.
        start();
    }

    /**
     * Restores the cached rows and pictures into the holder, then shows them.
     */
    public void readCache(final ItemHolder holder) {
        // Returns at once; the holder is filled later on this thread, after any jobs posted
        // earlier.
        post(new Runnable() {
            public void run() {
                byte[] data = load(CACHE);
                // No record yet, so the holder keeps whatever rows it has.
                if (data == null) {
                    return;
                }
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    DynamicItem[] items = new DynamicItem[in.readInt()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = new DynamicItem();
                        items[i].type = in.readInt();
                        items[i].nStatusType = in.readInt();
                        items[i].fname = readString(in);
                        items[i].flogo = readString(in);
                        items[i].ctime = readString(in);
                        // type is read before this because setStrMessage picks the face tag table
                        // from it.
                        items[i].setStrMessage(readString(in));
                    }
                    for (int i = in.readInt(); i > 0; i--) {
                        String key = in.readUTF();
                        // The length prefix tells readFully exactly how many bytes are this
                        // picture's, so the next key starts right after them.
                        byte[] image = new byte[in.readInt()];
                        in.readFully(image);
                        // Keys are the pictures' URLs, the same flogo values the MIDlet stores
                        // pictures under.
                        holder.cacheImages.put(key, image);
                    }
                    holder.setItems(items);
                    holder.updateImages();
                    holder.refresh();
                } catch (IOException e) {
                    Log.error("read cache: " + e.toString());
                }
            }
        });
    }

    /**
     * Stores the holder's rows and its cached pictures.
     */
    public void writeCache(final ItemHolder holder) {
        post(new Runnable() {
            public void run() {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                try {
                    // Rows and pictures are taken when the job runs, not when it is posted, so
                    // changes made in between are stored too.
                    DynamicItem[] items = holder.getItems();
                    out.writeInt(items.length);
                    for (int i = 0; i < items.length; i++) {
                        out.writeInt(items[i].type);
                        out.writeInt(items[i].nStatusType);
                        writeString(out, items[i].fname);
                        writeString(out, items[i].flogo);
                        writeString(out, items[i].ctime);
                        writeString(out, items[i].strMessage);
                    }
                    // The count comes first so readCache knows how many key, length and bytes
                    // groups follow.
                    out.writeInt(holder.cacheImages.size());
                    for (Enumeration e = holder.cacheImages.keys(); e.hasMoreElements();) {
                        String key = (String) e.nextElement();
                        byte[] image = (byte[]) holder.cacheImages.get(key);
                        out.writeUTF(key);
                        out.writeInt(image.length);
                        out.write(image);
                    }
                } catch (IOException e) {
                    // Nothing is saved on failure, so the earlier record stays as it was.
                    Log.error("write cache: " + e.toString());
                    return;
                }
                save(CACHE, bytes.toByteArray());
            }
        });
    }

    public void writeLogin(LoginData login) {
        // Account first, then password, in the KxLogin store.
        writeStrings(LOGIN, login.account, login.password);
    }

    public void writeSession(SessionData session) {
        writeStrings(SESSION, session.uid, session.verify);
    }

    /**
     * Unlike writeCache, the strings are fixed when the call is made, since the job captures them
     * as final parameters.
     */
    private void writeStrings(final String store, final String first, final String second) {
        post(new Runnable() {
            public void run() {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                try {
                    writeString(out, first);
                    writeString(out, second);
                } catch (IOException e) {
                    Log.error("write " + store + ": " + e.toString());
                    return;
                }
                save(store, bytes.toByteArray());
            }
        });
    }

    /**
     * A presence flag before each string lets null survive the round trip: null is one false byte,
     * while "ab" is a true byte, the two-byte length 2 and the two bytes. writeUTF throws for a
     * string whose encoding passes 65535 bytes, and the job then saves nothing.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /**
     * Reads a string in writeString's form, giving null when the flag is false.
     */
    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Returns the store's record, or null when it has none.
     */
    private static byte[] load(String name) {
        try {
            // Opening with create set makes a missing store empty instead of an error, and an
            // empty store counts as no record.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                // Closed in finally so the store is not left open when getRecord throws.
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            Log.error("load " + name + ": " + e.toString());
            return null;
        }
    }

    private static void save(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // The first save adds the record, which gets id 1 in a new store; later saves
                // overwrite id 1, so the store keeps one record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            Log.error("save " + name + ": " + e.toString());
        }
    }

    private synchronized void post(Runnable job) {
        jobs.addElement(job);
        // Wakes run if it is waiting on an empty queue.
        notifyAll();
    }

    public void run() {
        while (true) {
            Runnable job;
            synchronized (this) {
                // The flag is checked under the lock each turn, so a cleared flag stops the loop
                // only once it wakes or the current job ends.
                if (!isAlive) {
                    return;
                }
                if (jobs.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread and leaves any queued jobs unrun.
                        return;
                    }
                    // Loops back instead of taking a job, since wait may return with the queue
                    // still empty.
                    continue;
                }
                job = (Runnable) jobs.elementAt(0);
                jobs.removeElementAt(0);
                isRunning = true;
            }
            // The job runs outside the lock so post can queue more work meanwhile.
            job.run();
            isRunning = false;
        }
    }
}
