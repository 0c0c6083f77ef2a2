/*
 * Stand-in for the LoopView library (com.weigan:loopview), which no registry serves: a wheel of
 * text items, built on the platform's NumberPicker, with the members the app calls. Scrolling the
 * wheel reports the index of the item that stops in the middle.
 */
package com.weigan.loopview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

public class LoopView extends NumberPicker {

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setItems(List<String> items) {
        // The displayed values must be replaced before the range shrinks, and the range set after.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(items.size() - 1, 0));
        setDisplayedValues(items.isEmpty() ? null : items.toArray(new String[0]));
        setWrapSelectorWheel(true);
    }

    public void setInitPosition(int position) {
        setValue(position);
    }

    public void setListener(final OnItemSelectedListener listener) {
        setOnValueChangedListener((picker, oldValue, newValue) -> listener.onItemSelected(newValue));
    }
}
