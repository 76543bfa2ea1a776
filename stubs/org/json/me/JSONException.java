/*
 * Stand-in for org.json.me, which no registry serves; the work is handed on to org.json.
 */
package org.json.me;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
