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
        GameList list = GameListTest.openGameList(this, signedIn(name));
        Waiting waiting = CreateJoinWaitTest.create(this, list, 100);
        other.send("join_game", "id", server.gameOf(connector().userID));
        waitFor("the second player", () -> ((LinearLayout) waiting.findViewById(R.id.waitersContainer)).getChildCount() == 2);
        waiting.findViewById(R.id.startGameWaiting).performClick();
        waitFor("the cards", waiting::isFinishing);
        Game game = follow(waiting, Game.class);
        waitFor("the players", () -> text(game, "userName2").equals("Other"));
        return game;
    }

    private static int id(Game game, String name) {
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Game game, String name) {
        return text(game.getWindow().getDecorView(), id(game, name));
    }

    private static ViewGroup cell(Game game, int card, int row, int column) {
        return (ViewGroup) ((ViewGroup) game.findViewById(id(game, "cardTableRow" + card + row))).getChildAt(column);
    }

    private static String number(ViewGroup cell) {
        return cell.findViewById(R.id.valueNumber).getVisibility() == View.VISIBLE ? text(cell, R.id.valueNumber) : "";
    }

    private static boolean covered(ViewGroup cell) {
        return cell.findViewById(R.id.zakryvashkaNumber).getVisibility() == View.VISIBLE;
    }

    /** Taps every uncovered number among the last five drawn barrels. */
    private void tapDrawn(Game game) {
        if (connector().barrelsCache == null) {
            return;
        }
        for (int card = 1; card <= 3; card++) {
            for (int row = 1; row <= 3; row++) {
                for (int column = 0; column < 9; column++) {
                    ViewGroup cell = cell(game, card, row, column);
                    for (int i = 0; i < connector().barrelsCache.length(); i++) {
                        if (!covered(cell) && number(cell).equals(String.valueOf(connector().barrelsCache.optInt(i)))) {
                            cell.findViewById(R.id.setBarrel).performClick();
                        }
                    }
                }
            }
        }
    }

    private int count(String cmd) {
        int count = 0;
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardsBarrelsAndCoveringADrawnNumber() throws Exception {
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
                            assertTrue(value >= Math.max(1, column * 10) && value <= (column == 8 ? 90 : column * 10 + 9));
                        }
                    }
                    assertEquals(5, inRow);
                    numbers += inRow;
                }
            }
            assertEquals(45, numbers);
            assertEquals("Player", text(game, "userName1"));

            waitFor("a barrel", () -> text(game, "barrel0").length() > 0);
            waitFor("a covered number", () -> {
                tapDrawn(game);
                return count("set_barrel") > 0;
            });
            int card = sent("set_barrel").optInt("card_id");
            String tapped = String.valueOf(sent("set_barrel").optInt("number"));
            waitFor("the cover", () -> {
                for (int row = 1; row <= 3; row++) {
                    for (int column = 0; column < 9; column++) {
                        ViewGroup cell = cell(game, card, row, column);
                        if (number(cell).equals(tapped) && covered(cell)) {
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
        server.setBarrelInterval(150);
        try (Peer other = peer("Other")) {
            Game game = playing("Dreamer", other);
            waitFor("a missed number", () -> {
                for (int card = 1; card <= 3; card++) {
                    for (int row = 1; row <= 3; row++) {
                        for (int column = 0; column < 9; column++) {
                            if (cell(game, card, row, column).findViewById(R.id.missedNumber).getVisibility() == View.VISIBLE) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void completedRowIsConfirmedAndTheResultsShown() throws Exception {
        server.setBarrelInterval(120);
        try (Peer other = peer("Other")) {
            Game game = playing("Winner", other);
            waitFor("the confirm dialog", () -> {
                tapDrawn(game);
                AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            });
            confirm(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(1, sent("lines_confirm").optInt("value"));
            waitFor("the results", game::isFinishing);
            Finished finished = follow(game, Finished.class);

            LinearLayout places = finished.findViewById(R.id.finishedContainer);
            assertEquals(2, places.getChildCount());
            assertEquals("Winner", text(places.getChildAt(0), R.id.finisherName));
            assertEquals("100", text(places.getChildAt(0), R.id.finisherPoints));
            assertEquals("-100", text(places.getChildAt(1), R.id.finisherPoints));
            android.widget.ListAdapter unused = ((GridView) finished.findViewById(R.id.unusedNumbers)).getAdapter();
            assertTrue(unused.getCount() > 0 && unused.getCount() < 90);
            for (int i = 0; i < unused.getCount(); i++) {
                assertFalse(unused.getItem(i).equals(String.valueOf(sent("set_barrel").optInt("number"))));
            }

            Field pool = SoundManager.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            assertTrue(shadowOf((SoundPool) pool.get(connector().soundManager)).wasResourcePlayed(R.raw.win));

            finished.showLeaderboard(null);
            assertEquals(LeaderBoard.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
