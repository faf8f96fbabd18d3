package com.ralvatra.optical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatra.optical.testtool.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, under Robolectric with the stand-in device (README, "Start"):
 * creates the launcher, taps the entry whose view id -Dscreen names, prints the texts of the
 * screen that results and saves a PNG of it under target/screens/. -Dicta sets
 * persist.vendor.fpc.icta.capture.enable as the device's property would. Not part of the test
 * run: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void release() {
        Device.release();
    }

    @Test
    public void start() throws Exception {
        String icta = System.getProperty("icta");
        if (icta != null) {
            // Set before the launcher is built, so the value is already in place when the app
            // reads it.
            SystemProperties.set("persist.vendor.fpc.icta.capture.enable", icta);
        }
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String name = "launcher";
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            name = screen;
            // -Dscreen is the view id's resource name, looked up in the app's own package.
            activity.findViewById(activity.getResources().getIdentifier(screen, "id", activity.getPackageName()))
                    .performClick();
            // Robolectric only records the started intent, so the next activity is built from it
            // here. If the click started none, the launcher is captured.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        // The condition is already true, so this only idles the main looper to run pending posts
        // before capturing.
        Device.waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog sits on top, so it is captured instead of the activity.
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after -Dscreen, or "launcher" when no screen was given.
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
