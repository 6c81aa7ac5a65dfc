/*
 * Covers the friend list, friend search and the step into chat: peers send requests and messages,
 * the signed-in user answers through row buttons, and each test waits for a row to appear, change
 * its buttons or vanish. A row's state is read from which buttons it holds: an invitation has yes,
 * no and ignore, a friend has message and delete, and a sent request has cancel. The static
 * helpers take the test and activity as arguments and re-populate the list on every call, so
 * repeated waits see the current rows. The last test checks that the notification permission is
 * requested once and that a refusal is stored.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends StandInTest {

    /**
     * Rows exist as child views only after populateItems, so it runs on every call and the rows
     * match the adapter's current data.
     */
    static ListView rows(FriendList friends) {
        ListView list = friends.findViewById(R.id.listViewFriendList);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Matches the shown name exactly; null means no such row, and the waits use that to see a row
     * removed.
     */
    static View row(FriendList friends, String name) {
        ListView list = rows(friends);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.nameFriend)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static FriendList openFriends(StandInTest test, MainActivity main) {
        main.findViewById(R.id.showFriends).performClick();
        return test.follow(main, FriendList.class);
    }

    @Test
    public void invitationsAreAcceptedDeclinedAndIgnored() throws Exception {
        try (Peer yes = peer("Yes"); Peer no = peer("No"); Peer ignored = peer("Ignored")) {
            MainActivity main = signedIn("Popular");
            for (Peer p : new Peer[]{yes, no, ignored}) {
                p.send("friend_request", "id", connector().userID);
                // Each peer waits for its friend_list reply, so all three requests exist before
                // the list opens.
                p.await("friend_list");
            }
            FriendList friends = openFriends(this, main);
            waitFor("three invitations", () -> rows(friends).getChildCount() == 3);
            row(friends, "Yes").findViewById(R.id.btnYesFriend).performClick();
            // An accepted invitation becomes a friend row, known by its message button.
            waitFor("the new friend", () -> row(friends, "Yes") != null && row(friends, "Yes").findViewById(R.id.btnFriendMessage) != null);
            row(friends, "No").findViewById(R.id.btnNoFriend).performClick();
            waitFor("the decline", () -> row(friends, "No") == null);
            row(friends, "Ignored").findViewById(R.id.btnIgnoreFriend).performClick();
            waitFor("the ignore", () -> row(friends, "Ignored") == null);
            // Only the accepted friend is left; the declined and ignored rows are both gone.
            assertEquals(1, rows(friends).getChildCount());
            waitFor("the friends count", () -> connector().userFriends == 1);
        }
    }

    @Test
    public void searchSendsARequestThatCanBeCancelled() throws Exception {
        try (Peer target = peer("Margarita")) {
            MainActivity main = signedIn("Seeker");
            FriendList friends = openFriends(this, main);
            friends.findViewById(R.id.searchFriends).performClick();
            SearchFriends search = follow(friends, SearchFriends.class);
            ((EditText) search.findViewById(R.id.editTextSeach)).setText("garit");
            search.findViewById(R.id.startSearch).performClick();
            // The second click must not send a second users_find, as the count below checks.
            search.findViewById(R.id.startSearch).performClick();
            ListView found = search.findViewById(R.id.findFriendList);
            waitFor("the result", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
            int searches = 0;
            // Holds the lock on server.received while counting the users_find commands in it.
            synchronized (server.received) {
                for (org.json.JSONObject m : server.received) {
                    searches += m.optString("cmd").equals("users_find") ? 1 : 0;
                }
            }
            assertEquals(1, searches);
            shadowOf(found).populateItems();
            assertEquals("Margarita", ((TextView) found.getChildAt(0).findViewById(R.id.seachNameF)).getText().toString());
            // a search with other text empties the shown results until its answer comes
            ((EditText) search.findViewById(R.id.editTextSeach)).setText("Marg");
            search.findViewById(R.id.startSearch).performClick();
            // the hidden keyboard moves the list, which lays out its rows again
            found.layout(found.getLeft(), found.getTop() + 50, found.getRight(), found.getBottom() + 50);
            // The wait ends only when the new search's answer has refilled the list with one
            // result.
            waitFor("the second result", () -> found.getAdapter().getCount() == 1);
            shadowOf(found).populateItems();
            found.getChildAt(0).findViewById(R.id.btnAddF).performClick();
            // Adding a found user closes the search at once.
            assertTrue(search.isFinishing());
            target.await("friend_list");

            waitFor("the request row", () -> row(friends, "Margarita") != null);
            row(friends, "Margarita").findViewById(R.id.btnCanselRequest).performClick();
            waitFor("the cancel", () -> row(friends, "Margarita") == null);
        }
    }

    @Test
    public void friendIsDeletedAfterAskingAndMessageOpensChat() throws Exception {
        try (Peer pal = peer("Pal")) {
            MainActivity main = signedIn("Host");
            pal.send("friend_request", "id", connector().userID);
            pal.await("friend_list");
            FriendList friends = openFriends(this, main);
            waitFor("the invitation", () -> row(friends, "Pal") != null);
            row(friends, "Pal").findViewById(R.id.btnYesFriend).performClick();
            waitFor("the friend", () -> row(friends, "Pal") != null && row(friends, "Pal").findViewById(R.id.btnFriendDelete) != null);

            row(friends, "Pal").findViewById(R.id.btnFriendMessage).performClick();
            // Message opens Chat with the friend's id in the "toId" extra.
            Intent chat = shadowOf(friends).getNextStartedActivity();
            assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
            assertEquals(pal.id, chat.getIntExtra("toId", 0));

            row(friends, "Pal").findViewById(R.id.btnFriendDelete).performClick();
            awaitAlert("the delete question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the confirm click's posted work run before waiting for the row to go.
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("the delete", () -> row(friends, "Pal") == null);
        }
    }

    @Test
    public void friendWithUnreadMessagesGetsTheNewMessageRow() throws Exception {
        try (Peer pal = peer("Writer")) {
            MainActivity main = signedIn("Reader");
            pal.send("friend_request", "id", connector().userID);
            pal.await("friend_list");
            // The friendship is accepted through the connector so the peer's message counts as a
            // friend's.
            connector().sendCommand("friend_accept", new org.json.JSONObject().put("id", pal.id));
            pal.await("user_update");
            pal.send("send_user_msg", "to", connector().userID, "msg", "hi");
            waitFor("the unread mark", () -> connector().isNewMsg);
            FriendList friends = openFriends(this, main);
            // The chat's picture price has to arrive too, since Chat shows it.
            waitFor("the row and the picture price", () -> row(friends, "Writer") != null && connector().sendImgPrice != 0);
            assertEquals(R.drawable.friends_main_new_msg,
                    shadowOf(row(friends, "Writer").findViewById(R.id.btnFriendMessage).getBackground()).getCreatedFromResId());
            row(friends, "Writer").findViewById(R.id.btnFriendMessage).performClick();
            // External storage is marked as mounted before Chat is created.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            Chat chat = follow(friends, Chat.class);
            assertEquals(String.valueOf(standin.GameServer.IMG_MSG_PRICE), ((TextView) chat.findViewById(R.id.sendImgPrice)).getText().toString());
        }
    }

    @Test
    public void notificationPermissionIsAskedOnceAndARefusalRemembered() throws Exception {
        signedIn("Asked");
        FriendList first = Robolectric.buildActivity(FriendList.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is answered with request code 301 and PERMISSION_DENIED.
        first.onRequestPermissionsResult(301, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal is stored as NOTIFICATION_ASKED in the "RSTGAME" preferences.
        assertTrue(app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getBoolean("NOTIFICATION_ASKED", false));
        FriendList second = Robolectric.buildActivity(FriendList.class).setup().get();
        // A second FriendList reads that flag and requests nothing.
        assertNull(shadowOf(second).getLastRequestedPermission());
    }
}
