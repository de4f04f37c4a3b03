/*
 * Posted by MockResponseTask when it starts and removed when its result arrives; if it runs first,
 * it reports error 2001 to the listener.
 */
package com.jalveria.mop;

class TimeoutRunnable implements Runnable {
    final MockResponseTask task;

    TimeoutRunnable(MockResponseTask task){
        this.task = task;
    }

    @Override
    public void run() {
        int error = 2001; //timeout error code.
        if(task.apiClient.status != error) {
            task.apiClient.status = error; //report the timeout only once.
            task.responseListener.onError(error);
        }
    }
}
