/*
 * Drives a fingerprint test screen where the user enrolls up to five fingers, authenticates
 * against them, runs a user verification, renames or removes fingers and opens a labeling screen.
 * Clicks only post numbered messages to a worker handler on a background HandlerThread, which
 * starts the matching authenticator call with one of five callback objects. Callbacks update the
 * shared Finger slots and post work to a UI handler on the main thread, where message 1 disables
 * controls and message 2 redraws them from the slots. Finger names and enroll dates persist in two
 * SharedPreferences files keyed by finger id. An enumeration at start and after each enroll
 * rebuilds the slots from the service's list, ordered by enroll date.
 */
package com.ralvatra.optical.testtool.authenticatortest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.authenticator.FingerprintAuthenticator;
import com.ralvatra.optical.extension.authenticator.FingerprintAuthenticator.IAuthenticatorServiceReceiver;
import com.ralvatra.optical.extension.engineering.FingerprintEngineering;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.extension.util.FpcError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AuthenticatorTestActivity extends Activity {

  private final String TAG = "AuthenticatorTest";
  private final String NAME_DATABASE = "name_database";
  private final String DATE_DATABASE = "date_database";
  private final String FINGER_NAME_PREFIX = "Finger ";
  /**
   * Sizes mFingers and bounds every slot loop; the layout wires exactly five rows in onCreate, so
   * a different value needs matching views and ids.
   */
  private final int MAX_FINGER_NUM = 5;
  /**
   * Milliseconds an acquired-info or verify message stays shown before mClearMessageRunnable
   * empties it.
   */
  private final int CLEAR_MESSAGE_TIMEOUT = 1000;
  /**
   * Milliseconds a matched finger's row stays highlighted; the authenticate callback sleeps this
   * long on its own thread.
   */
  private final int CLEAR_HIGHLIGHT_TIMEOUT = 500;
  private final long VIBRATE_MILLISECOND = 50;
  private final int VIBRATE_AMPLITUDE = VibrationEffect.DEFAULT_AMPLITUDE;
  /**
   * One 50 ms pulse at default amplitude, played for every enroll sample and every authentication
   * report.
   */
  private final VibrationEffect ONESHOT = VibrationEffect.createOneShot(VIBRATE_MILLISECOND, VIBRATE_AMPLITUDE);
  /**
   * Writes enroll dates into the date preferences and parses them back to sort enumerated fingers
   * oldest first.
   */
  private final SimpleDateFormat mSDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

  /**
   * Counts enroll samples or authentication attempts in the current run; set back to 0 on error
   * and when an enroll completes.
   */
  private int mProgress = 0;
  /**
   * Slot chosen by the last rename or remove click, or by the last match; -1 when the clicked view
   * is none of the five. The dialogs read it later on the UI thread.
   */
  private int mFingerIndex = -1;
  private TextView mTVOperation;
  private TextView mTVStatus;
  private TextView mTVAcquiredInfo;
  private LinearLayout mEnrollLayout;
  private LinearLayout mAuthenticateLayout;
  /**
   * Collects enumeration reports until remaining reaches 0, then is sorted into the slots and
   * emptied.
   */
  private ArrayList<Fingerprint> mFingerprintList = new ArrayList<>();
  /**
   * The five list rows; a slot is occupied while it holds an enrolled finger id.
   */
  private Finger[] mFingers = new Finger[MAX_FINGER_NUM];
  private View mBaseView;
  private Context mContext;
  private Menu mMenu;
  private Button mEnrollButton;
  private Button mAuthenticateButton;
  private ProgressBar mProgressBar;
  private SharedPreferences mNameSP;
  private SharedPreferences mDateSP;
  private Vibrator mVibrator;
  private Handler mUIHandler;
  private HandlerThread mHandlerThread;
  private Handler mWorkerHandler;
  private FingerprintAuthenticator mAuthenticator;
  private FingerprintEngineering mFingerprintEngineering;
  private ColorStateList mColorStateList;
  /**
   * True while an authenticate, enroll or verify call runs; the worker sets it before the call and
   * result or error callbacks clear it. Pause, back and abort cancel only when it is set.
   */
  private boolean mIsTaskRunning = false;
  /**
   * Set when the user confirms an abort; handleError consumes it so the cancellation error shows
   * no dialog.
   */
  private boolean mIsCancelConfirmed = false;
  /**
   * True from launching the label screen until the next onResume; errors arriving meanwhile show
   * no dialog.
   */
  private boolean mIsLabelImageRunning = false;
  /**
   * Records whether the last request to the image service was start, so onDestroy sends stop only
   * after a start.
   */
  private boolean isSaveImageRunning = false;
  private boolean isPreviewStatus=false;
  private String buildInfo;
  /**
   * Label statistics handed to the label screen: each authentication report adds to total, each
   * match to success, and resetLabelStatistic zeroes both when the refresh flag is set.
   */
  private int total, success;
  /**
   * Either "reg" or "auth", passed to the label screen as the "action" extra.
   */
  private String actionType;

  /**
   * Fixed 32-byte first argument to verifyUser.
   */
  private static final byte[] FIDO_AUTH_INPUT_1 = {
    (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01,
    (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01,
    (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x00,
    (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01
  };

  /**
   * Fixed 9-byte second argument to verifyUser.
   */
  private static final byte[] FIDO_AUTH_INPUT_2 = {
    (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01,
    (byte) 0x01
  };

  /**
   * Paints the base view in the color read from system properties while authentication or
   * verification runs; backgroundResume puts black back when controls are redrawn or an abort is
   * confirmed.
   */
  private void backgroundConfig() {
    int bgColor = FingerprintSystemProperties.getBackgroundColorConfig();
    mBaseView.setBackgroundColor(bgColor);
  }

  private void backgroundResume() {
      mBaseView.setBackgroundColor(Color.BLACK);
  }
  /**
   * The worker thread must be started before its looper is handed to WorkerHandler, and both
   * handlers must exist before the enumerate message at the end is sent.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_authenticator_test);
    mContext = this;
    mBaseView = findViewById(R.id.base_view);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.menu_authenticatortest);
    mMenu = toolbar.getMenu();
    // Each menu item posts a worker message; the label item also sets actionType to "auth" so the
    // label screen is told it is an authentication.
    toolbar.setOnMenuItemClickListener(
        new Toolbar.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {

              case R.id.label_image: {
                actionType = "auth";
                onClickLabelImageBtn();
                break;
              }

              case R.id.verify_user_button:
                onClickVerifyUserBtn();
                break;

              case R.id.abort_button:
                onClickAbortBtn();
                break;

              case R.id.about_button:
                onClickAboutBtn();
                break;

              default:
                break;
            }
            return true;
          }
        });

    // Keeps the label icon's original tint so onResume can restore it; a null tint marks image
    // saving as off.
    mColorStateList = mMenu.findItem(R.id.label_image).getIconTintList();
    if (!LabelImagePreferences.isSaveEnabled(this))
      mMenu.findItem(R.id.label_image).setIconTintList(null);

    mEnrollButton = findViewById(R.id.enroll_button);
    mAuthenticateButton = findViewById(R.id.authenticate_button);
    mProgressBar = findViewById(R.id.progressBar);
    mTVOperation = findViewById(R.id.tvOperation);
    mTVStatus = findViewById(R.id.tvStatus);
    mTVAcquiredInfo = findViewById(R.id.tvAcquiredInfo);
    mEnrollLayout = findViewById(R.id.layoutEnroll);
    mAuthenticateLayout = findViewById(R.id.layoutAuthenticate);

    mFingers[0] = new Finger(findViewById(R.id.layout1),
                             findViewById(R.id.tvFingerName1),
                             findViewById(R.id.tvCounter1),
                             findViewById(R.id.btn1));
    mFingers[1] = new Finger(findViewById(R.id.layout2),
                             findViewById(R.id.tvFingerName2),
                             findViewById(R.id.tvCounter2),
                             findViewById(R.id.btn2));
    mFingers[2] = new Finger(findViewById(R.id.layout3),
                             findViewById(R.id.tvFingerName3),
                             findViewById(R.id.tvCounter3),
                             findViewById(R.id.btn3));
    mFingers[3] = new Finger(findViewById(R.id.layout4),
                             findViewById(R.id.tvFingerName4),
                             findViewById(R.id.tvCounter4),
                             findViewById(R.id.btn4));
    mFingers[4] = new Finger(findViewById(R.id.layout5),
                             findViewById(R.id.tvFingerName5),
                             findViewById(R.id.tvCounter5),
                             findViewById(R.id.btn5));

    mNameSP = getSharedPreferences(NAME_DATABASE, 0);
    mDateSP = getSharedPreferences(DATE_DATABASE, 0);

    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    mUIHandler = new UIHandler();

    mHandlerThread = new HandlerThread(TAG);
    mHandlerThread.start();
    mWorkerHandler = new WorkerHandler(mHandlerThread.getLooper());

    // A failed construction is only logged and leaves the field null; the worker then answers
    // every message with a service-unavailable dialog instead of running it.
    try {
      mAuthenticator = new FingerprintAuthenticator();
    } catch (Exception e) {
      FLog.e(TAG, "Exception: ", e);
    }
    // With no engineering object, getBuildInfo returns null.
    try {
      mFingerprintEngineering = new FingerprintEngineering();
    } catch (Exception e) {
      FLog.e(TAG, "Exception: ", e);
    }

    // Message 3 enumerates the enrolled fingers so the slots and rows match the service on start.
    mWorkerHandler.sendEmptyMessage(3);
    // onResume also sends start or stop to the image service, so a start here is followed by a
    // second request when the screen resumes.
    if (LabelImagePreferences.isSaveEnabled(this)) {
      startImageSaveService(true);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    FLog.d(TAG, "onStop");
  }

  /**
   * Leaving the screen cancels a running task; the cancellation then arrives as an error callback.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (mIsTaskRunning) {
      mAuthenticator.cancel();
    }
  }

  /**
   * Clears the label flag so errors show again, may zero the label statistics, resends start or
   * stop to the image service on every resume and syncs the icon tint with the saving setting.
   */
  public void onResume() {
    FLog.d("onResume");
    super.onResume();
    mIsLabelImageRunning = false;
    resetLabelStatistic();
    startImageSaveService(LabelImagePreferences.isSaveEnabled(this));
    if (!LabelImagePreferences.isSaveEnabled(this)) {
      mMenu.findItem(R.id.label_image).setIconTintList(null);
    } else
      mMenu.findItem(R.id.label_image).setIconTintList(mColorStateList);
  }

  /**
   * While a task runs, back needs confirmation; confirming marks the cancel so its error stays
   * silent, cancels, then closes the screen.
   */
  @Override
  public void onBackPressed() {
    if (mIsTaskRunning) {
      showConfirmDialog(getString(R.string.abort), getString(R.string.abort_message),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            mIsCancelConfirmed = true;
                            mAuthenticator.cancel();
                            AuthenticatorTestActivity.super.onBackPressed();
                          }
                        });
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Quitting the HandlerThread ends its looper, and messages still queued for the worker are
   * dropped.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    FLog.d(TAG, "onDestroy");
    if (isSaveImageRunning) {
      startImageSaveService(false);
    }

    if (mHandlerThread != null) {
      mHandlerThread.quit();
      mHandlerThread = null;
    }
  }

  /**
   * Only occupied rows are touched, because empty rows are hidden by updateButtons.
   */
  private void disableButtons() {
    mMenu.findItem(R.id.verify_user_button).setEnabled(false);
    mEnrollButton.setEnabled(false);
    mAuthenticateButton.setEnabled(false);
    for (int i = 0; i < MAX_FINGER_NUM; ++i) {
      if (mFingers[i].mOccupied) {
        mFingers[i].mTVFingerName.setEnabled(false);
        mFingers[i].mBtn.setEnabled(false);
      }
    }
  }

  /**
   * Rebuilds the controls from the slots after any operation ends. Example: two occupied slots
   * show both the authenticate and enroll layouts; with five occupied the enroll layout is hidden,
   * and with none the authenticate layout is hidden.
   */
  private void updateButtons() {
    mProgressBar.setProgress(0);
    mTVOperation.setText(null);
    mTVStatus.setText(null);
    mMenu.findItem(R.id.verify_user_button).setEnabled(true);
    mAuthenticateButton.setEnabled(true);
    mEnrollButton.setEnabled(true);
   // resume background
   backgroundResume();

    int occupiedNum = 0;
    for (int i = 0; i < MAX_FINGER_NUM; ++i) {
      if (mFingers[i].mOccupied) {
        ++occupiedNum;
        mFingers[i].mLayout.setVisibility(LinearLayout.VISIBLE);
        mFingers[i].mTVFingerName.setText(mFingers[i].mName);
        mFingers[i].mTVCounter.setText(Integer.toString(mFingers[i].mCounter));
        mFingers[i].mTVFingerName.setEnabled(true);
        mFingers[i].mBtn.setEnabled(true);
      } else {
        mFingers[i].mLayout.setVisibility(LinearLayout.GONE);
      }
    }

    if (occupiedNum == 0) {
      mAuthenticateLayout.setVisibility(LinearLayout.GONE);
    } else {
      mAuthenticateLayout.setVisibility(LinearLayout.VISIBLE);
    }

    if (occupiedNum == MAX_FINGER_NUM) {
      mEnrollLayout.setVisibility(LinearLayout.GONE);
    } else {
      mEnrollLayout.setVisibility(LinearLayout.VISIBLE);
    }
  }

  /**
   * The flag is set before launching so errors from operations cancelled while the label screen is
   * in front show no dialog.
   */
  public void startLabelImageActivity() {
    FLog.d(TAG, "startLabelImageActivity");
    mIsLabelImageRunning = true;
    launchActivityByClass(LabelImageActivity.class);
  }

  /**
   * Worker message numbers: 1 authenticate, 2 enroll, 3 enumerate, 4 remove, 5 verify user, 6
   * abort, 7 rename, 8 label screen, 9 about.
   */
  public void onClickLabelImageBtn() {
    mWorkerHandler.sendEmptyMessage(8);
  }

  public void onClickVerifyUserBtn() {
    mWorkerHandler.sendEmptyMessage(5);
  }

  public void onClickEnrollBtn(View view) {
    mWorkerHandler.sendEmptyMessage(2);
  }

  public void onClickAuthenticateBtn(View view) {
    mWorkerHandler.sendEmptyMessage(1);
  }

  public void onClickAbortBtn() {
    mWorkerHandler.sendEmptyMessage(6);
  }

  public void onClickAboutBtn() {
    mWorkerHandler.sendEmptyMessage(9);
  }

  /**
   * Maps the clicked remove button to its slot before message 4; the confirm dialog and remove
   * call read mFingerIndex afterwards.
   */
  public void onClickRemoveBtn(View view) {
    mFingerIndex = -1;
    switch (view.getId()) {
      case R.id.btn1:
        mFingerIndex = 0;
        break;
      case R.id.btn2:
        mFingerIndex = 1;
        break;
      case R.id.btn3:
        mFingerIndex = 2;
        break;
      case R.id.btn4:
        mFingerIndex = 3;
        break;
      case R.id.btn5:
        mFingerIndex = 4;
        break;
      default:
        break;
    }
    mWorkerHandler.sendEmptyMessage(4);
  }

  /**
   * Maps the clicked name view to its slot before message 7, which opens the rename dialog for
   * that slot.
   */
  public void onClickFingerRename(View view) {
    mFingerIndex = -1;
    switch (view.getId()) {
      case R.id.tvFingerName1:
        mFingerIndex = 0;
        break;
      case R.id.tvFingerName2:
        mFingerIndex = 1;
        break;
      case R.id.tvFingerName3:
        mFingerIndex = 2;
        break;
      case R.id.tvFingerName4:
        mFingerIndex = 3;
        break;
      case R.id.tvFingerName5:
        mFingerIndex = 4;
        break;
      default:
        break;
    }
    mWorkerHandler.sendEmptyMessage(7);
  }

  /**
   * Prefills the current name; only a non-empty, changed name is stored, in the slot, its row and
   * the name preferences under the finger id, so later enumerations keep it.
   */
  private void showRenameDialog() {
    View dialogView = LayoutInflater.from(this).inflate(R.layout.rename_dialog, null);
    final EditText editText = dialogView.findViewById(R.id.finger_rename_field);
    editText.setText(mFingers[mFingerIndex].mName);
    new AlertDialog.Builder(this).setView(dialogView).setPositiveButton(
        R.string.positive_message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String name = editText.getText().toString();
            if (!name.isEmpty() && !name.equals(mFingers[mFingerIndex].mName)) {
              mFingers[mFingerIndex].mName = name;
              mFingers[mFingerIndex].mTVFingerName.setText(name);
              mNameSP.edit()
                  .putString(Integer.toString(mFingers[mFingerIndex].mFingerId), name)
                  .commit();
            }
          }
        }).show();
  }

  /**
   * The negative button only dismisses; the caller's listener runs just on confirm.
   */
  private void showConfirmDialog(String title, String message,
                                 DialogInterface.OnClickListener positiveButtonListener) {
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.positive_message, positiveButtonListener)
        .setNegativeButton(R.string.negative_message, null)
        .show();
  }

  private void showAlertDialog(String title, String message) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(
        R.string.neutral_message, null).show();
  }

  /**
   * One row of the finger list. Its views are fixed at creation, while enumeration, enroll and
   * remove rewrite the other fields; mCounter counts matches in the current authentication run.
   */
  private class Finger {
    public boolean mOccupied;
    public int mFingerId;
    public int mCounter;
    public String mName;
    public LinearLayout mLayout;
    public TextView mTVFingerName;
    public TextView mTVCounter;
    public ImageButton mBtn;

    public Finger(LinearLayout layout, TextView tvFingerName, TextView tvCounter, ImageButton btn) {
      mLayout = layout;
      mTVFingerName = tvFingerName;
      mTVCounter = tvCounter;
      mBtn = btn;

      mOccupied = false;
      mFingerId = 0;
      mCounter = 0;
      mName = "";
    }
  }

  /**
   * One enumerated finger held before sorting into the slots; mDate uses the mSDF pattern.
   */
  private class Fingerprint {
    public int mFingerId;
    public String mName;
    public String mDate;

    public Fingerprint(int fingerId, String name, String date) {
      mFingerId = fingerId;
      mName = name;
      mDate = date;
    }
  }

  /**
   * Built in onCreate, so it runs on the main thread's looper. Message 1 disables controls, 2
   * redraws them, 3 opens rename, 4 asks to confirm a removal and 5 asks to confirm an abort.
   */
  private class UIHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          disableButtons();
          break;
        case 2:
          updateButtons();
          break;
        case 3:
          showRenameDialog();
          break;
        case 4:
          showConfirmDialog(
              String.format("%s '%s'", getString(R.string.remove), mFingers[mFingerIndex].mName),
              getString(R.string.remove_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The removal result or error arrives in mRemoveCallback, which redraws the
                  // rows.
                  mAuthenticator.remove(mFingers[mFingerIndex].mFingerId, mRemoveCallback);
                }
              });
          break;
        case 5:
          showConfirmDialog(getString(R.string.abort), getString(R.string.abort_message),
                            new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                // The flag keeps the coming cancellation error silent, and the
                                // background is restored at once rather than waiting for the error
                                // callback.
                                mIsCancelConfirmed = true;
                                mAuthenticator.cancel();
                                backgroundResume();
                              }
                            });
          break;
        default:
          break;
      }
    }
  }

  /**
   * Runs on the HandlerThread, and each message starts one operation. When the authenticator could
   * not be built, every message only posts an error dialog.
   */
  private class WorkerHandler extends Handler {
    public WorkerHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      if (mAuthenticator == null) {
        FLog.d(TAG, getString(R.string.service_unavailable));
        mUIHandler.post(new Runnable() {
          @Override
          public void run() {
              showAlertDialog(getString(R.string.error), getString(R.string.service_unavailable));
          }
        });
        return;
      }

      switch (msg.what) {
        case 1:
          FLog.d(TAG, "Start authenticate ...");
          mIsTaskRunning = true;
          // The disable message goes first, so a result that arrives at once enables the buttons
          // after it.
          mUIHandler.sendEmptyMessage(1);
          mAuthenticator.authenticate(mAuthenticateCallback);
          // The background color and operation title are posted after the call starts, behind the
          // disable message.
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              backgroundConfig();
              mTVOperation.setText(R.string.authenticate);
            }
          });
          break;
        case 2:
          FLog.d(TAG, "Start enroll ...");
          mIsTaskRunning = true;
          // Enroll marks the action as registration, so a label screen opened after enrolling
          // receives "reg".
          actionType = "reg";
          mUIHandler.sendEmptyMessage(1);
          mAuthenticator.enroll(mEnrollCallback);
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              mTVOperation.setText(R.string.enroll);
            }
          });
          break;
        case 3:
          FLog.d(TAG, "Start enumerate ...");
          // Enumeration also disables controls; mEnumerateCallback gives them back with message 2
          // at the end of the list or on error.
          mUIHandler.sendEmptyMessage(1);
          mAuthenticator.enumerate(mEnumerateCallback);
          break;
        case 4:
          FLog.d(TAG, "Start remove ...");
          // Removal only shows the confirm dialog here; the service call waits for the user to
          // confirm.
          mUIHandler.sendEmptyMessage(4);
          break;
        case 5:
          FLog.d(TAG, "Start verify user ...");
          mIsTaskRunning = true;
          actionType = "auth";
          mUIHandler.sendEmptyMessage(1);
          // Sends the two fixed inputs; the result comes to mVerifyUserCallback.
          mAuthenticator.verifyUser(FIDO_AUTH_INPUT_1, FIDO_AUTH_INPUT_2, mVerifyUserCallback);
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              backgroundConfig();
              mTVOperation.setText(R.string.verify_user);
            }
          });
          break;
        case 6:
          FLog.d(TAG, "Start cancel ...");
          // Abort asks for confirmation only while a task runs; otherwise the message does
          // nothing.
          if (mIsTaskRunning) {
            mUIHandler.sendEmptyMessage(5);
          }
          break;
        case 7:
          FLog.d(TAG, "Start rename ...");
          mUIHandler.sendEmptyMessage(3);
          break;
        case 8:
          FLog.d(TAG, "label image start ...");
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              startLabelImageActivity();
            }
          });
          break;
        case 9:
          // Calling getBuildInfo here, on the worker thread, fills the cache that the posted
          // dialog reads again.
          FLog.d(TAG, "Start about ..." + getBuildInfo());
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              showAlertDialog(getString(R.string.about), getBuildInfo());
            }
          });
          break;
        default:
          break;
      }
    }
  }

  /**
   * Caches the engineering build string on first success; after a failure or with no engineering
   * object it stays null and is tried again on the next call.
   */
  public String getBuildInfo() {
    if (buildInfo == null) {
      if (mFingerprintEngineering != null) {
        try {
          buildInfo = mFingerprintEngineering.getBuildInfo();
        } catch (Exception e) {
          FLog.w(TAG, "getBuildInfo", e);
        }
      }
    }

    return buildInfo;
  }

  /**
   * Turns a status or error code into display text through FpcError, for both acquired info and
   * errors. The three spoof kinds report a plain verify failure when TEST_SCENE is above 0, and
   * the spoof type otherwise; unlisted codes use the FpcError description.
   */
  private String getTextFromErrorCode(int errorCode) {
    FpcError fpcError = new FpcError(errorCode);

    switch (fpcError.getErrorEnum()) {
      case FPC_STATUS_ENROLL_LOW_QUALITY:
        return getString(R.string.capture_error_low_quality);
      case FPC_STATUS_ENROLL_LOW_COVERAGE:
        return getString(R.string.capture_error_low_sensor_coverage);
      case FPC_STATUS_ENROLL_LOW_MOBILITY:
        return getString(R.string.capture_error_low_mobility);
      case FPC_STATUS_ENROLL_TOO_SIMILAR:
        return getString(R.string.capture_error_image_too_similar);
      case FPC_STATUS_FINGER_LOST:
        return getString(R.string.capture_error_acquired_too_fast);
      case FPC_ERROR_ALREADY_ENROLLED:
        return getString(R.string.already_enrolled_message);
      case FPC_ERROR_CANCELLED:
        return getString(R.string.cancellation_message);
      case FPC_ERROR_TOO_MANY_FAILED_ATTEMPTS:
        return getString(R.string.capture_error_enroll_failures);
      case FPC_STATUS_SPOOF_TYPE_2D:
        return FingerprintSystemProperties.TEST_SCENE.get() > 0 ? getString(R.string.verify_failed)
                                                                : getString(R.string.spoof_finger_2d);
      case FPC_STATUS_SPOOF_TYPE_2_5D_SKIN:
        return FingerprintSystemProperties.TEST_SCENE.get() > 0 ? getString(R.string.verify_failed)
                                                                : getString(R.string.spoof_finger_2_5d_skin);
      case FPC_STATUS_SPOOF_TYPE_2_5D_NOT_SKIN:
        return FingerprintSystemProperties.TEST_SCENE.get() > 0
               ? getString(R.string.verify_failed)
               : getString(R.string.spoof_finger_2_5d_not_skin);
      default:
        return fpcError.describe();
    }
  }

  /**
   * Only the verify result, acquired info and error do work here; the other callbacks only log.
   */
  private final IAuthenticatorServiceReceiver mVerifyUserCallback =
      new IAuthenticatorServiceReceiver() {
        @Override
        public void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob) {
          FLog.d(TAG, "onVerifyUserResult");
          mIsTaskRunning = false;
          // A userId of 0 means no match; otherwise both ids print as 16 upper-case hex digits, so
          // a userId of 255 shows as 00000000000000FF.
          final String text = userId==0? "No match!":String.format("Match!\nUserId: %016X\nUserEntityId: %016X", userId, userEntityId);
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              showAlertDialog(getString(R.string.verify_user), text);
            }
          });
          // Posted after the dialog runnable, so the main queue shows the result and then redraws
          // the controls.
          mUIHandler.sendEmptyMessage(2);
        }

        @Override
        public void onEnrollResult(int fingerId, int remaining) {
          FLog.d(TAG, "onEnrollResult");
        }

        @Override
        public void onAuthenticated(int fingerId) {
          FLog.d(TAG, "onAuthenticated");
        }

        @Override
        public void onEnumerate(int fingerId, int remaining) {
          FLog.d(TAG, "onEnumerate");
        }

        @Override
        public void onRemoved(int fingerId, int remaining) {
          FLog.d(TAG, "onRemoved");
        }

        @Override
        public void onAcquired(int acquiredInfo) {
          FLog.d(TAG, "onAcquired: " + acquiredInfo);
          handleAcquiredInfo(acquiredInfo);
        }

        @Override
        public void onError(int errorCode) {
          FLog.d(TAG, "onError: " + errorCode);
          mIsTaskRunning = false;
          handleError(errorCode);
          mUIHandler.sendEmptyMessage(2);
        }
      };

  /**
   * Each enroll report is either one more sample or, with a finger id, the finished enrollment.
   */
  private final IAuthenticatorServiceReceiver mEnrollCallback = new IAuthenticatorServiceReceiver() {
    @Override
    public void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob) {
      FLog.d(TAG, "onVerifyUserResult");
    }

    @Override
    public void onEnrollResult(int fingerId, int remaining) {
      FLog.d(TAG, "onEnrollResult: " + fingerId + ", " + remaining);
      mVibrator.vibrate(ONESHOT);
      // Completion needs both no remaining samples and a nonzero finger id; any other report
      // counts as a sample.
      if ((remaining == 0) && (fingerId != 0)) {
        mProgress = 0;
        mIsTaskRunning = false;
        String name = "";
        // Picks the lowest "Finger N" not used by an occupied slot: with "Finger 1" and "Finger 3"
        // taken, the new finger gets "Finger 2". If all five are taken, the loop ends on "Finger
        // 5".
        for (int i = 1; i <= MAX_FINGER_NUM; ++i) {
          name = FINGER_NAME_PREFIX + i;
          boolean exist = false;
          for (int j = 0; j < MAX_FINGER_NUM; ++j) {
            if (mFingers[j].mOccupied && name.equals(mFingers[j].mName)) {
              exist = true;
              break;
            }
          }
          if (!exist)
            break;
        }
        // The first free slot takes the finger, and its name and date are saved under the id so
        // enumeration can restore and order them.
        for (int i = 0; i < MAX_FINGER_NUM; ++i) {
          if (!mFingers[i].mOccupied) {
            mFingers[i].mOccupied = true;
            mFingers[i].mFingerId = fingerId;
            mFingers[i].mCounter = 0;
            mFingers[i].mName = name;
            String id = Integer.toString(fingerId);
            mNameSP.edit().putString(id, name).commit();
            mDateSP.edit().putString(id, mSDF.format(new Date())).commit();
            break;
          }
        }
        // Re-enumeration rebuilds the slots in date order and redraws; the label screen opens
        // afterwards only when labeling is enabled.
        mWorkerHandler.sendEmptyMessage(3);
        if (LabelImagePreferences.isLabelEnabled(mContext)) {
          mWorkerHandler.sendEmptyMessage(8);
        }
      } else {
        // Counts this sample before the bar is updated.
        ++mProgress;
        final int progress = mProgress;
        mUIHandler.post(new Runnable() {
          @Override
          public void run() {
            // The denominator is samples seen so far plus samples still needed. For example, 3
            // done and 9 remaining gives 3*100/12 = 25%. The count is this report's, copied
            // before an error on the callback thread can reset mProgress.
            mProgressBar.setProgress(progress * 100 / (progress + remaining));
            mTVStatus.setText(String.format("%d / %d", progress, (progress + remaining)));
          }
        });
      }
    }

    @Override
    public void onAuthenticated(int fingerId) {
      FLog.d(TAG, "onAuthenticated");
    }

    @Override
    public void onEnumerate(int fingerId, int remaining) {
      FLog.d(TAG, "onEnumerate");
    }

    @Override
    public void onRemoved(int fingerId, int remaining) {
      FLog.d(TAG, "onRemoved");
    }

    @Override
    public void onAcquired(int acquiredInfo) {
      FLog.d(TAG, "onAcquired: " + acquiredInfo);
      handleAcquiredInfo(acquiredInfo);
    }

    @Override
    public void onError(int errorCode) {
      FLog.d(TAG, "onError: " + errorCode);
      mProgress = 0;
      mIsTaskRunning = false;
      handleError(errorCode);
      mUIHandler.sendEmptyMessage(2);
    }
  };

  /**
   * Each onAuthenticated report is one attempt in a run that continues until an error, such as a
   * cancellation, ends it.
   */
  private final IAuthenticatorServiceReceiver mAuthenticateCallback =
      new IAuthenticatorServiceReceiver() {
        @Override
        public void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob) {
          FLog.d(TAG, "onVerifyUserResult");
        }

        @Override
        public void onEnrollResult(int fingerId, int remaining) {
          FLog.d(TAG, "onEnrollResult");
        }

        @Override
        public void onAuthenticated(int fingerId) {
          FLog.d(TAG, "onAuthenticated: " + fingerId);
          // Zeroes the label statistics only when the refresh flag is set, and marks the action as
          // authentication.
          resetLabelStatistic();
          ++mProgress;
          ++total;
          mVibrator.vibrate(ONESHOT);

          boolean match = false;
          int counter = 0;
          // A nonzero id adds to its slot's counter and to success; counter sums every occupied
          // slot, so three matches over four attempts put the bar at 3*100/4 = 75%.
          for (int i = 0; i < MAX_FINGER_NUM; ++i) {
            if (mFingers[i].mOccupied) {
              if ((fingerId != 0) && (mFingers[i].mFingerId == fingerId)) {
                ++mFingers[i].mCounter;
                ++success;
                mFingerIndex = i;
                match = true;
              }
              counter += mFingers[i].mCounter;
            }
          }

          // This local shadows the field total, which holds the label statistic. Both are copied so
          // the posted Runnable sees this callback's values, even after an error has reset
          // mProgress.
          final int total = counter;
          final int attempts = mProgress;
          mUIHandler.post(new Runnable() {
            @Override
            public void run() {
              mProgressBar.setProgress(total * 100 / attempts);
              mTVStatus.setText(String.format("%d / %d", total, attempts));
            }
          });

          // Shows a brief success or failure text whether or not this attempt matched.
          verifyResultNotify(match);

          // Only a match highlights its row; this thread sleeps for the highlight timeout before
          // posting the black background back.
          if (fingerId != 0) {
            mUIHandler.post(new Runnable() {
              @Override
              public void run() {
                mFingers[mFingerIndex].mTVCounter.setText(
                  Integer.toString(mFingers[mFingerIndex].mCounter));
                mFingers[mFingerIndex].mLayout.setBackgroundResource(R.color.fpc_color_raspberry_light);
              }
            });

            try {
              Thread.sleep(CLEAR_HIGHLIGHT_TIMEOUT);
            } catch (InterruptedException e) {
              FLog.d(TAG, "InterruptedException: " + e);
            }

            mUIHandler.post(new Runnable() {
              @Override
              public void run() {
                mFingers[mFingerIndex].mLayout.setBackgroundResource(R.color.fpc_color_black);
              }
            });
          }
        }

        @Override
        public void onEnumerate(int fingerId, int remaining) {
          FLog.d(TAG, "onEnumerate");
        }

        @Override
        public void onRemoved(int fingerId, int remaining) {
          FLog.d(TAG, "onRemoved");
        }

        @Override
        public void onAcquired(int acquiredInfo) {
          FLog.d(TAG, "onAcquired: " + acquiredInfo);
          handleAcquiredInfo(acquiredInfo);
        }

        // Ends the run: attempts and per-finger counters go back to 0, so the next run counts from
        // zero, and message 2 redraws the rows.
        @Override
        public void onError(int errorCode) {
          FLog.d(TAG, "onError: " + errorCode);
          mProgress = 0;
          mIsTaskRunning = false;
          handleError(errorCode);
          for (int i = 0; i < MAX_FINGER_NUM; ++i) {
            if (mFingers[i].mOccupied) {
              mFingers[i].mCounter = 0;
            }
          }
          mUIHandler.sendEmptyMessage(2);
        }
      };

  /**
   * The service reports one finger per call with the count still to come; a zero id adds nothing,
   * but its zero remaining count still finishes the pass.
   */
  private final IAuthenticatorServiceReceiver mEnumerateCallback =
      new IAuthenticatorServiceReceiver() {
        @Override
        public void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob) {
          FLog.d(TAG, "onVerifyUserResult");
        }

        @Override
        public void onEnrollResult(int fingerId, int remaining) {
          FLog.d(TAG, "onEnrollResult");
        }

        @Override
        public void onAuthenticated(int fingerId) {
          FLog.d(TAG, "onAuthenticated");
        }

        @Override
        public void onEnumerate(int fingerId, int remaining) {
          FLog.d(TAG, "onEnumerate: " + fingerId + ", " + remaining);
          if (fingerId != 0) {
            String name = null;
            String date = null;
            String id = Integer.toString(fingerId);
            // An id missing from the preferences gets its own id as name and the current time as
            // date, both saved so later enumerations keep the same values.
            if (mNameSP.contains(id)) {
              name = mNameSP.getString(id, "");
            } else {
              name = id;
              mNameSP.edit().putString(id, name).commit();
            }
            if (mDateSP.contains(id)) {
              date = mDateSP.getString(id, "");
            } else {
              date = mSDF.format(new Date());
              mDateSP.edit().putString(id, date).commit();
            }
            mFingerprintList.add(new Fingerprint(fingerId, name, date));
          }

          if (remaining == 0) {
            // Sorts by parsed date, oldest first; a date that fails to parse compares equal to the
            // other date.
            mFingerprintList.sort((fp1, fp2) -> {
              try {
                return mSDF.parse(fp1.mDate).compareTo(mSDF.parse(fp2.mDate));
              } catch (Exception e) {
                FLog.e(TAG, "Exception: ", e);
              }
              return 0;
            });

            // Every slot is cleared before the sorted list refills them from slot 0, so slots
            // without a listed finger end up empty.
            for (int i = 0; i < MAX_FINGER_NUM; ++i) {
              mFingers[i].mOccupied = false;
              mFingers[i].mFingerId = 0;
              mFingers[i].mCounter = 0;
              mFingers[i].mName = "";
            }

            for (int i = 0; i < mFingerprintList.size(); ++i) {
              mFingers[i].mOccupied = true;
              mFingers[i].mFingerId = mFingerprintList.get(i).mFingerId;
              mFingers[i].mCounter = 0;
              mFingers[i].mName = mFingerprintList.get(i).mName;
            }

            mFingerprintList.clear();

            mUIHandler.sendEmptyMessage(2);
          }
        }

        @Override
        public void onRemoved(int fingerId, int remaining) {
          FLog.d(TAG, "onRemoved");
        }

        @Override
        public void onAcquired(int acquiredInfo) {
          FLog.d(TAG, "onAcquired: " + acquiredInfo);
        }

        @Override
        public void onError(int errorCode) {
          FLog.d(TAG, "onError: " + errorCode);
          // A failed enumeration drops what it had listed and gives the buttons back.
          mFingerprintList.clear();
          handleError(errorCode);
          mUIHandler.sendEmptyMessage(2);
        }
      };

  /**
   * Clears the slot holding the removed id and deletes its name and date entries; the rows are
   * redrawn even if no slot held that id.
   */
  private final IAuthenticatorServiceReceiver mRemoveCallback = new IAuthenticatorServiceReceiver() {
    @Override
    public void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob) {
      FLog.d(TAG, "onVerifyUserResult");
    }

    @Override
    public void onEnrollResult(int fingerId, int remaining) {
      FLog.d(TAG, "onEnrollResult");
    }

    @Override
    public void onAuthenticated(int fingerId) {
      FLog.d(TAG, "onAuthenticated");
    }

    @Override
    public void onEnumerate(int fingerId, int remaining) {
      FLog.d(TAG, "onEnumerate");
    }

    @Override
    public void onRemoved(int fingerId, int remaining) {
      FLog.d(TAG, "onRemoved: " + fingerId + ", " + remaining);
      for (int i = 0; i < MAX_FINGER_NUM; ++i) {
        if (mFingers[i].mOccupied && (mFingers[i].mFingerId == fingerId)) {
          mFingers[i].mOccupied = false;
          mFingers[i].mFingerId = 0;
          mFingers[i].mCounter = 0;
          mFingers[i].mName = "";
          String id = Integer.toString(fingerId);
          if (mNameSP.contains(id)) {
            mNameSP.edit().remove(id).commit();
          }
          if (mDateSP.contains(id)) {
            mDateSP.edit().remove(id).commit();
          }
          break;
        }
      }

      mUIHandler.sendEmptyMessage(2);
    }

    @Override
    public void onAcquired(int acquiredInfo) {
      FLog.d(TAG, "onAcquired: " + acquiredInfo);
    }

    @Override
    public void onError(int errorCode) {
      FLog.d(TAG, "onError: " + errorCode);
      handleError(errorCode);
      mUIHandler.sendEmptyMessage(2);
    }
  };

  /**
   * One shared instance lets each new message cancel the pending clear and restart the timeout.
   */
  private final Runnable mClearMessageRunnable = new Runnable() {
    @Override
    public void run() {
      mTVAcquiredInfo.setText(null);
    }
  };

  /**
   * Posts the success or failure text, then clears it after the message timeout.
   */
  private void verifyResultNotify(boolean matched) {
    final String info = matched ? getString(R.string.verify_sucdess) : getString(R.string.verify_failed);

    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        mTVAcquiredInfo.setText(info);
        mUIHandler.removeCallbacks(mClearMessageRunnable);
        mUIHandler.postDelayed(mClearMessageRunnable, CLEAR_MESSAGE_TIMEOUT);
      }
    });
  }

  /**
   * A code of 0 shows nothing; any other code is shown briefly as text.
   */
  private void handleAcquiredInfo(int acquiredInfo) {
    if (acquiredInfo != 0) {
      final String info = getTextFromErrorCode(acquiredInfo);
      mUIHandler.post(new Runnable() {
        @Override
        public void run() {
          mTVAcquiredInfo.setText(info);
          mUIHandler.removeCallbacks(mClearMessageRunnable);
          mUIHandler.postDelayed(mClearMessageRunnable, CLEAR_MESSAGE_TIMEOUT);
        }
      });
    }
  }

  /**
   * Skips the dialog when a cancel was confirmed or the label screen is running; that branch also
   * clears the cancel flag, so one confirmed abort silences exactly one error.
   */
  private void handleError(final int errorCode) {
    FLog.d(TAG, "handleError: mIsLabelImageRunning :"+mIsLabelImageRunning);
    if (!mIsCancelConfirmed && !mIsLabelImageRunning) {
      final String text = getTextFromErrorCode(errorCode);
      mUIHandler.post(new Runnable() {
        @Override
        public void run() {
          showAlertDialog(getString(R.string.error), text);
        }
      });
    } else {
      mIsCancelConfirmed = false;
    }
  }

  /**
   * Sends a start or stop action to the image service along with the current preview setting,
   * under a key taken from a string resource, and records both as the last state sent.
   */
  private void startImageSaveService(boolean startOrNot) {
    Intent intent = new Intent(this,
                               com.ralvatra.optical.testtool.imagesubscription
                                   .ImageSubscriptionService.class);

    FLog.d(TAG, "startImageSaveService :"+startOrNot);
    if (startOrNot) {
      intent.setAction("com.ralvatra.imagesubscription.start");
    } else {
      intent.setAction("com.ralvatra.imagesubscription.stop");
    }

    intent.putExtra(getString(R.string.prefs_auth_image_preview),
                    LabelImagePreferences.isPreviewEnabled(this));
    isSaveImageRunning = startOrNot;
    isPreviewStatus = LabelImagePreferences.isPreviewEnabled(this);
    startService(intent);
  }

  /**
   * The refresh flag is cleared as soon as it is read, so the statistics are zeroed once per
   * refresh.
   */
  private void resetLabelStatistic() {
    actionType = "auth";
    if (LabelImagePreferences.isLabelRefreshed(this)) {
      LabelImagePreferences.setLabelRefresh(this, false);
      total = success = 0;
    }
  }

  /**
   * Hands the action type and label statistics to the started screen; FLAG_ACTIVITY_SINGLE_TOP
   * reuses an instance already on top instead of stacking a new one.
   */
  private void launchActivityByClass(Class<?> clazz) {
    Intent intent = new Intent(this, clazz);
    Bundle bundle = new Bundle();
    bundle.putString("action", actionType);
    bundle.putInt("total", total);
    bundle.putInt("success", success);
    intent.putExtras(bundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }
}
