package com.jalveria.mop;

/**
 * RemoteCall talks to a live server; Demo is answered by MockResponseTask.
 */
enum RemoteMode {
    RemoteCall,
    Demo
}
