package com.sonyericsson.kx;

/**
 * The signed-in session that the server's calls take.
 */
public class SessionData {
    public String uid;
    public String verify;
}
