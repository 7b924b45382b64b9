/*
 * Three static identity functions: each returns its argument unchanged, including null.
 */
package com.dorbefen.tslocationmanager;

/**
 * Hands back the library's text as it is given.
 */
public class Application {
    public static String decode(String text) {
        return text;
    }

    public static String decrypt(String text) {
        return text;
    }

    public static String AEveEvIgqi(String text) {
        return text;
    }
}
