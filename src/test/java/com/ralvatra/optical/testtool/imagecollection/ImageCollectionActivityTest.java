/*
 * Robolectric test of the image collection screen. The collect helper starts a collection, waits
 * for the on-screen count to reach two, stops the collection and checks that the folder shown on
 * screen holds exactly that many .fmi files. Calling it twice on one activity checks that the
 * second run writes to a sibling folder whose numeric name is one higher.
 */
package com.ralvatra.optical.testtool.imagecollection;

import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCollectionActivityTest {
    @After
    public void release() {
        Device.release();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Collects until at least two images are saved and returns the folder they went to. */
    private static File collect(Activity activity) {
        activity.findViewById(R.id.image_collection_start_button).performClick();
        // The count label is parsed on every check, so a label that is not a plain integer makes
        // parseInt throw and fails the test.
        waitFor(() -> Integer.parseInt(text(activity, R.id.image_collection_count)) >= 2);
        activity.findViewById(R.id.image_collection_stop_button).performClick();
        File folder = new File(text(activity, R.id.image_collection_folder));
        String[] images = folder.list((dir, name) -> name.endsWith(".fmi"));
        // The label is read again after stopping and must equal the number of .fmi files, so other
        // kinds of file in the folder are not counted. list returns null when the path is not a
        // readable directory, and the test then fails with a NullPointerException.
        assertEquals(Integer.parseInt(text(activity, R.id.image_collection_count)), images.length);
        return folder;
    }

    @Test
    public void eachStartSavesTheCapturesInTheNextNumberedFolder() {
        Activity activity = Robolectric.setupActivity(ImageCollectionActivity.class);
        File first = collect(activity);
        File second = collect(activity);
        assertEquals(first.getParentFile(), second.getParentFile());
        // Folder names must parse as integers, and they must be consecutive: if the first run went
        // into 3, the second must go into 4.
        assertEquals(Integer.parseInt(first.getName()) + 1, Integer.parseInt(second.getName()));
    }
}
