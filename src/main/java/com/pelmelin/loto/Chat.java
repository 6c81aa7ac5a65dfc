/*
 * Shows a one-to-one conversation with the partner whose id arrives in the "toId" intent extra.
 * Listeners for "conversation", "user_msg", "img" and "error" packets are registered on mConnector
 * in onResume and removed in onPause. Incoming messages go through updateList, which builds rows
 * into list and keeps messageIdList and imageIdList at the same indices. Missing chat images are
 * requested with "get_img" and written into the cache folder by getImgListener. Text and picked
 * photos go out as "send_user_msg" and "img_msg", and cached images can be saved to the public
 * Pictures collection.
 */
package com.pelmelin.loto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.pelmelin.JsonCommandListener;
import com.pelmelin.MessageAdapter;
import com.pelmelin.MessageConstructor;
import com.pelmelin.RefreshableListView;
import com.pelmelin.RstGameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends RstGameActivity implements RefreshableListView.onListRefreshListener{
	/**
	 * Static, so these are shared across instances; onCreate replaces both each time the screen is
	 * created.
	 */
	public static MessageAdapter adapter;
	public static RefreshableListView lv;

	ImageView topAvatar;
	String topAvatarString;
	TextView topName;
	String topNameString;
	EditText msgEditText;
	/**
	 * list, messageIdList and imageIdList are parallel: the same index describes the same message,
	 * so every add and remove in this class touches all three together.
	 */
	ArrayList<MessageConstructor> list = new ArrayList<>();
	ArrayList<Integer> messageIdList = new ArrayList<>();
	/**
	 * Number of older rows prepended during the current updateList call; it is reset to 0 at the
	 * start of each call.
	 */
	static int countPositionMessage;

	/**
	 * True appends rows at the bottom; false inserts them at the top, in front of the rows already
	 * shown.
	 */
	static boolean begin = true; // переменная - первая завгрузка или дополнительная
	private static long toId; 	// id собеседника для отображения диалога
	private boolean fromGCM;

	Dialog dlg;
	/**
	 * Id of the delete-confirmation dialog built and cached in onCreateDialog.
	 */
	private final int IDD_TWO_BUTTONS = 0;
	Context context;
	Bitmap photo;
	private Uri outputFileUri, selectedImageUri;
	private static final int GET_IMAGE_CODE = 101;
	/**
	 * Holds each message's payload string, so getImgListener can find the row waiting for a given
	 * image id.
	 */
	ArrayList<String> imageIdList = new ArrayList<>();
	LinearLayout sending;
	ImageView imgMsgBg;
	ImageView bigImgMsg;

	String chatImagesDir; // папка для изображений чата
    String chatDownloadsDir; // папка для скачанных изображений
	TextView sendImgPrice;

	File root;  // рабочая папка

	private static final int PERMISSIONS_REQUEST_STORAGE_CHAT = 202;
	private static final int PERMISSIONS_REQUEST_STORAGE_CHAT_SAVE = 203;
	File sdImageMainDirectory;


	int idTo = 0;
	long idFrom = 0L;

	JSONObject users = null;

	/**
	 * Kept so onResume can restore the sending indicator after the screen comes back.
	 */
	Boolean isSending = false;

    // Сохранение изображения, полученного с сервера
    JsonCommandListener getImgListener = new JsonCommandListener() {
            @Override
            public void onCommand(String cmd, JSONObject pkt) {
                // The packet's id is the image id and its data is the Base64-encoded JPEG.
                String id = pkt.optString("id");
                String payload = pkt.optString("data");
                // Any image reply ends the sending indicator, whether or not the image belongs to
                // a row on screen.
                isSending = false;
                sending.setVisibility(View.INVISIBLE);

                // Only the first row whose payload equals this id is updated; a reply for an image
                // not in imageIdList is dropped.
                int imagePathIndex = imageIdList.indexOf(id);
                if (imagePathIndex == -1)
                    return;

                // Путь к файлу изображения в папке чата
                if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
                    byte[] decodedString;
                    File f = new File(chatImagesDir, File.separator
                            + id + ".jpg");
                    // Canonical-path check: an id such as "../x" would resolve outside
                    // chatImagesDir, so such a reply is dropped before anything is written.
                    if (!isInsideDir(f, chatImagesDir))
                        return;
                    try {
                        decodedString = Base64.decode(payload,
                                Base64.DEFAULT);
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            fos.write(decodedString);
                            fos.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                MessageConstructor messageConstructor = list.get(imagePathIndex);
                // Setting imgInChat and notifying the adapter makes the row show the cached file
                // in place of the pending image.
                messageConstructor.imgInChat = "file://" + chatImagesDir + File.separator  + id + ".jpg";
                list.set(imagePathIndex, messageConstructor);
                adapter.notifyDataSetChanged();
            }
        };

	JsonCommandListener  chatList = new JsonCommandListener() {
			public void onCommand(String cmd, JSONObject pkt) {
				// The users object is stored before the header is refreshed. A missing "begin" key
				// leaves the previous mode unchanged, because the exception is swallowed.
				JSONArray msgs = pkt.optJSONArray("data");
				users = pkt.optJSONObject("users");
				topSettingsCashList();
				try{
					begin = pkt.getBoolean("begin");
				}catch (JSONException j){
				}
				updateList(msgs);
			}
		};

	JsonCommandListener  newMessageListener = new JsonCommandListener() {
			public void onCommand(String cmd, JSONObject pkt) {
				int id;
				long to;
				long from;
				String msg;
				String kind;

				// The message is wrapped in a one-element array so it can go through the same
				// updateList path as a full conversation.
				JSONArray jsoMsgArray = new JSONArray();
				id = pkt.optInt("id");
				to = pkt.optLong("to");
				from = pkt.optLong("from");
				msg = pkt.optString("msg");
				kind = pkt.optString("kind");
				sending.setVisibility(View.INVISIBLE);
				isSending = false;

				// Accepted only when one end of the message is the partner and one end is the
				// current user; packets for other dialogs are ignored.
				if ((toId == to || toId == from)
						&&(mConnector.userID == to || mConnector.userID == from)) {
					// A packet with empty text and a kind of "null" is treated as a deletion
					// notice; anything else is shown as a new message.
					if (!msg.isEmpty() || !kind.equals("null")) {
						jsoMsgArray.put(pkt);
						// Forced to true so that a single new message is appended at the bottom,
						// never prepended.
						begin = true;
						updateList(jsoMsgArray);
					} else { // если сообщение удалено
						// The same index is removed from all three parallel lists so they stay
						// aligned.
						int index = messageIdList.indexOf(id);
						if (index != -1) {
							messageIdList.remove(index);
							list.remove(index);
							imageIdList.remove(index);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		};

	String imgId = "";
	View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The image id is kept in the imgId field so the permission callback can finish
				// the save later.
				imgId = (String) v.getTag();

				// API 28 and below copies the cached file into the public Pictures folder, which
				// needs the storage permission; newer versions read the bytes and insert them
				// through MediaStore.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {  // если версия андроид 9 или ниже
					legacyImageSave(imgId);
				}else{ //андроид не ниже 10
					byte[] imgArray = Files.readAllBytes(Paths.get(chatImagesDir + File.separator  + imgId + ".jpg"));
					mediaStoreSave(imgArray);
				}
			} catch (IOException e) {
				// Reached, for example, when the cached file has not been downloaded yet.
				e.printStackTrace();
				showToast(R.string.error_system);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Отображение фото
	View.OnClickListener showBigImgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String imgId = (String)v.getTag();
				// Clears the previous picture so it is not shown while the new one loads.
				bigImgMsg.setImageResource(android.R.color.transparent);
				imgMsgBg.setVisibility(View.VISIBLE);
				bigImgMsg.setVisibility(View.VISIBLE);
				imageLoader.displayImage("file://" + chatImagesDir + File.separator  + imgId + ".jpg", bigImgMsg);
		}
	};

	// Скрытие изображения
	View.OnClickListener hideBigImgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			imgMsgBg.setVisibility(View.INVISIBLE);
			bigImgMsg.setVisibility(View.INVISIBLE);
		}
	};

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.messageButtomSend:
					mConnector.soundManager.play("btn");

					// Whitespace-only text is not sent, but the field is still cleared and the
					// keyboard hidden.
					String msgText = msgEditText.getText().toString();
					JSONObject sentObj = new JSONObject();
					if(!msgText.trim().equals("")){
						sending.setVisibility(View.VISIBLE);
						isSending = true;

					    try{
					        sentObj.put("to", toId);
					        sentObj.put("msg", msgText);

                        }catch(JSONException e){
						Log.d("myLog", "exception put msg " + e);
						}
                        // No row is added here; rows are only created in updateList, so the sent
                        // text appears once a matching "user_msg" packet arrives.
                        mConnector.sendCommand("send_user_msg", sentObj);
					}

                    msgEditText.setText("");

                    // скрытие клавы
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);
                    adapter.notifyDataSetChanged();
                    lv.invalidate();
                    break;
			}
		}
	};

  	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
		context = this;
		activityCodeName = "chat";

        // The adapter wraps the same list instance, so changing list and calling
        // notifyDataSetChanged updates the screen.
        adapter = new MessageAdapter(getApplicationContext(), list);
        lv = (RefreshableListView) findViewById(R.id.messageListView);
		msgEditText = (EditText)findViewById(R.id.messageEditText);
		Button msgButtonSend = (Button)findViewById(R.id.messageButtomSend);
		msgButtonSend.setOnClickListener(buttonClickListener);

		topAvatar = (ImageView)findViewById(R.id.messageAvatarTop);
		topName = (TextView)findViewById(R.id.messageNameTop);

		imgMsgBg = (ImageView)findViewById(R.id.imgMsgBg);
		imgMsgBg.setOnClickListener(hideBigImgClickListener);
		bigImgMsg = (ImageView)findViewById(R.id.bigImgMsg);
		bigImgMsg.setOnClickListener(hideBigImgClickListener);
		sending = (LinearLayout)findViewById(R.id.sending);
		sendImgPrice = (TextView) findViewById(R.id.sendImgPrice);
		sendImgPrice.setText(String.valueOf(mConnector.sendImgPrice));

    	lv.setOnListRefreshListener(this);
    	lv.getListView().setDivider(null);
		lv.getListView().setOnItemLongClickListener(longClickListener);
        lv.setAdapter(adapter);

		// chatImagesDir is set only when external storage is mounted; otherwise it stays null and
		// isInsideDir rejects every image write.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			Context ourContext = getApplicationContext();
			root = new File(ourContext.getExternalCacheDir() + File.separator
					+ "chatimages");
			if (!root.isDirectory())
				root.mkdirs();

			chatImagesDir = ourContext.getExternalCacheDir() + File.separator + "chatimages";
		}


    }

	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	protected void onResume() {
		super.onResume();
		// Listeners are active only between onResume and onPause, so packets arriving while the
		// screen is hidden are not handled here.
		mConnector.setGUICommandListener("conversation", chatList);
		mConnector.setGUICommandListener("user_msg", newMessageListener);
		mConnector.setGUICommandListener("img", getImgListener);
		mConnector.setGUICommandListener("error", onErrorListener);

        // The partner id is read as an int and widened into the long toId.
        toId = getIntent().getExtras().getInt("toId");
		fromGCM = getIntent().getExtras().getBoolean("fromGCM");

        // The cached conversation is used only when one exists, the screen was not opened from a
        // notification, and no new message is flagged. Otherwise the server is asked again, and
        // the three parallel lists are emptied for its answer.
        if ((mConnector.chatByUsers.get(toId) != null)	&& !fromGCM &(!mConnector.isNewMsg))
			chatCasheRead();
		else {
			list.clear();
			messageIdList.clear();
			imageIdList.clear();
			mConnector.sendCommand("get_conversation", getConversationParams());
		}

		// The full-size image overlay is always closed on resume, while the sending indicator
		// follows isSending.
		imgMsgBg.setVisibility(View.INVISIBLE);
		bigImgMsg.setVisibility(View.INVISIBLE);
		if (isSending){
			sending.setVisibility(View.VISIBLE);
		} else {
			sending.setVisibility(View.INVISIBLE);
		}
	}

	protected void onPause() {
		super.onPause();

		// The read receipt carries the partner id and is sent after the listeners have been
		// detached.
		JSONObject jsoMsgAccept = new JSONObject();
		try {
			jsoMsgAccept.put("id", toId);
		} catch (JSONException e) {
		}

		mConnector.setGUICommandListener("conversation", null);
		mConnector.setGUICommandListener("user_msg", null);
		mConnector.setGUICommandListener("img", null);
		mConnector.setGUICommandListener("error", null);
		mConnector.sendCommand("msg_readed", jsoMsgAccept);
	}

	JsonCommandListener onErrorListener = new JsonCommandListener() {
			public void onCommand(String cmd, JSONObject pkt) {
				// The packet is stored in mConnector.errorCache; errorHandling reads it and then
				// clears it.
				mConnector.errorCache = pkt;
				errorHandling();
			}
		};

	// формирование списка пользователя
	private void updateList(JSONArray msgs) {
		String msg = "";
		// Reset so prepended rows go to indices 0, 1, 2 and keep the server's order. For example,
		// with rows [c, d] and begin false, the messages [a, b] give [a, b, c, d], and the
		// selection below lands on index 1.
		countPositionMessage = 0;

		for (int i = 0; i < msgs.length(); i++) {
			// Cleared for each message so values from the previous message are not reused.
			idTo = 0;
			idFrom = 0L;
			int id = 0;
			String avatar = null;		String name = null;
			String dtcFormatted = null;	String kind = null;		String payload = null;
			try {
				JSONObject msgObj = (JSONObject) msgs.get(i);
				idTo = msgObj.optInt("to");
				id = msgObj.optInt("id");
				idFrom = msgObj.optLong("from");
				String dtc = msgObj.optString("dtc");
				msg = msgObj.optString("msg");
				kind = msgObj.optString("kind");
				payload = msgObj.optString("payload");
				dtcFormatted = dateToWriteMethod(dtc);

				// The sender is looked up by the "from" id; an unknown sender gets the avatar
				// string "null" and an empty name.
				JSONObject userObj = mConnector.chatUsers.get(idFrom);
				if (userObj != null) {
					avatar = userObj.optString("avatar");
                    name = userObj.optString("name");
				} else {
					avatar = "null";
					name = "";
				}
				// Names longer than 21 characters keep their first 8 plus "...", so a 25-character
				// name becomes 11 characters.
				if (name.length() > 21){
					name = cutName(name, 8);
				}
			} catch (Exception e) {
				Log.d("myLog", "parse exep " + e);
			}

			String imageCashPath = null;
            // Rows need non-empty text or the kind "image"; other messages are skipped and appear
            // in none of the three lists.
            if ((!msg.isEmpty()) || kind.equals("image")) {

				if (kind.equals("image") && !payload.equals("null")) {
					// Путь к файлу изображения в папке чата
					imageCashPath = chatImagesDir + File.separator + payload + ".jpg";
					File file = new File(imageCashPath);
					if (!file.exists()) {
						JSONObject jsoGetImg = new JSONObject();
						try {
							jsoGetImg.put("id", payload);
						} catch (JSONException e){}

						mConnector.sendCommand("get_img", jsoGetImg);
						imageCashPath = null;
					} else
						imageCashPath = "file://" + imageCashPath;
				}

				if (begin) {
					list.add(new MessageConstructor(idFrom, name, (int) mConnector.userID,
							avatar, msg, dtcFormatted, kind, payload, imageCashPath, showBigImgClickListener, onDownloadClickListener));
					messageIdList.add(id);
					imageIdList.add(payload);
				} else {
					list.add(countPositionMessage, new MessageConstructor(idFrom, name, (int) mConnector.userID,
							avatar, msg, dtcFormatted, kind, payload, imageCashPath, showBigImgClickListener, onDownloadClickListener));
					messageIdList.add(countPositionMessage, id);
					imageIdList.add(countPositionMessage, payload);
					countPositionMessage++;
				}
			}
		}

		adapter.notifyDataSetChanged();

		// In append mode the list scrolls to the bottom. In prepend mode the last inserted row is
		// selected, which keeps the view near where it was.
		if (begin){
			lv.getListView().setSelection(list.size());
		}
		else {
			lv.getListView().setSelection(countPositionMessage - 1);
		}
	}
	
	// чтение сохранённого содержимого чата
	 public void chatCasheRead(){
		 // Cached JSON messages are copied into a JSONArray so they go through updateList exactly
		 // like a server reply, after the three lists are emptied.
		 ArrayList<JSONObject> chat = mConnector.chatByUsers.get(toId);
		 JSONArray msg = new JSONArray();
		 list.clear();
		 messageIdList.clear();
         imageIdList.clear();
		 for (int i = 0; i < chat.size(); i++){
			 msg.put(chat.get(i));
		 }
		topSettingsCashList();
		updateList(msg);
	}

	void legacyImageSave(String id){
		// With permission, the public folder is prepared and the file copied. Without it, a
		// request is made, and onRequestPermissionsResult completes the save using imgId.
		if (checkImagesPermission()){
			isDataDirAvailable();
			saveImg(id);
		} else {
			requestStoragePermission();
		}
	}

	void saveImg(String id){
        // The destination name is built from the current local time in the pattern
        // yyyyMMdd_HHmmss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = sdf.format(new Date());

        try {
            copy(new File(chatImagesDir + File.separator  + id + ".jpg"),
                    new File(chatDownloadsDir + File.separator + fileName + ".jpg"));
        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.error_system);
            return;
        }

        // The media scanner broadcast lets the gallery index the new file.
        Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(chatDownloadsDir + File.separator + fileName + ".jpg");
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        showToast(R.string.download_success);
		// Cleared only after a successful copy; on failure the method returns before this point.
		imgId = "";
    }

	void mediaStoreSave(byte[] imgArray) {
		ContentResolver resolver = getApplicationContext().getContentResolver();
		ContentValues contentValues = new ContentValues();
		// The display name is the current epoch milliseconds plus ".jpg".
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
				System.currentTimeMillis() + ".jpg");
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
		// IS_PENDING set to 1 hides the entry while its bytes are written; it is set back to 0
		// once the write succeeds.
		contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

		// A null Uri means the entry could not be created, so nothing is written.
		Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        if (imageUri == null) {
			showToast(R.string.error_system);
            return;
        }

		try (final OutputStream output = resolver.openOutputStream(imageUri)) {
			output.write(imgArray);
		} catch (IOException e) {
			e.printStackTrace();
			// the unwritten entry is dropped, not published
			resolver.delete(imageUri, null, null);
			showToast(R.string.error_system);
			return;
		}

		// Clear is_pending to show this image for users.
		contentValues.clear();
		contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(imageUri, contentValues, null, null);

		showToast(R.string.download_success);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		// Built dialogs are stored by id and reused, so the same confirmation dialog serves every
		// long press.
		if (dialogs.containsKey(id)) {
			return (Dialog)dialogs.get(id);
		}

		// The base class gets the first chance to build the dialog; this switch runs only when it
		// returns null.
		Dialog dlg = super.onCreateDialog(id);

		if (dlg != null) {
			return dlg;
		}

		switch (id) {
		case IDD_TWO_BUTTONS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.chat_dialog_message)
					.setCancelable(false)
					.setPositiveButton(R.string.chat_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									JSONObject jsoMsgAccept = new JSONObject();
									try {
										// Reads positionSet when the button is clicked, so the
										// cached dialog deletes the row most recently
										// long-pressed. The row is not removed here; rows are
										// removed only in newMessageListener on a deletion packet.
										jsoMsgAccept.put("msg_id", messageIdList.get(positionSet));
									} catch (JSONException e) {
									}
									mConnector.sendCommand("delete_msg", jsoMsgAccept);
								}
							})
					.setNegativeButton(R.string.chat_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();

			dialogs.put(id, alert);

			return alert;
		}
		return null;
	}
    /**
     * Static index of the long-pressed row, used by the delete dialog.
     */
    static int positionSet;

	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			positionSet = position;
			showDialog(IDD_TWO_BUTTONS);
			return true;
		}
	};

	// обновление списка сообщений при перемещение списка вверх (догрузка)
	@Override
	public void Refresh(RefreshableListView listView) {
		// Asks for messages older than the oldest row shown, identified by messageIdList.get(0).
		// The reply goes through chatList; when it carries begin false, updateList prepends the
		// rows. With an empty list, get(0) throws, and the catch just ends the refresh.
		JSONObject jsoRefreshChat = new JSONObject();
		try {
			jsoRefreshChat.put("id", toId);
			jsoRefreshChat.put("msg_id", messageIdList.get(0));
			mConnector.setGUICommandListener("conversation", chatList);
			mConnector.sendCommand("get_conversation", jsoRefreshChat);
			listView.finishRefresh();
		} catch (Exception e) {
			listView.finishRefresh();
		}
	}

	// обрезка имени, если больше заданной длины
	private String cutName(String nameLong, int length){
		// Keeps the first length characters and appends "..."; both callers only call it when the
		// name is longer than the cut length.
		char[] newCharArr = nameLong.toCharArray();
		nameLong = "";
		for (int i = 0; i < length; i++) {
			nameLong = nameLong + newCharArr[i];
		}
		nameLong = nameLong + "...";
		return nameLong;
	}

	// отправка параметров запроса для GET запроса списка чата с id пользователя
	private JSONObject getConversationParams(){
		JSONObject convParam =  new JSONObject();
		try {
			convParam.put("id", toId);
		} catch (JSONException e) {
		}
		return convParam;
	}

	// предустановка аватара и ника собеседника
	private void topSettingsCashList() {
		try {
			JSONObject userObj = null;
			if (toId == mConnector.userID) {
				userObj = mConnector.chatUsers
						.get(toId);
			} else {
				userObj = mConnector.chatUsers
						.get(toId);
			}
			topAvatarString = userObj.optString("avatar");
			topNameString = userObj.optString("name");
			if (!topAvatarString.equals("null"))
				imageLoader.displayImage(topAvatarString, topAvatar);
			if (topNameString.length() > 15)
				topNameString = cutName(topNameString, 15);
			topName.setText(topNameString);
		} catch (Exception e) {
		}
	}

	private String dateToWriteMethod(String dbDtc){
		// Parses a UTC timestamp with milliseconds and a literal Z, then formats it in the device
		// time zone as "dd.MM.yy, HH.mm".
		SimpleDateFormat dtcFromCursor = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dtcFromCursor.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date parsed = null;
		try {
			parsed = dtcFromCursor.parse(dbDtc);
		} catch (ParseException e1) {
			Log.d("myLog", "dateExcep " + e1);
		}
		SimpleDateFormat dateFormatExtended = new SimpleDateFormat("dd.MM.yy, HH.mm");
		dbDtc = dateFormatExtended.format(parsed);
		
		return dbDtc;
	}

	// проверка, что файл находится внутри заданной папки
	private static boolean isInsideDir(File file, String dir) {
		if (dir == null)
			return false;
		try {
			// Canonical paths resolve ".." and symbolic links. The trailing separator stops a
			// sibling folder such as "chatimages2" from matching by prefix. A null folder or an
			// I/O error yields false.
			String base = new File(dir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	///// копирование файла
	public void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

    void isDataDirAvailable(){
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            // Creates Pictures/loto when needed. chatDownloadsDir is set only when storage is
            // mounted; otherwise the user gets a toast and the field keeps its previous value.
            root = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + "loto");
            if (!root.isDirectory())
                root.mkdirs();
            chatDownloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator +
                    "loto";
        } else {
            Log.d("PELMELIN",
                    "SD-карта не доступна: "
                            + Environment.getExternalStorageState());
            showToast(R.string.sd_card_not_available);
        }
    }

	public void pickImageSendImg(View v) {
		// Plays the button sound, then asks whether the picture should come from the camera or the
		// gallery.
		mConnector.soundManager.play("btn");
		selectSource();
	}

	void selectSource(){
		final String[] array = new String[] { getResources().getString(R.string.camera),
				getResources().getString(R.string.gallery) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.custom, (ViewGroup)findViewById(R.id.settings_layout_root), false);
		builder.setView(dialogView);
		builder.setTitle(getResources().getText(R.string.select_source));

		ListView listSource = (ListView) dialogView.findViewById(R.id.listView1);

		ArrayAdapter<String> adapterSource = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, array);
		listSource.setAdapter(adapterSource);

		dlg = builder.create();

		// The choice is made by comparing the tapped row's text with the two labels; the dialog is
		// dismissed either way.
		listSource.setOnItemClickListener((parent, view, position, id) -> {
			String nameItem = ((TextView) view).getText().toString();
			if (nameItem.equals(array[0])){
			    selectImageForChatFromCamera();
			} else if (nameItem.equals(array[1])){
				selectImageForChatFromGallery();
			}
			dlg.dismiss();
		});
		dlg.show();
	}

	void selectImageForChatFromGallery()
	{
		// Both picker activities use GET_IMAGE_CODE, so onActivityResult treats their results the
		// same way.
		Intent intent = new Intent(Chat.this, ImagesActivity.class);
		startActivityForResult(intent, GET_IMAGE_CODE);
	}

	void selectImageForChatFromCamera()
	{
		Intent intent = new Intent(Chat.this, CameraActivity.class);
		startActivityForResult(intent, GET_IMAGE_CODE);
	}

	boolean rationality = true;

	private void requestStoragePermission() {
		// The rationale answer is stored before the request, so onRequestPermissionsResult can
		// later detect the case where the user chose not to be asked again.
		rationality = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (rationality) {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Chat.this);
					alertBuilder.setMessage(getResources().getString(R.string.requires_access))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(Chat.this, new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
											PERMISSIONS_REQUEST_STORAGE_CHAT_SAVE);
								}
							})
							.setCancelable(false);
					AlertDialog alert = alertBuilder.create();
					alert.show();
				}
			});
		} else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSIONS_REQUEST_STORAGE_CHAT_SAVE);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_STORAGE_CHAT_SAVE: {
				// The grant is confirmed with checkImagesPermission instead of reading the
				// grantResults values.
				if (grantResults.length > 0 && checkImagesPermission()) {
					// The save runs on a Timer thread after a 100 ms delay, using the imgId stored
					// by the click.
					new Timer().schedule(
							new TimerTask() {
								@Override
								public void run() {
									isDataDirAvailable();
									saveImg(imgId);
								}
							},
							100
					);
				} else {
					// When no rationale is offered either before or after the refusal, the user is
					// offered a shortcut to the app's settings page.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Chat.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& !rationality) {
						new AlertDialog.Builder(this)
								.setMessage(getResources().getString(R.string.go_to_application_settings))
								.setPositiveButton(R.string.question_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.fromParts("package", getPackageName(), null));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								})
								.setNegativeButton(R.string.question_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
								.setCancelable(true)
								.create()
								.show();
					}
				}
			}
		}
	}

    protected void imgMsg() {
		if (photo != null) {
			// Encode the image as base64
			String imageString = encodeTobase64(photo);
			JSONObject jsoSendImg = new JSONObject();
			try {
				jsoSendImg.put("id", toId);
				jsoSendImg.put("payload", imageString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sending.setVisibility(View.VISIBLE);
			isSending = true;
			mConnector.sendCommand("img_msg", jsoSendImg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_IMAGE_CODE) {
				try {
					Matrix matrix = new Matrix();
					// The picker activities return the image as a "URI" extra and its file path as
					// a "PATH" extra; the path is used only to read the rotation.
					Uri uri = (Uri) data.getParcelableExtra("URI");
					String path =  data.getStringExtra("PATH");
					int orientation = getExifOrientation(path);
					InputStream picked = getContentResolver().openInputStream(uri);
					Bitmap bitmap = BitmapFactory.decodeStream(picked);
					picked.close();

					// A nonzero rotation in degrees produces a rotated copy, so the photo is sent
					// upright.
					if (orientation != 0) {
						matrix.postRotate(orientation);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}

					photo = resizeBitmap(bitmap);

					if (photo != null)
						imgMsg();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Bounds for the sent photo in pixels; resizeBitmap fits the image inside them.
	 */
	static final int HEIGHT = 1024;
	static final int WIDTH = 1024;

	Bitmap resizeBitmap(Bitmap bitmap) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();

		// Scales the image to fit within 1024x1024 while keeping its aspect ratio, and never
		// enlarges it. For example, 4000x3000 gives kW 0.256, a height of 768 and kH 1, so the
		// result is 1024x768. For 3000x6000, kW is about 0.341, the height 2048 and kH 0.5, so the
		// result is 512x1024.
		float kW = Math.min(1.0f, (float)WIDTH / width);

		float scaledHeight = height * kW;

		float kH = Math.min(1.0f, (float)HEIGHT / scaledHeight);

		// Math.max keeps each side at least 1 pixel, because createScaledBitmap rejects zero
		// sizes.
		return Bitmap.createScaledBitmap(bitmap, (int)Math.max(width * kW * kH, 1), (int)Math.max(scaledHeight * kH, 1), true);
	}

	public void errorHandling(){
		String code = new String();
		String hint = new String();
		// Does nothing when no error is cached; otherwise it always ends the sending indicator.
		if (mConnector.errorCache != null) {
			sending.setVisibility(View.INVISIBLE);
			isSending = false;
			try {
				// A packet without "code" throws here, leaves code empty and falls through to the
				// generic error toast.
				code = mConnector.errorCache.getString("code");
				hint = mConnector.errorCache.optString("hint", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (code.equals("no_coins")) {
				showToast(R.string.error_no_coins);
			} else {
				// Иная ошибка
				showToast(R.string.error_system);
			}
			// Cleared so each error is reported only once.
			mConnector.errorCache = null;
		}
	}
}
