/*
 * Sleeps the calling thread and swallows InterruptedException, so callers need no try block.
 */
package com.ralvatra.optical.testtool.sensortest.tools;

/**
 * Simple helper class for Threads
 *
 */
public class ThreadTools {

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

}
