/*
 * Each public method first checks that RemoteConfig.defaultMode is RemoteMode.RemoteCall, and the
 * start and event methods also check that MOPApplication reports tracking enabled; the work is
 * then done by calling methods on the object obtained from com.a.a.a.e. startTracking sets that
 * object up with an activity and calls trackPageView, or calls stopTracking when either check
 * fails. The three event methods each build a Hashtable on a new maximum-priority thread and send
 * it only when RemoteCallActivity's config store exists and its getSiteCatalyst() is 1.
 */
package com.jalveria.mop;

import android.app.Activity;

import java.util.Hashtable;

class RemoteCallTracker {

    /**
     * Written by trackCallType's thread, then read and reset to empty by trackDestinationCall's
     * thread, so a destination report carries the last recorded call type.
     */
    static String callType = "";

    public static void stopTracking() {
        if (RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
            com.a.a.a.e tracker = com.a.a.a.e.a();
            tracker.a(false);
            tracker.c();
        }
    }

    public static void startTracking(Activity activity) {
        if (RemoteConfig.defaultMode == RemoteMode.RemoteCall &&
                MOPApplication.getInstance().isTrackingEnabled()) {
            // Only this method passes an activity to e.a; every other method uses the no-argument
            // form.
            com.a.a.a.e tracker = com.a.a.a.e.a(activity);
            tracker.a("REPORT_SUITE_ID", "analytics.example");
            tracker.c(true);

            // Called at once after setup; trackPageView repeats the mode check but not the
            // tracking-enabled check.
            trackPageView();
        }
        else
            stopTracking();
    }

    public static void trackCallType(final String type) {
        if (RemoteConfig.defaultMode == RemoteMode.RemoteCall &&
                MOPApplication.getInstance().isTrackingEnabled()) {
            // The config-store check runs inside the thread when it starts, not when trackCallType
            // is called, so the caller never waits on it.
            Thread trackThread = new Thread(new Runnable() {
                public void run() {
                    if (RemoteCallActivity.getConfigStore() != null && RemoteCallActivity.getConfigStore().getSiteCatalyst() == 1) {
                        callType = type;
                        Hashtable<String, Object> dataValues = new Hashtable<String, Object>();
                        dataValues.put("callType", type);
                        dataValues.put("siteName", RemoteCallActivity.getConfigStore().getSiteName());
                        com.a.a.a.e.a().b("callType", dataValues);
                    }
                }
            });
            trackThread.setPriority(Thread.MAX_PRIORITY);
            trackThread.start();
        }
    }

    public static void trackPageView() {
        if (RemoteConfig.defaultMode == RemoteMode.RemoteCall) {
            com.a.a.a.e tracker = com.a.a.a.e.a();
            tracker.a(false);
            tracker.b();
        }
    }

    public static void trackContext(final String context) {
        if (RemoteConfig.defaultMode == RemoteMode.RemoteCall &&
                MOPApplication.getInstance().isTrackingEnabled()) {
            Thread trackThread = new Thread(new Runnable() {
                public void run() {
                    if (RemoteCallActivity.getConfigStore() != null && RemoteCallActivity.getConfigStore().getSiteCatalyst() == 1) {
                        Hashtable<String, Object> dataValues = new Hashtable<String, Object>();
                        // The map holds only this fixed key and value; the context argument is
                        // passed separately as the first argument below.
                        dataValues.put("contextKey", "value");

                        com.a.a.a.e.a().a(context, dataValues);
                    }
                }
            });
            trackThread.setPriority(Thread.MAX_PRIORITY);
            trackThread.start();
        }
    }

    public static void trackDestinationCall() {
        if (RemoteConfig.defaultMode == RemoteMode.RemoteCall &&
                MOPApplication.getInstance().isTrackingEnabled()) {
            Thread trackThread = new Thread(new Runnable() {
                public void run() {
                    if (RemoteCallActivity.getConfigStore() != null && RemoteCallActivity.getConfigStore().getSiteCatalyst() == 1) {
                        Hashtable<String, Object> dataValues = new Hashtable<String, Object>();
                        dataValues.put("destinationCall", "yes");
                        dataValues.put("callType", callType);
                        dataValues.put("siteName", RemoteCallActivity.getConfigStore().getSiteName());
                        com.a.a.a.e.a().b("destinationCall", dataValues);
                        // Reset after sending, so a destination call with no trackCallType before
                        // it reports an empty callType.
                        callType = "";
                    }
                }
            });
            trackThread.setPriority(Thread.MAX_PRIORITY);
            trackThread.start();
        }
    }
}
