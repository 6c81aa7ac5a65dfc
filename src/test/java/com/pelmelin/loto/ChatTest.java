/*
 * Robolectric tests of the Chat screen against the game server from StandInTest, with Peer
 * connections acting as friends who send and receive messages. befriend makes each peer a friend
 * of the signed-in user through friend_request and friend_accept. openChat starts Chat with the
 * extras it is read with. The checks read the static Chat.lv and Chat.adapter, building row views
 * through the adapter's getView. The tests cover paging, sending and deleting text, asking again
 * for a conversation, the path a picture takes from picking to saving, and an image id that leads
 * out of the cache folder.
 */
package com.pelmelin.loto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTest {

    /** The app's user and each peer become friends. */
    private void befriend(Peer... pals) throws Exception {
        // Signs in as "Me" first, so that connector().userID exists for the peers to address.
        signedIn("Me");
        for (Peer pal : pals) {
            // For each friendship the peer asks and the app accepts, and each step waits for the
            // server's reply to the peer, so the next step starts from settled state.
            pal.send("friend_request", "id", connector().userID);
            pal.await("friend_list");
            connector().sendCommand("friend_accept", new JSONObject().put("id", pal.id));
            pal.await("user_update");
        }
    }

    /** The chat with the peer, opened as FriendList opens it. */
    private ActivityController<Chat> openChat(Peer pal) {
        // External storage is reported as mounted before Chat starts; the picture test later
        // expects files under getExternalCacheDir.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The friend id goes in as an int under "toId", and "fromGCM" is false.
        Intent open = new Intent(app, Chat.class).putExtra("toId", (int) pal.id).putExtra("fromGCM", false);
        return Robolectric.buildActivity(Chat.class, open).setup();
    }

    private ActivityController<Chat> chatWith(Peer pal) throws Exception {
        befriend(pal);
        return openChat(pal);
    }

    private static List<String> messages() {
        List<String> texts = new ArrayList<>();
        ListView list = Chat.lv.getListView();
        for (int i = 0; i < Chat.adapter.getCount(); i++) {
            // Each row is built fresh with a null convertView and its message text is read, so the
            // list never needs a layout pass.
            texts.add(((TextView) Chat.adapter.getView(i, null, list).findViewById(R.id.messageMessageItem)).getText().toString());
        }
        return texts;
    }

    private static View row(int position) {
        return Chat.adapter.getView(position, null, Chat.lv.getListView());
    }

    private void pullDown() {
        long t = SystemClock.uptimeMillis();
        // A pull from y 5 to y 300 on Chat's RefreshableListView, which the paging test uses to
        // load the older page.
        Chat.lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        Chat.lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        Chat.lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffcc3366);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void conversationPagesSendsReceivesAndDeletes() throws Exception {
        try (Peer pal = peer("Pal")) {
            befriend(pal);
            // Sends 25 messages; the chat first shows the newest 20, m6 to m25.
            for (int i = 1; i <= 25; i++) {
                pal.send("send_user_msg", "to", connector().userID, "msg", "m" + i);
                pal.await("user_msg");
            }
            ActivityController<Chat> controller = openChat(pal);
            Chat chat = controller.get();
            waitFor("the newest page", () -> messages().size() == 20);
            assertEquals("m6", messages().get(0));
            assertEquals("Pal", ((TextView) row(0).findViewById(R.id.messageNameItem)).getText().toString());
            assertTrue(((TextView) row(0).findViewById(R.id.messageDateItem)).getText().toString()
                    .matches("\\d\\d\\.\\d\\d\\.\\d\\d, \\d\\d\\.\\d\\d"));

            // The pull loads the 5 older messages, bringing the list to 25.
            pullDown();
            waitFor("the older page", () -> messages().size() == 25);
            assertEquals("m1", messages().get(0));
            assertEquals("m25", messages().get(24));

            // The send count taken here lets the test check that the blank text is not sent and
            // only "hello" is.
            int sends = count("send_user_msg");
            EditText text = chat.findViewById(R.id.messageEditText);
            // Whitespace-only text is cleared without being sent, and the sending indicator stays
            // invisible.
            text.setText("   ");
            chat.findViewById(R.id.messageButtomSend).performClick();
            assertEquals("", text.getText().toString());
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.sending).getVisibility());
            text.setText("hello");
            chat.findViewById(R.id.messageButtomSend).performClick();
            waitFor("the own message", () -> messages().contains("hello"));
            assertEquals(sends + 1, count("send_user_msg"));

            pal.send("send_user_msg", "to", connector().userID, "msg", "live");
            waitFor("the live message", () -> messages().contains("live"));
            // A conversation page pushed by the server with begin false and an empty users object
            // must still be merged, putting m0 first.
            server.send(connector().userID, "conversation", new JSONObject().put("id", pal.id).put("begin", false)
                    .put("data", new org.json.JSONArray().put(new JSONObject().put("id", 1).put("from", pal.id)
                            .put("to", connector().userID).put("msg", "m0").put("kind", "text").put("dtc", "2026-12-17T10:00:00.000Z")))
                    .put("users", new JSONObject()));
            waitFor("a page with an empty users object", () -> messages().get(0).equals("m0"));

            int own = messages().indexOf("hello");
            // Long-pressing the user's own message and confirming the question deletes it from the
            // list.
            Chat.lv.getListView().getOnItemLongClickListener().onItemLongClick(Chat.lv.getListView(), row(own), own, own);
            awaitAlert("the delete question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("the deletion", () -> !messages().contains("hello"));

            // Pausing the chat sends msg_readed with the friend's id.
            controller.pause();
            assertEquals(pal.id, awaitSent("msg_readed").optLong("id"));
        }
    }

    @Test
    public void conversationAskedAgainIsShownOnceWithItsOwnIds() throws Exception {
        try (Peer pal = peer("Pal"); Peer other = peer("Other")) {
            befriend(pal, other);
            // an unread message from another friend makes the chat ask for its conversation on every resume
            other.send("send_user_msg", "to", connector().userID, "msg", "unread");
            other.await("user_msg");
            pal.send("send_user_msg", "to", connector().userID, "msg", "one");
            pal.await("user_msg");
            // Waits until the connector flags the unread message before the chat opens.
            waitFor("the unread flag", () -> connector().isNewMsg);
            ActivityController<Chat> controller = openChat(pal);
            waitFor("the conversation", () -> messages().equals(List.of("one")));

            // While the chat is paused, the app sends "mine"; the peer's user_msg reply carries
            // the id the server gave that message.
            controller.pause();
            connector().sendCommand("send_user_msg", new JSONObject().put("to", pal.id).put("msg", "mine"));
            long mine = pal.await("user_msg").optLong("id");
            waitFor("the own message", () -> connector().chatByUsers.get(pal.id).size() == 2);
            controller.resume();
            waitFor("the conversation again", () -> messages().contains("mine"));
            // After the resume asks for the conversation again, each message appears once, not
            // duplicated.
            assertEquals(List.of("one", "mine"), messages());

            // Deleting row 1 must send the server id of "mine", so the fetched-again row keeps its
            // own id.
            Chat.lv.getListView().getOnItemLongClickListener().onItemLongClick(Chat.lv.getListView(), row(1), 1, 1);
            awaitAlert("the delete question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mine, awaitSent("delete_msg").optLong("msg_id"));
        }
    }

    private int count(String cmd) {
        int count = 0;
        // Holds the received list's lock while walking it, so the count and any other code that
        // locks the list do not overlap.
        synchronized (server.received) {
            for (JSONObject m : server.received) {
                count += m.optString("cmd").equals(cmd) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void pictureIsScaledSentFetchedShownAndSaved() throws Exception {
        try (Peer pal = peer("Pal")) {
            Chat chat = chatWith(pal).get();
            // Opens the source dialog; item 1 leads to ImagesActivity, which starts its own
            // picker, and the test feeds each result back by hand.
            chat.pickImageSendImg(null);
            ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
            shadowOf(sources).populateItems();
            sources.performItemClick(sources.getChildAt(1), 1, 1);
            Intent galleryScreen = shadowOf(chat).getNextStartedActivityForResult().intent;
            ImagesActivity gallery = Robolectric.buildActivity(ImagesActivity.class, galleryScreen).setup().get();
            Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
            File picked = new File(app.getCacheDir(), "big.jpg");
            // A 2000x1500 picture, which the test expects to be sent scaled to 1024x768, keeping
            // the 4:3 ratio.
            writePicture(picked, 2000, 1500);
            shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            shadowOf(chat).receiveResult(galleryScreen, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

            // The img_msg payload is decoded as a Base64 JPEG to check its size.
            byte[] jpeg = Base64.decode(awaitSent("img_msg").optString("payload"), Base64.DEFAULT);
            Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(1024, sent.getWidth());
            assertEquals(768, sent.getHeight());
            assertEquals(pal.id, sent("img_msg").optLong("id"));

            waitFor("the picture", () -> Chat.adapter.getCount() == 1
                    && row(0).findViewById(R.id.imageMessageItem).getVisibility() == View.VISIBLE);
            // The chat then requests the picture by id with get_img, and the file must land at
            // chatimages/<id>.jpg in the external cache.
            String imageId = awaitSent("get_img").optString("id");
            assertTrue(new File(app.getExternalCacheDir(), "chatimages/" + imageId + ".jpg").isFile());

            // Tapping the picture shows the full-size view, tapping that view hides it, and
            // download reports success in a toast.
            row(0).findViewById(R.id.imageMessageItem).performClick();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.bigImgMsg).getVisibility());
            chat.findViewById(R.id.bigImgMsg).performClick();
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.bigImgMsg).getVisibility());
            row(0).findViewById(R.id.downloadImg).performClick();
            assertEquals(chat.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
            // the shown picture's row, reused for a picture whose file hasn't arrived, offers no download
            com.pelmelin.MessageConstructor picture = (com.pelmelin.MessageConstructor) Chat.adapter.getItem(0);
            View shownRow = row(0);
            String file = picture.imgInChat;
            // imgInChat is cleared for one getView call that reuses the shown row, then restored.
            picture.imgInChat = null;
            assertEquals(View.GONE, Chat.adapter.getView(0, shownRow, Chat.lv.getListView()).findViewById(R.id.downloadImg).getVisibility());
            picture.imgInChat = file;

            // With zero coins, sending the same picture again must be refused with the
            // error_no_coins toast.
            server.setCoins(connector().userID, 0);
            shadowOf(chat).receiveResult(galleryScreen, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
            waitFor("the refusal", () -> chat.getString(R.string.error_no_coins).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void imageIdLeavingTheCacheFolderIsRefused() throws Exception {
        try (Peer pal = peer("Pal")) {
            chatWith(pal);
            // Waits until the chat has asked for its conversation and the adapter exists, so that
            // the pushed message reaches it.
            waitFor("the conversation", () -> sent("get_conversation") != null && Chat.adapter != null);
            String escape = "../escaped";
            server.send(connector().userID, "user_msg", new JSONObject().put("id", 500).put("from", pal.id).put("to", connector().userID)
                    .put("msg", "").put("kind", "image").put("payload", escape).put("dtc", "2026-12-17T10:00:00.000Z"));
            // The chat must ask for the image under the exact id "../escaped".
            waitFor("the image request", () -> escape.equals(sent("get_img") == null ? null : sent("get_img").optString("id")));
            server.send(connector().userID, "img", new JSONObject().put("id", escape).put("data", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)));
            // A refusal leaves nothing to wait on, so the test pauses briefly and runs the main
            // looper before checking that no escaped.jpg exists.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(new File(app.getExternalCacheDir(), "escaped.jpg").exists());
        }
    }
}
