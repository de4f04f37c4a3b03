package com.jalveria.mop;

/**
 * Callback that receives the index of a tooltip when the user closes it.
 */
interface ValueListener {
    void onValue(int value);
}
