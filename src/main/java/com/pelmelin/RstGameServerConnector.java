/*
 * Keeps one connection to a game server and mirrors the player's profile, chats and game state
 * that arrive as named JSON messages. getDefault builds the shared instance and loads saved
 * settings from the "RSTGAME" preferences, so mCONTEXT must be set before the first call. On
 * connect, onConnected sends the client description, then authorization, then starts an AliveTask
 * timer. notifyMessage counts incoming traffic for that timer and routes each message name to a
 * handler that updates the public fields, writes some of them back to preferences, and posts
 * listener callbacks through the given Handler. onDisconnected stops the timer.
 */
package com.pelmelin;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RstGameServerConnector extends JsonIpServerConnector {

	/**
	 * Shared instance, created lazily by getDefault and set back to null if its setup fails.
	 */
	protected static RstGameServerConnector defaultConnector;

	protected static Account defaultAccount = new Account("LOTO", "PELMELIN");

	/**
	 * Builds the instance on first use and loads saved settings into it; returns null when
	 * restoreDefaults throws, for example when mCONTEXT is still null, and the next call tries
	 * again.
	 */
	public static RstGameServerConnector getDefault() {
		
		if(defaultConnector == null) {
			
			defaultConnector = new RstGameServerConnector();

			try {
				defaultConnector.restoreDefaults();
			} catch (Exception e) {
				// Dropping the half-built instance means a later call retries restoreDefaults
				// instead of handing out a connector with no maps or sound manager.
				defaultConnector = null;
				e.printStackTrace();
				return null;
			}
			
		}
	
		return defaultConnector;
	}

	/** notifies mainActivity about user info changes */
	protected UserInfoChangeListener mMainUserInfoChangeListener;
	/** notifies currently shown user info changes */
	protected UserInfoChangeListener mGUIUserInfoChangeListener;
	/** notifies currently shown alerts */
	protected AlertListener mAlertListener;

	/** for sharedPreferences access */
	public static Context mCONTEXT = null;
	
	/**
	 * finished() closes the connection only while this is 0.
	 */
	public int counterActivity = 0; 
	
	public long inviteGameID;
	public long inviteGameBet;
	public boolean inviteGameIsFast;
	public boolean inviteGameIsCrazy;
	public String inviteGamePswd;
	public String deviceToken;
	
	public boolean isAuthorized;
	public String userName;
	public long userID;
	public String userToken;
	public long userPoints;
	public long userWinPoints;
	public long userGames;
	public long userWinCount;
	public String userAvatar;
	public long userScore;
	public long userCoins;
	
	public long userFriends;
	public long userLbPos;
	public String rid;
	public Date userDtp;
	public boolean isNewMsg;
	public int sendImgPrice = 0;
	
	public boolean showPrivateFlag;
	public boolean showFastFlag;
	public boolean showCrazyFlag;
	
	public boolean createPrivateFlag;
	public boolean createFastFlag;
	public boolean createCrazyFlag;
	
	public long crazyCost = 0;
	public long betMin = 0;
	public long betMax = 0;
	
	public float betMinFilter;
	public float betMaxFilter;
	
	public String friendsStatus;
	
	public HashMap<Long, ArrayList<JSONObject>> chatByUsers;
	public HashMap<Long, JSONObject> chatUsers;
	public JSONArray barrelsCache = null;
	public JSONArray adsNetworks;
	public JSONArray friendsCache;
	public JSONArray currentGames;
	public JSONArray bets;
	public JSONArray featuresCache = null;
	public JSONArray playersStatusCache = null;
	public JSONObject cardsCache = null;
	public Boolean gameStartAvailable = false;
	public JSONObject screenChange = null;
	public JSONObject errorCache = null;
	public JSONObject finishedCache = null;
	public JSONObject accCache;
	
	public String userLn;
	public int currentGame;
	
	public String joinGamePswd;
	public boolean flagFromGCM = false;
	
	public String verifyCode;
	public String createGamePswd;
	
	public boolean isSoundOn;
	public boolean isInGame;
	
	public SoundManager soundManager;
	
	
	/**
	 * Keepalive tuning: the timer ticks every SEND_ALIVE_SECONDS (10 s), countNoDataTimers is
	 * capped at SEND_ALIVE_COUNT_MAX (10) on each tick, and incoming traffic resets it to
	 * SEND_ALIVE_COUNT_LOST (4).
	 */
	public static int SEND_ALIVE_COUNT_MAX = 10; 
	public static int SEND_ALIVE_COUNT_LOST= 4;  
	public static int SEND_ALIVE_SECONDS   = 10; 
	
	/**
	 * countNoDataTimers is the number of silent ticks left before AliveTask closes the connection;
	 * msgFromLastTimer counts messages received since the last tick and is zeroed by each tick.
	 */
	protected int countNoDataTimers;
	protected int msgFromLastTimer;
	protected Timer aliveTimer;

	public  TDownloadConfig tdc = null;
	
	
	/**
	 * The setters are synchronized, but the posted runnables read the listener fields without the
	 * lock, so each runnable checks for null again before calling.
	 */
	public synchronized void setGUIUserInfoChangeListener(
			UserInfoChangeListener lis) {
		this.mGUIUserInfoChangeListener = lis;
	}
	
	public synchronized void setMainUserInfoChangeListener(
			UserInfoChangeListener lis) {
		this.mMainUserInfoChangeListener = lis;
	}
	
	public synchronized void setAlertListener(
			AlertListener lis) {
		this.mAlertListener = lis;
	}
	
	
	/**
	 * restoring defaults settings, loads username, token, id 
	 * @throws Exception 
	 * */
	public void restoreDefaults() throws Exception {
		// The maps are rebuilt on every call, so calling this again drops all cached chats.
		chatByUsers = new HashMap<Long, ArrayList<JSONObject>>();
		chatUsers = new HashMap<Long, JSONObject>();

		// The maps above are created even when this throws.
		if (mCONTEXT == null) {
			throw new Exception("need not null mCONTEXT");
		}
		
		final SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		
		// Name and token are loaded only when not already set in memory, so values set before this
		// call win; every other field is overwritten from preferences.
		if (userName == null) {
			userName = pref.getString("name", null);
		}
		
		if (userToken == null) {
			userToken = pref.getString("token", null);
		}
		
		userID = pref.getLong("userid", 0);
		userAvatar = pref.getString("avatar", null);
		userPoints = pref.getLong("points", 0);
		userWinPoints = pref.getLong("points_win", 0);
		userGames = pref.getLong("games", 0);
		userWinCount = pref.getLong("win", 0);
		userCoins = pref.getLong("coins", 0);

		showPrivateFlag = pref.getBoolean("showPrivateFlag", false);
		showFastFlag = pref.getBoolean("showFastFlag", false);
		showCrazyFlag = pref.getBoolean("showCrazyFlag", false);

		createPrivateFlag = pref.getBoolean("createPrivateFlag", false);
		createFastFlag = pref.getBoolean("createFastFlag", false);
		createCrazyFlag = pref.getBoolean("createCrazyFlag", false);

		createGamePswd = pref.getString("createGamePswd", null);
		// Sound defaults to on when no preference is saved.
		isSoundOn = pref.getBoolean("isSoundOn", true);
		
		betMinFilter = pref.getFloat("betMinFilter", 0);
		betMaxFilter = pref.getFloat("betMaxFilter", 0);
		
		deviceToken = pref.getString("deviceToken", null);
		// userLn is the device language, sent in authorization as "ln".
		userLn = mCONTEXT.getResources().getConfiguration().locale.getLanguage();
		
		// Create soundManager
		soundManager = new SoundManager(mCONTEXT);
		soundManager.setSoundState(isSoundOn);
	}
	
	
	/**
	 * Sets a boolean field by its name through reflection and saves it under the same key, so
	 * setParam("showFastFlag", true) is read back by restoreDefaults at next start.
	 * getDeclaredField searches only the exact runtime class, and an unknown name throws
	 * NoSuchFieldException before anything is saved.
	 */
	public void setParam(final String p, final Boolean f) throws NoSuchFieldException, IllegalAccessException {
		Field flag = this.getClass().getDeclaredField(p);
		flag.setBoolean(this, f);
		if (mCONTEXT != null) {
		SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(p, f);
		ed.commit();
		Log.d("RSTGAME flag", p+""+f);
		}
	}
	
	/**
	 * Float counterpart of setParam; the keys "betMinFilter" and "betMaxFilter" match those read
	 * in restoreDefaults.
	 */
	public void setBetValue(final String p, final Float v) throws NoSuchFieldException, IllegalAccessException {
		Field flag = this.getClass().getDeclaredField(p);
		flag.setFloat(this, v);
		if (mCONTEXT != null) {
		SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = pref.edit();
		ed.putFloat(p, v);
		ed.commit();
		}
	}
	
	
	/**
	 * Saves under "createGamePswd", the key restoreDefaults reads back.
	 */
	public void setCreateGamePswd(final String p) throws NoSuchFieldException, IllegalAccessException {
		createGamePswd = p;
		
		if (mCONTEXT != null) {
		SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = pref.edit();
		ed.putString("createGamePswd", p);
		ed.commit();
		Log.d("RSTGAME pwdInmConnector", "updated");
		}
	}
	
	
	/** loads username and token */
	public void restoreToken() throws Exception {
		if (mCONTEXT == null) {
			throw new Exception("need not null mCONTEXT");
		}
		
		final SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		userName = pref.getString("name", null);
		userToken = pref.getString("token", null);
		userAvatar = pref.getString("avatar", null);
	}
	
	
	/**
	 * Sends the "authorization" command with name, token, language and a version string;
	 * isAuthorized stays false until an "authorized" message arrives. With versionName "1.2" the
	 * string becomes "app.android.1.2", followed by ".(build <time>)" when the build time can be
	 * read.
	 */
	public void authorization() {
		if (userToken == null) {
			Log.d("RSTGAME", "!!!Authorization without userToken!!!");
			return;
		}

		isAuthorized = false;
		
		String app_ver = "app.android";
		try {
			if (mCONTEXT != null) {
			PackageInfo packageInfo = mCONTEXT.getPackageManager().getPackageInfo(mCONTEXT.getPackageName(), 0);
			app_ver = app_ver + "." + packageInfo.versionName;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (mCONTEXT != null) {
		try
		{
			// The build time is the timestamp of the classes.dex entry inside the installed APK;
			// any failure, including a missing entry, is swallowed and the build suffix is left
			// off.
			final ApplicationInfo ai = mCONTEXT.getPackageManager().getApplicationInfo(mCONTEXT.getPackageName(), 0);
			final ZipFile zf = new ZipFile(ai.sourceDir);
			final ZipEntry ze = zf.getEntry("classes.dex");
			final long time = ze.getTime();
			app_ver = app_ver + ".(build " + DateFormat.getInstance().format(new Date(time)) + ")";
			zf.close();
		} 
		catch(Exception e) {}
		}

		
		JSONObject data = new JSONObject();
		try {
			data.put("name", userName);
			data.put("token", userToken);
			data.put("version", app_ver);
			data.put("ln", userLn);
			// device_token is sent only once one has been saved with saveDeviceToken or restored
			// from preferences.
			if (deviceToken != null)
				data.put("device_token", deviceToken);
			sendCommand("authorization", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the token in memory and in preferences; it goes to the server with the next
	 * authorization.
	 */
	public void saveDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
		if (mCONTEXT != null) {
			SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
			final SharedPreferences.Editor ed = pref.edit();
			ed.putString("deviceToken", this.deviceToken);
			ed.commit();
		}
	}
	
	
	protected void authorized(JSONObject data) {
		isAuthorized = true;
	}


	/**
	 * Copies the "user" object into the profile fields and saves part of them. For six values it
	 * compares the old and new value first and notifies listeners only for those that changed:
	 * with userCoins 100 and "coins" 120, p3 is true and onCoinsChanged is posted to each listener
	 * that is set. A change in games or friends notifies no one.
	 */
	protected void user_update(JSONObject data, Handler h) {
		JSONObject udata = data.optJSONObject("user");
		if (udata != null) {
			userID = udata.optLong("id", 0);
			userName = udata.optString("name", "");
			userAvatar = udata.optString("avatar", null);
			userScore  = udata.optLong("score", 0);
			userFriends= udata.optLong("friends");
			rid		   = udata.optString("rid", null);
			// The pattern has a literal 'Z' and the parser uses GMT, so the timestamp is read as
			// UTC.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        	try {
				// A missing date fails to parse like a malformed one and keeps the last one
				userDtp = sdf.parse(udata.optString("dtp",""));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			final long up  = udata.optLong("points", 0);
			final long upw = udata.optLong("points_win", 0);
			final long ug = udata.optLong("games", 0);
			final long uw = udata.optLong("win", 0);
			final long uc = udata.optLong("coins", 0);
			final long ul = udata.optLong("lb_pos", 0);
			final long uf = udata.optLong("friends", 0);
			final boolean newMsg = udata.optBoolean("new_msg", false);
			
			// These must be computed before the assignments below, which overwrite the old values
			// they compare against.
			final boolean p0 = userPoints != up;
			final boolean p1 = userWinPoints != upw;
			final boolean p2 = userWinCount != uw;
			final boolean p3 = userCoins != uc;
			final boolean p4 = userLbPos != ul;
			final boolean p5 = isNewMsg != newMsg;
			
			userPoints 		= up;
			userWinPoints 	= upw;
			userGames 		= ug;
			userWinCount 	= uw;
			userCoins 		= uc;
			userLbPos 		= ul;
			isNewMsg 		= newMsg;
			userFriends 	= uf;
			
			// Only points, coins, id, name, tokens, avatar and friends are saved here;
			// restoreDefaults reads "points_win", "games" and "win" as whatever was last stored
			// under those keys.
			if (mCONTEXT != null) {
			final SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
			final SharedPreferences.Editor ed = pref.edit();
			ed.putLong("points", userPoints);
			ed.putLong("coins", userCoins);
			ed.putLong("userid", userID);
			ed.putString("name", userName);
			ed.putString("token", userToken);
			ed.putString("deviceToken", deviceToken);
			ed.putString("avatar", userAvatar);
			ed.putLong("friends", userFriends);
			ed.commit();
			}
			
			
			// Each listener is checked before posting, to skip the post, and again inside the
			// runnable, because the setter may clear it before the Handler runs the callback.
			if (p0) {
				if (mMainUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mMainUserInfoChangeListener != null) {
								mMainUserInfoChangeListener.onPointsChanged();
							}
						}
					});
				}
				
				
				if (mGUIUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mGUIUserInfoChangeListener != null) {
								mGUIUserInfoChangeListener.onPointsChanged();
							}
						}
					});
				}
				
			}
			
			if (p1) {
				if (mMainUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mMainUserInfoChangeListener != null) {
								mMainUserInfoChangeListener.onWinPointsChanged();
							}
						}
					});
				}
				
				
				if (mGUIUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mGUIUserInfoChangeListener != null) {
								mGUIUserInfoChangeListener.onWinPointsChanged();
							}
						}
					});
				}
				
			}
			
			if (p2) {
				if (mMainUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mMainUserInfoChangeListener != null) {
								mMainUserInfoChangeListener.onWinCountChanged();
							}
						}
					});
				}
				
				
				if (mGUIUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mGUIUserInfoChangeListener != null) {
								mGUIUserInfoChangeListener.onWinCountChanged();
							}
						}
					});
				}
				
			}
			
			
			if (p3) {
				if (mMainUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mMainUserInfoChangeListener != null) {
								mMainUserInfoChangeListener.onCoinsChanged();
							}
						}
					});
				}
				
				
				if (mGUIUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mGUIUserInfoChangeListener != null) {
								mGUIUserInfoChangeListener.onCoinsChanged();
							}
						}
					});
				}
				
			}
			
			
			if (p4) {
				if (mMainUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mMainUserInfoChangeListener != null) {
								mMainUserInfoChangeListener.onLbPosChanged();
							}
						}
					});
				}
				
				
				if (mGUIUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mGUIUserInfoChangeListener != null) {
								mGUIUserInfoChangeListener.onLbPosChanged();
							}
						}
					});
				}
				
			}
			
			
			if (p5) {
				if (mMainUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mMainUserInfoChangeListener != null) {
								mMainUserInfoChangeListener.onNewMsgChanged();
							}
						}
					});
				}
				
				
				if (mGUIUserInfoChangeListener != null) {
					h.post(new Runnable() {
						
						@Override
						public void run() {
							if (mGUIUserInfoChangeListener != null) {
								mGUIUserInfoChangeListener.onNewMsgChanged();
							}
						}
					});
				}
				
			}
			
			
			
		}
	}
	
	
	/**
	 * Takes "url", falls back to "image", and stores null when neither is present; the result is
	 * saved so restoreDefaults and restoreToken see it.
	 */
	protected void avatar(JSONObject data) {
		userAvatar = data.optString("url", data.optString("image", null));
		if (mCONTEXT != null) {
		final SharedPreferences pref = mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
		final SharedPreferences.Editor ed = pref.edit();
		ed.putString("avatar", userAvatar);
		ed.commit();
		}
	}
	
	
	/**
	 * Loads one page of a conversation keyed by "id" (-1 when absent). With no cached list, or
	 * with "begin" true, the page replaces the list; otherwise the page is placed in front of it
	 * in its own order. Example: cached ids [5,6] and page [3,4] insert 4 at index 0, then 3,
	 * giving [3,4,5,6].
	 */
	protected void conversation(JSONObject data) {
		JSONArray msgs = null;
		JSONObject users = null;
		
		msgs = data.optJSONArray("data");
		if (msgs != null) {
			long id = data.optLong("id", -1);

			ArrayList<JSONObject> cList = chatByUsers.get(id);
			
			
			if ((cList == null) || (data.optBoolean("begin"))) {
				cList = new ArrayList<JSONObject>();
				
				for (int i = 0; i < msgs.length(); i++) {
					cList.add(msgs.optJSONObject(i));
				}
				chatByUsers.put(id, cList);
			} else {
				for (int i = msgs.length()-1; i >= 0; i--) { //вставляем в начало
					cList.add(0, msgs.optJSONObject(i));
				}
			}
		}
		
		
		users = data.optJSONObject("users");
		// an empty object has no names to walk
		if (users != null && users.length() > 0) {
			// Keys are user ids as decimal strings; a non-numeric key makes Long.parseLong throw
			// NumberFormatException.
			JSONArray names = users.names();
			for (int i = 0; i < names.length(); i++) {
				chatUsers.put(Long.parseLong(names.optString(i)), users.optJSONObject(names.optString(i)));
			}
		}
	}

	

	
	
	/**
	 * A live message is added to the conversation of its sender and to that of its recipient,
	 * skipping the player's own id and any conversation not yet loaded by "conversation".
	 */
	protected void user_msg(JSONObject data) {
		long id = data.optLong("from", -1);
		if ((userID != id) && (chatByUsers.get(id) != null)) {
			addUsingIdOrderUserMsg(data, chatByUsers.get(id));
		}
		
		id = data.optLong("to", -1);
		if ((userID != id) && (chatByUsers.get(id) != null)) {
			addUsingIdOrderUserMsg(data, chatByUsers.get(id));
		}
	}
	
	
	/**
	 * Keeps the list ascending by message "id" by scanning from the end: it inserts after the
	 * first smaller id, replaces an equal one, and puts the message first when all ids are larger.
	 * Example: ids [2,5,9] and new id 7 skip 9, stop at 5, and give [2,5,7,9]. A missing id counts
	 * as 0; on any exception the message is appended at the end.
	 */
	protected void addUsingIdOrderUserMsg(JSONObject data, ArrayList<JSONObject> msgs) {
		try{
			long id = data.optLong("id", 0);
			for (int i = msgs.size()-1; i >= 0; i--) {
				JSONObject msg = msgs.get(i);
				
				if (id > msg.optLong("id", 0)) {
					//вставляем на позицию правее
					msgs.add(i + 1, data);
					return;
				} else if (id == msg.optLong("id", 0)) {
					//молчим, такое сообщение уже было, нужно его заменить
					msgs.set(i, data);
					return;
				} else {
					//цикл к следующему сообщению
				}
			}
			
			
			//в начале списка, значит самое старое сообщение
			msgs.add(0, data);
		} catch(Exception e){
			e.printStackTrace();
			msgs.add(data);
		}
	}
	

	
	protected void friend_list(JSONObject data) {
		friendsCache = data.optJSONArray("items");
	}
	

	protected void alert(final JSONObject obj, Handler h) {
		if (mAlertListener != null) {
			h.post(new Runnable() {
				
				@Override
				public void run() {
					if (mAlertListener != null) {
						mAlertListener.onAlert(obj);
					}
				}
			});
		}
	}
	

	protected void cards(JSONObject data) {
		cardsCache = data;
	}
	

	protected void barrel(JSONObject data) {
		barrelsCache = data.optJSONArray("data");
	}
	

	protected void features(JSONObject data) {
		featuresCache = data.optJSONArray("data");
	}
	

	/**
	 * currentGame keeps its previous value when "game_id" is missing or not an integer.
	 */
	protected void playersStatus(JSONObject data) {
		playersStatusCache = data.optJSONArray("players");
		try {
			currentGame = data.getInt("game_id");
		} catch (JSONException e) {

		}
	}
	

	protected void gameStartAvailable(JSONObject data) {
		gameStartAvailable = true;
	}
	

	protected void gameStartUnAvailable(JSONObject data) {
		gameStartAvailable = false;
	}
	
	
	protected void screenChange(JSONObject data) {
		screenChange = data;
	}


	
	protected void error(JSONObject data) {
		errorCache = data;
	}
	
	
	/**
	 * The connection is closed only when counterActivity is 0; otherwise the result waits in
	 * finishedCache.
	 */
	protected void finished(JSONObject data) {
		finishedCache = data;
		if (counterActivity == 0) {
			close();
		}
	}
	
	
	/**
	 * Rebuilt on every message; keeps only the ids of entries whose "state" is true.
	 */
	protected void adNets(JSONObject data) {
		adsNetworks = new JSONArray();
		JSONArray arr = data.optJSONArray("ids");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject net = arr.optJSONObject(i);
			if (net.optBoolean("state")) {
				Log.d("RSTGAME", "ad network: " + net.optString("id"));
				adsNetworks.put(net.optString("id"));
			}
		}
	}
	
	
	
	public boolean isAuthorized() {
		return isAuthorized;
	}
	
	/**
	 * Clears chats and friends only; game caches and profile fields are kept.
	 */
	public void clearCacheData() {
		chatByUsers.clear();
		chatUsers.clear();
		friendsCache = null;
	}
	
	
	@Override
	public boolean connect() throws Exception {
		Log.d("RSTGAME", "try connect ...");
		boolean ok = super.connect();
		return ok;
	}


	@Override
	public void close() {
		Log.d("RSTGAME", "try close ...");
		super.close();
	}


	/**
	 * Sending extends the silence allowance: if messages arrived since the last tick, 4
	 * (SEND_ALIVE_COUNT_LOST) ticks are added, and "upload_avatar" adds 5 more. Example: a count
	 * of 4, one message since the tick and an avatar upload give 13, which the next tick lowers to
	 * 12 and caps to 10.
	 */
	@Override
	public synchronized void sendCommand(String cmd, JSONObject data) {
		Log.d("RSTGAME", "send message: " + cmd);
		if (msgFromLastTimer > 0) {
			countNoDataTimers += SEND_ALIVE_COUNT_LOST;
		}
		if (cmd.equals("upload_avatar")) {
			countNoDataTimers += 5;
		}

		super.sendCommand(cmd, data);
	}


	/**
	 * Order matters: the client description goes first, then authorization when a token is known,
	 * then the timer starts. mCONTEXT is used here without a null check.
	 */
	@Override
	public void onConnected() {
		Log.d("RSTGAME", "connected ...");

		client(get_app_version(), mCONTEXT.getResources().getConfiguration().locale.getLanguage(), get_device_type(), get_device_time_zone(), get_current_time(), get_api_version());

		if (userToken != null) {
			Log.d("RSTGAME", "send authorization ...");
			authorization();
		}
		
		// The count is reset before the timer starts, so with no traffic the first tick fires
		// after 10 s and the connection closes on the fourth tick, about 40 s later.
		countNoDataTimers = SEND_ALIVE_COUNT_LOST;
		aliveTimer = new Timer();
		aliveTimer.schedule(new AliveTask(), 
				SEND_ALIVE_SECONDS * 1000, 
				SEND_ALIVE_SECONDS * 1000);
		
		super.onConnected();
	}
	
	public String get_app_version() {
		String app_ver;
		try {
			PackageInfo packageInfo = mCONTEXT.getPackageManager().getPackageInfo(mCONTEXT.getPackageName(), 0);
			app_ver = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			app_ver = null;
		}
		
		return app_ver;
	}
	
	public String get_device_type() {
		String device_type;
		try {
			device_type = Build.BRAND + " " + Build.DEVICE;
		} catch (Exception e) {
			device_type = null;
		}
		
		return device_type;
	}
	
	/**
	 * The "Z" pattern formats the device's offset, such as "+0530", which the substrings turn into
	 * "+05:30". The GMT calendar only supplies the current instant, because the formatter uses its
	 * own default time zone.
	 */
	public String get_device_time_zone() {
		SimpleDateFormat sdf = new SimpleDateFormat("Z", mCONTEXT.getResources().getConfiguration().locale);
		String tzString = sdf.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime());
		return tzString.substring(0, 3) + ":" + tzString.substring(3, 5);
	}
	
	public int get_api_version() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Local device time with milliseconds, in the default time zone.
	 */
	public String get_current_time() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		String timeStr = sdf.format(new Date());
		return timeStr;
	}
	
	/**
	 * Each tick lowers the silence count and caps it at 10. It acts only when no message arrived
	 * since the previous tick: at 0 or below it closes the connection, otherwise it sends an alive
	 * message. It runs on the Timer thread without the lock used by sendCommand and notifyMessage.
	 */
	protected class AliveTask extends TimerTask {

		@Override
		public void run() {
			countNoDataTimers--;
			if (countNoDataTimers > SEND_ALIVE_COUNT_MAX) 
				countNoDataTimers = SEND_ALIVE_COUNT_MAX;
			
			if (msgFromLastTimer == 0) {
				if (countNoDataTimers <= 0) {
					Log.d("RSTGAME", "ALIVE timer: no data - close");
					close();
				} else {
					Log.d("RSTGAME", "ALIVE timer: send alive message");
					iAmAlive();
				}
			}
			
			// Zeroing here makes the next tick judge only the traffic received after this one.
			msgFromLastTimer = 0;
		}
		
	}

	
	/**
	 * The alive message is one newline, encoded with mCharSet and queued directly, bypassing
	 * sendCommand, so it adds nothing to the silence allowance.
	 */
	protected void iAmAlive() {
		mMessageQueue.add(ByteBuffer.wrap("\n".getBytes(mCharSet)));
	}
	
	
	/**
	 * The timer is cancelled and dropped so that a new onConnected starts exactly one AliveTask.
	 */
	@Override
	protected void onDisconnected() {
		Log.d("RSTGAME", "disconnected");
		isAuthorized = false;
		
		if (aliveTimer != null)
			aliveTimer.cancel();
		aliveTimer = null;
		
		super.onDisconnected();
	}
	
	

	/**
	 * Only the exact message "fingerprint_mismatch" triggers onFingerprintMismatch on the GUI
	 * listener; every exception then goes on to the superclass.
	 */
	@Override
	protected void onExceptionOnConnectionThread(Exception e, Handler h) {
		Log.e("RSTGAME", "ex on connection thread: " + e.getMessage());
		
		if ((e.getMessage() != null) && (e.getMessage().equals("fingerprint_mismatch"))) {
			Log.d("RSTGAME", "fingerprint_mismatch!");
			
			h.post(new Runnable() {
				
				@Override
				public void run() {
					if (mGUIConnectionListener != null) {
						mGUIConnectionListener.onFingerprintMismatch();
					}
				}
			});
		}
		
		super.onExceptionOnConnectionThread(e, h);
	}


	/**
	 * An empty message counts as traffic: the tick will not send an alive message and the silence
	 * count goes back to 4.
	 */
	@Override
	protected void processEmptyMessage(Handler h) {
		Log.d("RSTGAME", "empty message recieved!");
		
    		msgFromLastTimer++;
    		countNoDataTimers = SEND_ALIVE_COUNT_LOST;
		super.processEmptyMessage(h);
	}


	/**
	 * Every message counts as traffic and pulls the silence count back toward 4: above 8 it drops
	 * by 3, from 5 to 8 by 1, and at 4 or below it is reset to 4. Example: 10, 7, 6, 5, 4, 4 over
	 * six messages. Names are checked by separate ifs, and the superclass always sees the message
	 * afterwards.
	 */
	@Override
	protected synchronized void notifyMessage(String name, JSONObject data, Handler h) {
		Log.d("RSTGAME", "new message recieved: " + name);
		
		msgFromLastTimer++;
		if (countNoDataTimers > SEND_ALIVE_COUNT_LOST * 2) {
			countNoDataTimers -= (SEND_ALIVE_COUNT_LOST - 1);
		} else if (countNoDataTimers > SEND_ALIVE_COUNT_LOST) {
			countNoDataTimers--;
		} else {
			countNoDataTimers = SEND_ALIVE_COUNT_LOST;
		}
		
		if (name.equals("authorized")) {
			authorized(data);
		}

		if (name.equals("user_update")) {
			user_update(data, h);
		}

		if (name.equals("avatar")) {
			avatar(data);
		}
		
		if (name.equals("conversation")) {
			conversation(data);
		}
		
		if (name.equals("user_msg")) {
			user_msg(data);
		}
		
		if (name.equals("friend_list")) {
			friend_list(data);
		}
		

		if (name.equals("alert")) {
			alert(data, h);
		}

		if (name.equals("cards")) {
			cards(data);
		}
		
		if (name.equals("barrel")) {
			barrel(data);
		}
		
		if (name.equals("features")) {
			features(data);
		}
		
		if (name.equals("players_status")) {
			playersStatus(data);
		}
		
		if (name.equals("game_start_available")) {
			gameStartAvailable(data);
		}
		
		if (name.equals("game_start_unavailable")) {
			gameStartUnAvailable(data);
		}
		
		if (name.equals("screen_change")) {
			screenChange(data);
		}
		
		if (name.equals("error")) {
			error(data);
		}
		
		if (name.equals("finished")) {
			finished(data);
		}
		
		if (name.equals("ad_nets")) {
			adNets(data);
		}
		
		super.notifyMessage(name, data, h);
	}
	
	
	//send functions
	public void client(String v, String l, String d, String t, String ct, int and) {
		JSONObject j = new JSONObject();
		try {
			j.put("pl", "android");
			j.put("p", 15);
			j.put("n", "loto.android");
			j.put("v", v);
			j.put("l", l);
			if (d != null)
				j.put("d", d);
			j.put("tz", t);
			j.put("t", ct);
			j.put("and", and);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		sendCommand("c", j);
	}

}
