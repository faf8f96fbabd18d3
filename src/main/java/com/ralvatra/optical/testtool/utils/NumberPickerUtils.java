/*
 * Sets a NumberPicker's number color in two places: the wheel drawn by its private paint, which is
 * reached through reflection, and the EditText children that show the current value.
 */
package com.ralvatra.optical.testtool.utils;

import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class NumberPickerUtils {


    public static void setTextColor(final NumberPicker picker, final int color) {
        // change the wheel selector color
        try {
            // getDeclaredField looks only at the picker's runtime class, so on a subclass, or if
            // the field is missing, it throws; the exception is printed and the EditText children
            // are still recolored.
            Field selectorWheelPaint = picker.getClass().getDeclaredField(
                    "mSelectorWheelPaint"
            );
            selectorWheelPaint.setAccessible(true);
            ((Paint)selectorWheelPaint.get(picker)).setColor(color);

        }catch (Exception e){
            e.printStackTrace();
        }

        // change the text color of Edit and not focused.
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = picker.getChildAt(i);
            if (child instanceof EditText)
                ((EditText)child).setTextColor(color);
        }
        picker.invalidate();
    }

}
