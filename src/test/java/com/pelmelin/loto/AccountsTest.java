/*
 * Robolectric tests of the AccList screen against the game server held by the StandInTest base.
 * They cover deleting the signed-in account, the countdown and cancelling of a pending deletion,
 * countdowns for several pending accounts, and the restart when no account is left. Each test
 * first builds server-side state, often by sending commands through a Peer connection that holds
 * an account token, then opens AccList and waits on its list, its dialogs and the activities it
 * starts. expectFreshStart checks the shared exit path: the screen finishes and starts
 * MainActivity with EXIT set.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends StandInTest {

    /**
     * Signs in under the given name, then builds AccList through its full setup.
     */
    private AccList openAccounts(String name) throws Exception {
        signedIn(name);
        return Robolectric.buildActivity(AccList.class).setup().get();
    }

    private View row(AccList accounts, int position) {
        ListView list = accounts.findViewById(R.id.listViewAccList);
        // Robolectric does not lay the list out on its own; populateItems creates the row views so
        // that getChildAt can return them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expectFreshStart(AccList accounts) throws InterruptedException {
        waitFor("the restart", accounts::isFinishing);
        Intent restart = shadowOf(accounts).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("EXIT", false));
    }

    private static long timerThreads() {
        // Counts live threads carrying java.util.Timer's default "Timer-" names, to see whether
        // countdown timers are left running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void deletingTheAccountAsksTheNoticeAndStartsAfresh() throws Exception {
        AccList accounts = openAccounts("Arkady");
        waitFor("the account row", () -> ((ListView) accounts.findViewById(R.id.listViewAccList)).getAdapter() != null);
        View row = row(accounts, 0);
        assertEquals("Arkady", ((TextView) row.findViewById(R.id.nameAcc)).getText().toString());
        row.findViewById(R.id.btnAccDelete).performClick();
        AlertDialog notice = awaitAlert("the delete notice");
        // The notice must contain prem_dh formatted with 1 and 0.
        assertTrue(shadowOf(notice).getMessage().toString().contains(String.format(accounts.getString(R.string.prem_dh), 1, 0)));
        confirm(notice);
        expectFreshStart(accounts);
        // Accepting the notice signs the app out: both the connector's token and the stored
        // "token" preference are cleared.
        assertNull(connector().userToken);
        assertNull(app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void pendingDeletionShowsItsCountdownAndCanBeCancelled() throws Exception {
        String token = storedAccount("Bella");
        // Bella's account is marked for deletion through a separate connection before any screen
        // opens.
        try (Peer self = new Peer(server, token)) {
            self.send("delete_account", "token", token);
            self.await("delete_account");
        }
        // AccList is opened as Bella2 and then finished, and the connector token is switched to
        // Bella's, so the next AccList shows Bella's pending account.
        AccList accounts = openAccounts("Bella2");
        accounts.finish();
        connector().userToken = token;
        ActivityController<AccList> controller = Robolectric.buildActivity(AccList.class).setup();
        AccList pending = controller.get();
        BooleanSupplier countdown = () -> {
            ListView list = pending.findViewById(R.id.listViewAccList);
            // The row's timer text must start with acc_del_message once its %s placeholder is
            // removed.
            return list.getAdapter() != null && row(pending, 0) != null && ((TextView) row(pending, 0).findViewById(R.id.timerDelAcc))
                    .getText().toString().startsWith(pending.getString(R.string.acc_del_message).replace("%s", ""));
        };
        waitFor("the countdown", countdown);
        // each pause stops the countdown that its resume starts again
        long timers = timerThreads();
        for (int i = 0; i < 2; i++) {
            controller.pause().resume();
            waitFor("the countdown again", countdown);
        }
        waitFor("one running countdown", () -> timerThreads() <= timers);
        // a notice reply without its text still asks, with an empty question
        server.send(connector().userID, "delete_notice", new org.json.JSONObject());
        waitFor("the empty notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        View row = row(pending, 0);
        // A pending row hides its delete button; a click on the row instead asks whether to
        // cancel, and confirming sends remove_deletion with the token and restarts the app.
        assertEquals(View.GONE, row.findViewById(R.id.btnAccDelete).getVisibility());
        row.performClick();
        confirm(awaitAlert("the cancel question"));
        expectFreshStart(pending);
        assertEquals(token, sent("remove_deletion").optString("token"));
    }

    @Test
    public void aPendingAccountThatIsNotFirstGetsTheCountdown() throws Exception {
        // Three accounts under one Google id. The first two are marked for deletion, and the
        // second is marked after the delete delay has been set to 5460.
        String first = server.register("google-two", "Marked first");
        String second = server.register("google-two", "Marked second");
        String kept = server.register("google-two", "Kept");
        try (Peer other = new Peer(server, first)) {
            other.send("delete_account", "token", first);
            other.await("delete_account");
            server.setDeleteDelay(5460);
            other.send("delete_account", "token", second);
            other.await("delete_account");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Settings settings = follow(main, Settings.class);
        Intent signIn = awaitSignIn(settings);
        // Signing in with that id returns several accounts, so Settings opens AccList and starts
        // nothing else, and the app does not switch to Kept on its own.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "google-two"));
        waitFor("the accounts list", () -> shadowOf(settings).peekNextStartedActivity() != null);
        AccList accounts = follow(settings, AccList.class);
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNotEquals(kept, connector().userToken);
        String countdown = accounts.getString(R.string.acc_del_message).replace("%s", "");
        // Row 1 holds "Marked second", which shows that a pending account gets its countdown even
        // when it is not first in the list.
        waitFor("the countdown", () -> ((TextView) row(accounts, 1).findViewById(R.id.timerDelAcc)).getText().toString().startsWith(countdown));
        assertEquals("Marked second", ((TextView) row(accounts, 1).findViewById(R.id.nameAcc)).getText().toString());
        // past the timers' second tick, each row still counts down to its own deletion time
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(accounts.getString(R.string.acc_del_message), String.format(accounts.getString(R.string.prem_hm), 23, 59)),
                ((TextView) row(accounts, 0).findViewById(R.id.timerDelAcc)).getText().toString());
        assertEquals(String.format(accounts.getString(R.string.acc_del_message), String.format(accounts.getString(R.string.prem_hm), 1, 30)),
                ((TextView) row(accounts, 1).findViewById(R.id.timerDelAcc)).getText().toString());
    }

    @Test
    public void whenNoAccountIsLeftTheAppStartsAfresh() throws Exception {
        String token = storedAccount("Daria");
        // A delay of 0 makes Daria's deletion take effect; the delay is then set to 86400 for
        // anything that comes after.
        server.setDeleteDelay(0);
        try (Peer self = new Peer(server, token)) {
            self.send("delete_account", "token", token);
            self.await("delete_account");
        }
        server.setDeleteDelay(86400);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the connection", () -> connector().isConnected());
        // With the connection up and no account left, AccList must finish and restart the app.
        AccList accounts = Robolectric.buildActivity(AccList.class).setup().get();
        expectFreshStart(accounts);
    }
}
