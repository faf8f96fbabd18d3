package com.ralvatra.optical.extension.result;

/**
 * Callback interface for completed requests.
 */
public interface CompletionCallback<T> {

    /**
     * Called when a task is completed.
     */
    void onComplete(T result);

}
