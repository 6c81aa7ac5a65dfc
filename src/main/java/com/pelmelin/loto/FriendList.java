/*
 * Shows the player's friend list and turns taps on each row's buttons into server commands or a
 * move to the chat screen. On resume it registers listeners with the shared connector and fills
 * the list from the connector's friend cache, or asks the server for it; onPause removes those
 * listeners and empties the list. A tapped row's friend id is kept in a field, and the delete
 * confirmation dialog reads it from there. It can also open a chat at once from launch extras, and
 * it asks once for notification permission.
 */
package com.pelmelin.loto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.pelmelin.FriendInfo;
import com.pelmelin.FriendListViewAdapter;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends RstGameActivity {
    private static final String TAG = "myLog";

    /**
     * Request code that onRequestPermissionsResult matches to tell its own permission reply apart.
     */
    private static final int PERMISSIONS_REQUEST_NOTIFY = 301;

    private final int IDD_TWO_BUTTONS = 0; // yes/no friend delete
    /**
     * Holds the id of the most recently tapped row; the delete dialog's positive button reads it
     * later through getParam().
     */
    private JSONObject param;
    FriendListViewAdapter adapter;
    AlertDialog.Builder adb;
    ListView lv;
    Context context;
    /**
     * The same list object is handed to the adapter, so clearing or filling it changes what the
     * ListView shows after a notify.
     */
    ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.friend_list );
        context = this;
        activityCodeName = "friendList";
        adapter = new FriendListViewAdapter( FriendList.this, list );
        lv = (ListView) findViewById( R.id.listViewFriendList );

        // Both steps run on every creation, so a launch carrying an "activity" extra of
        // "FriendList" opens the chat straight away.
        requestNotificationPermission();
        goToChat();
    }

    JsonCommandListener onFriendsList = new JsonCommandListener() {
        @Override
        public void onCommand( String cmd, JSONObject params ) {
            updateFriendList( params.optJSONArray( "items" ) );
        }
    };

    /**
     * Rebuilds the list from the server's friend array; a missing field comes back from the opt
     * getters as an empty string, 0 or false rather than failing.
     */
    private void updateFriendList( JSONArray friendArray ) {
        list.clear();
        for ( int i = 0; i < friendArray.length(); i++ ) {
            String kind = null;
            String avatar = null;
            String name = null;
            int id = 0;
            boolean newMsg = false;
            try {
                JSONObject obj = (JSONObject) friendArray.get( i );
                kind = obj.optString( "kind" );
                id = obj.optInt( "id" );
                name = obj.optString( "name" );
                avatar = obj.optString( "avatar" );
                newMsg = obj.optBoolean( "new" );
                // Names longer than 21 characters are shortened, which also guarantees the 17
                // characters cutName reads.
                if ( name.length() > 21 )
                    name = cutName( name );
            } catch ( JSONException ex ) {
                Log.d( TAG, "exception " + ex );
            }
            // The row gets onClickButton, so every button in it routes to the shared click
            // handler.
            list.add( new FriendInfo( kind, id, name, avatar, newMsg, onClickButton ) );
            adapter.notifyDataSetChanged();
        }
        // The adapter is attached only after the whole array has been copied in.
        lv.setAdapter( adapter );
    }

    View.OnClickListener onClickButton = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            mConnector.soundManager.play( "btn" );
            // The row's buttons carry the friend id as their tag, and it becomes the "id" of
            // whichever command follows.
            int friendId = (int) v.getTag();
            param = new JSONObject();
            try {
                param.put( "id", friendId );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            int id = v.getId();
            switch ( id ) {
                case R.id.btnYesFriend:
                    mConnector.sendCommand( "friend_accept", param );
                    break;
                case R.id.btnCanselRequest:
                    mConnector.sendCommand( "friend_cancel", param );
                    break;
                case R.id.btnNoFriend:
                    mConnector.sendCommand( "friend_decline", param );
                    break;
                case R.id.btnIgnoreFriend:
                    mConnector.sendCommand( "friend_ignore", param );
                    break;
                case R.id.btnFriendDelete:
                    // show dialog
                    showDialog( IDD_TWO_BUTTONS );
                    break;
                case R.id.btnFriendMessage:
                     {
                        Intent intent = new Intent( context, Chat.class );
                        intent.putExtra( "toId", (int) v.getTag() );
                        // fromGCM is false for a chat opened by hand, while goToChat passes true.
                        intent.putExtra( "fromGCM", false );
                        startActivity( intent );
                    }
                    break;
            }
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        list.clear();
        // Listeners are registered before any request is sent, so the "friend_list" reply is
        // handled by onFriendsList.
        mConnector.setGUICommandListener( "friend_list", onFriendsList );
        mConnector.setGUICommandListener( "img_msg_price", imgMsgPriceListener );

        // The cached array is used only when it exists and no new message is flagged; otherwise
        // the server is asked and the list is filled when its reply arrives.
        if ( mConnector.friendsCache != null && !mConnector.isNewMsg ) {
            updateFriendList( mConnector.friendsCache );
        } else {
            //Send query for updating friend list
            mConnector.sendCommand( "get_friend_list", null );
        }

        adapter.notifyDataSetChanged();
        lv.invalidate();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listeners stops replies that arrive while paused from updating this screen.
        mConnector.setGUICommandListener( "friend_list", null );
        mConnector.setGUICommandListener( "img_msg_price", null );
        list.clear();

    }

    /** Creates the two buttons friend delete confirmation dialog. */
    @Override
    protected Dialog onCreateDialog( int id ) {
        // Dialogs are looked up in the dialogs cache first, then in the base class, and only if
        // both give nothing is the delete dialog built.
        if ( dialogs.containsKey( id ) )
            return dialogs.get( id );
        Dialog dialog = super.onCreateDialog( id );
        if ( dialog != null )
            return dialog;

        switch ( id ) {
            case IDD_TWO_BUTTONS:
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setMessage( R.string.fl_dialog_delete_message )
                    .setCancelable( false )
                    .setPositiveButton( R.string.fl_dialog_delete_yes, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id ) {
                            // param is read when the button is pressed, so the command carries the
                            // id of the row whose delete button was last tapped.
                            mConnector.sendCommand( "friend_delete", getParam() );
                        }
                    } )
                    .setNegativeButton( R.string.fl_dialog_delete_no, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id ) {
                            dialog.cancel();
                        }
                    } );

                AlertDialog alert = builder.create();
                // Caching the built dialog means later showDialog calls reuse it and do not build
                // it again.
                dialogs.put( id, alert );
                return alert;
        }
        return null;
    }

    private JSONObject getParam() {
        return param;
    }

    public void changeScreen( View v ) {

        mConnector.soundManager.play( "btn" );
        Intent intent = new Intent();
        //change of a screen

        if ( v.getId() == R.id.searchFriends ) {
            // The search button sets SearchFriends as the target of the intent started below.
            intent.setClass( getApplicationContext(), SearchFriends.class );
        }
        startActivity( intent );

    }

    /**
     * Keeps the first 17 characters and appends "..."; for example, a 25-character name becomes 20
     * characters. The caller must pass at least 17 characters.
     */
    private String cutName( String name ) {
        char[] arrayChar = name.toCharArray();
        String newName = "";
        for ( int i = 0; i < 17; i++ )
            newName = newName + arrayChar[i];

        return newName + "...";
    }

    JsonCommandListener imgMsgPriceListener = new JsonCommandListener() {
        @Override
        public void onCommand( String cmd, JSONObject serverCmd ) {
            // Stores the server's "v" value on the connector; if the key is missing, optInt gives
            // 0.
            mConnector.sendImgPrice = serverCmd.optInt( "v" );
        }
    };

    private void goToChat() {
        String cmd = null;
        Bundle extras = getIntent().getExtras();
        try {
            // When the activity has no extras, this throws, the catch swallows it and cmd stays
            // null, so nothing is opened.
            cmd = extras.getString( "activity" );
        } catch ( Exception e ) {
        }

        if ( cmd != null ) {
            if ( cmd.equals( "FriendList" ) ) {
                int toId = getIntent().getExtras().getInt( "toId" );

                Intent intent = new Intent( context, Chat.class );
                intent.putExtra( "toId", toId );
                intent.putExtra( "fromGCM", true );
                startActivity( intent );
            }
        }
    }

    public void requestNotificationPermission() {
        SharedPreferences preferences = getSharedPreferences( "RSTGAME", MODE_PRIVATE );
        boolean notificationAsked = preferences.getBoolean( "NOTIFICATION_ASKED", false );
        // The request is made only on Android 13 and later, when the permission is not yet granted
        // and no earlier refusal has been stored.
        if ( !notificationAsked
             && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
             && ActivityCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED ) {
            requestPermissions( new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_NOTIFY );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        if ( requestCode == PERMISSIONS_REQUEST_NOTIFY ) {
            // remember only a refusal, so the user is not asked again
            if ( ( grantResults.length > 0 ) && ( grantResults[0] != PackageManager.PERMISSION_GRANTED ) ) {
                SharedPreferences preferences = getSharedPreferences( "RSTGAME", MODE_PRIVATE );
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean( "NOTIFICATION_ASKED", true );
                editor.apply();
            }
        }

    }
}
