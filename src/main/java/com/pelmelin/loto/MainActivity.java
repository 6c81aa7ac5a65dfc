/*
 * Main menu screen of the loto client. When mConnector has no user token, it opens Settings and
 * finishes. Otherwise it sends menu buttons to other screens and reacts to server commands relayed
 * through the shared mConnector. onResume registers the "authorized" and "set_loto_token_success"
 * listeners and onPause removes them, so those replies only reach this screen while it is in
 * front. googleAuthCnt, stored in the "RSTGAME" preferences, goes up on each failed sign-in and is
 * set to 4 once the server accepts a sign-in token.
 */
package com.pelmelin.loto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.RstGameServerConnector;
import com.pelmelin.TDownloadConfig;
import com.pelmelin.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RstGameActivity {
	
	Context context;
	SharedPreferences settings;
	Button soundMain;

	String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
    
	String regId;

	//user info var
	RelativeLayout rRInfoMain;
	Button buttonInfoCloseMain;
	TextView textViewGameNameInfoMain;
	TextView textViewPlayGamesCountMain;
	TextView textViewGamePlusCountMain;
	TextView textViewWinsGameCountMain;
	TextView textViewRatingCountMain;
	ImageView userAvatarMain;
	LinearLayout dialogView;
	
	int googleAuthCnt;
	
	Boolean showUserInfoFlag = false;
	TextView contactUsCapture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		super.activityCodeName = "main";
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        context = this;
        
		soundMain = (Button) findViewById(R.id.soundMain);
		userAvatarMain = (ImageView) findViewById(R.id.userAvatarMain);
        
        textViewUserScoreMain = (TextView) findViewById(R.id.textViewUserScoreMain);
        cntOfPrem = (TextView) findViewById(R.id.cntOfPrem);
        cntOfPoints = (TextView) findViewById(R.id.cntOfPoints);
        cntOfCoins = (TextView) findViewById(R.id.cntOfCoins);
        cntOfFriends = (TextView) findViewById(R.id.cntOfFriends);
        showFriends = (Button) findViewById(R.id.showFriends);

        contactUsCapture = (TextView) findViewById(R.id.contactUsCapture);
        //user info fields
        rRInfoMain = (RelativeLayout) findViewById(R.id.rRInfoMain);
        buttonInfoCloseMain = (Button) findViewById(R.id.buttonInfoCloseMain);
        textViewGameNameInfoMain = (TextView) findViewById(R.id.textViewGameNameInfoMain);
        textViewPlayGamesCountMain = (TextView) findViewById(R.id.textViewPlayGamesCountMain);
        textViewGamePlusCountMain = (TextView) findViewById(R.id.textViewGamePlusCountMain);
        textViewWinsGameCountMain = (TextView) findViewById(R.id.textViewWinsGameCountMain);
        textViewRatingCountMain = (TextView) findViewById(R.id.textViewRatingCountMain);

        // Both this screen and the sign-in callbacks below read and write googleAuthCnt through
        // these preferences; a missing key reads as 0.
        settings = RstGameServerConnector.mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		googleAuthCnt = settings.getInt("googleAuthCnt", 0);
        
        // finish() removes this screen from the back stack, so leaving Settings does not return to
        // a menu that has no logged-in user.
        if (mConnector.userToken == null) {
	        Intent intent = new Intent();
	        intent.setClass(getApplicationContext(), Settings.class);
	        startActivity(intent);
	        finish();
	    }
	}

	/**
	 * Runs when the server reports "authorized". If the reply lists at least one game, the client
	 * joins the first one and opens Game. Otherwise it may route a notification launch to the
	 * screen named in the intent.
	 */
	JsonCommandListener onAuthorizedListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			hideDialog(IDD_PROCESSING);
			hideDialog(IDD_CONNECT_TO_SERVER);

			JSONArray games = obj.optJSONArray("games");
			// opt(0) is null for an empty array, so an empty games list falls through to the
			// notification routing below.
			if(games.opt(0) != null){
				int gameId = ((JSONObject)games.opt(0)).optInt("id");

				// send join_game command
				JSONObject jgObj = new JSONObject();
	    		try {
	    			jgObj.put("id", gameId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mConnector.sendCommand("join_game", jgObj);
				
				// Game is started 500 ms after join_game is sent, not in the same step.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), Game.class);
						startActivity(intent);
					}
				}, 500);
			}else{
				// if from GCM start game
				Bundle gcmExtra = getIntent().getExtras();
				String  activityName = null;
				// If the intent has no extras, gcmExtra is null and the call throws; the catch
				// leaves activityName null, so no routing happens.
				try {
					activityName = gcmExtra.getString("activity");
				} catch (Exception e) {}
				
				if(activityName != null && mConnector.flagFromGCM){
					// The flag is cleared before routing, so a later "authorized" reply does not
					// open the same screen a second time.
					mConnector.flagFromGCM = false;
					if(activityName.equals("FriendList")){
						int toId = getIntent().getExtras().getInt("toId");
						Intent intent = new Intent(context, FriendList.class);
						intent.putExtra("activity", "FriendList");
						intent.putExtra("toId", toId);
						startActivity(intent);
					}else if(activityName.equals("GameList")){
						// "game" and "paramsJoinGame" are parsed and then passed on as strings
						// again. If either fails to parse, GameList is not opened.
						try {
							JSONObject game = new JSONObject(gcmExtra.getString("game"));
							JSONObject pjg = new JSONObject(gcmExtra.getString("paramsJoinGame"));

							Intent intent = new Intent(context, GameList.class);
							intent.putExtra("activity", "Waiting");
							intent.putExtra("game", game.toString());
							intent.putExtra("paramsJoinGame", pjg.toString());
							startActivity(intent);
						} catch (JSONException e) {}
					}else if(activityName.equals("FriendListInvite")){
						Intent intent = new Intent(context, FriendList.class);
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * Runs after the server accepts the token sent by onIdToken. The value 4 is stored with
	 * commit(), which writes synchronously.
	 */
	JsonCommandListener onSetLotoTokenSuccessListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			showToast(R.string.google_connect_is_done);
			googleAuthCnt = 4;
    		SharedPreferences.Editor editor = settings.edit();    		
    		editor.putInt("googleAuthCnt", googleAuthCnt);
        	editor.commit();
		}
	};
	
    /**
     * The new state is computed before setParam. If setParam throws, the exception is only
     * printed, and the button image and click sound still follow the new state.
     */
    public void onSoundMain(View v) {
		boolean play = !mConnector.isSoundOn;
		try {
			mConnector.setParam("isSoundOn", play);
			mConnector.soundManager.setSoundState(play);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		v.setBackgroundResource(play ? R.drawable.sound_on : R.drawable.sound_off);
		if(play) mConnector.soundManager.play("btn");
	    
	}
    
    /**
     * Builds a mail intent with the RID in the subject and the user name, device model, OS release
     * and SDK level, and app version in the body. A toast covers devices with no app that can
     * handle it.
     */
    public void contactUs(View v) {
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "LotoOnline android " + mConnector.rid);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Username: " + mConnector.userName + "\n" +
				"RID: " + mConnector.rid + "\n" +
				"Device type: android \n" +
				"Medel Identifier: " + get_device_type() + "\n" +
				"Android: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\n" +
				"Version: " + get_app_version() + "\n\n");
		try {
		    startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}
    /**
     * Shared click handler for the menu buttons. premMarker and cntOfPrem both open AddPrem, and
     * share opens a chooser instead of a screen. Any other id only plays the click sound.
     */
    public void changeScreen(View v) {
    	mConnector.soundManager.play("btn");
		Intent intent = new Intent();
		switch (v.getId()) {
    	case R.id.startGame:
    		intent.setClass(getApplicationContext(), GameList.class);
    		startActivity(intent);
    		break;
    	case R.id.showReatings:
    		intent.setClass(getApplicationContext(), LeaderBoard.class);
    		startActivity(intent);
    		break;
    	case R.id.help:
    		intent.setClass(getApplicationContext(), Help.class);
    		startActivity(intent);
    		break;
    	case R.id.settings:
    		intent.setClass(getApplicationContext(), Settings.class);
    		startActivity(intent);
    		break;
    	case R.id.premMarker:
    		intent.setClass(getApplicationContext(), AddPrem.class);
    		startActivity(intent);
    		break;
    	case R.id.addCoins:
    		intent.setClass(getApplicationContext(), AddCoins.class);
    		startActivity(intent);
    		break;
    	case R.id.cntOfPrem:
    		intent.setClass(getApplicationContext(), AddPrem.class);
    		startActivity(intent);
    		break;
    	case R.id.addPoints:
    		intent.setClass(getApplicationContext(), AddPoints.class);
    		startActivity(intent);
    		break;
    	case R.id.showFriends:
    		intent.setClass(getApplicationContext(), FriendList.class);
    		startActivity(intent);
    		break;
    	case R.id.share:
    		share();
    		break;
    	default:
    		break;
    	  }
    	
	}
    
    @Override
	protected void onStart() {
		super.onStart();
	}

    protected void onResume() {
        super.onResume();
    		// Read again from preferences so the count reflects any change saved while this screen
    		// was paused.
    		googleAuthCnt = settings.getInt("googleAuthCnt", 0);

    	mConnector.setGUICommandListener("authorized",
				onAuthorizedListener);
    	
    	mConnector.setGUICommandListener("set_loto_token_success", 
				onSetLotoTokenSuccessListener);


        newMsgSoudPlay();
        
        soundMain.setBackgroundResource(mConnector.isSoundOn ? R.drawable.sound_on : R.drawable.sound_off);
        // An avatar given as the literal text "null" is treated like a missing one.
        if(mConnector.userAvatar != null && !mConnector.userAvatar.equals("null"))imageLoader.displayImage(mConnector.userAvatar, userAvatarMain);
    
        
        // mConnector.tdc is replaced when the connector is not connected. The news lookup below
        // and share() read its news and share objects.
        if(!mConnector.isConnected()){
        	mConnector.tdc = new TDownloadConfig(mConnector, this);
        }

        // Any failure here, such as a missing tdc or news object, is only logged, and the news
        // view stays empty.
        try {
        	WebView web = (WebView) findViewById(R.id.webNews);
        	web.setBackgroundColor(Color.TRANSPARENT);
        	web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	// Looks up the news URL by the locale's language code, such as "en" or "ru", else the
        	// English one.
        	String url = mConnector.tdc.news.optString(getResources().getConfiguration().locale.getLanguage(), mConnector.tdc.news.optString("en"));
        	// The current time in milliseconds is added as a query, so each resume requests a URL
        	// that differs from the previous one.
        	url += "?" + System.currentTimeMillis();
            web.loadUrl(url);
		} catch (Exception e) {
			Log.d("RSTGAME", e.getMessage());
		}
    }

    @Override
	protected void onPause() {
		super.onPause();
		// Removing both listeners keeps replies from reaching this screen while it is not in
		// front.
		mConnector.setGUICommandListener("authorized", null);
		mConnector.setGUICommandListener("set_loto_token_success", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each failed sign-in raises the counter by one and saves it at once. For example, a stored 2
	 * becomes 3.
	 */
	public void onSignInResultFalse() {
		Log.d("RSTGAME", "isSuccess is False");
		googleAuthCnt++;
		SharedPreferences.Editor editor = settings.edit();    		
		editor.putInt("googleAuthCnt", googleAuthCnt);
    	editor.commit();
	}
	
	@Override
	public void onIdToken(String idToken) {
		Log.d("RSTGAME", "idToken:" + idToken);
		JSONObject jData = new JSONObject();
		try {
			jData.put("id_token", idToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mConnector.sendCommand("loto_set_token", jData);
	}
	
	/**
	 * Toggles the stats panel. Each time the panel opens, its values are copied again from
	 * mConnector's current fields, so reopening it shows fresh numbers.
	 */
	public void showUserInfo(View v){
		mConnector.soundManager.play("btn");
		if(!showUserInfoFlag){
			textViewGameNameInfoMain.setText(mConnector.userName);
			int spaceLenExtra = 3;
			textViewPlayGamesCountMain.setText(Utils.addPadding(" ", String.valueOf(mConnector.userGames), spaceLenExtra));
			textViewGamePlusCountMain.setText(Utils.addPadding(" ", String.valueOf(mConnector.userWinCount), spaceLenExtra));
			textViewWinsGameCountMain.setText(Utils.addPadding(" ", String.valueOf(mConnector.userWinPoints), spaceLenExtra));
			textViewRatingCountMain.setText(Utils.addPadding(" ", String.valueOf(mConnector.userScore), spaceLenExtra));
			
			
			rRInfoMain.setVisibility(View.VISIBLE);
			showUserInfoFlag = true;
		}else{
			rRInfoMain.setVisibility(View.INVISIBLE);
			showUserInfoFlag = false;
		}
	}

	/**
	 * Shares the localized text followed by a link chosen by the locale's language code, else the
	 * English link.
	 */
	private void share() {
		Intent share = new Intent(Intent.ACTION_SEND);
		String url = mConnector.tdc.share.optString(getResources().getConfiguration().locale.getLanguage(), mConnector.tdc.share.optString("en"));
		share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + "\n" + url);
		share.setType("text/plain");
		// Started through the saved context, with a null chooser title.
		context.startActivity(Intent.createChooser(share, null));
    }
}
