/*
 * A number picker with increment and decrement buttons around an editable numeric field, holding
 * one int value. Once a range is set, every change of the value goes through validateValue. That
 * method clamps the value into [mMinValue, mMaxValue] and redraws the field, and for button taps
 * and typed text it also calls the OnValueChangeListener with the old and new values. Typed text
 * is committed only when the field loses focus. While the field has focus, a
 * WorkaroundForKeyboardHide listener watches layout changes and clears that focus once the usable
 * height shows the soft keyboard has closed, so dismissing the keyboard also commits. Callers must
 * set the range before registering a listener.
 */
package com.ralvatra.optical.testtool.illuminationservice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvatra.optical.R;

public class NumberSelector extends LinearLayout {

    private final Button mIncrementButton;
    private final Button mDecrementButton;
    private final EditText mInputText;

    private int mMinValue;
    /**
     * -1 marks that no range is set yet; setValueRange rejects negatives, so a real range never
     * sets it back to -1.
     */
    private int mMaxValue = -1;
    private int mValue;

    private String[] mDisplayedValues;

    private OnValueChangeListener mOnValueChangeListener;
    private final OnClickListener mClickListener;
    private final OnFocusChangeListener mFocusChangeListener;

    public NumberSelector(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberSelectorStyle);
    }

    public NumberSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray attributesArray = context.obtainStyledAttributes(attrs,
                R.styleable.NumberSelector, defStyleAttr, defStyleRes);
        attributesArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.number_selector, this, true);
        }

        // Clearing the field's focus first fires the focus listener, which commits any typed text
        // before the step is applied. For example, with value 3, the field showing 7 and range
        // 0..10, a tap on + reports 3→7 and then 7→8.
        mClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                mInputText.clearFocus();
                changeValueByOne(v.getId() == R.id.increment);
            }
        };

        mIncrementButton = findViewById(R.id.increment);
        mIncrementButton.setOnClickListener(mClickListener);

        mDecrementButton = findViewById(R.id.decrement);
        mDecrementButton.setOnClickListener(mClickListener);

        mInputText = findViewById(R.id.number_selector_input);
        WorkaroundForKeyboardHide workaroundForKeyboardHide =
                new WorkaroundForKeyboardHide(this, mInputText);

        // On focus, it records the current usable height and starts watching layouts so that a
        // hidden keyboard ends editing, and selectAll lets typing replace the number. On loss, it
        // stops watching, drops the selection and commits the text.
        mFocusChangeListener = (v, hasFocus) -> {
            EditText inputText = (EditText) v;
            if (hasFocus) {
                int usableHeightPre = computeUsableHeight(this);
                workaroundForKeyboardHide.setUsableHeightPre(usableHeightPre);
                getViewTreeObserver().addOnGlobalLayoutListener(workaroundForKeyboardHide);
                inputText.selectAll();
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(workaroundForKeyboardHide);
                inputText.setSelection(0, 0);
                validateInputTextView(inputText);
            }
        };
        mInputText.setOnFocusChangeListener(mFocusChangeListener);

        // Numeric keyboard with a Done key.
        mInputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        mInputText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        updateInputTextView();

        // Makes the widget itself focusable, including in touch mode, unless the layout set
        // focusability explicitly.
        if (getFocusable() == View.FOCUSABLE_AUTO) {
            setFocusable(View.FOCUSABLE);
            setFocusableInTouchMode(true);
        }
    }

    /**
     * Only the field and the two buttons are switched; their listeners stay set, and disabled
     * controls take no input.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mInputText.setEnabled(enabled);
        mIncrementButton.setEnabled(enabled);
        mDecrementButton.setEnabled(enabled);
    }

    /**
     * Before a range exists, the value is stored as given. Afterwards it is clamped and not
     * reported: with range 0..3, setValue(5) stores 3 silently.
     */
    public void setValue(int value) {
        if (mMaxValue == -1) {
            mValue = value;
            updateInputTextView();
        } else {
            validateValue(value, false);
        }
    }

    /**
     * Re-validating without notifying pulls the current value into the new range, so the default
     * value 0 with range 10..20 becomes 10. Equal bounds are allowed and pin the value.
     */
    public void setValueRange(int minValue, int maxValue) {
        if (minValue < 0 || maxValue < 0) {
            throw new IllegalArgumentException("minValue or maxValue must be >= 0");
        } else if (minValue > maxValue) {
            throw new IllegalArgumentException("minValue is larger than maxValue!");
        }
        if (mMinValue != minValue) {
            mMinValue = minValue;
        }
        if (mMaxValue != maxValue) {
            mMaxValue = maxValue;
        }
        validateValue(mValue, false);
    }

    /**
     * A later call replaces the listener, and null stops notifications.
     */
    public void setOnValueChangedListener(OnValueChangeListener listener) {
        if (mMaxValue == -1) {
            throw new IllegalArgumentException("Value range has not been set");
        }
        mOnValueChangeListener = listener;
    }

    /**
     * Gives back the listeners that a detach removed, so a view attached again still works.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIncrementButton.setOnClickListener(mClickListener);
        mDecrementButton.setOnClickListener(mClickListener);
        mInputText.setOnFocusChangeListener(mFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIncrementButton.hasOnClickListeners()) {
            mIncrementButton.setOnClickListener(null);
        }
        if (mDecrementButton.hasOnClickListeners()) {
            mDecrementButton.setOnClickListener(null);
        }
        if (mInputText.getOnFocusChangeListener() != null) {
            mInputText.setOnFocusChangeListener(null);
        }
    }

    /**
     * The stepped value is clamped, so a step past either bound stays at that bound.
     */
    private void changeValueByOne(boolean increment) {
        if (increment) {
            validateValue(mValue + 1, true);
        } else {
            validateValue(mValue - 1, true);
        }
    }

    private void validateValue(int value, boolean sendUpdate) {
        int preValue = mValue;
        // An unchanged value inside the range needs no update and no notification; its text is
        // redrawn, as the field may show input that was not taken. A current value outside a new
        // range is clamped. An out-of-range value that clamps to the current one still redraws the
        // text and reports an old equal to the new.
        if (preValue == value && value >= mMinValue && value <= mMaxValue) {
            updateInputTextView();
            return;
        }

        if (value > mMaxValue) {
            mValue = mMaxValue;
        } else if (value < mMinValue) {
            mValue = mMinValue;
        } else {
            mValue = value;
        }

        updateInputTextView();
        if (sendUpdate) {
            notifyChange(preValue, mValue);
        }
    }

    /**
     * Empty text only restores the current number. Otherwise the parsed number is clamped and
     * reported: with range 0..10 and value 4, typing 25 gives 10 and reports 4→10.
     */
    private void validateInputTextView(EditText sourceText) {
        String text = sourceText.getText().toString();
        if (text.isEmpty()) {
            updateInputTextView();
        } else {
            int current = getSelectedPos(text);
            validateValue(current, true);
        }
    }

    /**
     * Text that does not parse, such as a number too large for an int, falls back to the current
     * value, which validateValue treats as unchanged and simply redraws.
     */
    private int getSelectedPos(String str) {
        if (mDisplayedValues == null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {}
        }
        return mValue;
    }

    /**
     * Writes only when the field differs, so redrawing an unchanged value leaves the field's text
     * and cursor alone.
     */
    private void updateInputTextView() {
        String text = Integer.toString(mValue);
        if (!text.isEmpty()) {
            if (!text.equals(mInputText.getText().toString())) {
                mInputText.setText(text);
            }
        }
    }

    private void notifyChange(int previous, int current) {
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(previous, current);
        }
    }

    private void hideSoftInput() {
        InputMethodManager inputMethodManager = getContext().getSystemService(
                InputMethodManager.class);
        // Hides the keyboard only when it is serving this field.
        if (inputMethodManager != null && inputMethodManager.isActive(mInputText)) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public interface OnValueChangeListener {
        void onValueChange(int oldValue, int newValue);
    }


    /**
     * Global-layout listener that compares the window's usable height across layouts while the
     * field has focus, to notice the soft keyboard closing.
     */
    public static class WorkaroundForKeyboardHide implements ViewTreeObserver.OnGlobalLayoutListener {

        private View mLayout;
        private View mEditText;
        private int usableHeightPre;

        public WorkaroundForKeyboardHide(View layout, View editText) {
            mLayout = layout;
            mEditText = editText;
        }

        public void setUsableHeightPre(int usableHeightPre) {
            this.usableHeightPre = usableHeightPre;
        }

        // Drops focus from the input once the soft keyboard has been hidden.
        @Override
        public void onGlobalLayout() {
            // Acts only on a height change. If the new height exceeds three quarters of the root
            // view's height, the keyboard counts as closed and focus is cleared, which commits the
            // text. With a root of 2000 the threshold is 1500: 1100 with the keyboard open is
            // ignored, and 1900 after it closes clears focus.
            int usableHeightNow = computeUsableHeight(mLayout);
            if (usableHeightNow != usableHeightPre) {
                if (usableHeightNow > (mLayout.getRootView().getHeight() * 3 / 4)) {
                    if (mEditText.hasFocus()) {
                        mEditText.clearFocus();
                    }
                }
                usableHeightPre = usableHeightNow;
            }
        }
    }

    /**
     * Height of the window's visible display frame, which shrinks while the soft keyboard covers
     * it; a null view leaves the rect empty and gives 0.
     */
    private static int computeUsableHeight(View view) {
        Rect r = new Rect();
        if (view != null) {
          view.getWindowVisibleDisplayFrame(r);
        }

        return (r.bottom - r.top);
    }
}
