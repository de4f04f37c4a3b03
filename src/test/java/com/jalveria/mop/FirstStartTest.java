/*
 * Drives the app from a reset state through the terms screen, the welcome screen, the registration
 * form and the floor screen, checking which activity comes up at each step. As these tests use it,
 * App.follow() gives the next screen the app launched, or null once none is waiting. Sites and
 * floors are read back from the store that RemoteCallActivity.getConfigStore() returns, so what
 * one step registers is seen by the next step of the same test. A form must be confirmed before
 * answers are fed to its onSuccess.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.jalveria.democall.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * From the first start to a floor screen: terms, welcome, registration and the sync chain, and
 * the later starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        // Each test expects a fresh start: the first expects the terms screen and others expect
        // exactly one site, which holds only if earlier tests leave nothing behind.
        App.reset();
    }

    @Test
    public void firstStartShowsTermsAsDialogAndDismissClosesTheApp() {
        Activity terms = App.start();
        assertEquals(TermsOfUseActivity.class, terms.getClass());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.button_Agree).getVisibility());
        // Dismiss finishes the terms screen and launches nothing, so follow gives null and the app
        // does not move on.
        terms.findViewById(R.id.button_Dismiss).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(null, App.follow());
    }

    @Test
    public void agreeThenWelcomeLeadsToRegistrationByConfirmOrBack() {
        Activity welcome = App.agree();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // Back on the welcome screen leads to registration just as the confirm button does; a
        // second welcome screen is built so that each route is checked on its own.
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(RegisterActivity.class, App.follow().getClass());
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.confirmButton).performClick();
        assertEquals(RegisterActivity.class, App.follow().getClass());
    }

    @Test
    public void registrationShowsSuccessThenTheBuildingsFloors() {
        Activity registerScreen = App.toRegistration();
        // The arguments are the four address parts, the port (empty here) and the three
        // access-code parts; register returns the screen the app moves to.
        Activity floors = App.register(registerScreen, "192", "168", "1", "10", "", "123", "456", "789");
        assertEquals("Registration successful.", App.text(registerScreen, R.id.successText));
        assertEquals(FloorListActivity.class, floors.getClass());
        // The demo building gives 40 allowed floors, the count FloorScreensTest relies on.
        assertEquals(40, RemoteCallActivity.getConfigStore().getAllowedFloorDefinitions().size());
        assertEquals("Demo Tower", RemoteCallActivity.getConfigStore().getSiteName());
        // The site list waits under the floor screen.
        assertEquals(MultiSiteActivity.class.getName(), App.below.get(App.below.size() - 1).getComponent().getClassName());
    }

    @Test
    public void theSameAddressAgainGivesError2009() {
        App.registerSite();
        Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Against the earlier entry this one writes 001 for the third part and adds port 8080, yet
        // the already-registered error is expected.
        Activity error = App.register(again, "192", "168", "001", "10", "8080", "123", "456", "789");
        assertEquals(ErrorActivity.class, error.getClass());
        assertEquals("This building is already registered.", App.text(error, R.id.errorText));
        // The refused registration adds no site.
        assertEquals(1, RemoteCallActivity.getConfigStore().getSiteCount());
    }

    @Test
    public void unusableAnswersShowAnErrorAndLeaveTheFormUsable() throws Exception {
        RegisterActivity form = (RegisterActivity) App.toRegistration();
        // confirm submits without waiting for answers; onSuccess(null) then stands in for an
        // answer that cannot be used.
        App.confirm(form, "192", "168", "1", "10", "", "123", "456", "789");
        form.onSuccess(null);
        assertEquals("Registration failed.", App.text(form, R.id.successText));
        // After the failure the confirm button is enabled again and the disableTouch overlay is
        // hidden, so the user can try again.
        assertTrue(form.findViewById(R.id.confirmButton).isEnabled());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.disableTouch).getVisibility());
        // Takes the error screen from this failure, so the follow calls below see only the second
        // attempt's screens.
        App.follow();

        // The same address again leaves a new site waiting for its answers.
        form = (RegisterActivity) Robolectric.buildActivity(RegisterActivity.class).setup().get();
        App.register(form, "192", "168", "1", "10", "", "123", "456", "789");
        // This version answer has only api_common in its message, and the unreachable-server error
        // is expected for it.
        form.onSuccess(new JSONObject().put("msg_type", "get_version_resp").put("status", 0)
                .put("message", new JSONObject().put("api_common", "1.15")));
        assertEquals("Cannot reach the server.", App.text(App.follow(), R.id.errorText));
        // A certificate answer shaped like this gives the same error.
        form.onSuccess(new JSONObject().put("msg_type", "get_cert_resp").put("status", 0).put("version", 1)
                .put("message", new JSONObject().put("srv_url", "https://192.168.1.12").put("cert", "A")));
        assertEquals("Cannot reach the server.", App.text(App.follow(), R.id.errorText));
        // Each of the two answers launched one error screen and nothing else is waiting.
        assertEquals(null, App.follow());
        // One site exists after both attempts.
        assertEquals(1, RemoteCallActivity.getConfigStore().getSiteCount());
        // The start's sync chain reports such an answer too.
        RemoteCallActivity.getInstance().onSuccess(new JSONObject().put("msg_type", "get_version_resp")
                .put("status", 0).put("message", new JSONObject()));
        // The start screen's handler from getInstance() reports a version answer with an empty
        // message the same way.
        assertEquals("Cannot reach the server.", App.text(App.follow(), R.id.errorText));
    }

    @Test
    public void formRefusesOutOfRangeAddressAndPortAndStaysOffUntilComplete() {
        Activity registerScreen = App.toRegistration();
        View confirm = registerScreen.findViewById(R.id.confirmButton);
        App.type(registerScreen, R.id.serverAddress1, "300");
        // 300 is out of range, so the first part's text turns opaque red and a toast explains the
        // range.
        assertEquals(0xFFFF0000, ((EditText) registerScreen.findViewById(R.id.serverAddress1)).getCurrentTextColor());
        assertEquals("Each part of the address is a number from 0 to 255.", ShadowToast.getTextOfLatestToast());
        App.type(registerScreen, R.id.serverAddress1, "10");
        App.type(registerScreen, R.id.serverAddress2, "0");
        App.type(registerScreen, R.id.serverAddress3, "0");
        App.type(registerScreen, R.id.serverAddress4, "1");
        App.type(registerScreen, R.id.accessCode1, "123");
        App.type(registerScreen, R.id.accessCode2, "456");
        // Confirm stays disabled until the last access-code part is typed, and it enables even
        // though the port is still empty.
        assertFalse(confirm.isEnabled());
        App.type(registerScreen, R.id.accessCode3, "789");
        assertTrue(confirm.isEnabled());
        App.type(registerScreen, R.id.serverPort, "70000");
        // An out-of-range port disables confirm again although every other field is complete.
        assertEquals("The port is a number from 0 to 65535.", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void laterStartsGoToTheSiteTheSiteListOrRegistration() {
        // With one site a start opens its floor screen; after a second site at a different address
        // it opens the site list.
        App.registerSite();
        assertEquals(FloorListActivity.class, App.start().getClass());
        App.register(Robolectric.buildActivity(RegisterActivity.class).setup().get(),
                "192", "168", "1", "11", "", "123", "456", "789");
        assertEquals(MultiSiteActivity.class, App.start().getClass());
        SiteManager store = RemoteCallActivity.getConfigStore();
        // Deletes every site by id so the next start finds none and opens registration.
        for (Site site : store.getSites()) {
            store.deleteSite(site.getSiteId());
        }
        assertEquals(RegisterActivity.class, App.start().getClass());
    }
}
