/*
 * Outcome of an FMI call: success, an argument refused, or a read or write that threw.
 */
package com.ralvatra.optical.extension.fmi;

public enum FMIStatus {
    OK,
    INVALID_ARGUMENT,
    FAILED_IO
}
