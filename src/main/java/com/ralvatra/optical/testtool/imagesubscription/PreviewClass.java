package com.ralvatra.optical.testtool.imagesubscription;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.SensorImage;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.extension.util.HotZone;
import com.ralvatra.optical.testtool.utils.Utils;

/**
 * Shows fingerprint sensor images in a small overlay window sized to the light spot's hot zone.
 * The window is attached once in the constructor and detached by off(); after off() the view
 * reference is null, so invisible() or on() would throw.
 */
public class PreviewClass{
    private static final String TAG = "PreviewClass";
    private final Context mContext;
    private ImageView mPreviewView = null;
    private final WindowManager mWindowManager;
    final WindowManager.LayoutParams layoutParams;

    public PreviewClass(Context context) {
        mContext = context;
        if(mPreviewView == null) mPreviewView = new ImageView(mContext);
        mPreviewView.setVisibility(View.GONE);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        HotZone hotZone = FingerprintSystemProperties.getLightSpot().getHotZone();
        FLog.d(TAG, "add preview window");
        //add preview window on top left with the hot zone's size.
        layoutParams =
                new WindowManager.LayoutParams(hotZone.width(),
                        hotZone.height(), hotZone.left,
                        hotZone.top,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The overlay sits 350 pixels left of the hot zone, not over it, so the preview does not
        // cover the area where the finger is placed.
        layoutParams.x = hotZone.left-350;
        layoutParams.y = hotZone.top;
        // TYPE_APPLICATION_OVERLAY needs overlay permission granted to the app; without it addView
        // fails here during construction.
        mWindowManager.addView(mPreviewView, layoutParams);
    }

    public void invisible() {
        mPreviewView.setVisibility(View.GONE);
        FLog.d(TAG, "invisible");
    }

    public void on(SensorImage image) {
        Bitmap bmp = Utils.getBitmap(image, true);
        mPreviewView.setImageBitmap(bmp);
        mPreviewView.setVisibility(View.VISIBLE);
        FLog.d(TAG, "preview image on");
    }

    public void off() {
        // removeView must come before the reference is cleared, or the window stays attached with
        // no way to remove it.
        mWindowManager.removeView(mPreviewView);
        mPreviewView.setVisibility(View.GONE);
        mPreviewView = null;
    }
}
