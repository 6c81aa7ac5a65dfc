/*
 * Robolectric tests of the coin, point and premium shop screens, run against the local game server
 * that StandInTest starts for each test. Each test signs an account in through MainActivity and
 * opens a shop with open(), then clicks buy buttons in the rows of that shop's package list.
 * open() clicks the main screen's button, builds the screen that was started and waits until the
 * list has rows. Results are read from toasts, alert dialogs, started intents, the messages the
 * app sent to the server, and the coin and point counts on the shared connector. Google Play
 * purchases go through PaidStore; as the first test shows, a click with nothing queued by payNext
 * comes back as a cancellation.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.PaidStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTest extends StandInTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The list is filled after the screen is set up, so reading it straight after follow() would
     * find no rows; waiting for a first child avoids that.
     */
    private <T extends android.app.Activity> T open(MainActivity main, int button, Class<T> screen, int container) throws Exception {
        main.findViewById(button).performClick();
        T shop = follow(main, screen);
        waitFor("the packages", () -> ((LinearLayout) shop.findViewById(container)).getChildCount() > 0);
        return shop;
    }

    /**
     * LinearLayout.getChildAt gives null for an index past the last row, so a missing package
     * shows up as a NullPointerException at the next findViewById.
     */
    private static View item(android.app.Activity shop, int container, int index) {
        return ((LinearLayout) shop.findViewById(container)).getChildAt(index);
    }

    /**
     * Idling the main looper after the click runs the tasks the click posted before the test
     * checks their effects.
     */
    private void answer(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coinsAreListedAndTheStoreAnswersUnpaid() throws Exception {
        AddCoins coins = open(signedIn("Shopper"), R.id.addCoins, AddCoins.class, R.id.coins_container);
        assertEquals(2, ((LinearLayout) coins.findViewById(R.id.coins_container)).getChildCount());
        View first = item(coins, R.id.coins_container, 0);
        assertEquals("100", text(first, R.id.quantityCoins));
        assertEquals("100 RUB", text(first, R.id.priceCoins));

        // The Robo button opens the web shop for the 100-coin package in a browser, through an
        // ACTION_VIEW intent.
        first.findViewById(R.id.buyCoinsBtnRobo).performClick();
        Intent shop = shadowOf(coins).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/coins/100", shop.getDataString());

        first.findViewById(R.id.buyCoinsBtnGoogle).performClick();
        assertEquals(coins.getString(R.string.error_billing_user_canceled), ShadowToast.getTextOfLatestToast());
        // A cancelled payment must not reach the server as a purchase check.
        assertEquals(null, sent("verify_purchase_v3"));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReportedOnce() throws Exception {
        AddCoins coins = open(signedIn("Payer"), R.id.addCoins, AddCoins.class, R.id.coins_container);
        // Counted before the purchase, because earlier tests may already have consumed purchases
        // in PaidStore.
        int consumedBefore = PaidStore.consumed().size();
        PaidStore.payNext("GPA.0001", "token-1", "coins_500");
        item(coins, R.id.coins_container, 1).findViewById(R.id.buyCoinsBtnGoogle).performClick();
        assertEquals(coins.getString(R.string.completion_purchase), ShadowToast.getTextOfLatestToast());
        // The store's signature for order GPA.0001 is forwarded to the server unchanged.
        assertEquals("signature-GPA.0001", awaitSent("verify_purchase_v3").optString("signature"));
        // 600 is a new account's 100 coins plus the 500 coins of coins_500; the premium test
        // starts from the same 100, since a 20-coin week leaves 80.
        waitFor("the coins", () -> connector().userCoins == 600);
        waitFor("the consumption", () -> PaidStore.consumed().size() > consumedBefore);
        // The pause and the extra idle give any late duplicate consumption or analytics report
        // time to arrive, so the two exact counts below prove each happened only once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(consumedBefore + 1, PaidStore.consumed().size());
        assertEquals(1, ShadowLog.getLogsForTag("AppMetrica").size());

        // A second success message for an order the app doesn't know must end in the system error
        // toast, not in another consumption.
        server.send(connector().userID, "verify_purchase_success", new JSONObject().put("order_id", "unknown"));
        waitFor("the system error", () -> coins.getString(R.string.error_system).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pointsAreBoughtForCoinsAndTooFewCoinsOfferCoins() throws Exception {
        AddPoints points = open(signedIn("Gambler"), R.id.addPoints, AddPoints.class, R.id.points_container);
        View free = item(points, R.id.points_container, 0);
        assertEquals(points.getString(R.string.free_text), text(free, R.id.forPoints));
        assertEquals(View.GONE, free.findViewById(R.id.pricePoints).getVisibility());

        item(points, R.id.points_container, 1).findViewById(R.id.buyPointsBtn).performClick();
        // Row 1 costs 10 coins (100 becomes 90), and the point count is shown with a space between
        // thousands.
        waitFor("the points", () -> text(points.getWindow().getDecorView(), R.id.cntOfPoints).equals("2 000"));
        assertEquals("90", text(points.getWindow().getDecorView(), R.id.cntOfCoins));

        // The new balance is pushed as a user update and awaited, so the app itself knows it has
        // only 20 coins when row 2 is clicked.
        server.setCoins(connector().userID, 20);
        server.sendUserUpdate(connector().userID);
        waitFor("the new coins", () -> connector().userCoins == 20);
        item(points, R.id.points_container, 2).findViewById(R.id.buyPointsBtn).performClick();
        answer(awaitAlert("the offer of coins"));
        assertEquals(AddCoins.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freePointsOnDelayOfferARewardedAdAfterAskingConsentOnce() throws Exception {
        AddPoints points = open(signedIn("Thrifty"), R.id.addPoints, AddPoints.class, R.id.points_container);
        View free = item(points, R.id.points_container, 0).findViewById(R.id.buyPointsBtn);
        free.performClick();
        waitFor("the free points", () -> connector().userPoints == 1100);

        // A second free claim within the waiting time is answered with an offer of a rewarded ad
        // instead of points.
        free.performClick();
        AlertDialog offer = awaitAlert("the ad offer");
        assertEquals(String.format(points.getString(R.string.question_show_rewarded_ad), 3, 59), shadowOf(offer).getMessage().toString());
        answer(offer);
        AlertDialog consent = awaitAlert("the consent question");
        assertEquals(points.getString(R.string.question_asc_consent), shadowOf(consent).getMessage().toString());
        answer(consent);
        // Accepting the consent question stores both that it was asked and the positive answer.
        assertTrue(app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getBoolean("CONSENT_ASKED", false));
        assertTrue(app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getBoolean("CONSENT_TYPE", false));
        waitFor("the ad to fail", () -> points.getString(R.string.rewarded_ad_disabled).equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toasts makes the next wait match only a toast from the second attempt.
        ShadowToast.reset();
        free.performClick();
        answer(awaitAlert("the ad offer again"));
        waitFor("the ad to fail again", () -> points.getString(R.string.rewarded_ad_disabled).equals(ShadowToast.getTextOfLatestToast()));
        // Consent was stored, so the second offer goes straight to the ad and the newest dialog is
        // not the consent question.
        assertFalse(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(points.getString(R.string.question_asc_consent)));
    }

    @Test
    public void delayWithoutRewardedAdShowsTheDelayToast() throws Exception {
        AddPoints points = open(signedIn("Waiter"), R.id.addPoints, AddPoints.class, R.id.points_container);
        server.send(connector().userID, "error", new JSONObject().put("code", "delay").put("hint", "time left 3725"));
        // 3725 s is 1 h 2 min 5 s, so the toast is filled with 1 and 2, the seconds being dropped.
        waitFor("the delay toast", () -> String.format(points.getString(R.string.error_delay), 1, 2).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void premiumIsBoughtAndNoCoinsRefused() throws Exception {
        AddPrem premium = open(signedIn("Vip"), R.id.premMarker, AddPrem.class, R.id.prem_container);
        View week = item(premium, R.id.prem_container, 0);
        assertEquals(premium.getResources().getQuantityString(R.plurals.prem_days, 7, 7), text(week, R.id.quantityPrem));
        assertEquals("20", text(week, R.id.pricePrem));
        week.findViewById(R.id.buyPremBtn).performClick();
        String none = premium.getString(R.string.no);
        waitFor("the premium time", () -> !text(premium.getWindow().getDecorView(), R.id.cntOfPrem).equals(none)
                && connector().userCoins == 80);
        // The seven days just bought show as 6 days 23 hours, since a little less than seven days
        // remain.
        assertEquals(String.format(premium.getString(R.string.prem_dh), 6, 23), text(premium.getWindow().getDecorView(), R.id.cntOfPrem));
        // 5,430,000 ms is 1 h 30 min 30 s from now, which shows as 1 and 30. The private refresh
        // is called through reflection to redraw the counts without a server round trip.
        connector().userDtp = new java.util.Date(System.currentTimeMillis() + 5430000);
        java.lang.reflect.Method refresh = com.pelmelin.RstGameActivity.class.getDeclaredMethod("updateUserCoinsPoints");
        refresh.setAccessible(true);
        refresh.invoke(premium);
        assertEquals(String.format(premium.getString(R.string.prem_hm), 1, 30), text(premium.getWindow().getDecorView(), R.id.cntOfPrem));

        // No user update follows this change, so the app still believes it has 80 coins and the
        // refusal comes from the server.
        server.setCoins(connector().userID, 0);
        item(premium, R.id.prem_container, 1).findViewById(R.id.buyPremBtn).performClick();
        waitFor("the refusal", () -> premium.getString(R.string.error_no_coins).equals(ShadowToast.getTextOfLatestToast()));
    }
}
