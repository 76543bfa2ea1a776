/*
 * Stand-in for JSR-211 (CHAPI), which no registry serves: the members this project calls.
 */
package javax.microedition.content;

public class Invocation {
    public static final int WAITING = 3;
    public static final int OK = 5;

    String action;
    String url;
    String type;
    byte[] data;
    boolean responseRequired;
    /**
     * Starts at 0 here, while a new CHAPI Invocation reports INIT.
     */
    int status;

    public void setAction(String action) {
        this.action = action;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResponseRequired(boolean responseRequired) {
        this.responseRequired = responseRequired;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }
}
