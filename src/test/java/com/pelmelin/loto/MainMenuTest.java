/*
 * Drives the main menu activity after sign-in and checks what it shows and sends: the counters,
 * the news page, the sound setting, the stats panel, the intents of its buttons and the fallback
 * of pages to English. Each test signs in through the shared base helpers, acts on views, then
 * inspects the messages the server received, the stored preferences or the activity Robolectric
 * recorded as started next. getNextStartedActivity removes the intent it returns, so consecutive
 * checks each see the screen started by their own click.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends StandInTest {

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void returningStartAuthorizesAndShowsTheCounters() throws Exception {
        MainActivity main = signedIn("Vera");
        assertEquals("Vera", sent("authorization").optString("name"));
        // Counters arrive asynchronously after authorization, so the test waits on the coin count
        // first; thousands are grouped with a space, so 1000 shows as "1 000".
        waitFor("the counters", () -> text(main, R.id.cntOfCoins).equals("100"));
        assertEquals("1 000", text(main, R.id.cntOfPoints));
        assertEquals("0", text(main, R.id.textViewUserScoreMain));
        assertEquals("0", text(main, R.id.cntOfFriends));
        assertEquals(main.getString(R.string.no), text(main, R.id.cntOfPrem));
        String news = shadowOf((android.webkit.WebView) main.findViewById(R.id.webNews)).getLastLoadedUrl();
        String language = main.getResources().getConfiguration().locale.getLanguage();
        // The news address is chosen by the configuration language, Russian for "ru" and English
        // otherwise, and is followed by a query string.
        assertTrue(news.startsWith(main.getString(language.equals("ru") ? R.string.news_page_ru : R.string.news_page_en) + "?"));
    }

    @Test
    public void failedSignInIsCounted() throws Exception {
        MainActivity main = signedIn("Unlinked");
        // A cancelled result for request code 9003 is counted whether it carries no intent or an
        // empty one, so two calls leave googleAuthCnt at 2.
        main.onActivityResult(9003, android.app.Activity.RESULT_CANCELED, null);
        main.onActivityResult(9003, android.app.Activity.RESULT_CANCELED, new Intent());
        assertEquals(2, app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getInt("googleAuthCnt", 0));
    }

    @Test
    public void authorizedWithARunningGameRejoinsIt() throws Exception {
        String token = storedAccount("Gleb");
        // A second connection with the same account token creates and starts a game, then closes,
        // which leaves the game running on the server when the app later signs in.
        try (Peer self = new Peer(server, token)) {
            self.send("create_game", "bet", 100, "crazy", false, "fast", false);
            self.await("game_start_available");
            self.send("start_game");
            self.await("cards");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the game screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The app must ask to join exactly the game the server holds for this account, and it must
        // open the Game screen.
        assertEquals(server.gameOf(server.userId(token)), awaitSent("join_game").optLong("id"));
        assertEquals(Game.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundToggleIsStoredAndTheButtonFollows() throws Exception {
        MainActivity main = signedIn("Dina");
        View sound = main.findViewById(R.id.soundMain);
        sound.performClick();
        // Each click flips the flag in the connector, the stored preference and the button's
        // drawable together.
        assertFalse(connector().isSoundOn);
        assertFalse(app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getBoolean("isSoundOn", true));
        assertEquals(R.drawable.sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        assertTrue(connector().isSoundOn);
        assertEquals(R.drawable.sound_on, shadowOf(sound.getBackground()).getCreatedFromResId());
    }

    @Test
    public void ownStatsPanelOpensAndCloses() throws Exception {
        MainActivity main = signedIn("Egor");
        View panel = main.findViewById(R.id.rRInfoMain);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        main.findViewById(R.id.userAvatarMain).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Egor", text(main, R.id.textViewGameNameInfoMain));
        main.findViewById(R.id.buttonInfoCloseMain).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void contactAndShareSendTheirIntents() throws Exception {
        MainActivity main = signedIn("Fedor");
        main.findViewById(R.id.contactUsCapture).performClick();
        // The started intent wraps the real one in EXTRA_INTENT, as a chooser does, so the mail
        // and share intents are read from there.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(main.getString(R.string.email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        main.findViewById(R.id.share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.main_page_ru)));
    }

    @Test
    public void pagesMissingTheLanguageFallBackToEnglish() throws Exception {
        signedIn("Ivan");
        // Page sources are replaced with objects holding only an English entry, and the activities
        // built afterwards read them; with the locale asserted as Russian, every page must fall
        // back to English.
        connector().tdc.news = new org.json.JSONObject().put("en", "https://news.example/en");
        connector().tdc.share = new org.json.JSONObject().put("en", "https://share.example/en");
        connector().tdc.help = new org.json.JSONObject().put("en", "https://help.example/en");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ru", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.webNews)).getLastLoadedUrl().startsWith("https://news.example/en?"));
        main.findViewById(R.id.share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a newline followed by the fallback share address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://share.example/en"));
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals("https://help.example/en", shadowOf((android.webkit.WebView) help.findViewById(R.id.webHelp)).getLastLoadedUrl());
    }

    @Test
    public void everyMenuButtonOpensItsScreen() throws Exception {
        MainActivity main = signedIn("Galina");
        // Buttons and screens are parallel arrays: the button at each index must open the screen
        // at the same index, and both premium views open AddPrem.
        int[] buttons = {R.id.startGame, R.id.showReatings, R.id.help, R.id.settings, R.id.premMarker, R.id.cntOfPrem,
                R.id.addCoins, R.id.addPoints, R.id.showFriends};
        Class<?>[] screens = {GameList.class, LeaderBoard.class, Help.class, Settings.class, AddPrem.class, AddPrem.class,
                AddCoins.class, AddPoints.class, FriendList.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
