/*
 * Stand-in for the LoopView library (com.weigan:loopview), which no registry serves: the listener
 * of the wheel's selection, with the one member the app calls.
 */
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
