/*
 * Shows modal alert dialogs and blocks the calling thread until the user presses a button. When
 * called on the main thread, each method reruns itself on a new thread and returns at once,
 * because blocking the main thread would stop the dialog it waits for from ever showing. On other
 * threads the dialog is built on the UI thread through runOnUiThread while the caller waits on a
 * per-call lock, and the button's click handler wakes it with notifyAll. showDialogAskAndWait
 * carries the chosen button back through a Holder.
 */
package com.ralvatra.optical.testtool.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ralvatra.optical.R;

public class AndroidUI {

    /**
     * Loads the title from a string resource and uses the app's R.string.ok text for the button.
     */
    public static void showDialogAndWait(int idTitle, String message, Activity activity) {
        String title = activity.getString(idTitle);
        String okButtonName = activity.getString(R.string.ok);
        showDialogAndWait(title, message, okButtonName, activity);
    }

    public static void showDialogAndWait(final String title, final String message, final String buttonName, final Activity activity) {
        // check if activity is activity thread, in which case start a new thread and call this method in this new thread
        boolean isUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isUiThread) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AndroidUI.showDialogAndWait(title, message, buttonName, activity);
                }
            });
            thread.start();
            return;
        }

        final Object waitSync = new Object();

        // The lock is taken before the dialog is posted, so the click handler, which needs the
        // same lock, cannot notify before wait starts; wait releases the lock while it blocks.
        synchronized (waitSync) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (waitSync) {
                                waitSync.notifyAll();
                            }
                        }
                    });
                    // Not cancelable, so back or an outside touch cannot dismiss the dialog and
                    // leave the caller waiting with no notify.
                    builder.setCancelable(false);
                    builder.show();
                }
            });
            try {
                waitSync.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interrupt the method returns while the dialog may still be on screen.
                return;
            }
        }
    }

    public static boolean showDialogAskAndWait(final String title, final String message, final String okButtonName, final String cancelButtonName, final Activity activity) {
        // check if activity is activity thread, in which case start a new thread and call this method in this new thread
        boolean isUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isUiThread) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AndroidUI.showDialogAskAndWait(title, message, okButtonName, cancelButtonName, activity);
                }
            });
            thread.start();
            // The main-thread caller always gets false; the real answer is returned on the new
            // thread, where nothing uses it.
            return false;
        }

        final Object waitSync = new Object();
        // A Holder is used because the anonymous listeners cannot assign a local variable.
        final Holder<Boolean> userAnswer = new Holder<>();

        synchronized (waitSync) {
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                           builder.setTitle(title);
                                           builder.setMessage(message);
                                           builder.setPositiveButton(okButtonName, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   synchronized (waitSync) {
                                                       // The answer is written under the lock before
                                                       // notifying, so the waiting thread sees it once it
                                                       // takes the lock back.
                                                       userAnswer.set(true);
                                                       waitSync.notifyAll();
                                                   }
                                               }
                                           });
                                           builder.setNegativeButton(cancelButtonName, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   synchronized (waitSync) {
                                                       userAnswer.set(false);
                                                       waitSync.notifyAll();
                                                   }
                                               }
                                           });
                                           builder.setCancelable(false);
                                           builder.show();
                                       }
                                   }
            );
            try {
                waitSync.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // Unboxes the Boolean set by whichever button was pressed.
        return userAnswer.get();

    }

}
