/*
 * Receives push messages through the GCM base service and reacts by "type": it posts a
 * notification for a chat message, a game invite or a friendship request, or answers a PIN message
 * straight to the server. onMessage marks the shared application connector as woken by GCM, then
 * takes each message's fields from its intent extras. The three notify helpers build their
 * notifications the same way and all post under the same id, so a new push replaces whatever
 * notification from this service is still showing.
 */
package com.pelmelin.loto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.pelmelin.RstGameApp;
import com.pelmelin.RstGameServerConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Log tag shared by every callback here.
	 */
	private static final String TAG = "myLog";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * One id for all three notification kinds, so an invite replaces an unread chat notice and the
	 * other way round.
	 */
	private static final int NOTIFY_ID = 101;
	public GCMIntentService() {
		// The sender id goes to the base class, which uses it for registration with GCM.
		super(SENDER_ID);
	}

	/**
	 * Points to this service itself; newMessageNotify uses it where the other helpers write this.
	 */
	Context context = this;

	@Override
	protected void onRegistered(Context context, String regId) {
		// Registration only logs the id here.
		Log.i(TAG, "Device registered: regId = " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "unregistered = " + regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i(TAG, "apps " + bundle);
		
		// Every message, whatever its type, sets flagFromGCM on the connector held by RstGameApp.
		RstGameServerConnector connector = ((RstGameApp) getApplicationContext())
				.getConnector();
		connector.flagFromGCM = true;
		String collapseKey = bundle.getString("collapse_key");
		String type = bundle.getString("type");
		String alert = bundle.getString("alert");
		
		// Types other than the four handled here, or none, only set the flag above.
		if ("user_msg".equals(type)) {
			String messageFromName = bundle.getString("from_name");
			// Integer.parseInt throws NumberFormatException when from_id is missing or not
			// numeric, and that exception leaves onMessage.
			this.newMessageNotify(alert, Integer.parseInt(bundle.getString("from_id")));
		} else
		if ("invite_to_game".equals(type)) {
			int gameId = Integer.parseInt(bundle.getString("game_id"));
			String gameName = bundle.getString("bet");
			String crazy = bundle.getString("crazy");
			String fast = bundle.getString("fast");
			String privateMode = bundle.getString("private");
			String server = bundle.getString("server");
			String password = null;
			// Game attributes are copied into JSON; org.json's put drops the key when the value is
			// null, so absent extras leave no key behind.
			JSONObject game= new JSONObject();
				try {
					game.put("bet", gameName);
					game.put("crazy", crazy);
					game.put("fast", fast);
					game.put("private", privateMode);
					game.put("server", server);
					// password is read only after all five puts succeed; if a put throws, it stays
					// null and is not sent.
					password = bundle.getString("password"); 
				} catch (Exception e) {
				}
			
			JSONObject paramsToGame= new JSONObject();
			try {
				// Example: game_id "42" with password "abc" gives {"id":42,"password":"abc"}, and
				// without a password gives {"id":42}.
				paramsToGame.put("id", gameId);
				if (password != null) {
					paramsToGame.put("password", password);
				}
			} catch (Exception e1) {
			}
			
			inviteToGameNotify(alert, game, paramsToGame);
		} else
		if ("present_pin".equals(type)) {
			String pin = bundle.getString("pin");
			
			JSONObject params = new JSONObject();
			try {
				params.put("pin", pin);
				// The reply pairs the pushed pin with the verifyCode already held by the
				// connector, then goes out as a "present_confirm" command without any user step.
				params.put("verify_code", connector.verifyCode);
			} catch (JSONException e) {
			}
		
			connector.sendCommand("present_confirm", params);
		}
		else if ("friendship_request".equals(type)) {
			String message = bundle.getString("alert");
			inviteFriend(message);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	
	private void newMessageNotify(String message, int toId) {
		// this is to close activity instead of open it again 
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP brings back an existing MainActivity by clearing the activities above it,
		// rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("activity", "FriendList");
		intent.putExtra("toId", toId);
		// Request code 0 and CANCEL_CURRENT cancel any earlier matching PendingIntent, so only the
		// newest extras, such as toId, reach MainActivity.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
	
		// build the notification sound Uri
		Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
		// get the NotificationManager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentIntent(pIntent).setSmallIcon(R.drawable.icon_action_bar_light)
				.setTicker(getString(R.string.new_msg_gcm_ticker))
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(getString(R.string.new_msg_gcm_tittle))
				.setContentText(message);
		
		Notification notification = builder.getNotification();
		notification.sound = soundUri;
		// OR-ing keeps existing defaults and flags and adds device-default lights.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Posting under NOTIFY_ID replaces any notification already shown under that id.
		notificationManager.notify(NOTIFY_ID, notification);
	}
	
	private void inviteToGameNotify(String message, JSONObject game, JSONObject paramsToGame) {
		// this is to close activity instead of open it again 
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("activity", "GameList");
		// JSON objects travel as strings, since an Intent extra cannot hold a JSONObject.
		intent.putExtra("game", game.toString());
		intent.putExtra("paramsJoinGame", paramsToGame.toString());
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
	
		// build the notification sound Uri
		Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify);
		// get the NotificationManager
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(pIntent).setSmallIcon(R.drawable.icon_action_bar_light)
				.setTicker(getString(R.string.invite_to_game_ticker))
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(getString(R.string.invite_to_game_tittle))
				.setContentText(message);
		
		Notification notification = builder.getNotification();
		notification.sound = soundUri;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(NOTIFY_ID, notification);
	}
	
	private void inviteFriend(String message) {
		// this is to close activity instead of open it again 
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Unlike the other two kinds, no extra besides "activity" is attached.
		intent.putExtra("activity", "FriendListInvite");
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
	
		// build the notification sound Uri
		Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify);
		// get the NotificationManager
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(pIntent).setSmallIcon(R.drawable.icon_action_bar_light)
				.setTicker(getString(R.string.invite_friend))
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(getString(R.string.invite_friend))
				.setContentText(message);
		
		Notification notification = builder.getNotification();
		notification.sound = soundUri;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(NOTIFY_ID, notification);
	}

}
