/*
 * Plays whole games in the Game activity under Robolectric against a local server, with each test
 * setting the barrel interval. The playing helper signs in, creates a game with a bet of 100, has
 * a peer join, starts the game and returns the Game screen once both names show. The small helpers
 * find views by resource name, read card cells and count the commands the server received. The
 * tests cover card layout, covering and missed numbers, winning and the results screen, paid
 * features, player info, the premium row, emotions, sound, leaving, the slow-connection banner,
 * rejoining and the leaderboard.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmelin.SoundManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest extends StandInTest {

    /** The app's user creates a game, the other player joins, the app starts it. */
    private Game playing(String name, Peer other) throws Exception {
        // The peer joins the game the server holds for the app's user, found through the
        // connector's user id; two entries in the waiters container show the join reached the
        // screen.
        GameList list = GameListTest.openGameList(this, signedIn(name));
        Waiting waiting = CreateJoinWaitTest.create(this, list, 100);
        other.send("join_game", "id", server.gameOf(connector().userID));
        waitFor("the second player", () -> ((LinearLayout) waiting.findViewById(R.id.waitersContainer)).getChildCount() == 2);
        waiting.findViewById(R.id.startGameWaiting).performClick();
        // The waiting screen finishing marks the move to the game screen.
        waitFor("the cards", waiting::isFinishing);
        Game game = follow(waiting, Game.class);
        waitFor("the players", () -> text(game, "userName2").equals("Other"));
        return game;
    }

    /**
     * Views whose ids are built from strings, such as cardTableRow plus card and row, are looked
     * up by name through the resources; an unknown name gives 0.
     */
    private static int id(Game game, String name) {
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Game game, String name) {
        return text(game.getWindow().getDecorView(), id(game, name));
    }

    /**
     * Card and row are one-based and joined into the row id, so card 2 row 3 is cardTableRow23;
     * column is a zero-based child index from 0 to 8.
     */
    private static ViewGroup cell(Game game, int card, int row, int column) {
        return (ViewGroup) ((ViewGroup) game.findViewById(id(game, "cardTableRow" + card + row))).getChildAt(column);
    }

    /**
     * A hidden number view means the cell is empty, and it is read as an empty string.
     */
    private static String number(ViewGroup cell) {
        return cell.findViewById(R.id.valueNumber).getVisibility() == View.VISIBLE ? text(cell, R.id.valueNumber) : "";
    }

    /**
     * A cell counts as covered when its zakryvashkaNumber view is visible.
     */
    private static boolean covered(ViewGroup cell) {
        return cell.findViewById(R.id.zakryvashkaNumber).getVisibility() == View.VISIBLE;
    }

    /** Whether any cell of the player's three cards is so. */
    private static boolean anyCell(Game game, java.util.function.Predicate<ViewGroup> test) {
        // Scans all 27 rows, three cards of three rows, and stops at the first cell the predicate
        // accepts.
        for (int card = 1; card <= 3; card++) {
            for (int row = 1; row <= 3; row++) {
                for (int column = 0; column < 9; column++) {
                    if (test.test(cell(game, card, row, column))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Taps every uncovered number among the last five drawn barrels. */
    private void tapDrawn(Game game) {
        // Before the first barrel arrives the cache is null, and nothing is tapped.
        if (connector().barrelsCache == null) {
            return;
        }
        org.json.JSONArray drawn = connector().barrelsCache;
        // The predicate returns false so every cell is visited; it is used only for its taps.
        anyCell(game, cell -> {
            for (int i = 0; i < drawn.length(); i++) {
                // Covered cells are skipped so a number is not tapped a second time.
                if (!covered(cell) && number(cell).equals(String.valueOf(drawn.optInt(i)))) {
                    cell.findViewById(R.id.setBarrel).performClick();
                }
            }
            return false;
        });
    }

    private int count(String cmd) {
        int count = 0;
        // The server's thread adds to this list, so it is read under the list's lock.
        synchronized (server.received) {
            for (JSONObject m : server.received) {
                if (m.optString("cmd").equals(cmd)) {
                    count++;
                }
            }
        }
        return count;
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardsBarrelsAndCoveringADrawnNumber() throws Exception {
        // An 800 ms barrel interval leaves time to tap a drawn number before many more barrels
        // arrive.
        server.setBarrelInterval(800);
        try (Peer other = peer("Other")) {
            Game game = playing("Player", other);
            int numbers = 0;
            for (int card = 1; card <= 3; card++) {
                for (int row = 1; row <= 3; row++) {
                    int inRow = 0;
                    for (int column = 0; column < 9; column++) {
                        String n = number(cell(game, card, row, column));
                        if (!n.isEmpty()) {
                            inRow++;
                            int value = Integer.parseInt(n);
                            // Column c holds c*10 to c*10+9, except that column 0 starts at 1 and
                            // column 8 reaches 90; column 3, for example, allows 30 to 39.
                            assertTrue(value >= Math.max(1, column * 10) && value <= (column == 8 ? 90 : column * 10 + 9));
                        }
                    }
                    // Each row holds five numbers, so three cards of three rows give 45.
                    assertEquals(5, inRow);
                    numbers += inRow;
                }
            }
            assertEquals(45, numbers);
            assertEquals("Player", text(game, "userName1"));

            waitFor("a barrel", () -> text(game, "barrel0").length() > 0);
            // Tapping is retried on each check because barrels keep arriving; the first set_barrel
            // sent shows a drawn number was covered.
            waitFor("a covered number", () -> {
                tapDrawn(game);
                return count("set_barrel") > 0;
            });
            // The card and number from that command locate the covered cell.
            int card = sent("set_barrel").optInt("card_id");
            String tapped = String.valueOf(sent("set_barrel").optInt("number"));
            waitFor("the cover", () -> {
                for (int row = 1; row <= 3; row++) {
                    for (int column = 0; column < 9; column++) {
                        ViewGroup cell = cell(game, card, row, column);
                        if (number(cell).equals(tapped) && covered(cell)) {
                            // Tapping an already covered cell must send no further set_barrel; the
                            // wait lasts until the cell shows its cover.
                            int before = count("set_barrel");
                            cell.findViewById(R.id.setBarrel).performClick();
                            return count("set_barrel") == before;
                        }
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void missedNumbersAreMarked() throws Exception {
        // A 150 ms interval with no tapping lets drawn numbers go uncovered until one is marked as
        // missed.
        server.setBarrelInterval(150);
        try (Peer other = peer("Other")) {
            Game game = playing("Dreamer", other);
            waitFor("a missed number", () -> anyCell(game, cell -> cell.findViewById(R.id.missedNumber).getVisibility() == View.VISIBLE));
        }
    }

    @Test
    public void completedRowIsConfirmedAndTheResultsShown() throws Exception {
        // At 120 ms per barrel, tapping every drawn number fills a row quickly and brings up the
        // confirm dialog.
        server.setBarrelInterval(120);
        try (Peer other = peer("Other")) {
            Game game = playing("Winner", other);
            waitFor("the confirm dialog", () -> {
                tapDrawn(game);
                return shownAlert() != null;
            });
            confirm(shownAlert());
            // The confirmed lines_confirm command must carry a value of at least 1.
            assertTrue(awaitSent("lines_confirm").optInt("value") >= 1);
            waitFor("the results", game::isFinishing);
            Finished finished = follow(game, Finished.class);

            LinearLayout places = finished.findViewById(R.id.finishedContainer);
            // Two players give two places: the winner gains the bet of 100 and the other player
            // loses it.
            assertEquals(2, places.getChildCount());
            assertEquals("Winner", text(places.getChildAt(0), R.id.finisherName));
            assertEquals("100", text(places.getChildAt(0), R.id.finisherPoints));
            assertEquals("-100", text(places.getChildAt(1), R.id.finisherPoints));
            android.widget.ListAdapter unused = ((GridView) finished.findViewById(R.id.unusedNumbers)).getAdapter();
            // The game ends before all numbers are drawn, so between 1 and 89 numbers are listed
            // as unused, and a number the player covered is not among them.
            assertTrue(unused.getCount() > 0 && unused.getCount() < 90);
            for (int i = 0; i < unused.getCount(); i++) {
                assertFalse(unused.getItem(i).equals(String.valueOf(sent("set_barrel").optInt("number"))));
            }

            // The sound pool is read from SoundManager's soundPool field through reflection, so
            // the Robolectric shadow can report whether the win sound was played.
            Field pool = SoundManager.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            assertTrue(shadowOf((SoundPool) pool.get(connector().soundManager)).wasResourcePlayed(R.raw.win));

            // showLeaderboard is called with a null view and must start the LeaderBoard activity.
            finished.showLeaderboard(null);
            assertEquals(LeaderBoard.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void featuresAreBoughtAndNoCoinsUnchecksThem() throws Exception {
        server.setBarrelInterval(1000);
        try (Peer other = peer("Other")) {
            Game game = playing("Buyer", other);
            // Waiting for the cost label ensures the prices have arrived before anything is
            // bought.
            waitFor("the prices", () -> text(game, "highlight_cost").equals("5"));
            ToggleButton highlight = game.findViewById(id(game, "highlight"));
            highlight.performClick();
            assertEquals("highlight", awaitSent("activate_feature").optString("name"));
            // The connector's balance must reach 95 after buying the feature priced at 5.
            waitFor("the charge", () -> connector().userCoins == 95);
            assertTrue(highlight.isChecked());

            // With the coins set to 0, the auto_confirm_once toggle must turn back off and the
            // no-coins toast must show.
            server.setCoins(connector().userID, 0);
            ToggleButton once = game.findViewById(id(game, "auto_confirm_once"));
            once.performClick();
            waitFor("the refusal", () -> !once.isChecked());
            assertEquals(game.getString(R.string.error_no_coins_in_game), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappingAPlayerShowsTheirStatsAndCards() throws Exception {
        server.setBarrelInterval(1000);
        try (Peer other = peer("Other")) {
            Game game = playing("Curious", other);
            // Tapping the second avatar opens the info panel for the other player and requests
            // that player's data with get_player.
            game.findViewById(R.id.buttonUserAvatar2).performClick();
            assertEquals(View.VISIBLE, game.findViewById(R.id.rRInfo).getVisibility());
            assertEquals("Other", text(game.getWindow().getDecorView(), R.id.textViewGameNameInfo));
            assertEquals(other.id, awaitSent("get_player").optLong("id"));
            // The small card rows fill once that data arrives; any non-empty number in
            // cardTableRowSmall11 is enough.
            waitFor("the small cards", () -> {
                ViewGroup row = game.findViewById(id(game, "cardTableRowSmall11"));
                for (int i = 0; i < row.getChildCount(); i++) {
                    if (text(row.getChildAt(i), R.id.valueNumber).length() > 0) {
                        return true;
                    }
                }
                return false;
            });
            // The peer has played no finished games before this one, so the count reads 0.
            assertEquals("0", text(game.getWindow().getDecorView(), R.id.textViewPlayGamesCount));

            game.findViewById(R.id.buttonInfoAddFriend).performClick();
            assertEquals(other.id, awaitSent("friend_request").optLong("id"));
            // Reporting asks first, and the complaint is sent only after the dialog's positive
            // button is pressed.
            game.findViewById(R.id.buttonInfoReport).performClick();
            AlertDialog complaint = awaitAlert("the complaint question");
            assertEquals(String.format(game.getString(R.string.complaint_message_dialog), "Other"), shadowOf(complaint).getMessage().toString());
            confirm(complaint);
            waitFor("the complaint", () -> sent("complaint") != null);
            game.findViewById(R.id.buttonInfoClose).performClick();
            assertEquals(View.INVISIBLE, game.findViewById(R.id.rRInfo).getVisibility());
        }
    }

    @Test
    public void premiumBonusRowOutlivesAPause() throws Exception {
        server.setBarrelInterval(1000);
        try (Peer other = peer("Other")) {
            // The peer buys premium before the game is created, so the premium row is present from
            // the start.
            other.send("buy_prem", "id", "prem_7");
            other.await("user_update");
            Game game = playing("Plain", other);
            assertEquals(View.VISIBLE, game.findViewById(R.id.premRowGame).getVisibility());
            // Pausing and resuming the screen must keep the row and its +50% label.
            game.onPause();
            game.onResume();
            assertEquals(View.VISIBLE, game.findViewById(R.id.premRowGame).getVisibility());
            assertEquals("+50%", text(game, "percentOfPremGame"));
        }
    }

    @Test
    public void emotionsAreSentAndShown() throws Exception {
        server.setBarrelInterval(1000);
        try (Peer other = peer("Other")) {
            Game game = playing("Smiley", other);
            // The user's own avatar opens the emotion panel, which closes once a face is sent.
            game.findViewById(R.id.buttonUserAvatar1).performClick();
            assertEquals(View.VISIBLE, game.findViewById(R.id.rRSmile).getVisibility());
            game.findViewById(R.id.buttonFaceSad).performClick();
            assertEquals("sad", other.await("emotion").optString("emotion_id"));
            assertEquals(View.INVISIBLE, game.findViewById(R.id.rRSmile).getVisibility());

            // An emotion sent by the peer must appear on the second player's image as the evil_em
            // drawable.
            other.send("emotion_send", "emotion_id", "evil");
            ImageView face = game.findViewById(id(game, "imageViewUserEmotion2"));
            waitFor("the emotion", () -> face.getDrawable() != null);
            assertEquals(R.drawable.evil_em, shadowOf(face.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void soundToggleAndLeaveDialog() throws Exception {
        server.setBarrelInterval(1000);
        try (Peer other = peer("Other")) {
            Game game = playing("Quiet", other);
            View sound = game.findViewById(R.id.soundGame);
            // The sound button turns isSoundOn off and swaps its background to the small off icon.
            sound.performClick();
            assertFalse(connector().isSoundOn);
            assertEquals(R.drawable.sound_small_off, shadowOf(sound.getBackground()).getCreatedFromResId());

            // Back asks before leaving; confirming finishes the screen, and the server drops the
            // user's game, so gameOf returns 0.
            game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog leave = awaitAlert("the leave question");
            assertEquals(game.getString(R.string.leave), shadowOf(leave).getMessage().toString());
            confirm(leave);
            assertTrue(game.isFinishing());
            waitFor("the leave", () -> server.gameOf(connector().userID) == 0);
        }
    }

    @Test
    public void slowConnectionBannerShowsWhenBarrelsAreLate() throws Exception {
        // A 1500 ms interval sets a slow pace, and no banner shows after the first barrel.
        server.setBarrelInterval(1500);
        try (Peer other = peer("Other")) {
            Game game = playing("Patient", other);
            View banner = game.findViewById(R.id.slowConnection);
            waitFor("a barrel", () -> text(game, "barrel0").length() > 0);
            assertTrue(banner.getVisibility() != View.VISIBLE);
            // the next barrels announce a shorter interval than the one they come at
            server.setBarrelInterval(100);
            waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void droppedConnectionRejoinsTheGame() throws Exception {
        server.setBarrelInterval(1000);
        try (Peer other = peer("Other")) {
            Game game = playing("Steady", other);
            long gameId = server.gameOf(connector().userID);
            // The join count taken before the drop shows whether the app sends a new join_game
            // afterwards.
            int joins = count("join_game");
            server.disconnect(connector().userID);
            waitFor("the rejoin", () -> count("join_game") > joins);
            // The rejoin targets the same game id, and the game screen stays open.
            assertEquals(gameId, sent("join_game").optLong("id"));
            assertFalse(game.isFinishing());
        }
    }

    @Test
    public void leaderboardShowsThreeBoardsAndMarksTheOwnRow() throws Exception {
        try (Peer best = peer("Best")) {
            MainActivity main = signedIn("Ranked");
            main.findViewById(R.id.showReatings).performClick();
            LeaderBoard board = follow(main, LeaderBoard.class);
            ListView rows = board.findViewById(R.id.leaderBoardScrollView);
            // Two rows are expected, the signed-in user and Best, with the points and wins board
            // selected first.
            waitFor("the board", () -> rows.getAdapter().getCount() == 2);
            assertTrue(((ToggleButton) board.findViewById(R.id.pointsWinLB)).isChecked());
            shadowOf(rows).populateItems();
            // Row order is not fixed, so the user's own row is found by name before its highlight
            // colour is checked.
            int own = text(rows.getChildAt(0), R.id.userNameLb).equals("Ranked") ? 0 : 1;
            assertEquals(0xA0652B02, ((android.graphics.drawable.ColorDrawable) rows.getChildAt(own).getBackground()).getColor());

            ToggleButton wins = board.findViewById(R.id.winLB);
            // The board toggles act as a group: choosing one unchecks the others, and tapping the
            // checked one leaves it checked.
            wins.performClick();
            assertTrue(wins.isChecked());
            assertFalse(((ToggleButton) board.findViewById(R.id.pointsWinLB)).isChecked());
            wins.performClick();
            assertTrue(wins.isChecked());
            board.findViewById(R.id.scoreLB).performClick();
            assertFalse(wins.isChecked());

            // A pushed leaderboard message replaces the data with an empty points_win list and a
            // score list of one entry.
            server.send(connector().userID, "leaderboard", new org.json.JSONObject().put("points_win", new org.json.JSONArray())
                    .put("score", new org.json.JSONArray().put(new org.json.JSONObject().put("id", best.id).put("name", "Best").put("score", 12345))));
            waitFor("the new board", () -> rows.getAdapter().getCount() == 0);
            // Two passes check that the score board still shows after switching to points and
            // back, with 12345 grouped by a space as 12 345.
            for (int pass = 0; pass < 2; pass++) {
                board.findViewById(R.id.scoreLB).performClick();
                shadowOf(rows).populateItems();
                assertEquals("12 345", text(rows.getChildAt(0), R.id.userScoreLb));
                board.findViewById(R.id.pointsWinLB).performClick();
            }
        }
    }
}
