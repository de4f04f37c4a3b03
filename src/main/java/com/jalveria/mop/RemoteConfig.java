package com.jalveria.mop;

/**
 * This build runs in the demo mode, since the demo server has no answer for get_cert.
 */
final class RemoteConfig {
    static RemoteMode defaultMode = RemoteMode.Demo;
}
