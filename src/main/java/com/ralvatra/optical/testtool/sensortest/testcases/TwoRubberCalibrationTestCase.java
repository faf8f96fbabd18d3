/*
 * Configures the inherited calibration flow for two-rubber mode with bar support turned off. It
 * then maps each successful action code to the matching completion step of the base class.
 */
package com.ralvatra.optical.testtool.sensortest.testcases;

import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.testtool.sensortest.ITestController;

public class TwoRubberCalibrationTestCase extends CalibrationToolCase {

    private static final String LOG_TAG = TwoRubberCalibrationTestCase.class.getSimpleName();
    private Button captureBarButton;

    public TwoRubberCalibrationTestCase(ViewParent parent, ITestController controller, int caller) {
        super(controller.getContext().getString(R.string.two_rubber_calibration_test_title),
                "two_rubber_calibration",
                parent,
                controller,
                caller);

        set2RubberCase(true);
        setBarSupportState(false);

        // The button is looked up in the view built by the superclass constructor, so this must
        // run after super returns. Hiding it means this case shows no capture bar button.
        captureBarButton = getView().findViewById(R.id.calibration_capture_bar_button);
        captureBarButton.setVisibility(View.GONE);
    }

    @Override
    public String getDescription() {
        return getController().getContext().getString(R.string.two_rubber_calibration_view_title_text);
    }

    @Override
    public void onActionSuccess(int action) {
        FLog.d(LOG_TAG, "onActionSuccess, action: " + action);
        // 1: start calibration, 2: two rubber capture target, 3: finish calibration, 5: save calibration bin
        if (action == 1) {
            startCalibrationDone();
        } else if (action == 2) {
            twoRubberCaptureTargetDone();
        } else if (action == 3) {
            finishCalibrationDone();
        } else if (action == 5) {
            saveCalibrationBinDone();
            // Only action 5 ends the test, with success reported right after the bin save step.
            // Codes such as 4 match no branch and are only logged.
            testSuccess();
        }
    }

}
