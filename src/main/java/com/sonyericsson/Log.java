package com.sonyericsson;

/**
 * Console log: info goes to standard out, error to standard error.
 */
public class Log {
    public static void info(String message) {
        System.out.println("[INFO] " + message);
    }

    public static void error(String message) {
        System.err.println("[ERROR] " + message);
    }
}
