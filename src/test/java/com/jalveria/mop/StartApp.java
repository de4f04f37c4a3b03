package com.jalveria.mop;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does and prints the screen that shows and its text. Run it with the
 * README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity screen = App.start();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : App.texts(screen)) {
            System.out.println(text);
        }
    }
}
