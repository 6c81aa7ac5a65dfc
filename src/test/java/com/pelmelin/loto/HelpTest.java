/*
 * Checks that the help screen loads the help address for the device language, whether opened from
 * the main menu or from the premium screen's about action, by reading the last URL Robolectric
 * recorded for the web view.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends StandInTest {

    private String page(Help help) {
        return shadowOf((WebView) help.findViewById(R.id.webHelp)).getLastLoadedUrl();
    }

    @Test
    public void helpShowsThePageOfTheLanguageAndThePremiumPage() throws Exception {
        MainActivity main = signedIn("Hanna");
        main.findViewById(R.id.help).performClick();
        Help help = follow(main, Help.class);
        String language = help.getResources().getConfiguration().locale.getLanguage();
        String address = help.getString(language.equals("ru") ? R.string.help_page_ru : R.string.help_page_en);
        assertEquals(address, page(help));

        main.findViewById(R.id.premMarker).performClick();
        AddPrem premium = follow(main, AddPrem.class);
        premium.aboutPrem(null);
        // Opened from the premium screen, the page is the same language address with the premium
        // suffix appended.
        assertEquals(address + help.getString(R.string.help_page_premium), page(follow(premium, Help.class)));
    }
}
