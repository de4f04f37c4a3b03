package com.jalveria.mop;

/**
 * Callback that receives the index value chosen by the user.
 */
interface IndexListener {
    void onIndexSelected(int value);
}
