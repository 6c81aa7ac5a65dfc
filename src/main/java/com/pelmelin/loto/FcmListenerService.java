/*
 * Handles Firebase push messages for the game. Each message first sets a flag on the app's server
 * connector; its "type" field then picks the action: a chat message, a game invitation or a friend
 * request becomes a notification that opens MainActivity with an "activity" extra naming the
 * target screen, while "present_pin" is answered at once with a present_confirm command carrying
 * the connector's verify code. New tokens are saved on the connector only when they differ from
 * the stored one. All three notifications share one channel, one notification id and request code
 * 0, so a new one replaces whichever is showing.
 */
package com.pelmelin.loto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelin.RstGameApp;
import com.pelmelin.RstGameServerConnector;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Payload of the message being handled; overwritten by each call.
     */
    Map<String, String> data;
    private static final int NOTIFY_ID = 101;
    /**
     * Creating a channel whose id already exists does not add a second one, so recreating it
     * before each notification is harmless.
     */
    private String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_01";
    private String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME_01";

    Context context;

    public FcmListenerService(){
        super();
        // context is this service itself; newMessageNotify uses it for the intent and system
        // services.
        context=this;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

        data = remoteMessage.getData();

        RstGameServerConnector connector=((RstGameApp)getApplicationContext()).getConnector();
        // Set for every incoming message, before the type is checked. Unknown or missing types
        // only get this flag.
        connector.flagFromGCM=true;

        String collapseKey=data.get("collapse_key");
        String type=data.get("type");
        String alert=data.get("alert");

        if("user_msg".equals(type)){
            String fromName=data.get("from_name");
            // from_id must be an integer string; Integer.parseInt throws NumberFormatException on
            // a missing or non-numeric value, and nothing here catches it.
            int fromId=Integer.parseInt(data.get("from_id"));

            newMessageNotify(alert,fromId);
        }else if("invite_to_game".equals(type)){
            // game_id is parsed the same way, outside the try blocks below.
            int game_id=Integer.parseInt(data.get("game_id"));
            String bet=data.get("bet");
            String crazy=data.get("crazy");
            String fast=data.get("fast");
            String isPrivate=data.get("private");
            String server=data.get("server");
            // The game fields are copied as strings into JSON that travels in the notification
            // intent as the "game" extra.
            JSONObject game=new JSONObject();
            String password=null;
            try {
                game.put("bet", bet);
                game.put("crazy", crazy);
                game.put("fast", fast);
                game.put("private", isPrivate);
                game.put("server", server);
                password = data.get("password");
            }catch (Exception e){

            }

            // Join parameters hold the numeric game id and, only when the message carries one, the
            // password.
            JSONObject gameJoinParams=new JSONObject();
            try {
                gameJoinParams.put("id", game_id);
                if (password != null) gameJoinParams.put("password",password);
            }catch (Exception e){
            }

            inviteToGameNotify(alert,game,gameJoinParams);
        }else if("present_pin".equals(type)){
            // The pin is echoed back with the connector's verify code without showing anything to
            // the user.
            String pin=data.get("pin");
            JSONObject params=new JSONObject();
            try {
                params.put("pin",pin);
                params.put("verify_code",connector.verifyCode);
            }catch (JSONException e){
            }
            connector.sendCommand("present_confirm",params);
        }else if("friendship_request".equals(type)){

            inviteFriend(alert);
        }

        super.onMessageReceived(remoteMessage);
    }

    public void onNewToken(String token){
        RstGameServerConnector connector = ((RstGameApp)getApplicationContext()).getConnector();
        // Saving is skipped when the same token is delivered again.
        if(!token.equals(connector.deviceToken)){
            connector.saveDeviceToken(token);
        }
        super.onNewToken(token);
    }

    /**
     * Builds a notification that opens MainActivity on "FriendList" with the sender's id as
     * "toId".
     */
    private void newMessageNotify(String message, int user_id){
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity so it receives this intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("activity", "FriendList");
        notificationIntent.putExtra("toId", user_id);
        // All three notifications target MainActivity with no action, so their pending intents
        // match despite different extras; FLAG_CANCEL_CURRENT cancels the earlier one, keeping
        // only the latest notification's extras valid.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The pattern waits 0 ms, vibrates 500 ms, then pauses
        // 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0, 500, 500});
            nm.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_action_bar_light)
                .setTicker(getString(R.string.new_msg_gcm_ticker)) // Текст в строке состояния
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.new_msg_gcm_tittle))
                .setContentText(message); // Текст уведомления

        Notification notification = builder.build();

        // Sound, default lights and the lights flag are set on the built notification; on Android
        // O and later the channel's own settings govern sound and lights instead.
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
        notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        nm.notify(NOTIFY_ID, notification);
    }

    /**
     * Same notification as newMessageNotify, but it opens "GameList" and carries the game and join
     * parameters as JSON strings.
     */
    private void inviteToGameNotify(String message, JSONObject game, JSONObject gameJoinParams){

        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("activity", "GameList");
        notificationIntent.putExtra("game", game.toString());
        notificationIntent.putExtra("paramsJoinGame", gameJoinParams.toString());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0, 500, 500});
            nm.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_action_bar_light)
                .setTicker(getString(R.string.invite_to_game_ticker)) // Текст в строке состояния
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.invite_to_game_tittle))
                .setContentText(message); // Текст уведомления

        Notification notification = builder.build();

        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify);
        notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        nm.notify(NOTIFY_ID, notification);
    }

    /**
     * Opens "FriendListInvite" with no further extras; the invite text is the body and the
     * invite_friend string serves as both ticker and title.
     */
    private void inviteFriend(String invite){
        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("activity", "FriendListInvite");

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setVibrationPattern(new long[]{0, 500, 500});
            nm.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_action_bar_light)
                .setTicker(getString(R.string.invite_friend)) // Текст в строке состояния
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.invite_friend))
                .setContentText(invite); // Текст уведомления

        Notification notification = builder.build();

        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify);
        notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        nm.notify(NOTIFY_ID, notification);
    }
}
