package com.ralvatra.optical.testtool.illuminationservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.FileStorageManagement;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;

import java.io.File;

/**
 * View Draws Animation Pattern and Light Spot
 */
public class FingerprintOpticalView extends View {

    private static final String TAG = "FingerprintOpticalView";

    private static final int FINGER_NOT_ON_SENSOR = 0;
    private static final int FINGER_ON_SENSOR = 1;

    /**
     * allow interface calls into controller of this view for finger touch status change
     */
    public interface OpticalFingerprintViewCallback {
        /**
         * Notify controller to change finger touch illumination level
         */
        void updateIlluminationStatus(int level);
    }

    private FingerUiState mFingerUiState;
    private OpticalFingerprintViewCallback mCallback; // lightspot callback

    private Context mContext;

    private Bitmap mAnimation; // pattern from cache or the default one
    private Bitmap mIllumination;

    private int midX, midY, maxRadiusOfWhiteCircle, curRadiusOfWhiteCircle;

    private int mCurFingerStatus = FINGER_NOT_ON_SENSOR;

    private int mColorAlpha = 255;
    private int mColorRed = 255;
    private int mColorGreen = 255;
    private int mColorBlue = 255;

    private Handler mHandler;
    /**
     * Fires after the illumination delay; it re-checks the state because the finger may have
     * lifted meanwhile.
     */
    private final Runnable mIlluminationReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurFingerStatus == FINGER_ON_SENSOR && mFingerUiState == FingerUiState.ILLUMINATION) {
                FLog.d(TAG, "will send the illumination ready to hal");
                int level = FingerprintSystemProperties.ILLUMINATION_LEVEL.get();
                FLog.v(TAG, "illumination level: " + level);
                // A level of 0 means off, so the level is raised to at least 1 while a finger is
                // on the sensor.
                mCallback.updateIlluminationStatus(Math.max(level, 1)); // avoid level to 0
            }
        }
    };

    /**
     * constructor of the view
     */
    public FingerprintOpticalView(Context context, OpticalFingerprintViewCallback callback) {
        super(context);
        mContext = context;
        mCallback = callback;
        mFingerUiState = FingerUiState.ANIMATION;
        // Bound to the looper of the constructing thread, which is the service handler thread.
        mHandler = new Handler();
        mAnimation = getAnimationPatternBitmap(context);
        mIllumination = getIlluminationPatternBitmap(context);
        setWillNotDraw(false);
    }

    private Bitmap getAnimationPatternBitmap(Context context) {
        File fileDir = context.getExternalFilesDir(null);
        if (fileDir != null) {
            String[] fileNames = FileStorageManagement.listImageFileNames(fileDir, null);
            if (fileNames.length != 0) {
                for (int i = 0; i < fileNames.length; i++) {
                    // The first listed file whose name contains "animation" wins; if none exists,
                    // the bundled light spot image is used.
                    if (fileNames[i].indexOf("animation") != -1) {
                        String filePath = fileDir.getPath() + "/" + fileNames[i];
                        FLog.d(TAG, "animation pattern exist: " + filePath);
                        return BitmapFactory.decodeFile(filePath);
                    }
                }
            }
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.lightspot);
    }

    private Bitmap getIlluminationPatternBitmap(Context context) {
        File fileDir = context.getExternalFilesDir(null);
        if (fileDir != null) {
            String[] fileNames = FileStorageManagement.listImageFileNames(fileDir, null);
            if (fileNames.length != 0) {
                for (int i = 0; i < fileNames.length; i++) {
                    if (fileNames[i].indexOf("hotspot") != -1) {
                        String filePath = fileDir.getPath() + "/" + fileNames[i];
                        FLog.d(TAG, "illumination pattern exist: " + filePath);
                        return BitmapFactory.decodeFile(filePath);
                    }
                }
            }
        }
        // No bundled fallback exists for this pattern, so it may stay null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // release bitmaps
        if ((mAnimation != null) && !mAnimation.isRecycled()) {
            mAnimation.recycle();
        }
        if ((mIllumination != null) && !mIllumination.isRecycled()) {
            mIllumination.recycle();
        }
    }

    /**
     * Set center and the maximum radius
     *
     */
    public void setCircleInfo(int x, int y, int r) {
        midX = x;
        midY = y;
        maxRadiusOfWhiteCircle = r;
        // The current radius is never smaller than 100, even when the hot zone radius is.
        curRadiusOfWhiteCircle = Math.max(maxRadiusOfWhiteCircle, 100);
        FLog.i(TAG, "circle center_x: " + midX + " center_y: " + midY + " radius: " + maxRadiusOfWhiteCircle);
    }

    /**
     * Set light spot color
     * @param alpha alpha component
     * @param red red component
     * @param green green component
     * @param blue blue component
     */
    public void setLightSpotColor(int alpha, int red, int green, int blue) {
        mColorAlpha = alpha;
        mColorRed = red;
        mColorGreen = green;
        mColorBlue = blue;
        FLog.i(TAG, "LightSpot color alpha:" + mColorAlpha +
                " red:" + mColorRed +
                " green:" + mColorGreen +
                " blue:" + mColorBlue);
    }

    /**
     * do the UI show, include both animation and pattern cases
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // In illumination state the light spot is drawn: the hotspot pattern when there is one,
        // else a disc in the spot's colour. Each redraw queues another delayed notification.
        if (mFingerUiState == FingerUiState.ILLUMINATION) {
            if (mIllumination != null) {
                drawBitmap(canvas, mIllumination);
            } else {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setARGB(mColorAlpha, mColorRed, mColorGreen, mColorBlue);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, curRadiusOfWhiteCircle, paint);
            }
            // will send illumination status message to hal only when the mFingerUiState is 
            // ILLUMINATION state and the delay time is more than the value from properties
            mHandler.postDelayed(mIlluminationReadyRunnable,
                    FingerprintSystemProperties.ILLUMINATION_DELAY.get());
        } else {
            // when the mFingerUiState is not ILLUMINATION state, if the mIlluminationReadyRunnable
            // was delayed, will remove the mIlluminationReadyRunnable from the mHandler
            if (mHandler.hasCallbacks(mIlluminationReadyRunnable)) {
                mHandler.removeCallbacks(mIlluminationReadyRunnable);
            }
            // will send to turn the illumination off to hal when the mFingerUiState is in
            // ANIMATION state
            mCallback.updateIlluminationStatus(0);
            drawBitmap(canvas, mAnimation);
        }
    }

    /**
     * draw the Bitmap
     */
    private synchronized void drawBitmap(Canvas canvas, Bitmap bitmap) {
        // Clears the whole canvas so the translucent window holds no pixels from the previous
        // frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        // if animation state, use additional transform to decrease logo size
        // information is save in properties file
        final float ratio = mFingerUiState == FingerUiState.ANIMATION ?
                (float) (100 - FingerprintSystemProperties.FINGER_LOGO_SCALE.get()) / 200
                : 0;
        final float w = getWidth();
        final float h = getHeight();
        FLog.d(TAG, "View width:" + w + " height:" + h +
                " Image width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
        canvas.drawBitmap(bitmap, null, new RectF((ratio * w), (ratio * h), w - (ratio * w), h - (ratio * h)),
                paint);
    }

    /**
     * Notify finger touch state to view,
     * finger ui state may change some times from animation to illumination
     */
    public void notifyFingerStatus(int newState) {
        // A finger only moves the view from animation to illumination; any other status forces
        // animation.
        if (newState == FINGER_ON_SENSOR) {
            if (mFingerUiState == FingerUiState.ANIMATION) {
                mFingerUiState = FingerUiState.ILLUMINATION;
            }
        } else {
            mFingerUiState = FingerUiState.ANIMATION;
        }
        mCurFingerStatus = newState;
        FLog.d(TAG, "notifyFingerStatus: mCurFingerStatus: " + mCurFingerStatus +
                " mFingerUiState: " + mFingerUiState);
    }

    /**
     * Set call back router
     *
     */
    public void setFingerprintOpticalViewCallback(OpticalFingerprintViewCallback cb) {
        mCallback = cb;
    }

    private enum FingerUiState {
        DISABLED,
        ANIMATION,
        ILLUMINATION
    }
}
