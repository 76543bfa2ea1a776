package com.sonyericsson.kx;

/**
 * A feed time as the server sends it, "yyyy-MM-dd HH:mm:ss", shown short as "MM-dd".
 */
public class TimeStamp {
    private final String ctime;

    public TimeStamp(String ctime) {
        this.ctime = ctime;
    }

    public String toString() {
        return ctime.substring(5, 10);
    }
}
