package com.ralvatra.optical.extension.fmi;

/**
 * Holds a header's major and minor version and its size.
 */
public class FMIHeader {
    public int majorVersion;
    public int minorVersion;
    public int size;
}
