/*
 * An AppCompatEditText that keeps the caret at the end of its text and ignores a touch-down that
 * comes less than 500 ms after the previous one.
 */
package com.ralvivo.pad.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    /**
     * Time of the latest ACTION_DOWN in wall-clock milliseconds; starting at 0 makes the first
     * elapsed value huge, so the first touch always passes.
     */
    private long lastClickTime = 0;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Sends every selection back to the end, so a tap or a selected range collapses and input
        // is only added or removed at the end.
        setSelection(getText().length());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastClickTime;
            // Updated even for swallowed touches, so downs at t, t+300 and t+700 ms all after the
            // first are dropped (elapsed 300, then 400).
            lastClickTime = currentTime;
            if (elapsed < 500) {
                //防抖
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
