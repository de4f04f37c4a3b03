package com.jalveria.mop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalveria.democall.R;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as its host does: starts activities from the intents the app sends and runs the
 * main looper and the background requests until the app waits for the user.
 */
final class App {
    private App() {
    }

    /** Starts the launcher activity and follows the screens it opens. */
    static Activity start() {
        Robolectric.buildActivity(RemoteCallActivity.class).setup();
        return follow();
    }

    /** Intents sent under the screen that was opened on top of them, newest last. */
    static final List<Intent> below = new ArrayList<Intent>();

    /** Clears what the last test left in the app's statics and in ORMLite's helper cache. */
    static void reset() {
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHandler.class).close();
        OpenHelperManager.setHelper(null);
        MOPApplication.setSyncEnabled(true);
        MOPApplication.setFireModeActive(false);
        RemoteConfig.defaultMode = RemoteMode.Demo;
        below.clear();
    }

    /**
     * Opens the screen of the last intent the app has sent, as the host shows only the top one of
     * those sent together, until the app sends no more; returns that screen.
     */
    static Activity follow() {
        Activity last = null;
        settle();
        List<Intent> intents = sent();
        while (!intents.isEmpty()) {
            below.addAll(intents.subList(0, intents.size() - 1));
            last = open(intents.get(intents.size() - 1));
            settle();
            intents = sent();
        }
        return last;
    }

    /** Opens the screen under the current one, as Back would after it closes. */
    static Activity back() {
        Activity under = open(below.remove(below.size() - 1));
        settle();
        return under;
    }

    private static List<Intent> sent() {
        List<Intent> intents = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            intents.add(0, intent);
        }
        return intents;
    }

    static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, letting background requests answer, for up to the given time. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until no request is pending: a short quiet spell of the main looper. */
    static void settle() {
        run(300);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts the screen shows, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static Activity agree() {
        Activity terms = start();
        terms.findViewById(R.id.button_Agree).performClick();
        return follow();
    }

    static Activity toRegistration() {
        agree().findViewById(R.id.confirmButton).performClick();
        return follow();
    }

    static void type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Fills the eight fields in order and confirms. */
    static void confirm(Activity registerScreen, String... fields) {
        int[] ids = { R.id.serverAddress1, R.id.serverAddress2, R.id.serverAddress3, R.id.serverAddress4,
                R.id.serverPort, R.id.accessCode1, R.id.accessCode2, R.id.accessCode3 };
        for (int i = 0; i < ids.length; i++) {
            type(registerScreen, ids[i], fields[i]);
        }
        registerScreen.findViewById(R.id.confirmButton).performClick();
    }

    /** Fills the eight fields in order, confirms, and follows the screens the app opens. */
    static Activity register(Activity registerScreen, String... fields) {
        confirm(registerScreen, fields);
        return follow();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Registers the demo building from the first start and returns its floor screen. */
    static Activity registerSite() {
        return register(toRegistration(), "192", "168", "1", "10", "", "123", "456", "789");
    }

    /** Hands MOPApplication a state answer that allows these floors. */
    static void stateAnswer(int... floors) throws JSONException {
        JSONArray allowed = new JSONArray();
        for (int floor : floors) {
            allowed.put(new JSONObject().put("index", floor));
        }
        MOPApplication.getInstance().onSuccess(new JSONObject().put("msg_type", "get_state_resp")
                .put("status", 0).put("message", new JSONObject().put("floors", allowed)));
        settle();
    }

    /** Presses Back on the screen. */
    static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
