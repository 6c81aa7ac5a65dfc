package com.pelmelin.loto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the game server stand-in on a free loopback port, the app pointed at it, then the app
 * launched as Android launches it (RstGameApp, then MainActivity). It follows the screens the app
 * starts and prints what each shows, playing the host and the sign-in service (which answers with
 * a new Google account), and ends on the first-run registration form. Not a test of its own: run
 * it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends StandInTest {

    @Test
    public void start() throws Exception {
        System.out.println("game server stand-in on 127.0.0.1:" + server.getPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        show(main);
        Activity screen = main;
        if (main.isFinishing()) {
            Intent next = shadowOf(main).getNextStartedActivity();
            screen = Robolectric.buildActivity(Settings.class, next).setup().get();
            show(screen);
        }
        final Activity settings = screen;
        Intent signIn = awaitSignIn(settings);
        System.out.println("sign-in service asked (" + signIn.getAction() + "); it answers with a new Google account");
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "google-account-1"));
        waitFor("the registration form", () -> !ShadowDialog.getLatestDialog().isShowing());
        show(settings);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? ": closes at once" : ""));
        if (activity.isFinishing()) {
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog showing");
        }
        print(activity.getWindow().getDecorView(), "   ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + text + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
