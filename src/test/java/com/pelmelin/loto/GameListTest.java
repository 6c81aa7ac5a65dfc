/*
 * Drives the game-list screen through Robolectric against a local game server. Each test signs in,
 * opens the list from the main screen and has peer connections host games so the list has rows to
 * show. The static helpers openGameList and shownCreators are also used by GamePlayTest to reach
 * the list and read which creators it shows. The tests cover periodic list requests, the fast,
 * crazy and private filters, the logarithmic bet slider, bet rounding, and switching to a second
 * server from a downloaded config.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmelin.GameForList;
import com.pelmelin.RangeSeekBar;
import com.pelmelin.TDownloadConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameListTest extends StandInTest {

    /**
     * Follows the activity started from the main screen, then waits for the bets container to fill
     * so the list has finished its first setup before a test clicks filters or reads rows.
     */
    static GameList openGameList(StandInTest test, MainActivity main) throws Exception {
        main.findViewById(R.id.startGame).performClick();
        GameList list = test.follow(main, GameList.class);
        test.waitFor("the bets", () -> ((LinearLayout) list.findViewById(R.id.bets_container)).getChildCount() > 0);
        return list;
    }

    /**
     * Reads the creator label of each row in the games container, in display order; an empty
     * container gives an empty list.
     */
    static List<String> shownCreators(GameList list) {
        LinearLayout games = list.findViewById(R.id.games_container);
        List<String> creators = new ArrayList<>();
        for (int i = 0; i < games.getChildCount(); i++) {
            creators.add(((TextView) games.getChildAt(i).findViewById(R.id.GameCreator)).getText().toString());
        }
        return creators;
    }

    /**
     * Waiting for game_start_available means the server has registered the game before the test
     * goes on to fetch or read the list.
     */
    private void hostGame(Peer host, Object... options) throws Exception {
        host.send("create_game", options);
        host.await("game_start_available");
    }

    @Test
    public void listIsAskedEveryFewSecondsAndShown() throws Exception {
        // GET_GAME_LIST_MS is a static field shared by every test in the process, so its value is
        // saved here and restored in the finally block.
        int every = GameList.GET_GAME_LIST_MS;
        GameList.GET_GAME_LIST_MS = 300;
        try (Peer anna = peer("Anna"); Peer boris = peer("Boris")) {
            // The list is opened before any game exists, so both games can only appear through a
            // later periodic request, made every 300 ms here.
            GameList list = openGameList(this, signedIn("Viewer"));
            hostGame(anna, "bet", 100, "crazy", false, "fast", false);
            hostGame(boris, "bet", 1000, "crazy", false, "fast", true);
            waitFor("both games", () -> shownCreators(list).size() == 2);
            assertTrue(shownCreators(list).contains("Anna"));
            assertTrue(shownCreators(list).contains("Boris"));
        } finally {
            GameList.GET_GAME_LIST_MS = every;
        }
    }

    @Test
    public void filtersNarrowTheListAndAreStoredByTheirTags() throws Exception {
        try (Peer plain = peer("Plain"); Peer fast = peer("Fast"); Peer crazy = peer("Crazy"); Peer hidden = peer("Hidden")) {
            hostGame(plain, "bet", 100, "crazy", false, "fast", false);
            hostGame(fast, "bet", 100, "crazy", false, "fast", true);
            hostGame(crazy, "bet", 100, "crazy", true, "fast", false);
            // A password makes this game private, so with no filter set only the three other games
            // are shown.
            hostGame(hidden, "bet", 100, "crazy", false, "fast", false, "password", "1234");
            GameList list = openGameList(this, signedIn("Picky"));
            waitFor("the open games", () -> shownCreators(list).size() == 3);

            // Each filter is switched off again before the next one is tried, so each assertion
            // sees one filter at work.
            list.findViewById(R.id.filterFast).performClick();
            assertEquals(List.of("Fast"), shownCreators(list));
            // The fast filter's state is saved under the showFastFlag key in the RSTGAME
            // preferences.
            assertTrue(app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getBoolean("showFastFlag", false));
            list.findViewById(R.id.filterFast).performClick();
            list.findViewById(R.id.filterCrazy).performClick();
            assertEquals(List.of("Crazy"), shownCreators(list));
            list.findViewById(R.id.filterCrazy).performClick();
            list.findViewById(R.id.filterPrivate).performClick();
            assertEquals(List.of("Hidden"), shownCreators(list));
        }
    }

    @Test
    public void betRangeSliderNarrowsTheList() throws Exception {
        try (Peer low = peer("Low"); Peer high = peer("High")) {
            hostGame(low, "bet", 100, "crazy", false, "fast", false);
            // Gives the high player enough points to open a game with a bet of 100000.
            server.setPoints(high.id, 200000);
            hostGame(high, "bet", 100000, "crazy", false, "fast", false);
            GameList list = openGameList(this, signedIn("Slider"));
            waitFor("both games", () -> shownCreators(list).size() == 2);
            // With no stored filter the labels span the whole range, from 100 to 1M.
            assertEquals("100", ((TextView) list.findViewById(R.id.leftBetSelected)).getText().toString());
            assertEquals("1M", ((TextView) list.findViewById(R.id.rightBetSelected)).getText().toString());

            // The seek bar is the first child of the betSeekBar container, and touch events are
            // dispatched to it directly.
            RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) list.findViewById(R.id.betSeekBar)).getChildAt(0);
            float y = bar.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            // The right thumb rests at the width minus the padding, and half the usable track past
            // the left padding is the midpoint. On a log10 scale from 2 (100) to 6 (1M), that
            // midpoint is 4, which is 10K.
            float maxThumb = bar.getWidth() - bar.getPadding();
            float track = bar.getWidth() - 2 * bar.getPadding();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, maxThumb, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getPadding() + track / 2, y, 0));
            // The label follows the drag during MOVE, while the list is only filtered after UP.
            assertEquals("10K", ((TextView) list.findViewById(R.id.rightBetSelected)).getText().toString());
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getPadding() + track / 2, y, 0));
            // A 10K maximum excludes the 100000 game, and the stored betMaxFilter is the log value
            // 4, not the bet itself.
            assertEquals(List.of("Low"), shownCreators(list));
            assertEquals(4f, app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getFloat("betMaxFilter", 0), 0.01f);
        }
    }

    @Test
    public void betLabelsAndValuesAreRoundedDown() throws Exception {
        GameList list = openGameList(this, signedIn("Rounder"));
        // betString keeps only the leading digit and drops the rest, so 316 gives 300 and 2500
        // gives 2K, never 3K.
        assertEquals("300", list.betString(316));
        assertEquals("2K", list.betString(2500));
        assertEquals("30K", list.betString(35000));
        assertEquals("400K", list.betString(450000));
        assertEquals("2M", list.betString(2000000));
        // betInt takes a log10 value and rounds the bet down the same way, so log10(2500000) gives
        // 2000000.
        assertEquals(Integer.valueOf(300), list.betInt((float) Math.log10(316)));
        assertEquals(Integer.valueOf(30000), list.betInt((float) Math.log10(35000)));
        assertEquals(Integer.valueOf(2000000), list.betInt((float) Math.log10(2500000)));
    }

    @Test
    public void serverSwitchMovesToTheChosenServer() throws Exception {
        // A second local server on a free port is the target of the switch.
        try (GameServer other = new GameServer(0, false, 300)) {
            MainActivity main = signedIn("Traveller");
            // The config lists two user servers with ports, weights, and names and images in two
            // languages; the second one is given weight 0.
            String config = new JSONObject().put("user", new JSONObject()
                    .put("first", new JSONObject().put("host", "127.0.0.1").put("port", server.getPort()).put("tls_port", server.getPort())
                            .put("weight", 1).put("name", new JSONObject().put("en", "First").put("ru", "Первый"))
                            .put("image", new JSONObject().put("en", "http://127.0.0.1/1.png").put("ru", "http://127.0.0.1/1.png")))
                    .put("second", new JSONObject().put("host", "127.0.0.1").put("port", other.getPort()).put("tls_port", other.getPort())
                            .put("weight", 0).put("name", new JSONObject().put("en", "Second").put("ru", "Второй"))
                            .put("image", new JSONObject().put("en", "http://127.0.0.1/2.png").put("ru", "http://127.0.0.1/2.png")))).toString();
            // the first address answers 404 and the second doesn't answer: the third, a mirror, is downloaded
            com.sun.net.httpserver.HttpServer mirror = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            mirror.createContext("/servers.json", exchange -> {
                byte[] body = config.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            mirror.start();
            String address = "http://127.0.0.1:" + mirror.getAddress().getPort();
            // Invoking the task's background step through reflection runs the download on this
            // thread, so its result can be compared with the config string at once.
            Method download = TDownloadConfig.class.getDeclaredMethod("doInBackground", String[].class);
            download.setAccessible(true);
            Object downloaded = download.invoke(connector().tdc, (Object) new String[]{address + "/missing.json", "http://127.0.0.1:1/servers.json", address + "/servers.json"});
            mirror.stop(0);
            assertEquals(config, downloaded);
            // The completion step is given the downloaded text, after which the list screen shows
            // the server selector.
            Method result = TDownloadConfig.class.getDeclaredMethod("onPostExecute", String.class);
            result.setAccessible(true);
            result.invoke(connector().tdc, downloaded);

            GameList list = openGameList(this, main);
            View selector = list.findViewById(R.id.serverSelector);
            assertEquals(View.VISIBLE, selector.getVisibility());
            selector.performClick();
            ListView servers = ShadowDialog.getLatestDialog().findViewById(R.id.listViewServers);
            shadowOf(servers).populateItems();
            // Index 1 is the second server in the dialog's list.
            servers.performItemClick(servers.getChildAt(1), 1, 1);
            // Advancing the main looper clock by 2.1 seconds lets delayed work for the switch run
            // before the other server is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            waitFor("the second server", () -> !other.received.isEmpty());
            // The chosen server's port is remembered as lastPort in the RSTGAME-LOTO-SERVERS
            // preferences.
            assertEquals(other.getPort(), app.getSharedPreferences("RSTGAME-LOTO-SERVERS", Context.MODE_PRIVATE).getInt("lastPort", 0));
        }
    }
}
