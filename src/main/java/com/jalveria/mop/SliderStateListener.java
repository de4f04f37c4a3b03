package com.jalveria.mop;

/**
 * Callback that receives the state codes of the slider.
 */
interface SliderStateListener {
    void onSliderStateChanged(int state);
}
