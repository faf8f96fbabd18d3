/*
 * Drives AuthenticatorTestActivity end to end: enroll, the already-enrolled error, authenticate,
 * abort, verify user, rename and remove. It then feeds error callbacks straight into the
 * activity's private receivers and checks that the screen recovers. A finger is found through the
 * five slot views, an enabled enroll button marks the activity as idle, and a new dialog is
 * detected by comparing it with the one captured before the click.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import static com.ralvatra.optical.Device.placeFinger;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.authenticator.FingerprintAuthenticator.IAuthenticatorServiceReceiver;
import com.ralvatra.optical.extension.util.FpcError;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTestActivityTest {
    @After
    public void release() {
        Device.release();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Three parallel arrays indexed by slot 0 to 4, holding the name view, counter view and remove
     * button of each slot.
     */
    private static final int[] NAMES = {R.id.tvFingerName1, R.id.tvFingerName2, R.id.tvFingerName3,
            R.id.tvFingerName4, R.id.tvFingerName5};
    private static final int[] COUNTERS = {R.id.tvCounter1, R.id.tvCounter2, R.id.tvCounter3,
            R.id.tvCounter4, R.id.tvCounter5};
    private static final int[] REMOVE = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};

    /**
     * Each test sets this before any helper runs; every helper reads views from it.
     */
    private AuthenticatorTestActivity activity;

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** The slot showing the given name, or -1. */
    private int slot(String name) {
        // A slot counts only while the parent of its name view is visible, so a hidden slot that
        // still holds old text never matches.
        for (int i = 0; i < NAMES.length; i++) {
            if (((View) activity.findViewById(NAMES[i]).getParent()).getVisibility() == View.VISIBLE
                    && text(NAMES[i]).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private AlertDialog newDialog(AlertDialog before) {
        // Waits until the latest dialog is non-null and differs from the one passed in. Callers
        // pass the dialog captured before their click, so an older dialog is never taken for the
        // new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private void idle() {
        // An enabled enroll button is the sign that no operation is running; each step waits for
        // it before clicking.
        waitFor(() -> activity.findViewById(R.id.enroll_button).isEnabled());
    }

    @Test
    public void enrollsAuthenticatesVerifiesRenamesAndRemovesAFinger() throws Exception {
        ActivityController<AuthenticatorTestActivity> controller =
                Robolectric.buildActivity(AuthenticatorTestActivity.class).setup();
        activity = controller.get();
        idle();
        // Counts the visible, non-empty slots to predict the default name. For example, with one
        // finger already enrolled, the new one is "Finger 2".
        int before = (int) java.util.Arrays.stream(NAMES).filter(id -> !text(id).isEmpty()
                && ((View) activity.findViewById(id).getParent()).getVisibility() == View.VISIBLE).count();

        // Places a finger, backed by a fresh file from the temporary folder, for the enroll to
        // capture.
        placeFinger(folder.newFile("finger.png"), 10);
        activity.findViewById(R.id.enroll_button).performClick();
        String name = "Finger " + (before + 1);
        waitFor(() -> slot(name) >= 0);
        int slot = slot(name);
        // A successful enroll starts LabelImageActivity. Labelling is then switched off in the
        // preferences and the activity is resumed before the next operations.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LabelImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LabelImagePreferences.setLabelEnable(activity, false);
        controller.pause().resume();

        // Enrolling the same finger again must show the already-enrolled message in a new dialog.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        activity.findViewById(R.id.enroll_button).performClick();
        AlertDialog error = newDialog(last);
        assertEquals(activity.getString(R.string.already_enrolled_message), message(error));
        error.dismiss();

        idle();
        activity.findViewById(R.id.authenticate_button).performClick();
        // A match raises that slot's counter to 1 and shows the verify-success text.
        waitFor(() -> text(COUNTERS[slot]).equals("1"));
        assertEquals(activity.getString(R.string.verify_sucdess), text(R.id.tvAcquiredInfo));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        last = ShadowAlertDialog.getLatestAlertDialog();
        // Abort asks for confirmation; the positive button confirms it, and the test then waits
        // for the screen to become idle.
        toolbar.getMenu().performIdentifierAction(R.id.abort_button, 0);
        AlertDialog abort = newDialog(last);
        abort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        last = ShadowAlertDialog.getLatestAlertDialog();
        toolbar.getMenu().performIdentifierAction(R.id.verify_user_button, 0);
        AlertDialog verified = newDialog(last);
        // The assertion message is the dialog text, so a failure shows what was actually
        // displayed.
        assertTrue(message(verified), message(verified).startsWith("Match!\nUserId: "));
        verified.dismiss();
        idle();

        last = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the name opens the rename dialog; the renamed finger must stay in the same slot.
        activity.findViewById(NAMES[slot]).performClick();
        AlertDialog rename = newDialog(last);
        ((EditText) rename.findViewById(R.id.finger_rename_field)).setText("Thumb");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> slot("Thumb") == slot);

        last = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming removal makes the name disappear from every visible slot.
        activity.findViewById(REMOVE[slot]).performClick();
        AlertDialog remove = newDialog(last);
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> slot("Thumb") < 0);
    }

    /**
     * Reads a private callback field by reflection so the test can call it directly; a wrong field
     * name throws NoSuchFieldException.
     */
    private IAuthenticatorServiceReceiver receiver(String name) throws Exception {
        Field field = AuthenticatorTestActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (IAuthenticatorServiceReceiver) field.get(activity);
    }

    @Test
    public void errorsInTheMiddleOfAnOperationLeaveTheScreenUsable() throws Exception {
        activity = Robolectric.buildActivity(AuthenticatorTestActivity.class).setup().get();
        idle();
        int error = FpcError.Error.FPC_ERROR_CANCELLED.code;

        // An authenticate error that arrives before the posted progress update runs.
        receiver("mAuthenticateCallback").onAuthenticated(0);
        // onError follows before the looper runs, so the error is handled ahead of the posted
        // update. Idling the looper then runs both; the test passes as long as nothing throws.
        receiver("mAuthenticateCallback").onError(error);
        shadowOf(Looper.getMainLooper()).idle();

        // An enumeration that fails half-way, with the buttons disabled as its start left them.
        activity.findViewById(R.id.enroll_button).setEnabled(false);
        // An entry with 99 arrives and is followed by an error; after the looper runs, the enroll
        // button must be enabled again.
        receiver("mEnumerateCallback").onEnumerate(99, 1);
        receiver("mEnumerateCallback").onError(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.enroll_button).isEnabled());
        // A later, empty enumeration must not show the 99 entry from the failed run.
        receiver("mEnumerateCallback").onEnumerate(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, slot("99"));
    }
}
