/*
 * Covers push notifications and the coin present screen. A peer connection triggers a push on the
 * server, deliverPush feeds the single kept push to the app's messaging service and returns the
 * intent behind the posted notification, and openNotification starts the main activity with that
 * intent to check which screen follows. The present tests open Present for a friend's peer, then
 * check the slider and text field against each other, the present and present_confirm messages,
 * and the dialogs shown for errors.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PushAndPresentTest extends StandInTest {

    /** Hands the stand-in's only kept push to the push service, as the push service does. */
    private Intent deliverPush() throws Exception {
        List<GameServer.Push> pushes = server.takePushes();
        // Exactly one push must be kept, so the test fails if its action sent none or several.
        assertEquals(1, pushes.size());
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(pushes.get(0).data));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push that posts no notification, such as the present's pin push, makes this return
        // null instead of an intent.
        if (shadowOf(notifications).getAllNotifications().isEmpty()) {
            return null;
        }
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's content PendingIntent records the intent it wraps, which is what
        // opening the notification would start.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    /** The user opens the notification: MainActivity starts with its extras and signs in. */
    private MainActivity openNotification(Intent intent) throws Exception {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Signing in and routing by the extras happen asynchronously, so the helper waits until
        // the activity has started its next screen.
        waitFor("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    @Test
    public void messagePushOpensTheChat() throws Exception {
        String token = storedAccount("Away");
        try (Peer pal = peer("Pal")) {
            pal.send("send_user_msg", "to", server.userId(token), "msg", "are you there?");
            pal.await("user_msg");
            Intent open = deliverPush();
            // The activity extra names the screen to reach: FriendList here, which then opens the
            // chat with the sender's id and with the flag marking it as opened from a push.
            assertEquals("FriendList", open.getStringExtra("activity"));
            FriendList friends = follow(openNotification(open), FriendList.class);
            Intent chat = shadowOf(friends).getNextStartedActivity();
            assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
            assertEquals(pal.id, chat.getIntExtra("toId", 0));
            assertTrue(chat.getBooleanExtra("fromGCM", false));
        }
    }

    @Test
    public void invitePushJoinsTheGame() throws Exception {
        String token = storedAccount("Invited");
        try (Peer host = peer("Host")) {
            host.send("create_game", "bet", 100, "crazy", false, "fast", false, "password", "4321");
            host.await("game_start_available");
            host.send("invite_to_game", "game_id", server.gameOf(host.id), "user_id", server.userId(token));
            // This waits until the server has seen the invite command; a short pause follows
            // before the push is taken, since deliverPush fails unless exactly one is waiting.
            waitFor("the push", () -> sent("invite_to_game") != null);
            Thread.sleep(100);
            Intent open = deliverPush();
            assertEquals("GameList", open.getStringExtra("activity"));
            GameList list = follow(openNotification(open), GameList.class);
            assertEquals(Waiting.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            // Accepting the invite ends with the app's user in the host's game on the server.
            waitFor("the join", () -> server.gameOf(connector().userID) == server.gameOf(host.id));
        }
    }

    @Test
    public void friendRequestPushOpensTheFriendList() throws Exception {
        String token = storedAccount("Wanted");
        try (Peer fan = peer("Fan")) {
            fan.send("friend_request", "id", server.userId(token));
            fan.await("friend_list");
            Intent open = deliverPush();
            assertEquals("FriendListInvite", open.getStringExtra("activity"));
            follow(openNotification(open), FriendList.class);
        }
    }

    @Test
    public void newTokenIsStoredAndSentWithAuthorization() throws Exception {
        storedAccount("Device");
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        // A push without a type must post nothing, while the new token is both stored and sent in
        // the next authorization's device_token field.
        service.onNewToken("device-token-2");
        service.onMessageReceived(new RemoteMessage(java.util.Map.of("alert", "a push without a type")));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals("device-token-2", app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getString("deviceToken", null));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("device-token-2", awaitSent("authorization").optString("device_token"));
    }

    private Present presentTo(Peer friend) throws Exception {
        signedIn("Giver");
        Intent open = new Intent(app, Present.class).putExtra("id", friend.id).putExtra("name", "Friend").putExtra("avatar", "null");
        return Robolectric.buildActivity(Present.class, open).setup().get();
    }

    @Test
    public void sliderAndFieldFollowEachOtherWithinTheirRange() throws Exception {
        try (Peer friend = peer("Friend")) {
            Present present = presentTo(friend);
            SeekBar slider = present.findViewById(R.id.seekBarPresentCoins);
            EditText field = present.findViewById(R.id.editTextCoins);
            // The field starts at 20, and the asserted pairs fix the mapping in both directions:
            // slider progress 30000 shows 1000, and field value 100 moves the slider to 20001.
            assertEquals("20", field.getText().toString());
            slider.setProgress(30000);
            assertEquals("1000", field.getText().toString());
            field.setText("100");
            assertEquals(20001, slider.getProgress());
            // Out-of-range entries, 10001 above and 0 below, are rejected and the field returns to
            // its last accepted value of 100, while clearing it sets 1.
            field.getText().replace(0, field.length(), "10001");
            assertEquals("100", field.getText().toString());
            field.getText().replace(0, field.length(), "0");
            assertEquals("100", field.getText().toString());
            field.getText().delete(0, field.length());
            assertEquals("1", field.getText().toString());
        }
    }

    @Test
    public void presentIsConfirmedThroughThePinPush() throws Exception {
        try (Peer friend = peer("Friend")) {
            Present present = presentTo(friend);
            ((EditText) present.findViewById(R.id.editTextCoins)).setText("30");
            present.findViewById(R.id.buttonPresentSend).performClick();
            // The present command carries the typed amount, the friend's id and a verify_code.
            JSONObject sent = awaitSent("present");
            assertEquals(30, sent.optInt("amount"));
            assertEquals(friend.id, sent.optLong("id"));
            waitFor("the pin push", () -> server.pushCount() > 0);
            // The pin push posts no notification; after it is received, the app answers with
            // present_confirm repeating the same verify_code.
            assertEquals(null, deliverPush());
            assertEquals(sent.optString("verify_code"), awaitSent("present_confirm").optString("verify_code"));
            AlertDialog done = awaitAlert("the sent dialog");
            assertEquals(present.getString(R.string.gift_send), shadowOf(done).getTitle().toString());
            // Both accounts start with 100 coins, so moving 30 leaves the giver 70 and the friend
            // 130.
            assertEquals(70, server.coins(connector().userID));
            assertEquals(130, server.coins(friend.id));
        }
    }

    @Test
    public void presentWithoutCoinsOrAnswerShowsItsDialogs() throws Exception {
        try (Peer friend = peer("Friend")) {
            Present present = presentTo(friend);
            // An error sent before any present still shows a dialog, which is dismissed so the
            // next one can be awaited.
            server.send(connector().userID, "error", new JSONObject().put("code", "no_coins"));
            awaitAlert("the error before any send").dismiss();
            server.setCoins(connector().userID, 10);
            present.findViewById(R.id.buttonPresentSend).performClick();
            // With 10 coins the default amount of 20 is too much, so the no-coins message appears.
            AlertDialog noCoins = awaitAlert("the no-coins dialog");
            assertEquals(present.getString(R.string.present_error_no_coins), shadowOf(noCoins).getMessage().toString());
            noCoins.dismiss();

            server.setCoins(connector().userID, 100);
            present.findViewById(R.id.buttonPresentSend).performClick();
            // the pin push is never handed to the app
            waitFor("the send-error dialog", () -> {
                // Other dialogs may be the latest for a while, so the wait ends only when the
                // latest is a showing alert with the send-error message.
                android.app.Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof AlertDialog && latest.isShowing() && shadowOf((AlertDialog) latest).getMessage() != null
                        && present.getString(R.string.sending_error_but_try_again).equals(shadowOf((AlertDialog) latest).getMessage().toString());
            });
        }
    }
}
