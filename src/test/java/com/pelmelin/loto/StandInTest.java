package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelmelin.RstGameApp;
import com.pelmelin.RstGameServerConnector;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Starts each test with the game server stand-in on a free loopback port, the app pointed at it
 * through the stored server, and a fresh connector.
 */
public abstract class StandInTest {
    protected GameServer server;
    protected RstGameApp app;

    @Before
    public void startStandIn() throws Exception {
        server = new GameServer(0, false, 300);
        app = (RstGameApp) RuntimeEnvironment.getApplication();
        pointAt(server.getPort(), false);
        freshConnector();
    }

    @After
    public void stopStandIn() throws Exception {
        if (app.getConnector() != null) {
            app.getConnector().close();
        }
        server.close();
    }

    protected void pointAt(int port, boolean tls) {
        app.getSharedPreferences("RSTGAME-LOTO-SERVERS", Context.MODE_PRIVATE).edit()
                .putString("lastHost", "127.0.0.1").putInt("lastPort", port)
                .putInt("lastTlsPort", port).putBoolean("lastTls", tls).commit();
    }

    /** Drops the connector a previous test left in the static field; the app makes a new one. */
    protected void freshConnector() throws Exception {
        Field field = RstGameServerConnector.class.getDeclaredField("defaultConnector");
        field.setAccessible(true);
        RstGameServerConnector old = (RstGameServerConnector) field.get(null);
        if (old != null) {
            old.close();
        }
        field.set(null, null);
        app.onCreate();
    }

    protected RstGameServerConnector connector() {
        return app.getConnector();
    }

    /** A registered account whose token the app has stored, as after an earlier run. */
    protected String storedAccount(String name) throws Exception {
        String token = server.register("google-" + name, name);
        app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("name", name).commit();
        freshConnector();
        return token;
    }

    /** Runs the main looper, with its delayed tasks, until the condition holds (at most 15 s). */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The returning start: MainActivity connects and authorizes with the stored token. */
    protected MainActivity signedIn(String name) throws Exception {
        storedAccount(name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("authorization", () -> connector().isAuthorized() && connector().userID != 0);
        // the replies' listeners run on the main looper: let them finish before the test goes on
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the screen of this class that the activity started, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            fail(screen.getSimpleName() + " was not started");
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The newest shown alert dialog with a title or a message (the connecting dialog has neither), or null. */
    protected static android.app.AlertDialog shownAlert() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof android.app.AlertDialog && shown.get(i).isShowing()) {
                android.app.AlertDialog dialog = (android.app.AlertDialog) shown.get(i);
                if (shadowOf(dialog).getTitle().length() > 0
                        || (shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    protected android.app.AlertDialog awaitAlert(String what) throws InterruptedException {
        waitFor(what, () -> shownAlert() != null);
        return shownAlert();
    }

    /** Waits for the screen to start the sign-in service, and returns the intent it started. */
    protected Intent awaitSignIn(Activity screen) throws InterruptedException {
        waitFor("the sign-in screen", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
            return next != null && com.google.android.gms.auth.api.signin.GoogleSignInClient.ACTION_SIGN_IN.equals(next.intent.getAction());
        });
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** A second client speaking the protocol with the stand-in, signed in with a token. */
    protected static final class Peer implements AutoCloseable {
        private final java.net.Socket socket;
        private final java.io.BufferedReader in;
        final long id;

        Peer(GameServer server, String token) throws Exception {
            socket = new java.net.Socket("127.0.0.1", server.getPort());
            socket.setSoTimeout(10000);
            in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
            id = server.userId(token);
            send("authorization", "token", token);
            await("authorized");
        }

        void send(String cmd, Object... pairs) throws Exception {
            org.json.JSONObject message = new org.json.JSONObject().put("cmd", cmd);
            for (int i = 0; i < pairs.length; i += 2) {
                message.put((String) pairs[i], pairs[i + 1]);
            }
            socket.getOutputStream().write((message + "\n").getBytes("UTF-8"));
        }

        org.json.JSONObject await(String cmd) throws Exception {
            while (true) {
                String line = in.readLine();
                if (line != null && !line.isEmpty() && new org.json.JSONObject(line).optString("cmd").equals(cmd)) {
                    return new org.json.JSONObject(line);
                }
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    protected Peer peer(String name) throws Exception {
        return new Peer(server, server.register("google-" + name, name));
    }

    /** Waits for the app to send this command and returns the last one. */
    protected org.json.JSONObject awaitSent(String cmd) throws InterruptedException {
        waitFor(cmd, () -> sent(cmd) != null);
        return sent(cmd);
    }

    /** The last message of this command the app sent to the stand-in, or null. */
    protected org.json.JSONObject sent(String cmd) {
        synchronized (server.received) {
            for (int i = server.received.size() - 1; i >= 0; i--) {
                if (server.received.get(i).optString("cmd").equals(cmd)) {
                    return server.received.get(i);
                }
            }
        }
        return null;
    }
}
