/*
 * Checks how the app handles messages from the game server and the state of its connection: client
 * info, user updates, alerts, game invites, migration, reconnection, the keep-alive watchdog and a
 * certificate mismatch. Most tests sign in, make the server or a peer send something, then wait
 * for the resulting view, dialog, toast or reply. reconnectTo points the connector's port at a
 * local socket the test controls and closes the connection, so the test can then write raw bytes
 * to the app or stay silent.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.pelmelin.RstGameServerConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest extends StandInTest {

    private int authorizations() {
        int count = 0;
        // The received list is locked while it is counted, as other threads may add to it
        // meanwhile.
        synchronized (server.received) {
            for (JSONObject m : server.received) {
                if (m.optString("cmd").equals("authorization")) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Drops the app's connection and returns the one it makes again to this socket. */
    private Socket reconnectTo(ServerSocket socket) throws Exception {
        // Both timeouts limit the accept and later reads to 10 seconds, so a connector that never
        // comes back fails the test instead of hanging it.
        socket.setSoTimeout(10000);
        // The port is changed before closing, so that the reconnect made after the close goes to
        // this socket rather than to the server.
        connector().mPORT = socket.getLocalPort();
        connector().close();
        waitFor("the reconnection", () -> connector().isConnected());
        Socket accepted = socket.accept();
        accepted.setSoTimeout(10000);
        return accepted;
    }

    @Test
    public void clientInfoIsSentAndUserUpdateRefreshesTheCounters() throws Exception {
        MainActivity main = signedIn("Ilya");
        JSONObject client = sent("c");
        assertEquals("android", client.optString("pl"));
        assertEquals("loto.android", client.optString("n"));
        server.setCoins(connector().userID, 1234);
        server.sendUserUpdate(connector().userID);
        // Coins changed on the server reach the screen only through the user update, and they are
        // shown grouped as "1 234".
        waitFor("the new coin count", () -> ((TextView) main.findViewById(R.id.cntOfCoins)).getText().toString().equals("1 234"));

        // an update without a premium date still counts, and the unread flag's change is told
        boolean[] newMsg = {false};
        // The proxy listener sets the flag when any call it gets is onNewMsgChanged.
        connector().setGUIUserInfoChangeListener((com.pelmelin.UserInfoChangeListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{com.pelmelin.UserInfoChangeListener.class},
                (proxy, method, args) -> newMsg[0] |= method.getName().equals("onNewMsgChanged")));
        server.send(connector().userID, "user_update", new JSONObject().put("user", new JSONObject()
                .put("id", connector().userID).put("name", "Ilya").put("coins", 4321).put("new_msg", true)));
        waitFor("the update without a date", () -> newMsg[0]
                && ((TextView) main.findViewById(R.id.cntOfCoins)).getText().toString().equals("4 321"));

        // a read that ends inside a letter, after a whole message, keeps the letter's bytes
        try (ServerSocket cutting = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            Socket accepted = reconnectTo(cutting);
            String messages = "{\"cmd\":\"ping\"}\n{\"cmd\":\"user_update\",\"user\":{\"name\":\"Пока\"}}\n";
            byte[] bytes = messages.getBytes("UTF-8");
            // Cyrillic letters take two bytes in UTF-8, and the cut is the byte length up to "ока"
            // plus one, so the first write ends after the complete ping line, "П" and the first
            // byte of "о".
            int cut = messages.substring(0, messages.indexOf("ока")).getBytes("UTF-8").length + 1;
            accepted.getOutputStream().write(bytes, 0, cut);
            // The pause lets the first write arrive as its own read before the rest is sent.
            Thread.sleep(300);
            accepted.getOutputStream().write(bytes, cut, bytes.length - cut);
            waitFor("the cut update", () -> "Пока".equals(connector().userName));
        }
    }

    @Test
    public void alertShowsInTheUsersLanguage() throws Exception {
        signedIn("Kira");
        server.send(connector().userID, "alert", new JSONObject().put("text", new JSONObject().put("en", "Hello").put("ru", "Привет")));
        AlertDialog alert = awaitAlert("the alert");
        // The expected text follows the connector's user language: the Russian text for "ru" and
        // English otherwise.
        String expected = connector().userLn.equals("ru") ? "Привет" : "Hello";
        assertEquals(expected, shadowOf(alert).getMessage().toString());
    }

    @Test
    public void requestToGameConnectsThroughGameListToWaiting() throws Exception {
        MainActivity main = signedIn("Lev");
        try (Peer first = peer("Mila"); Peer host = peer("Nina")) {
            first.send("create_game", "bet", 100, "crazy", false, "fast", false);
            first.await("game_start_available");
            first.send("invite_to_game", "game_id", server.gameOf(first.id), "user_id", connector().userID);
            AlertDialog invite = awaitAlert("the invite dialog");
            assertEquals("Mila invites you to a game", shadowOf(invite).getTitle().toString());
            // The first invite is declined, and the main looper is run so the dialog's handling
            // finishes before the second invite arrives.
            invite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();

            host.send("create_game", "bet", 100, "crazy", false, "fast", false);
            host.await("game_start_available");
            long gameId = server.gameOf(host.id);
            host.send("invite_to_game", "game_id", gameId, "user_id", connector().userID);
            AlertDialog again = awaitAlert("the second invite dialog");
            // Android prepares a kept dialog on every show; Robolectric only when it creates it
            java.lang.reflect.Method prepare = android.app.Activity.class.getDeclaredMethod("onPrepareDialog", int.class, android.app.Dialog.class);
            prepare.setAccessible(true);
            // Without this call the reused dialog would still carry the first inviter's title.
            prepare.invoke(main, com.pelmelin.RstGameActivity.IDD_REGUEST_TO_GAME, again);
            assertEquals("Nina invites you to a game", shadowOf(again).getTitle().toString());
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Accepting opens the game list, which then starts the waiting room and joins the
            // invited game.
            GameList list = follow(main, GameList.class);
            waitFor("the waiting room", () -> shadowOf(list).peekNextStartedActivity() != null);
            assertEquals(Waiting.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            waitFor("the join", () -> server.gameOf(connector().userID) == gameId);
        }
    }

    @Test
    public void migrateIsAnsweredAndItsInfoShown() throws Exception {
        MainActivity main = signedIn("Nina");
        server.send(connector().userID, "migrate", new JSONObject());
        waitFor("the migrate info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The migrate reply carries a tokens array that holds just the current user token.
        assertEquals(new JSONArray().put(connector().userToken).toString(), sent("migrate_tokens").optJSONArray("tokens").toString());
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        String code = ((TextView) info.findViewById(R.id.code)).getText().toString();
        // The shown code must have six characters, and the copy button puts it on the clipboard
        // with a confirming toast.
        assertEquals(6, code.length());
        info.findViewById(R.id.copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.code_is_copied), ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.download_new_version).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/new-app", open.getDataString());
    }

    @Test
    public void droppedConnectionConnectsAndAuthorizesAgain() throws Exception {
        signedIn("Oleg");
        assertEquals(1, authorizations());
        server.disconnect(connector().userID);
        // A disconnect on the server side is followed by a second authorization on the new
        // connection.
        waitFor("the second authorization", () -> authorizations() == 2 && connector().isAuthorized());
    }

    @Test
    public void watchdogClosesASilentConnectionAndKeepsAnAnsweringOne() throws Exception {
        int seconds = RstGameServerConnector.SEND_ALIVE_SECONDS;
        // The interval is a static shared by all tests, so it is lowered here and restored in
        // finally.
        RstGameServerConnector.SEND_ALIVE_SECONDS = 1;
        try (ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            signedIn("Pavel");
            // With an answering server, six seconds of one-second keep-alives leave the first
            // connection open, with no second authorization.
            Thread.sleep(6000);
            assertTrue(connector().isConnected());
            assertEquals(1, authorizations());

            Socket accepted = reconnectTo(silent);
            long start = System.currentTimeMillis();
            java.io.InputStream in = accepted.getInputStream();
            // The silent socket never replies, so reading until end of stream measures how long
            // the watchdog takes to close the connection, which must be under 9 seconds.
            while (in.read() != -1) {
                // keep-alives and the client's messages until the watchdog closes
            }
            assertTrue(System.currentTimeMillis() - start < 9000);
        } finally {
            RstGameServerConnector.SEND_ALIVE_SECONDS = seconds;
        }
    }

    @Test
    public void certificateMismatchShowsItsToast() throws Exception {
        server.close();
        // The server is replaced by one built with other arguments and the app is pointed at it;
        // signing in must then show the certificate mismatch toast.
        server = new GameServer(0, true, 300);
        pointAt(server.getPort(), true);
        storedAccount("Rita");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the mismatch toast", () -> app.getString(R.string.certificate_mismatch).equals(ShadowToast.getTextOfLatestToast()));
    }
}
