package com.a.a.a;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the analytics library that RemoteCallTracker calls. It sends nothing anywhere: it
 * keeps one shared tracker that records each call it is given, in order, as text in calls.
 */
public class e {
    private static e tracker = null;

    public final List<String> calls = new ArrayList<String>();

    /** The shared tracker, made on first use. */
    public static synchronized e a() {
        if (tracker == null) {
            tracker = new e();
        }
        return tracker;
    }

    /** The shared tracker, started for an activity. */
    public static e a(Activity activity) {
        e shared = a();
        shared.record("start " + activity.getClass().getSimpleName());
        return shared;
    }

    private synchronized void record(String call) {
        calls.add(call);
    }

    /** Turns debug logging on or off. */
    public void a(boolean debug) {
        record("debug " + debug);
    }

    /** Sets a configuration value. */
    public void a(String key, String value) {
        record("config " + key + "=" + value);
    }

    /** Turns tracking on or off. */
    public void c(boolean enabled) {
        record("tracking " + enabled);
    }

    /** Stops tracking. */
    public void c() {
        record("stop");
    }

    /** Tracks a page view. */
    public void b() {
        record("pageView");
    }

    /** Tracks a screen or context with its data. */
    public void a(String context, Hashtable<String, Object> data) {
        record("context " + context + " " + data);
    }

    /** Tracks an event with its data. */
    public void b(String event, Hashtable<String, Object> data) {
        record("event " + event + " " + data);
    }
}
