/*
 * Shows a colored rectangle as its own window, placed and sized from a LightSpot's hot zone.
 * setLightSpot stores the spot. addToWindow and removeFromWindow add and remove the view through
 * the WindowManager, and while the view is added a new spot is pushed with updateViewLayout. The
 * isAdded flag follows add and remove calls even when the STT_HOTZONE_ENABLE property is 0, in
 * which case no WindowManager call is made. recycleBitmap frees a bitmap set as the view's image.
 */
package com.ralvatra.optical.testtool.sensortest.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.util.FingerprintSystemProperties;
import com.ralvatra.optical.extension.util.HotZone;
import com.ralvatra.optical.extension.util.LightSpot;

public class HotzoneView extends AppCompatImageView {
    private final WindowManager windowManager;
    private LightSpot lightSpot;
    private static final String TAG = HotzoneView.class.getSimpleName();
    /**
     * Tracks whether addToWindow was called without a later removeFromWindow, not whether the view
     * is really in a window; it stops a second add and a remove without an add.
     */
    private boolean isAdded = false;

    public HotzoneView(Context context) {
        this(context, null,0);
    }

    public HotzoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // FIT_XY stretches any image to the full hot zone size and ignores its aspect ratio.
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public HotzoneView setLightSpot(LightSpot lightSpot) {
        // Only pushes new layout params while added and when a different object is passed; a
        // changed spot that is the same instance is not re-laid out until the next add. The
        // property that kept the view out of the window on add keeps this update out too.
        if(isAdded && this.lightSpot != lightSpot
                && FingerprintSystemProperties.STT_HOTZONE_ENABLE.get() != 0) {
            FLog.v(TAG, "updateViewLayout");
            windowManager.updateViewLayout(this, updateLayoutParamsFrom(lightSpot));
        }
        // Stored even when the view is not added, so the next addToWindow lays the view out from
        // this spot.
        this.lightSpot = lightSpot;
        return this;
    }

    private WindowManager.LayoutParams updateLayoutParamsFrom(LightSpot lightSpot) {
        if(lightSpot == null) {
            // A null spot is replaced by a new default LightSpot, so the color and zone come from
            // its default field values.
            lightSpot = new LightSpot();
        }
        FLog.v(TAG, lightSpot.toString());

        int argb = Color.argb(lightSpot.colorAlpha, lightSpot.colorRed, lightSpot.colorGreen, lightSpot.colorBlue);
        // The background color fills the whole window, so the spot's alpha decides how see-through
        // the rectangle is; PixelFormat.TRANSLUCENT below lets that alpha show.
        this.setBackgroundColor(argb);

        HotZone hotZone = lightSpot.getHotZone();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                hotZone.width(),
                hotZone.height(),
                hotZone.left,
                hotZone.top,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                  WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP and LEFT gravity, x and y are offsets from the screen's top-left corner, so the
        // window's top-left corner lands at the hot zone's left and top.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x        = hotZone.left;
        params.y        = hotZone.top;
        return params;
    }

    public void addToWindow() {
        FLog.v(TAG, "addToWindow");
        if(isAdded) {
            FLog.w(TAG, "Already added to window");
            return;
        }
        if(FingerprintSystemProperties.STT_HOTZONE_ENABLE.get() != 0) {
            windowManager.addView(this, updateLayoutParamsFrom(lightSpot));
        }
        // Set even when the property kept the view out of the window, so a later removeFromWindow
        // skips removeView as well.
        isAdded = true;
    }

    public void removeFromWindow() {
        FLog.v(TAG, "removeFromWindow");
        if(!isAdded) {
            return;
        }
        if(FingerprintSystemProperties.STT_HOTZONE_ENABLE.get() != 0) {
            windowManager.removeView(this);
        }
        isAdded = false;
    }

    public void recycleBitmap() {
        Drawable drawable = getDrawable();
        if(drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                // Cleared after recycling so the view does not keep drawing a recycled bitmap.
                setImageBitmap(null);
            }
        }
    }
}
