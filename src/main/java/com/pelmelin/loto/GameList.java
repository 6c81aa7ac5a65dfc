/*
 * Shows the Loto game lobby: games polled from the server, filters over them, and a drawer for
 * creating a game at one of the server's bets. onResume attaches the toggle listeners, registers
 * onGameListListener for "game_list" replies and starts a timer whose GetGameListTask sends
 * "get_game_list" with the current bet range. Each reply replaces the games and rebuilds the list;
 * when no bet bounds are known yet, the first reply also loads bet bounds, crazy cost and bets.
 * Filter and create settings are kept in the shared mConnector, so onResume restores them on each
 * visit. Joining or creating sends a command and moves on to the Waiting activity, and onPause
 * detaches the listeners and cancels the timer.
 */
package com.pelmelin.loto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmelin.BetForList;
import com.pelmelin.GameForList;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RangeSeekBar;
import com.pelmelin.RstGameActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameList extends RstGameActivity {
	
	/** here come "command callbacks" */
  JsonCommandListener onGameListListener = new JsonCommandListener() {
   
		// Runs for each reply delivered under "game_list" while onResume's registration is in
		// place.
		@Override
		public void onCommand(String command, JSONObject jo) {
			// isFirst is true only when onResume found betMin or betMax still zero, so this setup
			// runs once per visit that lacks bet bounds. If a key is missing, the JSON exception
			// skips the remaining reads, but the dialog is still hidden and the bet list is still
			// rebuilt.
			if (isFirst) {
				// load initial data for bets
				try {
					mConnector.betMin = jo.getLong("bet_min");
					mConnector.betMax = jo.getLong("bet_max");
					// initGradingScale takes log10 of betMin and betMax, so both must be assigned
					// before this call; a later call does nothing once the seek bar exists.
					initGradingScale();
          mConnector.crazyCost = jo.getLong("crazy_cost");
          mConnector.bets = (JSONArray) jo.get("bets");
          // The cost is set as the plain text and as both toggle texts, so the toggle shows the
          // same number checked or not; onResume repeats this when the cost is already known.
          createCrazy.setText(String.valueOf(mConnector.crazyCost));
          createCrazy.setTextOn(String.valueOf(mConnector.crazyCost));
          createCrazy.setTextOff(String.valueOf(mConnector.crazyCost));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideDialog(IDD_PROCESSING);	// hide loading dialog box
				updateBetList();
				isFirst = false;
			}

			try {
				// Every reply replaces mGames wholesale; a reply without "games" leaves the
				// previous array, and the list is redrawn from it.
				mGames = (JSONArray) jo.get("games");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updateGameList();
		}
	};
	
	/** listener for CompoundButton (when switched) and setting new flag value */
  CompoundButton.OnCheckedChangeListener buttonFlagListener = new CompoundButton.OnCheckedChangeListener() {
    // The tag of each filter toggle names the connector flag to change, so one listener serves all
    // three. The list is refiltered at once from the cached games rather than on the next poll.
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      mConnector.soundManager.play("btn");
      try {
        mConnector.setParam(buttonView.getTag().toString(), isChecked);
        updateGameList();
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  };

	/**
	 * Listener for CompoundButton (when switched) and setting new flag value
	 * used when creating a game
	 */	
  CompoundButton.OnCheckedChangeListener createFlagListener = new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      mConnector.soundManager.play("btn");
      try {
        // Turning private on does not set the flag here; it becomes true only in onActivityResult
        // once EnterPassword returns a non-empty password. Turning it off clears the stored
        // password and its label before clearing the flag.
        if (buttonView.getTag().equals("createPrivateFlag")) {
          if (isChecked) {
            // show dialog window for entering password
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), EnterPassword.class);
            startActivityForResult(intent, ACTION_GET_PASSWORD);            
          } else {
            mConnector.setCreateGamePswd(null);
            showPswd(null);
            mConnector.setParam(buttonView.getTag().toString(), false);
          }
        } else {
          // The fast and crazy create toggles only store their flags; createGame and goToWaiting
          // read them later.
          mConnector.setParam(buttonView.getTag().toString(), isChecked);
        }
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  };
	
  /** listener on button click "Create game" */
  View.OnClickListener createGameListener = new View.OnClickListener() {
   
		@Override
		public void onClick(View v) {
		  // The bet comes from the clicked view's tag string, parsed as a long; a tag that is not
		  // a number throws NumberFormatException here.
		  long bet = Long.valueOf(v.getTag().toString()); 
	    mConnector.soundManager.play("btn");
	    
	    // A bet above the user's points is refused. For example, 500 points against a 1000 bet
	    // opens the no-points dialog, while a bet equal to the points goes ahead.
	    if (bet > mConnector.userPoints) {
	      // if there are not enough money to create game
        GameList.this.showDialog(IDD_QUESTION_NO_POINTS);
	    } else {
  	    GameList.this.createGame(bet);
	    }
		}
	};
	
	/** listener on button click "Join to game" */
	View.OnClickListener joinToGameListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    mConnector.soundManager.play("btn");
	    
			// The clicked game's JSON is kept in joinedGame because the join may finish later,
			// after the confirm dialog or the password activity returns.
			joinedGame = (JSONObject) v.getTag();

			// if crazy table then show ask to continue yes/no dialog window
			try {
				// A crazy table asks for confirmation first. IDD_QUESTION then runs the same private
				// check before joining.
				if ( joinedGame.has("crazy") && joinedGame.getBoolean("crazy")) {
				  
          // IDD_QUESTION is built once by onCreateDialog; its Yes button reads joinedGame at the
          // time it is pressed, so it acts on the latest clicked game.
          GameList.this.showDialog(IDD_QUESTION);
					
				} else { // if it is private then go to get password activity

    			// The request code ACTION_GET_PASSWORD_TO_JOIN routes the returned password to
    			// joinToGame in onActivityResult, not to the create-game password.
    			if (joinedGame.has("private") && joinedGame.getBoolean("private")) {
    				// show dialog window for entering password
    				Intent intent = new Intent();
    				intent.setClass(getApplicationContext(), EnterPassword.class);
    				startActivityForResult(intent, ACTION_GET_PASSWORD_TO_JOIN);
    			} else {
      			joinToGame();
    			}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
  /** field for information about joined game (if needed entering password) */
  private JSONObject joinedGame;
  /** field for update list of games in GameList */
  private Boolean isFirst = true;
  /** filter switchers */
  ToggleButton createPrivate, filterPrivate;
  ToggleButton createFast, filterFast;
  ToggleButton createCrazy, filterCrazy;
  /**
   * glist stays null until onResume assigns this activity, and updateGameList adds no rows while
   * it is null.
   */
  GameList glist;
  AlertDialog dlg;
  Activity thisActivity;
  /**
   * Tracks whether dlg, the server chooser, is open, so that a second tap dismisses the old
   * chooser before a new one is built.
   */
  boolean isAlertDialogShowing = false;
	/** game list array (from the server) */
  private JSONArray mGames;
  FrameLayout gradingScale;
  private LinearLayout mGameContainer;
  private LinearLayout mBetContainer;
  /** text view for grading scale (slider) */
  TextView tv;
  /** selected bets for filter */
  TextView leftBetSelected, rightBetSelected;
  /**
   * Period of the get_game_list poll in milliseconds; it is read only when onResume schedules the
   * timer.
   */
  public static int GET_GAME_LIST_MS = 3000;
  /**
   * onResume makes a fresh Timer each time because onPause cancels it, and a cancelled Timer
   * cannot schedule again.
   */
  protected Timer getGameListTimer;
  /** flag for join or create game */
  private Boolean joinFlag;
  /**
   * Bet of the game being created, passed on by goToWaiting; joinToGame resets it to 0.
   */
  long createBet;
  /** for password info */
  TextView pswdText;
  /** used to show and hide "create game" drawer */
  SlidingDrawer createGameSD;
  ViewGroup layoutBetSeekBar;
  /** slider for bets */
  private RangeSeekBar<Float> seekBar;
  /**
   * The x position of the centre of the current scale label, recomputed for each label in the
   * pre-draw pass.
   */
  float tvMargin;
  Context context;
  /**
   * Request codes that tell onActivityResult whether a returned password is for creating a game or
   * for joining one.
   */
  private static final int ACTION_GET_PASSWORD = 101;
  private static final int ACTION_GET_PASSWORD_TO_JOIN = 102;
  ImageView serverSelector;
  SharedPreferences settings;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list);
		activityCodeName = "gameList";
    thisActivity = this;

		filterPrivate =  (ToggleButton) findViewById(R.id.filterPrivate);
		filterFast =  (ToggleButton) findViewById(R.id.filterFast);
		filterCrazy =  (ToggleButton) findViewById(R.id.filterCrazy);

		createPrivate =  (ToggleButton) findViewById(R.id.createPrivate);
		createFast =  (ToggleButton) findViewById(R.id.createFast);
		createCrazy =  (ToggleButton) findViewById(R.id.createCrazy);

		gradingScale = (FrameLayout) findViewById(R.id.gradingScale);

		mGameContainer = (LinearLayout) findViewById(R.id.games_container);
		mBetContainer = (LinearLayout) findViewById(R.id.bets_container);
		serverSelector = (ImageView) findViewById(R.id.serverSelector);
		  
		layoutBetSeekBar = (ViewGroup) findViewById(R.id.betSeekBar);
		// for filter (bets)
		leftBetSelected = (TextView) findViewById(R.id.leftBetSelected);
		rightBetSelected = (TextView) findViewById(R.id.rightBetSelected);

		pswdText = (TextView) findViewById(R.id.textPsw);
		
		
		createGameSD = (SlidingDrawer) findViewById(R.id.createGameSD);
		// set points and coins for all activities
		cntOfPoints = (TextView) findViewById(R.id.cntOfPoints);
		cntOfCoins = (TextView) findViewById(R.id.cntOfCoins);    
		showFriendsOnGameList = (Button) findViewById(R.id.showFriendsOnGameList);
        
		context = this;
		showFriendsOnGameList.setOnClickListener(onFriendsClickListener);
		
		// Without extras, the call throws; the exception is swallowed and act stays null, so only
		// the normal lobby is shown.
		Bundle extras = getIntent().getExtras();
		
		String act = null; 
		try {
		  act = extras.getString("activity");
		} catch (Exception e) {
		}
    // When launched with "Waiting" as the activity, the extras carry a game and its join
    // parameters to act on immediately.
    if (act != null && act.equals("Waiting")) {
      // load game parameters from extras
      try {
        JSONObject game = new JSONObject(extras.getString("game"));
        JSONObject paramsJoinGame = new JSONObject(extras.getString("paramsJoinGame"));
        
        // If the game names a server other than tdc.sname, the connection is pointed at that
        // server's host and ports from the "user" entry of tdc.data and closed. The game and its
        // parameters are then parked in tdc with inviteFlag set, and no join is sent here.
        // Otherwise join_game goes out on the current connection.
        if (mConnector.tdc != null 
            && mConnector.tdc.data != null 
            && game.optString("server") != null 
            && !game.optString("server").equals(mConnector.tdc.sname)) {
          JSONObject servers = mConnector.tdc.data.optJSONObject("user");
          mConnector.tdc.sname = game.optString("server");
          
          JSONObject currentServer = servers.optJSONObject(mConnector.tdc.sname);
          thisActivity.showDialog(IDD_CONNECT_TO_SERVER);
          
          // change host, port, tls_port and clean socket
          mConnector.mHOST = currentServer.optString("host");
          mConnector.mPORT = currentServer.optInt("port");
          mConnector.mTLSPORT = currentServer.optInt("tls_port");
          mConnector.mTLS = mConnector.tdc.data.optBoolean("tls");
          mConnector.close();
          
          // save last host, port
          settings = thisActivity.getSharedPreferences(
             "RSTGAME-LOTO-SERVERS", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putString("lastHost", mConnector.mHOST);
          editor.putInt("lastPort", mConnector.mPORT);
          editor.putInt("lastTlsPort", mConnector.mTLSPORT);
          editor.putBoolean("lastTls", mConnector.mTLS);
          editor.commit();
          
          // image url for serverSelector
          try {
            // Picks the selector image URL for the language in tdc.lng and shows it. A missing
            // language key throws JSONException, which is logged, and the previous image stays.
            mConnector.tdc.serverSelectorImageUrl = currentServer.optJSONObject("image").getString(mConnector.tdc.lng);
            imageLoader.displayImage(mConnector.tdc.serverSelectorImageUrl, serverSelector);
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
          
          
          mConnector.tdc.game = game;
          mConnector.tdc.paramsJoinGame = paramsJoinGame;
          mConnector.tdc.inviteFlag = true;
        } else {
          // On the same server, the join command is sent before Waiting starts, and the game JSON
          // is passed along as a string extra.
          Intent intent = new Intent(context, Waiting.class);
          intent.putExtra("activity", "Waiting");
          intent.putExtra("game", game.toString());

          mConnector.sendCommand("join_game", paramsJoinGame);
          startActivity(intent);
          Log.d("PELMELIN", "game: " + game.toString());
          Log.d("PELMELIN", "paramsJoinGame: " + paramsJoinGame.toString());
        }
      } catch (JSONException e2) {
      }

    }


	}


	/**
	 * Rebuilds the rows from mGames in two passes: games with a positive "pc" come first, then the
	 * rest, and each pass applies the same filter. The private toggle works both ways: on shows
	 * only private games, off hides them. The fast and crazy toggles only narrow the list when on.
	 * The bet range is inclusive, in betInt units: filters 2.0 and 3.0 give 100 to 1000, so a bet
	 * of 1000 is shown and 1500 is not.
	 */
	protected void updateGameList() {
		JSONObject game = null;
		// remove all from view
	  mGameContainer.removeAllViews();

		if (mGames != null) {
		  // show available games first
			for (int i = 0; i < mGames.length(); i++) {
				try {
					game = mGames.getJSONObject(i);
					if ((mConnector.showPrivateFlag && (! game.has("private") || ! game.getBoolean("private")))
							|| (! mConnector.showPrivateFlag && game.has("private") && game.getBoolean("private"))
							|| (mConnector.showFastFlag && (! game.has("fast") || ! game.getBoolean("fast")))
							|| (mConnector.showCrazyFlag && (! game.has("crazy") || ! game.getBoolean("crazy")))
							|| game.getLong("bet") < betInt(mConnector.betMinFilter)
							|| game.getLong("bet") > betInt(mConnector.betMaxFilter))	{
						// continue if game does not fit the conditions of the filter
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// if there is free place and we have glist object with parent context
        if (glist != null && game.has("pc") && game.optInt("pc") > 0) {
          // create new GameList item 
          GameForList gfl = new GameForList(glist);
          // fill item with value from JSON object
          gfl.fillGame(game);
          // set onClickListener (to join the game)
          gfl.setOnJoinBtnClickListener(joinToGameListener);
          // add it to game list container
          mGameContainer.addView(gfl);
        } 
			}

			// show full games after 
			for (int i = 0; i < mGames.length(); i++) {
				try {
					game = mGames.getJSONObject(i);
					if ((mConnector.showPrivateFlag && (! game.has("private") || ! game.getBoolean("private")))
							|| (! mConnector.showPrivateFlag && game.has("private") && game.getBoolean("private"))
							|| (mConnector.showFastFlag && (! game.has("fast") || ! game.getBoolean("fast")))
							|| (mConnector.showCrazyFlag && (! game.has("crazy") || ! game.getBoolean("crazy")))
							|| game.getLong("bet") < betInt(mConnector.betMinFilter)
							|| game.getLong("bet") > betInt(mConnector.betMaxFilter))	{
						// continue if game does not fit the conditions of the filter
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		      // This second pass skips what the first pass added, leaving games whose "pc" is
		      // missing or not positive.
		      if (game.has("pc") && game.optInt("pc") > 0) {
					  continue;
				  } 

				// if we have glist object with parent context
			  if (glist != null) {
				  GameForList gfl = new GameForList(glist);
				  gfl.fillGame(game);
				  gfl.setOnJoinBtnClickListener(joinToGameListener);
	        mGameContainer.addView(gfl);
			  } 
			}
		}
	}

	/** 
	 * update bets list on "create game" drawer
	 */
	protected void updateBetList() {
    // remove all from view
		mBetContainer.removeAllViews();
		// for all available bets create new view and fill with value from JOSNArray
    for (int i = 0; i < mConnector.bets.length(); i++) {
      // One row per element of mConnector.bets, in server order, so bets must be loaded before
      // this runs. Each element is parsed through its string form; if parsing fails, the row is
      // still added unfilled with the create listener.
      BetForList bfl = new BetForList(this);
      try {
        bfl.fillBet(Long.valueOf(mConnector.bets.get(i).toString()));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      bfl.setOnCreateBtnClickListener(createGameListener);
      mBetContainer.addView(bfl);
    }		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		newMsgSoudPlay();
		friendListBtnUpdate();
		nullifyCache();
				
		// show toggle button with correct values
		filterPrivate.setChecked(mConnector.showPrivateFlag);
		// The toggles are set from the connector before their listeners are attached below, so
		// restoring state plays no sound, writes no flag and opens no password screen. onPause
		// detaches the listeners for the same reason.
		filterFast.setChecked(mConnector.showFastFlag);
		filterCrazy.setChecked(mConnector.showCrazyFlag);
		createPrivate.setChecked(mConnector.createPrivateFlag);
    createFast.setChecked(mConnector.createFastFlag);
    createCrazy.setChecked(mConnector.createCrazyFlag);
    
    // A private create setting from an earlier visit shows its password label again.
    if (mConnector.createPrivateFlag) {
      showPswd(mConnector.createGamePswd);
    } 
    
		// set listeners on toggle buttons
		filterPrivate.setOnCheckedChangeListener(buttonFlagListener);
		filterFast.setOnCheckedChangeListener(buttonFlagListener);
		filterCrazy.setOnCheckedChangeListener(buttonFlagListener);
		createPrivate.setOnCheckedChangeListener(createFlagListener);
		createFast.setOnCheckedChangeListener(createFlagListener);
    createCrazy.setOnCheckedChangeListener(createFlagListener);
    
    if (mConnector.crazyCost > 0) {
      createCrazy.setText(String.valueOf(mConnector.crazyCost));
      createCrazy.setTextOn(String.valueOf(mConnector.crazyCost));
      createCrazy.setTextOff(String.valueOf(mConnector.crazyCost));
    }
		// glist must be set before the first reply arrives, since updateGameList adds no rows
		// while it is null.
		glist = this;
		mConnector.setGUICommandListener("game_list", onGameListListener);
		
		// Zero bounds mean no reply has supplied bet_min and bet_max yet. In that case the
		// processing dialog stays up, and isFirst makes the first reply build the seek bar and bet
		// list. Otherwise both are built now from the stored values.
		if (mConnector.betMin == 0 || mConnector.betMax == 0) {
      // flag for showing waiting window
      isFirst = true;
		  // there are empty values of bets
			showDialog(IDD_PROCESSING);
		} else {
			isFirst = false;
			initGradingScale();
      updateBetList();
		}		
		
	  // A delay of 0 sends the first request immediately, then again every GET_GAME_LIST_MS; the
	  // task runs on the timer's own thread, not the UI thread.
	  getGameListTimer = new Timer();
	  getGameListTimer.schedule(new GetGameListTask(), 0, GET_GAME_LIST_MS);
	  
	  // for changing Loto server
	  if (mConnector != null && mConnector.tdc != null && mConnector.tdc.serverSelector) {
	    serverSelector.setOnClickListener(onServerSelectorClickListener);
	    if (mConnector.tdc.serverSelectorImageUrl != null) {
	      imageLoader.displayImage(mConnector.tdc.serverSelectorImageUrl, serverSelector);
	    }
	  } else {
	    serverSelector.setVisibility(View.INVISIBLE);
	  }
	}

  View.OnClickListener onServerSelectorClickListener = new View.OnClickListener() {
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void onClick(View v) { 
      // Server entries come from the "user" object of tdc.data, keyed by server code. The list
      // shows each entry's "name" in the tdc.lng language, in the order given by names().
      JSONObject users = mConnector.tdc.data.optJSONObject("user");
      String serverNames[] = new String[users.length()];
      JSONArray serverCodes = users.names();
      for (int i = 0; i < users.length(); i++ ) {
        serverNames[i] = users.optJSONObject(serverCodes.optString(i)).optJSONObject("name").optString(mConnector.tdc.lng);
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
      LayoutInflater inflater = getLayoutInflater();
      View v1 = inflater.inflate(R.layout.servers_list, null);
      builder.setView(v1);
      builder.setTitle(R.string.choose_server);
      
      builder.setNegativeButton(R.string.question_cancel, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      
      ListView lv = (ListView) v1.findViewById(R.id.listViewServers);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_list_item_1, serverNames);
      lv.setAdapter(adapter);
      
      // A chooser still open from an earlier tap is dismissed first, so it is not left on screen
      // once dlg points at the new one.
      if (isAlertDialogShowing) {
        dlg.dismiss();
      }
      dlg = builder.create();
      isAlertDialogShowing = true;
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
          String selectedItem = (String) ((TextView) view).getText();
          dlg.dismiss();
          isAlertDialogShowing = false;
          
          JSONObject newServer = null;
          // find the server with the selected name
          for (int i = 0; i < users.length(); i ++ ) {
            if (users.optJSONObject(serverCodes.optString(i)).optJSONObject("name").optString(mConnector.tdc.lng).equals(selectedItem)) {
              newServer = users.optJSONObject(serverCodes.optString(i));
              mConnector.tdc.sname = serverCodes.optString(i);
            }
          }
          
          // tdc.sname changes as soon as a server matches, but the connection is switched only if
          // host, port or TLS port differ. The switch runs 2000 ms later on the UI handler, after
          // the connecting dialog is shown.
          if (newServer != null) {
            final JSONObject fs = newServer;

            Handler handler = new Handler();
            
            // if other parameters are changed
            if (! mConnector.mHOST.equals(newServer.optString("host")) 
                || mConnector.mPORT != newServer.optInt("port") 
                || mConnector.mTLSPORT != newServer.optInt("tls_port")) {

              thisActivity.showDialog(IDD_CONNECT_TO_SERVER);
              handler.postDelayed(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {

                  // change host, port, tls_port and clean socket
                  mConnector.mHOST = fs.optString("host");
                  mConnector.mPORT = fs.optInt("port");
                  mConnector.mTLSPORT = fs.optInt("tls_port");
                  mConnector.close();
                  
                  // save last host, port
                  settings = thisActivity.getSharedPreferences(
                     "RSTGAME-LOTO-SERVERS", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = settings.edit();
                  editor.putString("lastHost", mConnector.mHOST);
                  editor.putInt("lastPort", mConnector.mPORT);
                  editor.putInt("lastTlsPort", mConnector.mTLSPORT);
                  editor.commit();
                  
                  
                  // image url for serverSelector
                  try {
                    mConnector.tdc.serverSelectorImageUrl = fs.optJSONObject("image").getString(mConnector.tdc.lng);
                    imageLoader.displayImage(mConnector.tdc.serverSelectorImageUrl, serverSelector);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }, 2000);
            }
          }
        }
      });
      dlg.show();
    }
  };
  
  protected class GetGameListTask extends TimerTask {
    
		public void run() {
		  JSONObject pp = new JSONObject();
	    try {
        // The seek-bar logarithms are converted to bet units by betInt before sending, so filters
        // 2.0 and 4.0 go out as 100 and 10000.
        pp.put("min", betInt(mConnector.betMinFilter));
        pp.put("max", betInt(mConnector.betMaxFilter));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      mConnector.sendCommand("get_game_list", pp);
    }
	  
  }

  
  @Override
  protected void onPause() {
      super.onPause();
      // disable listeners
      filterPrivate.setOnCheckedChangeListener(null);
      filterFast.setOnCheckedChangeListener(null);
      filterCrazy.setOnCheckedChangeListener(null);
      createPrivate.setOnCheckedChangeListener(null);
      createFast.setOnCheckedChangeListener(null);
      createCrazy.setOnCheckedChangeListener(null);
      // Clearing the "game_list" listener and cancelling the timer undo the registration and the
      // new Timer made in onResume.
      mConnector.setGUICommandListener("game_list", null);
	  getGameListTimer.cancel();
      hideDialog(IDD_PROCESSING);
  }

  @Override
  protected void onStart() {
      super.onStart();
  }

  @Override
  protected void onStop() {
      super.onStop();
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
  }
  
  

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
     super.onActivityResult(requestCode, resultCode, data);
     // Both branches ignore a cancelled result and an empty password. A password for creating is
     // stored and shown, and only then is createPrivateFlag set.
     if (requestCode == ACTION_GET_PASSWORD && resultCode == Activity.RESULT_OK) {
        String pwd = data.getExtras().getString("pwd");
        if (pwd.length() > 0) {
          try {
            mConnector.setCreateGamePswd(pwd);
            showPswd(pwd);
            mConnector.setParam("createPrivateFlag", true);
          } catch (NoSuchFieldException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
        }
     }
     // The join password is stored on the connector, where joinToGame reads it if joinedGame is
     // private.
     if (requestCode == ACTION_GET_PASSWORD_TO_JOIN && resultCode == Activity.RESULT_OK) {
       // join to the game with password
       String pwd = data.getExtras().getString("pwd");
       if (pwd.length() > 0) {
         mConnector.joinGamePswd = pwd;
         joinToGame();
       }
     }
     
  }
	
	
	/**
	 * A null password is treated as empty and clears the label; otherwise the password is inserted
	 * into the your_password_is format string.
	 */
	protected void showPswd(String pwd) {
    if (pwd == null) {
      pwd = "";
    }
    String pswdStr = "";
    if (pwd.length() > 0) {
      pswdStr = String.format(getResources().getString(R.string.your_password_is), pwd);
      pswdText.setText(pswdStr);
    } else {
      pswdText.setText("");
    }
	}
	
  protected void initGradingScale() {
    // This guard builds the seek bar and its labels once per activity instance, even though both
    // onResume and the first reply call this method.
    if (seekBar != null) {
      return;
    }
    
    // create RangeSeekBar as Float between log10 of the minimal and maximal bet
    seekBar = new RangeSeekBar<Float>((float) Math.log10(mConnector.betMin), (float) Math.log10(mConnector.betMax), this);
    seekBar.setNotifyWhileDragging(true);
 
    // handles changes to the thumb value
    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>(){
 
        // handles changes to the thumb value
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue) {
          // While dragging, only the labels change. For example, a thumb at 2.5 gives (int)10^2.5
          // = 316, which betString shows as "300".
          leftBetSelected.setText(betString((int)Math.pow(10, minValue.floatValue())));
          rightBetSelected.setText(betString((int)Math.pow(10, maxValue.floatValue())));

        }
    });
    
    seekBar.setOnRangeSeekBarStopTrackingTouchListener(new RangeSeekBar.OnRangeSeekBarStopTrackingTouchListener<Float>(){
      
      @Override
      public void onRangeSeekBarStopTrackingTouch(RangeSeekBar<?> bar, Float minValue, Float maxValue) {
        // The filter is saved and the list refiltered only when the touch ends; the server query
        // picks up the new range on the next timer tick.
        try {
          mConnector.setBetValue("betMinFilter", minValue);
          mConnector.setBetValue("betMaxFilter", maxValue);
          updateGameList();
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
  });
    // add RangeSeekBar to prepared empty view.
    layoutBetSeekBar.addView(seekBar);
    // Placing the labels needs the bar's measured width, so it runs in a pre-draw pass that
    // removes itself after the first run and returns true so that frame is drawn.
    seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
 
        @Override
        public boolean onPreDraw() {
          // set values to text views on the bottom left and right
            int startPadding = (int) seekBar.getPadding();
            int endPadding = (int) (seekBar.getMeasuredWidth() - seekBar.getPadding()*2);
            int minBet = (int) Math.log10(mConnector.betMin);
            int maxBet = (int) Math.log10(mConnector.betMax);
            
            // if we enter into game list first time
            if (mConnector.betMinFilter == 0 && mConnector.betMaxFilter == 0) {
              mConnector.betMinFilter = minBet;
              mConnector.betMaxFilter = maxBet;
            }
            seekBar.setSelectedMinValue(mConnector.betMinFilter);
            seekBar.setSelectedMaxValue(mConnector.betMaxFilter);
            
            leftBetSelected.setText(betString((int)Math.pow(10, mConnector.betMinFilter)));
            rightBetSelected.setText(betString((int)Math.pow(10, mConnector.betMaxFilter)));
            
            // One label per whole decade, spread between the paddings. With padding 20 and width
            // 520, endPadding is 480; for decades 2 to 5, the label for 3 is centred at 20 +
            // 480*1/3 = 180, then shifted left by half its measured width.
            for (int i = minBet; i <= maxBet; i++) {
              tv = (TextView) getLayoutInflater().inflate(R.layout.scale_item, null);
              tv.setText(betString((int)Math.pow(10, i)));
              tvMargin = startPadding + (endPadding * (i - minBet)/(maxBet-minBet));
              tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
              int tvWidth = tv.getMeasuredWidth();
              tv.setX(tvMargin-tvWidth/2);
              gradingScale.addView(tv);
            }
            
            ViewTreeObserver obs = seekBar.getViewTreeObserver();
            obs.removeOnPreDrawListener( this );
 
            return true;
 
        }});
	}
	
	/**
	 * Rounds down to a short label: under 1000 to whole hundreds, then thousands, tens and
	 * hundreds of thousands shown with K, and millions with M. For example, 750 gives "700", 25000
	 * gives "20K", 350000 gives "300K", 2500000 gives "2M", and anything under 100 gives "0".
	 */
	public String betString(int bet){
    if(bet < 1000) {
      return String.format("%1$d", bet/100 * 100);
    }
    if (bet < 10000) {
      return String.format("%1$dK", bet/1000);
    }
    if (bet < 100000) {
      return String.format("%1$dK", (bet/10000)*10);
    }
    if (bet < 1000000) {
      return String.format("%1$dK", (bet/100000)*100);
    }
    return String.format("%1$dM", bet/1000000);
	}

	/**
	 * Applies the same rounding as betString but returns a number. 10 to the power of the seek-bar
	 * value is truncated to an int and cut to its leading digit, so 3.7 gives 5011 and then 5000,
	 * and 2.0 gives 100.
	 */
	public Integer betInt(Float bet) {
	  // convert seek bar value to the integer bet value
	  int res = (int) Math.pow(10, bet);
	  if (res < 1000) {
	    return res/100 * 100;  
	  }
    if (res < 10000) {
      return (res/1000) * 1000;  
    }
    if (res < 100000) {
      return res/10000 * 10000;  
    }
    if (res < 1000000) {
      return res/100000 * 100000;  
    }
    
    return res/1000000 * 1000000;  
	}
	
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialogs are built once and cached by id. The crazy cost shown in IDD_QUESTION is therefore the
    // value at the time it was first built.
    if (dialogs.containsKey(id)) {
      return dialogs.get(id);
    }
    // The parent gets the first chance at each id, so only ids it returns null for reach the
    // switch below.
    Dialog dlg = super.onCreateDialog(id);
    if (dlg != null) {
      return dlg;
    }
    
    AlertDialog dialog = null;
    AlertDialog.Builder builder = null;
    switch(id) {
      // show this when not enough money to create game
    case IDD_QUESTION_NO_POINTS:
      builder = new AlertDialog.Builder(this);
      builder.setMessage(getResources().getString(R.string.question_no_points_to_create));
      builder.setPositiveButton(R.string.question_yes,
          new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // go to "add points" activity
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AddPoints.class);
                startActivity(intent);
                dialog.cancel();
              }
      });
      builder.setNegativeButton(R.string.question_no,  
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
      });
      dialog = builder.create();
      dialogs.put(IDD_QUESTION_NO_POINTS, dialog);
      
      return dialog;
      
    case IDD_QUESTION: // show alert dialog when joing to crazy table
      builder = new AlertDialog.Builder(this);
      builder.setMessage(String.format(getResources().getString(R.string.question_crazy_cost), mConnector.crazyCost));
      builder.setPositiveButton(R.string.question_yes,
          new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // This guards against Yes with no clicked game. Otherwise the same private check
                // as the join listener chooses between the password screen and joinToGame.
                if (joinedGame == null) {
                  dialog.cancel();
                  return;
                }
                // if it is private game then show password dialog
                try {
                    if (joinedGame.has("private") && joinedGame.getBoolean("private")) {
                      // show dialog window for entering password
                      Intent intent = new Intent();
                      intent.setClass(getApplicationContext(), EnterPassword.class);
                      startActivityForResult(intent, ACTION_GET_PASSWORD_TO_JOIN);
                    } else {
                      // if password is not needed just join to the game
                      joinToGame();
                    }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                dialog.cancel();
              }
      });
      builder.setNegativeButton(R.string.question_no,  
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
      });
      dialog = builder.create();
      dialogs.put(IDD_QUESTION, dialog);
      
      return dialog;
  
    }
    // Ids unknown both here and to the parent yield null.
    return null;
  }	

  /**
   * join player to the game when clicked join button
   */
  protected void joinToGame() {
    JSONObject pp = new JSONObject();
    
    // Without a clicked game, nothing is sent and no dialog is shown.
    if (joinedGame == null) {
      return;
    }
    
    try {
      // put game id to the request
      pp.put("id", joinedGame.getLong("id"));
      // put game password
      if (joinedGame.has("private") && joinedGame.getBoolean("private")) {
        pp.put("password", mConnector.joinGamePswd);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    // Waiting opens right after the command is sent, without waiting for a reply. joinFlag makes
    // goToWaiting describe joinedGame rather than the create settings.
    showDialog(IDD_PROCESSING);
    joinFlag = true;
    createBet = 0;
    nullifyCache();
    
    // send command joing game to the server
    mConnector.sendCommand("join_game", pp);
    
    goToWaiting();
  }
  
  /**
   * create game with settings from filter buttons
   * @param bet
   */
  protected void createGame(long bet) {
    // The request carries bet, crazy and fast, and adds the password only when the private create
    // flag is on.
    JSONObject pp = new JSONObject();
    
    try {
      // put game bet
      pp.put("bet", bet);
      // put game private password
      if (mConnector.createPrivateFlag) {
        pp.put("password", mConnector.createGamePswd);
      }
      pp.put("crazy", mConnector.createCrazyFlag);
      pp.put("fast", mConnector.createFastFlag);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    showDialog(IDD_PROCESSING);
    // Setting joinFlag false and storing createBet lets goToWaiting describe the new game from the
    // create settings.
    joinFlag = false;
    createBet = bet;
    nullifyCache();
    Log.d("RSTGAME", "create_game: " + pp.toString());
    
    // send command create game to the server
    mConnector.sendCommand("create_game", pp);
    
    goToWaiting();
  }
  
  private void goToWaiting() {
    // Builds the summary that Waiting receives as its "game" extra: the bet plus crazy, fast and
    // private, where a flag missing from joinedGame becomes false.
    JSONObject game = new JSONObject();
    
    // if join to the game
    if (joinFlag) {
      try {
        // game info for Waiting activity
        game.put("bet", joinedGame.getLong("bet"));
        if (joinedGame.has("crazy") && joinedGame.getBoolean("crazy")) {
          game.put("crazy", true);
        } else {
          game.put("crazy", false);
        }
        if (joinedGame.has("fast") && joinedGame.getBoolean("fast")) {
          game.put("fast", true);
        } else {
          game.put("fast", false);
        }
        if (joinedGame.has("private") && joinedGame.getBoolean("private")) {
          game.put("private", true);
        } else {
          game.put("private", false);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } 
    } else {
      // if create game
      try {
        game.put("bet", createBet);
        game.put("crazy", mConnector.createCrazyFlag);
        game.put("fast", mConnector.createFastFlag);
        game.put("private", mConnector.createPrivateFlag);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), Waiting.class);
    intent.putExtra("game", game.toString());
    
    // go to waiting activity
    startActivity(intent);
    
    // The processing dialog is hidden and the create drawer closed after startActivity, so neither
    // is still open when the user comes back to the lobby.
    hideDialog(IDD_PROCESSING);
    createGameSD.close();
  }
  
  private void friendListBtnUpdate() {
    // The button switches to a separate background while the connector reports a new message; this
    // is checked only in onResume.
    if (mConnector.isNewMsg) {
      showFriendsOnGameList.setBackgroundResource(R.drawable.friends_main_new_msg);
    } else {
      showFriendsOnGameList.setBackgroundResource(R.drawable.friends_main);
    }
  }

  View.OnClickListener onFriendsClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      // Plays the button sound and opens FriendList over the lobby.
      mConnector.soundManager.play("btn");
      Intent intent = new Intent(context, FriendList.class);
      startActivity(intent);
    }
  };
}
