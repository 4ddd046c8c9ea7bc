/*
 * Holds three static boolean switches, all starting false.
 */
package com.elvalio.itelmobiledialer.config;

public final class Flags {
    public static boolean flagOne = false, flagTwo = false;
    public static boolean flagThree = false;
}
