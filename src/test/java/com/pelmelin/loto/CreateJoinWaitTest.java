/*
 * Drives the game list, password entry and waiting room screens under Robolectric against an
 * in-test server and peer connections, checking both the commands each button sends and what each
 * screen then shows. The helpers find a bet button by its tag or a join button by the creator's
 * position among the shown games, create a game and follow the Waiting screen it starts, and feed
 * digits through an EnterPassword activity built from the intent the screen asked for. Peers are
 * opened in try-with-resources so each is closed when its test ends. Some tests chain several
 * joins on one GameList, so each later step needs the earlier Waiting screen to have finished.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateJoinWaitTest extends StandInTest {

    /**
     * Compares each row's tag with equals against the boxed Long, so only a Long tag of the same
     * value matches: bet 5000 matches a tag of Long 5000 but not Integer 5000. Throws
     * AssertionError when no row carries the bet.
     */
    private View betButton(GameList list, long bet) {
        LinearLayout bets = list.findViewById(R.id.bets_container);
        for (int i = 0; i < bets.getChildCount(); i++) {
            View button = bets.getChildAt(i).findViewById(R.id.createBtnList);
            if (button.getTag().equals(bet)) {
                return button;
            }
        }
        throw new AssertionError("no bet " + bet);
    }

    /**
     * Waits until the creator is listed, then takes the games_container child at the creator's
     * index in shownCreators, so that list must be in the same order as the rows.
     */
    private View joinButton(GameList list, String creator) throws InterruptedException {
        waitFor("the game of " + creator, () -> GameListTest.shownCreators(list).contains(creator));
        LinearLayout games = list.findViewById(R.id.games_container);
        return games.getChildAt(GameListTest.shownCreators(list).indexOf(creator)).findViewById(R.id.joinBtn);
    }

    private Waiting create(GameList list, long bet) throws InterruptedException {
        return create(this, list, bet);
    }

    /**
     * Unlike betButton, this clicks every button whose tag matches and raises nothing itself when
     * none does. It then follows the started Waiting screen and waits for exactly one row, the
     * creator's own. It is static and takes the test so that other test classes can create games
     * too.
     */
    static Waiting create(StandInTest test, GameList list, long bet) throws InterruptedException {
        LinearLayout bets = list.findViewById(R.id.bets_container);
        for (int i = 0; i < bets.getChildCount(); i++) {
            View button = bets.getChildAt(i).findViewById(R.id.createBtnList);
            if (button.getTag().equals(bet)) {
                button.performClick();
            }
        }
        Waiting waiting = test.follow(list, Waiting.class);
        test.waitFor("the creator's row", () -> ((LinearLayout) waiting.findViewById(R.id.waitersContainer)).getChildCount() == 1);
        return waiting;
    }

    /** Types digits on EnterPassword (started for a result by the screen) and hands the result back. */
    private void enterPassword(Activity screen, String keys) {
        // Takes the intent the screen started for a result, so EnterPassword is built with the
        // same extras the app gave it.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EnterPassword.class.getName(), asked.getComponent().getClassName());
        EnterPassword enter = Robolectric.buildActivity(EnterPassword.class, asked).setup().get();
        for (char key : keys.toCharArray()) {
            // Each digit key is found by a tag equal to that character as a string, e.g. '2' looks
            // up tag "2".
            enter.getWindow().getDecorView().findViewWithTag(String.valueOf(key)).performClick();
        }
        // Hands EnterPassword's result code and intent back to the screen as though the password
        // screen had returned on its own.
        shadowOf(screen).receiveResult(asked, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows the Waiting screen the failed join opened, waits for it to finish, and then expects
     * the latest toast to be the given string resource.
     */
    private void expectErrorClosesWaiting(GameList list, int toast) throws InterruptedException {
        Waiting waiting = follow(list, Waiting.class);
        waitFor("the error", waiting::isFinishing);
        assertEquals(waiting.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void betButtonCreatesTheGameAndOpensTheWaitingRoom() throws Exception {
        GameList list = GameListTest.openGameList(this, signedIn("Creator"));
        // The fast option is chosen before the bet, so create_game must carry fast true, and no
        // password since none was entered.
        list.findViewById(R.id.createFast).performClick();
        Waiting waiting = create(list, 500);
        JSONObject created = sent("create_game");
        assertEquals(500, created.optLong("bet"));
        assertTrue(created.optBoolean("fast"));
        assertTrue(!created.has("password"));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.fastMarkerWaiting).getVisibility());
        // The start button is waited for rather than asserted, because it only shows once the
        // creator's row has been handled.
        waitFor("the start button", () -> waiting.findViewById(R.id.startGameWaiting).getVisibility() == View.VISIBLE);
    }

    @Test
    public void privateGameAsksFourDigitsShowsThemAndCanBeMadePublic() throws Exception {
        GameList list = GameListTest.openGameList(this, signedIn("Secret"));
        list.findViewById(R.id.createPrivate).performClick();
        // Choosing a private game first asks for the password; the digits are typed before any bet
        // is clicked.
        enterPassword(list, "2468");
        assertEquals(String.format(list.getString(R.string.your_password_is), "2468"),
                ((TextView) list.findViewById(R.id.textPsw)).getText().toString());
        Waiting waiting = create(list, 100);
        assertEquals("2468", sent("create_game").optString("password"));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.privateMarkerWaiting).getVisibility());
        // Removing the password hides the private marker with INVISIBLE, not GONE.
        waiting.findViewById(R.id.removePasswordWaiting).performClick();
        waitFor("the game to go public", () -> waiting.findViewById(R.id.privateMarkerWaiting).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void passwordKeysDeleteAndConfirm() {
        // Built without an intent, so only the key pad itself is exercised.
        EnterPassword enter = Robolectric.buildActivity(EnterPassword.class).setup().get();
        View root = enter.getWindow().getDecorView();
        // OK with no digits typed leaves the screen open.
        enter.findViewById(R.id.btnOK).performClick();
        assertTrue(!enter.isFinishing());
        root.findViewWithTag("1").performClick();
        root.findViewWithTag("2").performClick();
        root.findViewWithTag("3").performClick();
        // Delete clears the last digit, so the third slot d3 ends empty and "12" is what OK
        // returns in the "pwd" extra.
        enter.findViewById(R.id.btnDel).performClick();
        assertEquals("", ((TextView) enter.findViewById(R.id.d3)).getText().toString());
        enter.findViewById(R.id.btnOK).performClick();
        assertTrue(enter.isFinishing());
        assertEquals("12", shadowOf(enter).getResultIntent().getStringExtra("pwd"));
    }

    @Test
    public void betAbovePointsOffersToBuyPoints() throws Exception {
        GameList list = GameListTest.openGameList(this, signedIn("Poor"));
        // A bet of 5000 is above the points a new account holds, so an offer appears instead of a
        // game.
        betButton(list, 5000).performClick();
        confirm(awaitAlert("the offer"));
        assertEquals(AddPoints.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Confirming the offer opens AddPoints, and create_game must never have been sent.
        assertEquals(null, sent("create_game"));
    }

    @Test
    public void joinOpensTheWaitingRoomWithBothPlayers() throws Exception {
        try (Peer host = peer("Host")) {
            // The host's game has bet 100 and is neither crazy nor fast, so joining it asks
            // nothing.
            host.send("create_game", "bet", 100, "crazy", false, "fast", false);
            GameList list = GameListTest.openGameList(this, signedIn("Guest"));
            joinButton(list, "Host").performClick();
            Waiting waiting = follow(list, Waiting.class);
            waitFor("both players", () -> ((LinearLayout) waiting.findViewById(R.id.waitersContainer)).getChildCount() == 2);
            // Both connections must end up in one game on the server, not merely both be shown in
            // the room.
            assertEquals(server.gameOf(host.id), server.gameOf(connector().userID));
        }
    }

    @Test
    public void crazyTableAsksFirstAndPrivateAsksThePassword() throws Exception {
        try (Peer crazy = peer("Crazy"); Peer locked = peer("Locked")) {
            crazy.send("create_game", "bet", 100, "crazy", true, "fast", false);
            locked.send("create_game", "bet", 100, "crazy", false, "fast", false, "password", "1111");
            GameList list = GameListTest.openGameList(this, signedIn("Joiner"));
            joinButton(list, "Crazy").performClick();
            AlertDialog question = awaitAlert("the crazy question");
            // The crazy table states its cost as a Long, 10, formatted into question_crazy_cost.
            assertEquals(String.format(list.getString(R.string.question_crazy_cost), 10L), shadowOf(question).getMessage().toString());
            confirm(question);
            waitFor("the crazy join", () -> server.gameOf(connector().userID) == server.gameOf(crazy.id));

            // The private filter is switched on before the Locked game's join button is looked up.
            list.findViewById(R.id.filterPrivate).performClick();
            joinButton(list, "Locked").performClick();
            enterPassword(list, "1111");
            waitFor("the private join", () -> server.gameOf(connector().userID) == server.gameOf(locked.id));
            // The password typed on EnterPassword is sent along with join_game.
            assertEquals("1111", sent("join_game").optString("password"));
        }
    }

    @Test
    public void joinErrorsShowTheirToastsAndCloseTheWaitingRoom() throws Exception {
        try (Peer locked = peer("Locked"); Peer runner = peer("Runner"); Peer crazy = peer("Crazy")) {
            locked.send("create_game", "bet", 100, "crazy", false, "fast", false, "password", "1111");
            runner.send("create_game", "bet", 100, "crazy", false, "fast", false);
            crazy.send("create_game", "bet", 100, "crazy", true, "fast", false);
            GameList list = GameListTest.openGameList(this, signedIn("Unlucky"));

            // The join button is fetched while the Runner's game is still open; clicking it only
            // after the game has started makes the server refuse the join.
            View join = joinButton(list, "Runner");
            runner.await("game_start_available");
            runner.send("start_game");
            runner.await("cards");
            join.performClick();
            expectErrorClosesWaiting(list, R.string.error_add_player_to_running_game);

            // With zero coins, confirming the crazy table's cost fails with error_no_coins.
            server.setCoins(connector().userID, 0);
            joinButton(list, "Crazy").performClick();
            confirm(awaitAlert("the crazy question"));
            expectErrorClosesWaiting(list, R.string.error_no_coins);

            list.findViewById(R.id.filterPrivate).performClick();
            joinButton(list, "Locked").performClick();
            // Locked was created with password 1111, so typing 2222 gives
            // error_wrong_game_password.
            enterPassword(list, "2222");
            expectErrorClosesWaiting(list, R.string.error_wrong_game_password);
        }
    }

    @Test
    public void waitingRoomShowsPlayersPremiumEmotionsAndStarts() throws Exception {
        try (Peer rich = peer("Rich")) {
            // Rich buys premium and waits for its user_update, so the premium state is in place
            // before the room lists Rich.
            rich.send("buy_prem", "id", "prem_7");
            rich.await("user_update");
            GameList list = GameListTest.openGameList(this, signedIn("Starter"));
            list.findViewById(R.id.createCrazy).performClick();
            Waiting waiting = create(list, 100);
            // Rich joins by the game id the server holds for the signed-in user.
            rich.send("join_game", "id", server.gameOf(connector().userID));
            LinearLayout rows = waiting.findViewById(R.id.waitersContainer);
            waitFor("the second player", () -> rows.getChildCount() == 2);
            assertEquals("Rich", ((TextView) rows.getChildAt(1).findViewById(R.id.waiterName)).getText().toString());
            assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.premMarkerWaiterItem).getVisibility());
            // Row 0 is the creator, who is not premium, and row 1 is Rich.
            assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.premMarkerWaiterItem).getVisibility());
            assertEquals(View.VISIBLE, waiting.findViewById(R.id.premRowWaiting).getVisibility());
            // With a premium player in the room, the premium row shows the bonus text "+50%".
            assertEquals("+50%", ((TextView) waiting.findViewById(R.id.percentOfPrem)).getText().toString());
            // a player whose date doesn't parse, listed after the premium one, is not premium
            org.json.JSONArray players = new org.json.JSONArray(connector().playersStatusCache.toString()).put(new JSONObject()
                    .put("id", 999).put("name", "Odd").put("avatar", "null").put("score", 0).put("dtp", "soon"));
            server.send(connector().userID, "players_status", new JSONObject().put("players", players));
            waitFor("the third player", () -> rows.getChildCount() == 3);
            assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.premMarkerWaiterItem).getVisibility());

            rich.send("emotion_send", "emotion_id", "smile");
            ImageView face = rows.getChildAt(1).findViewById(R.id.imageViewWaiterEmotion);
            waitFor("the emotion", () -> face.getDrawable() != null);
            // The "smile" emotion must show the open_em drawable on Rich's row.
            assertEquals(R.drawable.open_em, shadowOf(face.getDrawable()).getCreatedFromResId());

            waiting.findViewById(R.id.startGameWaiting).performClick();
            waitFor("the game", waiting::isFinishing);
            assertEquals(Game.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
            // Starting a crazy game charges CRAZY_COST, so the coins settle at START_COINS minus
            // that cost.
            waitFor("the crazy game's cost", () -> connector().userCoins == standin.GameServer.START_COINS - standin.GameServer.CRAZY_COST);
        }
    }

    @Test
    public void inviteOverlayInvitesAFriend() throws Exception {
        try (Peer friend = peer("Friend")) {
            GameList list = GameListTest.openGameList(this, signedIn("Inviter"));
            friend.send("friend_request", "id", connector().userID);
            waitFor("the request", () -> connector().friendsCache != null || sent("get_friend_list") == null);
            // The friendship is accepted straight through the connector rather than through a
            // screen.
            connector().sendCommand("friend_accept", new JSONObject().put("id", friend.id));
            friend.await("user_update");
            connector().friendsCache = null;
            Waiting waiting = create(list, 100);
            waiting.findViewById(R.id.btnInviteFriendToGame).performClick();
            assertEquals(View.VISIBLE, waiting.findViewById(R.id.rLInviteFriend).getVisibility());
            ListView friends = waiting.findViewById(R.id.lvInviteFriend);
            waitFor("the friend list", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
            // Makes the ListView create its row views so getChildAt returns them.
            shadowOf(friends).populateItems();
            // a reused row that showed another friend's picture is cleared for a friend without one
            ImageView picture = friends.getChildAt(0).findViewById(R.id.inviteFriendToGameAvatar);
            picture.setImageDrawable(new android.graphics.drawable.ColorDrawable(0xff336699));
            // Binds position 0 again, passing the same row back as the reused view.
            friends.getAdapter().getView(0, friends.getChildAt(0), friends);
            assertEquals(null, picture.getDrawable());
            friends.getChildAt(0).findViewById(R.id.inviteFriendToGameButton).performClick();
            JSONObject request = friend.await("request_to_game");
            // The friend's invitation must name the game the inviter is in.
            assertEquals(server.gameOf(connector().userID), request.optLong("game_id"));
            waiting.findViewById(R.id.closeInviteFriend).performClick();
            assertEquals(View.INVISIBLE, waiting.findViewById(R.id.rLInviteFriend).getVisibility());
        }
    }

    @Test
    public void screenChangeClosesTheRoomAndBackLeavesTheGame() throws Exception {
        GameList list = GameListTest.openGameList(this, signedIn("Leaver"));
        Waiting waiting = create(list, 100);
        // The server tells the client to change to the game list while the waiting room is open.
        server.send(connector().userID, "screen_change", new JSONObject().put("name", "game_list"));
        waitFor("the room to close", waiting::isFinishing);

        Waiting again = create(list, 100);
        // Back is sent straight to onKeyDown; the server must then report game 0 for the user,
        // meaning no game.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the leave", () -> server.gameOf(connector().userID) == 0);
    }
}
