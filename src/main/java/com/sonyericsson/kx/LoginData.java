package com.sonyericsson.kx;

/**
 * The account and password a user signs in with.
 */
public class LoginData {
    public String account;
    public String password;
}
