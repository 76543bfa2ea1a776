/*
 * Hands a command string and payload to another application through the content handler Registry.
 * sendSync builds one "send" Invocation with the command as its URL and a fixed type, invokes it,
 * then polls every 50 ms until its status leaves WAITING. sendAsync runs the same steps on a new
 * InvocationThread.
 */
package com.sonyericsson.kx.widget;

import com.sonyericsson.Log;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class CommandSender {

    private static final String SEND_ACTION = "send";
    private static final String TYPE = "KX:";

    /**
     * Holds one command and payload so sendSync can run off the caller's thread.
     */
    class InvocationThread extends Thread {
        private byte[] data;
        private String strCommand;

        public InvocationThread(String strCommand, byte[] data) {
            this.strCommand = strCommand;
            this.data = data;
        }

        public void run() {
            sendSync(strCommand, data);
        }

    }

    private Registry registry;

    public CommandSender(Registry registry) {
        this.registry = registry;
    }

    /**
     * Always returns true at once; the thread's result is discarded, so a failed send shows only
     * in the log.
     */
    public boolean sendAsync(String strCommand, byte[] data) {
        new InvocationThread(strCommand, data).start();
        return true;
    }

    /**
     * Returns false if invoke throws or the polling sleep is interrupted; otherwise true.
     */
    public boolean sendSync(String strCommand, byte[] data) {

        Invocation invocation = new Invocation();
        invocation.setAction(SEND_ACTION);
        invocation.setURL(strCommand);
        invocation.setType(TYPE);
        invocation.setResponseRequired(false);
        invocation.setData(data);
        try {
            registry.invoke(invocation);
        } catch (Exception e) {
            Log.error(strCommand + " sending error: " + e.toString());
            return false;
        }
        // wait at least once, then until the invocation is no longer waiting
        do {
            try {
                Thread.sleep(50);
            } catch (final Exception e) {
                Log.error("Should not be here: " + e.getMessage());
                return false;
            }
        } while (invocation.getStatus() == Invocation.WAITING);
        return true;
    }

}
