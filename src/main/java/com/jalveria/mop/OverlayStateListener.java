package com.jalveria.mop;

/**
 * Callback that receives the state codes of the favorites overlay (fade, dim, delete icon, panel
 * and title bar changes, and the favorite tooltip).
 */
interface OverlayStateListener {
    void onOverlayStateChanged(int state);
}
