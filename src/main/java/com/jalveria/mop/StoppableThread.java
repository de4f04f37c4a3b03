package com.jalveria.mop;

/**
 * Thread whose run loop checks isStopRequested() and ends once requestStop() has been called.
 */
class StoppableThread extends Thread {
    private volatile boolean stopRequested = false;

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }
}
