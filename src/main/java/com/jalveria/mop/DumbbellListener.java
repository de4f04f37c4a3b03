package com.jalveria.mop;

/**
 * Callback for touches on a UIKoneDumbbell. The boolean tells which end: false for the first (top)
 * end, true for the second (bottom) end.
 */
interface DumbbellListener {
    void onTouchStateChanged(int state);

    void onDumbbellSelected(UIKoneDumbbell dumbbell);

    void onDumbbellSelectedWithState(UIKoneDumbbell dumbbell, boolean up);

    void onDumbbellDeselected(UIKoneDumbbell dumbbell);

    void onDumbbellDeselectedWithState(UIKoneDumbbell dumbbell, boolean up);

    void onDumbbellToggled(UIKoneDumbbell dumbbell, boolean up);
}
