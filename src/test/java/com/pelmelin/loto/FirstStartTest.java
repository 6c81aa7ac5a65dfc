/*
 * Runs the first start with no stored token: MainActivity finishes and hands over to Settings,
 * which starts a sign-in whose result the test hands back by hand, with or without an id_token.
 * The tests then check the auth and register commands that were sent, the registration form, the
 * connection and the screen that follows. One test calls TDownloadConfig's onPostExecute through
 * reflection with text that is not JSON and checks that the connector still connects.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends StandInTest {

    private Settings firstRunUntilSignIn() throws Exception {
        // Only create() runs, and that is already enough for MainActivity to finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        return follow(main, Settings.class);
    }

    /**
     * The sign-in result is handed back only after command "c" has been sent; a null token gives
     * RESULT_OK with an empty intent.
     */
    private void signInAs(Settings settings, String idToken) throws Exception {
        Intent signIn = awaitSignIn(settings);
        awaitSent("c");
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK,
                idToken == null ? new Intent() : new Intent().putExtra("id_token", idToken));
    }

    @Test
    public void withoutTokenMainHandsOverToSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void configThatDoesNotParseFallsBackToTheStoredServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(connector().isConnected());
        com.pelmelin.TDownloadConfig config = new com.pelmelin.TDownloadConfig(connector(), main);
        // getDeclaredMethod with setAccessible lets the test call onPostExecute directly, without
        // running the download.
        java.lang.reflect.Method result = com.pelmelin.TDownloadConfig.class.getDeclaredMethod("onPostExecute", String.class);
        result.setAccessible(true);
        result.invoke(config, "{not json");
        // the main looper stays still, so the download's own answer doesn't run
        long end = System.currentTimeMillis() + 5000;
        // Polls the real clock for up to 5000 ms in 20 ms sleeps instead of driving the looper.
        while (!connector().isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(connector().isConnected());
    }

    @Test
    public void newGoogleAccountRegistersAndReachesTheMenu() throws Exception {
        Settings settings = firstRunUntilSignIn();
        signInAs(settings, "google-new");
        waitFor("loto_google_auth", () -> sent("loto_google_auth") != null);
        assertEquals("google-new", sent("loto_google_auth").optString("id_token"));
        // The registration form counts as reached once the latest dialog stops showing and the
        // continue button is visible.
        waitFor("the registration form", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, settings.cont.getVisibility());

        settings.cont.performClick();
        // Continuing with an empty name only shows a toast and sends no loto_google_register.
        assertEquals(settings.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(null, sent("loto_google_register"));

        settings.inputName.setText("Anna");
        settings.cont.performClick();
        waitFor("the main menu", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals("Anna", sent("loto_google_register").optString("name"));
        MainActivity main = follow(settings, MainActivity.class);
        waitFor("the counters", () -> ((TextView) main.findViewById(R.id.cntOfCoins)).getText().toString().equals(String.valueOf(standin.GameServer.START_COINS)));
        // A new account's points are shown grouped with a space, as "1 000".
        assertEquals("1 000", ((TextView) main.findViewById(R.id.cntOfPoints)).getText().toString());
    }

    @Test
    public void cancelledSignInClosesTheConnectionAndTheScreen() throws Exception {
        Settings settings = firstRunUntilSignIn();
        signInAs(settings, null);
        // A sign-in without a token must close the connection and finish Settings.
        waitFor("the connection to close", () -> !connector().isConnected());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void googleAccountWithAnAccountSignsIntoIt() throws Exception {
        // Registers the Google id beforehand, so signing in with it must yield this very token and
        // the name Boris.
        String token = server.register("google-old", "Boris");
        Settings settings = firstRunUntilSignIn();
        signInAs(settings, "google-old");
        waitFor("the main menu", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(token, connector().userToken);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Boris", connector().userName);
    }
}
