/*
 * Lets a tester tag cached test images with a tester name, finger, condition, extra note, action
 * and pass counts, then copy them into a folder named from those tags. onCreate reads the total,
 * success and action extras into LabelImageConfig, which keeps most values in
 * LabelImagePreferences, and restores the saved form fields. The export button copies the form
 * into the config, builds the path in generateLabelDir, copies the flat files of the cache folder
 * there, and deletes the cache only after a complete copy. Three switches gate the form, and
 * turning save off forces label and preview off. Every exit goes through a confirm dialog, and the
 * delete and export paths set the refresh flag.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.testtool.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LabelImageActivity extends Activity {
    private static final String TAG = LabelImageActivity.class.getSimpleName();

    private Context mContext = this;
    private ImageView abortView;
    private Intent mIntent;
    private Bundle mBundle;

    private List<String> mFingerList = new ArrayList<String>();
    private List<String> mConditionList = new ArrayList<String>();
    /**
     * Shared by every listener below; the tester, finger, condition, extra and action written here
     * go to shared preferences, while the two counts stay in this instance.
     */
    private LabelImageConfig mLabelImageConfig;

    private RadioGroup mFingerRadioGroup;
    private Spinner mConditionSpinner;
    private Button mRemove;
    private Button mDone;
    private EditText mTesterInputText;
    private EditText mExtraInputText;
    private EditText mTotalInputText;
    private EditText mSuccessInputText;
    private Switch mLabelEnableSwitch;
    private Switch mSaveEnableSwitch;
    private Switch mPreviewEnableSwitch;
    private CalibrationDataSave mCalibrationDataSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.label_image);

        // The launching intent must carry extras, since setTestResult and setAction read mBundle
        // without a null check.
        mIntent = getIntent();
        mBundle = mIntent.getExtras();

        mCalibrationDataSave = new CalibrationDataSave(mContext);
        mTesterInputText = findViewById(R.id.ed_tester);
        mFingerRadioGroup =  findViewById(R.id.finger_group);
        mConditionSpinner = findViewById(R.id.spinner_condition);

        abortView = findViewById(R.id.exit_label);

        mExtraInputText = findViewById(R.id.ed_extra);
        mRemove = findViewById(R.id.btn_delete_cache);
        mDone = findViewById(R.id.btn_export);

        // Must exist before setTestResult, setAction and the listeners below, which all write into
        // it.
        mLabelImageConfig = new LabelImageConfig(this);

        mTotalInputText = findViewById(R.id.ed_total_count);
        mSuccessInputText = findViewById(R.id.ed_success_count);
        mLabelEnableSwitch = findViewById(R.id.label_enable);
        mSaveEnableSwitch = findViewById(R.id.save_enable);
        mPreviewEnableSwitch = findViewById(R.id.preview_enable);
        // Runs after the two count fields are found, since it fills them from the extras.
        setTestResult();
        setAction();

        // The spinner listener is attached before labelPathConfigInit restores the saved position,
        // so the restored selection is reported to it and the condition name is stored again.
        conditionSpinnerConfig();
        labelPathConfigInit();

        abortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelExit();
            }
        });

        // The stored flag is applied before the listener is attached, so this first setChecked
        // neither logs nor writes back.
        mLabelEnableSwitch.setChecked(LabelImagePreferences.isLabelEnabled(this));
        mLabelEnableSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            FLog.d("Fpc label image enabled: " + isChecked);
            LabelImagePreferences.setLabelEnable(this, isChecked);
            labelViewStatusUpdate(isChecked);
        });

        mSaveEnableSwitch.setChecked(LabelImagePreferences.isSaveEnabled(this));
        mSaveEnableSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            FLog.d("Fpc save image enabled: " + isChecked);
            LabelImagePreferences.setSaveEnable(this, isChecked);

            if (!isChecked) {
                //when the save image is disabled,
                // 1. Label Image must be disabled
                // 2. Preview Image must be disabled
                mLabelEnableSwitch.setChecked(false);
                mPreviewEnableSwitch.setChecked(false);

                // Greying out the switches keeps the user from turning preview or label back on
                // while saving is off.
                mPreviewEnableSwitch.setEnabled(false);
                // now disable the preview
                LabelImagePreferences.setPreviewEnable(this, false);

                // setChecked(false) above already fires the label switch's own listener when the
                // state changed, which stores false and disables the form; these calls repeat that
                // so the result holds either way.
                labelViewStatusUpdate(false);
                mLabelEnableSwitch.setEnabled(false);
                // now disable the label
                LabelImagePreferences.setLabelEnable(this,false);
            } else {
                //when the save image is enabled, the Preview and Label enable should be
                // recovered to previous setting
                mPreviewEnableSwitch.setEnabled(true);
                mLabelEnableSwitch.setEnabled(true);
                mPreviewEnableSwitch.setChecked(LabelImagePreferences.isPreviewEnabled(this));
                mLabelEnableSwitch.setChecked(LabelImagePreferences.isLabelEnabled(this));
            }
        });

        mPreviewEnableSwitch.setChecked(LabelImagePreferences.isPreviewEnabled(this));
        mPreviewEnableSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            FLog.d("Fpc image preview enabled: " + isChecked);
            LabelImagePreferences.setPreviewEnable(this, isChecked);
        });

        // labelPathConfigInit checks the saved button before this listener exists, so restoring
        // the saved id does not rewrite the stored finger type.
        mFingerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The finger code goes into the label path, while the raw view id is stored
                // separately so labelPathConfigInit can check the same button again.
                mLabelImageConfig.setFingerType(getFingerInfo(checkedId));
                FLog.d(TAG,"finger type checked_id " + checkedId);
                LabelImagePreferences.setFingerTypePos(mContext, checkedId);
            }
        });

        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelClean();
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImageDone();
            }
        });

        //Tester name action listener
        mTesterInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning false leaves the IME's default handling in place. The text is only stored
            // when an editor action fires, so updateLabelPathInfo copies it again before
            // saving.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                FLog.d(TAG,"the input string is :" + mTesterInputText.getText().
                        toString());

                mLabelImageConfig.setTesterName(mTesterInputText.getText().toString());

                return false;
            }
        });

        //Extra info action listener
        mExtraInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                FLog.d(TAG,"the input string is :" + mExtraInputText.getText().
                        toString());

                mLabelImageConfig.setExtraInfo(mExtraInputText.getText().
                        toString());

                return false;
            }
        });

        //set the different views status according to LabelEnabled or not
        labelViewStatusUpdate(LabelImagePreferences.isLabelEnabled(this));

        FLog.d(TAG, "create fragment view done");
        mCalibrationDataSave.save();
    }

    /**
     * Restores the form from preferences; an unset tester shows as empty text, and an unset extra
     * info is null, which the EditText also shows as empty.
     */
    private void labelPathConfigInit() {
        mTesterInputText.setText(LabelImagePreferences.getTester(mContext));
        mFingerRadioGroup.check(LabelImagePreferences.getFingerTypePos(this));
        mConditionSpinner.setSelection(LabelImagePreferences.getConditionPos(mContext), true);
        mExtraInputText.setText(mLabelImageConfig.getExtraInfo());
    }

    /**
     * Toggles only the form widgets; the three switches keep their own enabled state.
     */
    private void labelViewStatusUpdate(boolean enable) {
        //now update the views status according to the label Enabled switch or not
        mTesterInputText.setEnabled(enable);
        mFingerRadioGroup.setEnabled(enable);
        mConditionSpinner.setEnabled(enable);
        mExtraInputText.setEnabled(enable);
        mRemove.setEnabled(enable);
        mDone.setEnabled(enable);
        mTotalInputText.setEnabled(enable);
        mSuccessInputText.setEnabled(enable);
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so absent counts show as "0". For total 20 and
     * success 18, the config and both fields get "20" and "18"; the fields stay editable and
     * updateLabelPathInfo reads them back at export.
     */
    private void setTestResult() {
        StringBuilder total = new StringBuilder();
        StringBuilder success = new StringBuilder();

        final int totalCount = mBundle.getInt("total");
        final int successCount = mBundle.getInt("success");

        total.append(totalCount);
        success.append(successCount);

        mLabelImageConfig.setResultTotal(total.toString());
        mLabelImageConfig.setResultSuccess(success.toString());

        mTotalInputText.setText(total.toString());
        mSuccessInputText.setText(success.toString());
    }


    /**
     * A missing action extra gives null, and storing null removes the preference key, so getAction
     * later falls back to "reg".
     */
    private void setAction() {
        final String mAction = mBundle.getString("action");
        FLog.d(TAG, "action:" + mAction);
        mLabelImageConfig.setAction(mAction);
    }

    /**
     * Maps a radio button id to the finger code used in the path; any other id, such as -1 when
     * nothing is checked, gives "Unknown finger".
     */
    private String getFingerInfo(int checked_id) {
        String fingerinfo = "Unknown finger";

        switch (checked_id) {
        case R.id.radio_buttonl1:
            fingerinfo = "L1";
            break;
        case R.id.radio_buttonl2:
            fingerinfo = "L2";
            break;
        case R.id.radio_buttonl3:
            fingerinfo = "L3";
            break;
        case R.id.radio_buttonr1:
            fingerinfo = "R1";
            break;
        case R.id.radio_buttonr2:
            fingerinfo = "R2";
            break;
        case R.id.radio_buttonr3:
            fingerinfo = "R3";
            break;
        }

        FLog.d(TAG, "finger type:" + fingerinfo);
        return fingerinfo;
    }

    public void conditionSpinnerConfig() {
        FLog.d(TAG, "fingerSpinnerConfig");

        mConditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes R.array.condition, so the spinner's entries must follow that array's
                // order; the position is stored to restore the selection, and the name is stored
                // for the folder path.
                String conditionName = getResources().getStringArray(R.array.condition)[pos];
                FLog.d(TAG, "The condition id:" + id + "pos:"+ pos + conditionName);
                LabelImagePreferences.setConditionPos(mContext, pos);
                mLabelImageConfig.setCondition(conditionName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The editor-action listeners only store text when an IME action fires, so this copies the
     * tester, extra and both count fields before a path is built; counts typed here replace those
     * from the intent.
     */
    public void updateLabelPathInfo() {
        FLog.d(TAG, "TESTER name:" + mTesterInputText.getText().toString());
        FLog.d(TAG, "Extra info:" + mExtraInputText.getText().toString());

        //first we need to update the label image config
        mLabelImageConfig.setTesterName(mTesterInputText.getText().
                toString());
        mLabelImageConfig.setExtraInfo(mExtraInputText.getText().
                toString());
        mLabelImageConfig.setResultTotal(mTotalInputText.getText().toString());
        mLabelImageConfig.setResultSuccess(mSuccessInputText.getText().toString());
    }

    private boolean isAuth() {
        // getAction falls back to "reg", so with no stored action this is false and no counts go
        // into the path.
        return (mLabelImageConfig.getAction().equals("auth"));
    }

    /**
     * Only builds the path; checkAndMakeFolder creates it. Example: base dir /b, tester "Tester1",
     * condition "normal", extra "Wet", action "auth", finger "L2" and counts 20 and 18 give
     * /b/tester1/normal_wet/auth/L2_20_18; with no extra and action "reg" it is
     * /b/tester1/normal/reg/L2. Tester and extra are lowercased, the rest are not, and an empty
     * tester leaves an empty segment, as in /b//normal/reg/L2.
     */
    public File generateLabelDir() {
        StringBuilder labelPath = new StringBuilder();
        File base_dir = Utils.getImageSubscriptionDir(getBaseContext());

        String dirname = base_dir.getPath();

        labelPath.append("/");
        labelPath.append(mLabelImageConfig.getTesterName().toLowerCase());
        labelPath.append("/");
        labelPath.append(mLabelImageConfig.getCondition());

        if (mLabelImageConfig.getExtraInfo() != null &&
            !mLabelImageConfig.getExtraInfo().equals("")) {
            labelPath.append("_");
            labelPath.append(mLabelImageConfig.getExtraInfo().toLowerCase());
        }
        labelPath.append("/");

        labelPath.append(mLabelImageConfig.getAction());
        labelPath.append("/");
        labelPath.append(mLabelImageConfig.getFingerType());

        if (isAuth()) {
            labelPath.append("_");
            labelPath.append(mLabelImageConfig.getResultTotal());
            labelPath.append("_");
            labelPath.append(mLabelImageConfig.getResultSuccess());
        }

        dirname += labelPath.toString();

        FLog.d(TAG, "labelPath:" + dirname);

        return new File(dirname);
    }

    /**
     * Returns false when the folder is missing and mkdirs fails.
     */
    public boolean checkAndMakeFolder(File pathname) {
        boolean ret = true;

        FLog.d(TAG, "check the file path: " + pathname.getAbsolutePath());

        // mkdirs also creates missing parent folders, such as the tester and condition levels of a
        // label path.
        if (!pathname.exists()) {
            //try to create the folder
            boolean success = pathname.mkdirs();
            if (success) {
                FLog.d(TAG, "create dir success");
            }
            ret = success;
        } else {
            FLog.d(TAG, "dir exist");
        }

        return ret;
    }

    /**
     * Images wait in the cache subfolder of the same base directory that generateLabelDir builds
     * under.
     */
    public File getCacheFolder() {
        File base_dir = Utils.getImageSubscriptionDir(getBaseContext());

        return new File(base_dir, "cache");
    }

    /**
     * Copies only the regular files directly inside src, flat, and overwrites same-named files in
     * dest. Each file's failure is logged and skipped, and makes the result false. A null listing,
     * meaning the folder is missing or unreadable, copies nothing.
     */
    public boolean labelCopy(File src, File dest) {
        File[] directoryListing = src.listFiles();
        String labelPath = dest.getPath();
        boolean copied = true;

        if (directoryListing != null) {
            for (File child : directoryListing) {
                // Subfolders of src are skipped, and their contents are not copied.
                if (child.isFile()) {
                    String file_name = child.getName();
                    try {
                        File dest_f = new File(labelPath + "/" + file_name);
                        if (!dest_f.exists()) {
                            dest_f.createNewFile();
                        }

                        // FileOutputStream truncates an existing file, so a same-named file in
                        // dest is overwritten.
                        try (FileInputStream in = new FileInputStream(child);
                                FileOutputStream out = new FileOutputStream(dest_f)) {
                            // android.os.FileUtils.copy moves the whole stream and needs API level
                            // 29.
                            FileUtils.copy(in, out);
                        }
                    } catch (IOException e) {
                        // The loop goes on with the next file after a failure.
                        FLog.d(TAG, "label images copy failed");
                        copied = false;
                    }
                }
            }
        }
        return copied;
    }

    /**
     * Returns true only when every cached image was copied into the label folder.
     */
    public boolean labelImageCopy() {
        // Reads the config, so updateLabelPathInfo must run first, as saveImageDone does.
        File dest_dir = generateLabelDir();
        File src_dir = getCacheFolder();

        FLog.i(TAG, "label path: " + dest_dir.getPath());
        FLog.i(TAG, "cache path: " + src_dir.getPath());

        //now need to copy image from cache folder to the label path folder
        if (checkAndMakeFolder(dest_dir) && checkAndMakeFolder(src_dir)) {
            FLog.d(TAG, "both dir created");
            // A cache folder that was only just made is empty, so the copy finds no files and
            // returns true.
            return labelCopy(src_dir, dest_dir);
        }
        // Reached when either folder can't be made; because && short-circuits, the cache is not
        // checked when the label folder fails.
        return false;
    }

    /**
     * Empties dir depth first, so each subfolder is emptied before its own delete is tried.
     * Failures are logged and the walk continues, and any failure makes the result false; a null
     * listing, such as for a missing folder, returns true.
     */
    private boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    FLog.e(TAG, "Failed to delete " + file);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * The folder itself is deleted only when all of its contents were removed.
     */
    private boolean deleteContentsAndDir(File dir) {
        if (deleteContents(dir)) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public void labelImageClean() {
        File src_dir = getCacheFolder();

        FLog.i(TAG, "cache path: " + src_dir.getPath());

        //now need to delete the folder from cache
        if (checkAndMakeFolder(src_dir)) {
            // checkAndMakeFolder creates a missing cache folder first, so the delete below then
            // removes that empty folder; the delete result is only logged.
            FLog.d(TAG, "would  delete cached folder");
            deleteContentsAndDir(src_dir);
            if (!src_dir.exists()) {
                FLog.d(TAG, "cache folder removed");
            }
        }
    }

    /**
     * On confirm this deletes the whole cache, sets the refresh flag and leaves; nothing is
     * copied.
     */
    public void labelClean() {
        FLog.d(TAG, "labelClean");

        showConfirmDialog("Images Deleted",
                "cached image would be deleted", (dialog, which) -> {
            labelImageClean();
            labelRefreshed();
            // super.onBackPressed runs Activity's own back handling, which finishes this activity.
            super.onBackPressed();
        });
    }

    public void saveImageDone() {
        FLog.d(TAG, "would exit current activity");

        // Runs first so that both the path shown in the dialog and the path used for the copy come
        // from the current form.
        updateLabelPathInfo();

        if (!cachedFolderExist()) {
            //Need to alert that there is no image cached
            showConfirmDialog("No Image cached",
                    "Please enable Image Subscription", (dialog, which) -> {
                // Leaving here copies nothing and sets no refresh flag.
                super.onBackPressed();
            });
        } else {
            // The path shown is computed now; labelImageCopy builds it again on confirm from the
            // same stored values.
            showConfirmDialog("Image Saved in", generateLabelDir().
                    getAbsolutePath(), (dialog, which) -> {

                // The clean removes the only source of the images, so it runs only after a
                // complete copy.
                if (labelImageCopy()) {
                    labelImageClean();
                }
                // The refresh flag is set even when the copy failed and the cache was kept.
                labelRefreshed();
                super.onBackPressed();
            });
        }
    }

    /**
     * Leaves without copying, deleting or setting the refresh flag.
     */
    private void labelExit() {
        showConfirmDialog("Abort Label Image", "abort label image",
                (dialog, which) -> {
            super.onBackPressed();
        });
    }

    /**
     * Only checks that the folder exists; an empty cache folder still counts, and the export then
     * copies nothing.
     */
    public boolean cachedFolderExist() {
        File src_dir = getCacheFolder();

        if (!src_dir.exists()) {
            FLog.d(TAG, "no cached folder created");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The listener runs only on the positive button; the negative button has no listener and just
     * dismisses the dialog.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.positive_message, listener)
                .setNegativeButton(R.string.negative_message, null)
                .show();
    }

    /**
     * This activity only ever sets the flag to true and never clears it.
     */
    private void labelRefreshed() {
        LabelImagePreferences.setLabelRefresh(mContext, true);
    }
}
