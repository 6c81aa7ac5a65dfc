/*
 * Runs the waiting room before a lotto game starts. It reads the game's settings from the
 * launching intent, lists waiting players from the connector's cached status, and reacts to server
 * commands. Each onResume first replays what mConnector cached while the screen was away (error,
 * screen change, player list, dealt cards, start availability), then registers live command
 * listeners, which onPause removes. The screen closes itself on an error or a switch to the game
 * list, and hands over to Game once cards exist.
 */
package com.pelmelin.loto;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelmelin.InviteFriendListConstructor;
import com.pelmelin.InviteFriendToGameAdapter;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.Utils;
import com.pelmelin.Waiter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Waiting extends RstGameActivity{
	/**
	 * Keyed "waiter" plus the player's index in playersStatusCache. It is rebuilt on every
	 * updateWaiters, and the emotion listener looks players up by that same index.
	 */
	Map<String, Waiter> waiterHashMap = new HashMap<String, Waiter>();
	
	private JSONObject 
		game,
		paramsJoinGame;
	
	private LinearLayout
		waitersContainer;
	
	private TextView
		betSize,
		percentOfPrem;
	
	private ImageView
		privateMarkerWaiting,
		fastMarkerWaiting,
		crazyMarkerWaiting;
		
	private Button
		startGameWaiting,
		removePasswordWaiting, 
		btnInviteFriendToGame,
		closeInviteFriend;
	
	private RelativeLayout
		rLInviteFriend;
	
	private ListView
		lvInviteFriend;
	
	private TableRow
		premRowWaiting;

	/**
	 * Both flags are reset to false at the start of each updateWaiters before the player loop sets
	 * them.
	 */
	private Boolean
		showPrem,
		amIPrem;
	
	/**
	 * Reused across loop iterations in updateWaiters, so it is cleared for each player that has a
	 * dtp.
	 */
	private Date
		playerDtp;
	
	/**
	 * Backs the adapter. fillList clears and refills it in place, so the adapter built in onCreate
	 * stays valid.
	 */
	ArrayList<InviteFriendListConstructor> 
		list = new ArrayList<InviteFriendListConstructor>();
	
	public InviteFriendToGameAdapter 
		adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.waiting);
		
		activityCodeName = "Waiting";
		
		betSize = (TextView) findViewById(R.id.betSizeWaiting);
		privateMarkerWaiting = (ImageView) findViewById(R.id.privateMarkerWaiting);
		fastMarkerWaiting = (ImageView) findViewById(R.id.fastMarkerWaiting);
		crazyMarkerWaiting = (ImageView) findViewById(R.id.crazyMarkerWaiting);
		waitersContainer = (LinearLayout) findViewById(R.id.waitersContainer);
		startGameWaiting = (Button) findViewById(R.id.startGameWaiting);
		removePasswordWaiting = (Button) findViewById(R.id.removePasswordWaiting);
		btnInviteFriendToGame = (Button) findViewById(R.id.btnInviteFriendToGame);
		closeInviteFriend = (Button) findViewById(R.id.closeInviteFriend);
		rLInviteFriend = (RelativeLayout) findViewById(R.id.rLInviteFriend);
		lvInviteFriend = (ListView) findViewById(R.id.lvInviteFriend);
		premRowWaiting = (TableRow) findViewById(R.id.premRowWaiting);
		percentOfPrem = (TextView) findViewById(R.id.percentOfPrem);
		
		btnInviteFriendToGame.setOnClickListener(btnInviteFriendClickListener);
		closeInviteFriend.setOnClickListener(btnInviteFriendClickListener);
		lvInviteFriend.setDivider(null);
		
		adapter = new InviteFriendToGameAdapter(this, list);
	}

	protected void onStart() {
		super.onStart();
	}
	
	protected void onResume() {
		super.onResume();
		// The invite panel, start button and premium row are hidden on every resume. Each is then
		// shown again only from current state or later commands.
		rLInviteFriend.setVisibility(View.INVISIBLE);
		Bundle extras = getIntent().getExtras();
		// Stays 0 if the "game" extra fails to parse, and that 0 is what betSize then shows.
		long bet = 0;
		startGameWaiting.setVisibility(View.INVISIBLE);
		premRowWaiting.setVisibility(View.INVISIBLE);

		try {
			game = new JSONObject(extras.getString("game"));
			
			bet = game.getLong("bet");
			if (game.getBoolean("private")) {
				privateMarkerWaiting.setVisibility(View.VISIBLE);
				removePasswordWaiting.setVisibility(View.VISIBLE);
			} else {
				privateMarkerWaiting.setVisibility(View.INVISIBLE);
				removePasswordWaiting.setVisibility(View.INVISIBLE);
			}
			if (game.getBoolean("fast")) {
				fastMarkerWaiting.setVisibility(View.VISIBLE);
			} else {
				fastMarkerWaiting.setVisibility(View.INVISIBLE);
			}
			if (game.getBoolean("crazy")) {
				crazyMarkerWaiting.setVisibility(View.VISIBLE);
			} else {
				crazyMarkerWaiting.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			paramsJoinGame = new JSONObject(extras.getString("paramsJoinGame"));
		} catch (Exception e) {  }
		
		betSize.setText(Utils.addPadding(" ", String.valueOf(bet), 3));
		// Cached state is replayed in this order before listeners are attached. finish() does not
		// return early, so the later steps still run even if errorHandling or screenChangeHandling
		// closes the screen.
		errorHandling();
		screenChangeHandling();
		updateWaiters();
		goToGame();
		// A one-shot flag: it is consumed here so a later resume does not show the start button
		// again unless a new notice arrives.
		if (mConnector.gameStartAvailable) {
			startGameWaiting.setVisibility(View.VISIBLE);
			mConnector.gameStartAvailable = false;
		}
		mConnector.setGUICommandListener("error", 						onErrorListener);
		mConnector.setGUICommandListener("screen_change", 				onScreenChangeListener);
		mConnector.setGUICommandListener("players_status", 				onPlayersStatusListener);
		mConnector.setGUICommandListener("game_start_available", 		onGameStartAvailableListener);
		mConnector.setGUICommandListener("game_public", 				onGamePublicListener);
		mConnector.setGUICommandListener("game_start_unavailable", 		onGameStartUnavailableListener);
		mConnector.setGUICommandListener("cards", 						onCardsListener);
		mConnector.setGUICommandListener("barrel", 						onBarrelListener);
		mConnector.setGUICommandListener("emotion", 					onEmotionListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Also clears friend_list, which getFrendList may have registered, and authorized, which
		// this screen never sets.
		mConnector.setGUICommandListener("players_status", null);
		mConnector.setGUICommandListener("error", null);
		mConnector.setGUICommandListener("screen_change", null);
		mConnector.setGUICommandListener("game_start_available", null);
		mConnector.setGUICommandListener("game_public", null);
		mConnector.setGUICommandListener("game_start_unavailable", null);
		mConnector.setGUICommandListener("cards", null);
		mConnector.setGUICommandListener("barrel", null);
		mConnector.setGUICommandListener("friend_list", null);
		mConnector.setGUICommandListener("authorized", null);
		mConnector.setGUICommandListener("emotion", null);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Rebuilds the player views from mConnector.playersStatusCache. A player whose dtp lies in the
	 * future gets premFlag true. Example: with two players where only someone else's dtp is in the
	 * future, the row shows "+50%"; if that player's id equals mConnector.userID it shows "+100%".
	 * Players without a dtp key get no premFlag.
	 */
	protected void updateWaiters(){
		waitersContainer.removeAllViews();
		waiterHashMap = new HashMap<String, Waiter>();
		showPrem = amIPrem = false;
		
		if(mConnector.playersStatusCache!=null){
			JSONObject jO = null;
			for(int i=0; i<mConnector.playersStatusCache.length(); i++){
				try {
					jO = mConnector.playersStatusCache.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Date dateNow = new Date();
				if(jO.has("dtp")){
					// Z is a quoted literal, not a zone pattern, so the time zone is set
					// explicitly and the timestamp is read as GMT.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					// a date that fails to parse leaves none, not the previous player's
					playerDtp = null;
            		try {
            			playerDtp = simpleDateFormat.parse(jO.optString("dtp", null));
					} catch (ParseException e) {
						e.printStackTrace();
					}
            		try {
						// Strictly later than dateNow, which is taken once per player before
						// parsing; a dtp equal to now counts as expired.
						if (playerDtp!=null && playerDtp.compareTo(dateNow)>0) {
							jO.put("premFlag", true);
							showPrem = true;
							if (jO.optLong("id")==mConnector.userID) {
								amIPrem = true;
							}
						} else {
							jO.put("premFlag", false);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Waiter waiter = new Waiter(getApplicationContext());
				waiter.fillWaiter(jO);
				// The index suffix matches the player's position in the cache array, which
				// onEmotionListener relies on.
				waiterHashMap.put("waiter" + String.valueOf(i), waiter);
				waitersContainer.addView(waiter);
			}
			// Only reached when the cache exists; otherwise the row keeps the hidden state set in
			// onResume.
			if(showPrem) {
				premRowWaiting.setVisibility(View.VISIBLE);
				if (amIPrem) {
					percentOfPrem.setText("+100%");
				} else {
					percentOfPrem.setText("+50%");
				}
			} else {
				premRowWaiting.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Tells the server the player is leaving before the default back handling runs.
        	mConnector.sendCommand("leave", null);
        }
		return super.onKeyDown(keyCode, event);
    }
	
	public void startGame(View view) {
		Log.d("RSTGAME", "startGame");
		
		mConnector.soundManager.play("btn");
		// Sends no payload. This screen moves to Game only later, through the cards or barrel
		// listeners.
		mConnector.sendCommand("start_game", null);
	}        
	
	public void removePassword(View view) {
		Log.d("RSTGAME", "removePassword");
		
		mConnector.soundManager.play("btn");
		// The private markers are hidden only when the server answers with game_public, not here.
		mConnector.sendCommand("game_publish", null);       
	}        
	
	/**
	 * Shows one toast for the cached error, clears the cache so it is shown once, and closes the
	 * screen. A missing code key leaves errorCode empty, which falls through to the system error.
	 * A join_game code with no hint shows the running-game message. Example: code join_game with a
	 * hint containing "Wrong game password" shows the wrong-password toast.
	 */
	public void errorHandling() {
			String errorCode = new String();
			String errorHint = new String();

			if (mConnector.errorCache != null) {
				try {
					errorCode = mConnector.errorCache.getString("code");
					errorHint = mConnector.errorCache.getString("hint");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (errorCode.equals("no_points")) {
					showToast(R.string.error_no_points);
				} else if (errorCode.equals("no_coins")) {
					showToast(R.string.error_no_coins);
				} else if (errorCode.equals("no_coins_join_game")) {
					showToast(R.string.error_no_coins);
				} else if (errorCode.equals("join_game")) {
					if (errorHint.indexOf("Wrong game password")!=-1) {
						showToast(R.string.error_wrong_game_password);
					} else {
						showToast(R.string.error_add_player_to_running_game);
					}
				} else { 
					showToast(R.string.error_system);
				}
				mConnector.errorCache = null;
				finish();
			}

	}

	public void screenChangeHandling() {
		String screenName = new String();
		
		// The cached screen change is cleared whatever its name. Only game_list closes this
		// screen; any other name is dropped.
		if (mConnector.screenChange != null) {
			try {
				screenName = mConnector.screenChange.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mConnector.screenChange = null;
			
			if (screenName.equals("game_list")) {
				finish();
			}
		}
	}
	
	public void goToGame(){
		// A non-null cardsCache means cards are dealt. The cache is left as it is, for the next
		// screen to read.
		if(mConnector.cardsCache!=null){
			Intent game = new Intent();
			game.setClass(getApplicationContext(), Game.class);
			startActivity(game);
			finish();
		}
	}

	JsonCommandListener onPlayersStatusListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			try {
				// If "players" is missing, the old cache is kept but the list is still redrawn.
				mConnector.playersStatusCache = (JSONArray) json.get("players");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updateWaiters();	
		}
		
	};

	JsonCommandListener onErrorListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			// Stored on the connector so live errors and errors cached while paused go through the
			// same handling.
			mConnector.errorCache = json;
			errorHandling();	
		}
	};
	
	JsonCommandListener onScreenChangeListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {			
			// Ignores the payload and reads mConnector.screenChange, so it acts only if that field
			// is already set when the command arrives.
			screenChangeHandling();
		}
	};
	
	JsonCommandListener onGameStartAvailableListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			// The live counterpart of the gameStartAvailable flag checked in onResume.
			startGameWaiting.setVisibility(View.VISIBLE);
		}
	};
	
	JsonCommandListener onGamePublicListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			removePasswordWaiting.setVisibility(View.INVISIBLE);
			privateMarkerWaiting.setVisibility(View.INVISIBLE);
		}
	};
	
	JsonCommandListener onGameStartUnavailableListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			startGameWaiting.setVisibility(View.INVISIBLE);
		}
	};
	
	JsonCommandListener onCardsListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			// Cards and barrel each remove the other's listener, so only the first of the two to
			// arrive calls goToGame. That call still needs cardsCache to be set.
			mConnector.setGUICommandListener("barrel", null);
			goToGame();
		}
	};
	
	JsonCommandListener onBarrelListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			mConnector.setGUICommandListener("cards", null);
			goToGame();
		}
	};
	
	/**
	 * Shared by the open and close buttons and by every friend row, whose invite button carries
	 * the friend's user id in its tag.
	 */
	View.OnClickListener btnInviteFriendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnInviteFriendToGame: {
					getFrendList();
					rLInviteFriend.setVisibility(View.VISIBLE);
					break;
				}
				case R.id.closeInviteFriend: {
					rLInviteFriend.setVisibility(View.INVISIBLE);
					break;
				}
				case R.id.inviteFriendToGameButton: { 
					JSONObject jO = new JSONObject();
					try {
						jO.put("game_id", mConnector.currentGame);
						// Errors while building the payload are swallowed, and invite_to_game is
						// still sent with whatever fields were set.
						jO.put("user_id", v.getTag());
					} catch (JSONException e) {
						
					}
					mConnector.sendCommand("invite_to_game", jO);
					break;
				}
			}
		}
	};
	
	private void getFrendList() {
			// Without a cached friend list it requests one and fills the list when friend_list
			// arrives; onPause removes that listener. The panel is shown at once either way.
			if(mConnector.friendsCache==null)
			{
				mConnector.setGUICommandListener("friend_list", friendListListener);
				mConnector.sendCommand("get_friend_list");
			}
			else
			{
				fillList(mConnector.friendsCache);
			}
	}
	
	JsonCommandListener friendListListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			// Fills the list from the reply's items array.
			fillList(json.optJSONArray("items"));		
		}
	};
	
	/**
	 * Entries that are not JSON objects still add a row, with id 0 and null name and avatar.
	 * Setting the adapter again makes the list view redraw the refilled rows.
	 */
	private void fillList(JSONArray items) {
		list.clear();
		for (int index = 0; index < items.length(); index++) {
			String name = null;
			String avatar = null;
			int id = 0;
			try {
				JSONObject jObj = (JSONObject) items.get(index);
				id = jObj.optInt("id");
				name = jObj.optString("name");
				avatar = jObj.optString("avatar");
			} catch (Exception e){
				
			}
			list.add(new InviteFriendListConstructor(id, name, avatar, btnInviteFriendClickListener));
		}
		lvInviteFriend.setAdapter(adapter);
	}
	
	JsonCommandListener onEmotionListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject jO) {
			// Stays 0 if user_id is missing.
			int userId = 0;
			String emotionId = new String();
			try {
				userId = jO.getInt("user_id");
				emotionId = jO.optString("emotion_id");
			} catch (JSONException e) {
				
			}
			// Walks the waiter indexes and opens the first waiter whose user id matches the
			// sender.
			for (int index = 0; index < mConnector.playersStatusCache.length(); index++) {
				if (waiterHashMap.get("waiter" + index).getUserId()==userId) {
					waiterHashMap.get("waiter" + index).drawOpen();
					break;
				}
			}
		}
	};

}
