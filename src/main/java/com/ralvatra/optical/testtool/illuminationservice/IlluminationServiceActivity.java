/*
 * Settings screen for the optical illumination service: one switch starts or stops
 * FingerprintOpticalService and records the choice through FingerprintSystemProperties, and a
 * panel of NumberSelector widgets edits FpcProperty values. selectorTable ties each selector's
 * view id to its property. onCreate first sets the hot-zone and illumination-level ranges, then
 * gives every selector its property's range, its current value and a listener that writes each
 * change back with property.set. The panel starts hidden and is toggled by repeated taps on the
 * availability label, and its selectors stay disabled until the parameter-setting switch is
 * checked.
 */
package com.ralvatra.optical.testtool.illuminationservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties.FpcProperty;

import java.util.HashMap;
import java.util.Map;

import static com.ralvatra.optical.extension.util.FingerprintSystemProperties.*;

public class IlluminationServiceActivity extends Activity {

    private Switch serviceSwitch;
    private Switch setEnableSwitch;
    private TextView mServiceEnableTextView;
    private ScrollView mSettingView;
    /**
     * Tap counter starting at 1; because the test uses post-increment, the fifth tap sees 5,
     * toggles the panel and resets the counter to 1, so the log prints 2 after the first tap and 1
     * after a toggle.
     */
    private int counts = 1;
    /**
     * Visibility the panel was last set to, so each toggle can flip it without reading the view
     * back.
     */
    private boolean isDisplay = false;
    /**
     * GONE rather than INVISIBLE, so the hidden panel also gives up its space in the layout.
     */
    private void settingEnableDisplay(boolean visible) {
        FLog.d("settings display:" + visible);
        if (visible) {
            mSettingView.setVisibility(View.VISIBLE);
        } else {
            mSettingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illumination_service);

        mSettingView = findViewById(R.id.scrollView);

        mServiceEnableTextView = findViewById(R.id.settings_illumination_service_available_text);
        // Repeated taps on the label toggle the hidden parameter settings.
        mServiceEnableTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (counts++ >= 5) {
                    boolean settingVisibility = !isDisplay;
                    settingEnableDisplay(settingVisibility);
                    isDisplay = settingVisibility;
                    counts = 1;
                }
                FLog.d("click counts:" + counts);
            }
        });

        configureIlluminationServiceSwitch();

        // Display size in pixels: the top and bottom hot-zone edges get 0 to the height, left and
        // right get 0 to the width. These ranges must be set before the loop below reads getMin
        // and getMax.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        FingerprintSystemProperties.HOT_ZONE_BOTTOM.setRange(0, size.y);
        FingerprintSystemProperties.HOT_ZONE_TOP.setRange(0, size.y);
        FingerprintSystemProperties.HOT_ZONE_LEFT.setRange(0, size.x);
        FingerprintSystemProperties.HOT_ZONE_RIGHT.setRange(0, size.x);
        FingerprintSystemProperties.ILLUMINATION_LEVEL.setRange(0, 3);

        // setValueRange must come before setOnValueChangedListener, which throws while no range is
        // set. setValue then clamps into that range without notifying, so loading a value never
        // writes a property back. HashMap order means the selectors are set up in no fixed order.
        selectorTable.forEach((id, property) -> {
            NumberSelector selector = findViewById(id);
            selector.setValueRange(property.getMin(), property.getMax());
            selector.setValue(property.get());
            // Called only for button taps and committed typed input, with the already clamped
            // value.
            selector.setOnValueChangedListener((old, value) -> {
                FLog.d(property + ": " + old + "-> " + value);
                property.set(value);
            });
        });
        // Runs after the loop so every wired selector starts disabled, and the panel starts
        // hidden.
        configSettingEnableSwitch();
        settingEnableDisplay(false);
    }

    /**
     * Checking or unchecking the switch enables or disables the field and buttons of every
     * selector in selectorTable together.
     */
    private void configSettingEnableSwitch() {
        setEnableSwitch = findViewById(R.id.parameter_setting_enable_switch);
        setEnableSwitch.setChecked(false);
        selectorTable.forEach((id, property) -> {
            NumberSelector selector = findViewById(id);
            selector.setEnabled(false);
        });
        setEnableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            FLog.d("parameter setting Enabled: " + isChecked);

            selectorTable.forEach((id, property) -> {
                NumberSelector selector = findViewById(id);
                selector.setEnabled(isChecked);
            });
        });
    }
    private void configureIlluminationServiceSwitch() {
        serviceSwitch = findViewById(R.id.settings_illumination_service_available_switch);
        serviceSwitch.setChecked(FingerprintSystemProperties.isFpcOpticalServiceAvailable());
        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            FLog.d("Fpc illumination service available: " + isChecked);
            FingerprintSystemProperties.setFpcOpticalServiceAvailable(isChecked);

            // Explicit intent to the service class; the action string tells it to start or stop,
            // and startService delivers either one, starting the service first if it is not
            // running.
            Intent i = new Intent(this, FingerprintOpticalService.class);
            if (isChecked) {
                i.setAction("com.ralvatra.optical.illuminationservice.start");
            } else {
                i.setAction("com.ralvatra.optical.illuminationservice.stop");
            }
            startService(i);
            FingerprintSystemProperties.setFpcOpticalServiceAvailable(isChecked);
        });
    }

    /**
     * Filled by the instance initializer below, which runs while the activity is constructed,
     * before onCreate reads it.
     */
    private final Map<Integer, FpcProperty> selectorTable;
    {
        selectorTable = new HashMap<>();
        selectorTable.put(R.id.settings_analog_gain_selector, ANALOG_GAIN);
        selectorTable.put(R.id.settings_exposure_time_selector, EXPOSURE_TIME);
        selectorTable.put(R.id.settings_illumination_level_selector, ILLUMINATION_LEVEL);
        selectorTable.put(R.id.settings_illumination_delay_selector, ILLUMINATION_DELAY);
        selectorTable.put(R.id.settings_hotzone_bottom_selector, HOT_ZONE_BOTTOM);
        selectorTable.put(R.id.settings_hotzone_left_selector, HOT_ZONE_LEFT);
        selectorTable.put(R.id.settings_hotzone_right_selector, HOT_ZONE_RIGHT);
        selectorTable.put(R.id.settings_hotzone_top_selector, HOT_ZONE_TOP);
        selectorTable.put(R.id.settings_finger_logo_scale_selector, FINGER_LOGO_SCALE);
        selectorTable.put(R.id.settings_capture_number_selector, CAPTURE_COUNTS);
        selectorTable.put(R.id.settings_multi_capture_delay_selector, CAPTURE_DELAY);
        selectorTable.put(R.id.settings_second_capture_exposure_scale_selector, EXP_SCALE);
        selectorTable.put(R.id.settings_second_capture_gain_scale_selector, GAIN_SCALE);
        selectorTable.put(R.id.settings_spoof_level_selector, SPOOF_LEVEL);
        selectorTable.put(R.id.test_scene_selector, TEST_SCENE);
        selectorTable.put(R.id.settings_stt_hotzone_enable_selector, STT_HOTZONE_ENABLE);
    }
}
