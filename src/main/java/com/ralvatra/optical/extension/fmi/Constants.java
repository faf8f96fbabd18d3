/*
 * Holds the four-byte signature of the FMI format.
 */
package com.ralvatra.optical.extension.fmi;

public class Constants {
    public static final byte[] SIGNATURE = {'.', 'F', 'M', 'I'};
}
