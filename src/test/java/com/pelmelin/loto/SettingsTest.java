/*
 * Exercises the settings screen opened from the main menu: renaming, avatar upload from the camera
 * or the gallery, language choice, copying the user id, the accounts list and linking a Google
 * account at the server's request. The avatar tests go through the source chooser, play the
 * intermediate camera or images activity by hand with Robolectric, pass its result back to
 * Settings, then check the uploaded picture.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ListView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {

    private Settings openSettings(String name) throws Exception {
        MainActivity main = signedIn(name);
        main.findViewById(R.id.settings).performClick();
        return follow(main, Settings.class);
    }

    /** Picks "camera" (0) or "gallery" (1) in the source chooser and returns the screen it starts. */
    private Intent chooseSource(Settings settings, int item) {
        settings.findViewById(R.id.pickImageTitle).performClick();
        // The chooser is a dialog with a list, and its items are populated so that the child at
        // the index exists to be clicked.
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        shadowOf(sources).populateItems();
        sources.performItemClick(sources.getChildAt(item), item, item);
        // The chosen source is started for a result, whose intent the test later hands back with
        // receiveResult.
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    /**
     * Writes a solid JPEG of the given size and closes the stream, so the whole picture is written
     * before anything reads it back.
     */
    private static void writePicture(OutputStream out, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private void expectSquareUpload(Settings settings) throws Exception {
        settings.findViewById(R.id.saveSettings).performClick();
        // The screen finishing marks the server's answer to the upload.
        waitFor("the avatar reply", settings::isFinishing);
        byte[] jpeg = Base64.decode(sent("upload_avatar").optString("image"), Base64.DEFAULT);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Inputs of 640 by 480 and 300 by 500 must both arrive as a 200 by 200 square, so the
        // upload is squared and scaled whatever the shape of the source.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        // The connector's avatar address is updated from the reply.
        assertTrue(connector().userAvatar.contains("/avatar/"));
    }

    @Test
    public void renameAuthorizesAgainAndGoesBack() throws Exception {
        Settings settings = openSettings("Sasha");
        assertEquals("Sasha", settings.inputName.getText().toString());
        settings.inputName.setText("Alexandra");
        settings.findViewById(R.id.saveSettings).performClick();
        waitFor("the screen to close", settings::isFinishing);
        // The new name reaches the server in a fresh authorization and is kept by the connector.
        assertEquals("Alexandra", sent("authorization").optString("name"));
        assertEquals("Alexandra", connector().userName);
    }

    @Test
    public void avatarFromTheCameraIsSquaredAndUploaded() throws Exception {
        Settings settings = openSettings("Taras");
        Intent cameraScreen = chooseSource(settings, 0);
        assertEquals(CameraActivity.class.getName(), cameraScreen.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<CameraActivity> cameraController =
                Robolectric.buildActivity(CameraActivity.class, cameraScreen).setup();
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(cameraController.get()).getNextStartedActivityForResult();
        // The camera is asked to write to a given output Uri, so the test writes the picture there
        // itself.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(app.getContentResolver().openOutputStream(output), 640, 480);
        // the screen is made again while the camera is in front: it waits for the same file
        while (shadowOf(cameraController.get()).getNextStartedActivity() != null) {
            // what was started before
        }
        // Intents recorded before were drained above, so the next check sees only what the
        // recreated screen starts, and it must start nothing.
        CameraActivity camera = cameraController.recreate().get();
        assertEquals(null, shadowOf(camera).getNextStartedActivity());
        // The camera result carries no data, yet the screen must still finish, working from the
        // file it named.
        shadowOf(camera).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());

        // The camera screen's result code and intent are passed on to Settings as the result of
        // the screen it started.
        shadowOf(settings).receiveResult(cameraScreen, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        expectSquareUpload(settings);
    }

    @Test
    public void avatarFromTheGalleryIsSquaredAndUploaded() throws Exception {
        Settings settings = openSettings("Uliana");
        Intent galleryScreen = chooseSource(settings, 1);
        assertEquals(ImagesActivity.class.getName(), galleryScreen.getComponent().getClassName());

        ImagesActivity gallery = Robolectric.buildActivity(ImagesActivity.class, galleryScreen).setup().get();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The gallery screen asks the system picker for images and gets the picked file's Uri as
        // result data.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        writePicture(new FileOutputStream(picked), 300, 500);
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        shadowOf(settings).receiveResult(galleryScreen, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        expectSquareUpload(settings);
    }

    @Test
    public void languageChoiceIsStoredAsItsIndex() throws Exception {
        Settings settings = openSettings("Vlad");
        settings.findViewById(R.id.changeLanguageBtn).performClick();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(1);
        // Choosing the second item stores its index, 1, under SAVED_LANGUAGE_INDEX.
        assertEquals(1, app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getInt("SAVED_LANGUAGE_INDEX", 0));
        // the restart that follows 200 ms later is System.exit: this test's looper is not run past it
    }

    @Test
    public void copyIdAndAccountsList() throws Exception {
        Settings settings = openSettings("Yana");
        settings.findViewById(R.id.copyIdBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the connector's rid, and a toast confirms the copy.
        assertEquals(connector().rid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.accListBtn).performClick();
        assertEquals(AccList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverAskingForGoogleLinksTheAccount() throws Exception {
        Settings settings = openSettings("Zoya");
        // An error with code loto_google_auth makes the screen start the sign-in flow, and the
        // id_token from its result is then sent in loto_set_token.
        server.send(connector().userID, "error", new JSONObject().put("code", "loto_google_auth"));
        Intent signIn = awaitSignIn(settings);
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id_token", "google-zoya-2"));
        waitFor("the link", () -> settings.getString(R.string.google_connect_is_done).equals(ShadowToast.getTextOfLatestToast())
                || app.getString(R.string.google_connect_is_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("google-zoya-2", sent("loto_set_token").optString("id_token"));
        assertEquals(4, app.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE).getInt("googleAuthCnt", 0));
    }
}
