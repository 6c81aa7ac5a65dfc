/*
 * Base activity for the game's screens. It takes the shared server connector from the application
 * object, applies the saved language before resources load, and runs a Google Sign-In flow that
 * ends by passing an ID token to onIdToken. onResume registers its listeners on the connector and
 * onPause clears them, so server commands such as user updates, game requests, alerts and
 * migration notices reach the screen in front. onStart and onStop keep a started-screen counter on
 * the connector; when it reaches zero, activityCodeName decides whether the connection closes now,
 * after a delay, or stays open. Dialogs are built in onCreateDialog, most are stored in the
 * dialogs map, and onPrepareDialog refreshes their text.
 */
package com.pelmelin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelmelin.loto.GameList;
import com.pelmelin.loto.MainActivity;
import com.pelmelin.loto.R;
import com.pelmelin.loto.Waiting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RstGameActivity extends Activity
{
	/**
	 * Obtained from RstGameApp in onCreate; its listener slots, caches and counterActivity are
	 * state that this class reads and writes across lifecycle callbacks.
	 */
	public RstGameServerConnector mConnector;

	/**
	 * Holds this activity so the anonymous connection listener can use it as the Context for an
	 * Intent, where `this` would mean the listener.
	 */
	public Activity act;
	public ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * These views stay null unless a subclass assigns them; updateUserCoinsPoints skips whichever
	 * ones are null.
	 */
	protected TextView cntOfPrem;
	protected TextView cntOfPoints;
	protected TextView cntOfCoins;
	protected TextView cntOfFriends;
	protected Button showFriends;
	protected Button showFriendsOnGameList;
	protected TextView textViewUserScoreMain;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog has a case for some of them and returns null
	 * for the rest.
	 */
	public static final int IDD_CONNECT_TO_SERVER = 100;
	public static final int IDD_PROCESSING = 101;
	public static final int IDD_INVITE_TO_GAME = 102;
	public static final int IDD_ALERT = 103;
	public static final int IDD_QUESTION = 104;
	public static final int IDD_CONFIRM_ROOM = 105;
	public static final int IDD_LEAVE = 106;
	public static final int IDD_CHANGE_LANGUAGE = 107;
	public static final int IDD_REGUEST_TO_GAME = 108;
	public static final int IDD_SENDING = 109;
	public static final int IDD_SEND = 110;
	public static final int IDD_PRESENT_ERROR = 111;
	public static final int IDD_PRESENT_ERROR_NO_COINS = 112;
	public static final int IDD_PRESENT_ERROR_SEND = 113;
	public static final int IDD_QUESTION_NO_POINTS = 114;
	public static final int IDD_QUESTION_NO_COINS_TO_BUY_POINTS = 115;
	public static final int IDD_QUESTION_SHOW_REWARDED_AD = 116;
	public static final int IDD_MIGRATE_INFO = 117;
	public static final int IDD_QUESTION_ASK_CONSENT = 118;

	/**
	 * Subclasses overwrite this name; onRestart, onStop and updateUserCoinsPoints compare it with
	 * "main", "Settings", "Share", "chat", "Waiting" and "Game" to choose redirects, connection
	 * closing and text styles.
	 */
	protected String activityCodeName = "no name Activity";

    /**
     * Set by onAlertListener just before showDialog(IDD_ALERT) and copied into the reused dialog
     * by onPrepareDialog.
     */
    private String alertMsg = "";
    /**
     * Copied into the IDD_QUESTION_SHOW_REWARDED_AD dialog by onPrepareDialog; onCreateDialog has
     * no case for that id.
     */
    protected String questionRewardedAd = "";

    /**
     * Cache keyed by dialog id. onCreateDialog returns a stored dialog when one exists, and
     * hideDialog can dismiss only dialogs stored here.
     */
    protected Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	public static final String APP_PREFERENCES = "RSTGAME";
    /**
     * Preference key for an index into entryValuesLang: 0 selects "ru" and 1 selects "en".
     */
    final String KEY_RADIOBUTTON_INDEX = "SAVED_LANGUAGE_INDEX";

    private String lang;
    private Locale locale;
    /**
     * The order matters because the saved preference stores a position in this array, not a
     * language code.
     */
    private final String[] entryValuesLang = new String[] {"ru", "en"};

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult uses to recognise the sign-in result.
     */
    private static final int RC_GET_ID_TOKEN = 9003;

	/**
	 * Parameters of the latest request_to_game command; the dialog title and its connect button
	 * read them at show and click time.
	 */
	private JSONObject reguestToGameParams;
	/**
	 * Parameters of the latest migrate_info command, read when the migration dialog is built.
	 */
	private JSONObject migrateParams;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("RSTGAME", activityCodeName + " onCreate");

		// The cast requires the application class to be RstGameApp.
		mConnector = ((RstGameApp) getApplicationContext()).getConnector();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        act = this;

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

        String serverClientId = getString(R.string.server_client_id);

        // requestIdToken makes the returned account carry an ID token for serverClientId, which
        // sendServerIdToken later reads.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}

	@Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the language has to be applied here for
        // resources and layouts to load in it.
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Context updateBaseContextLocale(Context context) {

        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // With no saved choice the default index 0 selects "ru"; a stored index must be 0 or 1 to
        // fit entryValuesLang.
        int index = mSettings.getInt(KEY_RADIOBUTTON_INDEX, 0);

        String language = entryValuesLang[index];

        Locale locale = new Locale(language);
        // setDefault also changes the process-wide default locale, which affects String.format and
        // other locale-aware calls.
        Locale.setDefault(locale);

        // On API 24 and later a new configuration context is returned; older versions update the
        // existing Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // The caller attaches the returned context instead of the original, so resources looked up
        // through it use the chosen locale.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Before API 24 the locale is set through the deprecated field and pushed into the
        // existing Resources with updateConfiguration.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Uses the last signed-in account when one exists, so no sign-in screen appears; otherwise it
     * launches the interactive sign-in. On success both paths reach onIdToken through
     * sendServerIdToken.
     */
    public void startIdTokenGetting()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

		if (account == null)
        {
            getIdToken();
        }
        else
        {
            sendServerIdToken(account);
        }
	}

	private void sendServerIdToken(GoogleSignInAccount acct)
    {
        String idToken = acct.getIdToken();

        // A cached account may carry no token; a null or empty token falls back to the interactive
        // sign-in instead of passing nothing on.
        if (idToken == null || idToken.isEmpty())
        {
            getIdToken();
        }
        else
        {
            onIdToken(idToken);
        }
    }

    /**
     * Starts the sign-in screen; its result comes back in onActivityResult under RC_GET_ID_TOKEN.
     */
    public void getIdToken()
    {
        Log.d("RSTGAME", "getIdToken: Starting");

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GET_ID_TOKEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes only reach super, so a subclass that overrides this method has to
        // call super to keep the sign-in flow working.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_GET_ID_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * A failed or cancelled sign-in is handed on to onSignInResultFalse.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        if (completedTask.isSuccessful())
        {
            try
            {
                // getResult throws ApiException if the task holds a failure; in that case the
                // stack trace is printed and neither onIdToken nor onSignInResultFalse runs.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);

                sendServerIdToken(account);
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
        }
        else {
            Log.d("RSTGAME", "isSuccessful is False");
            onSignInResultFalse();
        }
    }

    /**
     * Called when the sign-in failed or was cancelled; screens that sign in override it.
     */
    public void onSignInResultFalse()
    {
    }

    /**
     * Here the token is only logged; an override receives it whether it came from the cached
     * account or the interactive sign-in.
     */
    public void onIdToken(String idToken)
    {
        Log.d("RSTGAME", "idToken:" + idToken);
    }

    /**
     * The connecting dialog appears only when connect() returns true;
     * GUIConnectionListener.onConnected dismisses it. Exceptions from the connector pass to the
     * caller.
     */
    protected void connect() throws Exception
    {
        if (mConnector.connect())
        {
            showDialog(IDD_CONNECT_TO_SERVER);
        }
    }

    /**
     * Does nothing for ids that were never stored in dialogs, for example IDD_REGUEST_TO_GAME,
     * which onCreateDialog does not cache.
     */
    protected void hideDialog(int intentId)
    {
        if(dialogs.get(intentId) != null)
            dialogs.get(intentId).dismiss();
    }

    protected void showToast(int msgId)
    {
        // Uses the application context, so the toast does not depend on this activity's window; it
        // is centred on screen.
        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(msgId), Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.d("RSTGAME", activityCodeName + " onDestroy");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		Log.d("RSTGAME", activityCodeName + " onRestart");

		// A connection lost while the screen was stopped sends every screen except main and
		// Settings back to MainActivity. CLEAR_TOP removes screens above an existing MainActivity,
		// and finish() removes this one.
		if (mConnector.isConnected()==false && !activityCodeName.equals("main") && !activityCodeName.equals("Settings"))
		{//connection is closed, go back to the main screen
			final Intent intent = new Intent();

			intent.setClass(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.d("RSTGAME", activityCodeName + " onResume");

		// Listeners are set on resume and cleared on pause, so only the foreground screen handles
		// these commands; a subclass that registers more should pair them the same way.
		mConnector.setAlertListener(onAlertListener);
		mConnector.setGUICommandListener("user_update" , onUserUpdateListener);
		mConnector.setMainUserInfoChangeListener( mainUserInfoChangeListener );
		mConnector.setGUIConnectionListener(GUIConnectionListener);
		mConnector.setGUICommandListener("request_to_game", reguestToGameListener);

		mConnector.setMainCommandListener("migrate", onMigrateListener);
		mConnector.setMainCommandListener("migrate_info", onMigrateInfoListener);

		// Refreshes the counters, since connector values may have changed while this screen was
		// paused.
		updateUserCoinsPoints();
    }

    @Override
	protected void onStart()
	{
		super.onStart();

		Log.d("RSTGAME", activityCodeName + " onStart");

		// Android runs the next screen's onStart before the previous screen's onStop, so during
		// in-app navigation the counter stays above zero and reaches zero when no screen of the
		// app is started.
		mConnector.counterActivity++;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.d("RSTGAME", activityCodeName + " onPause");

		mConnector.setAlertListener(null);
		mConnector.setGUICommandListener("user_update" , null);
		mConnector.setMainUserInfoChangeListener( null );
		mConnector.setGUIConnectionListener(null);
		mConnector.setGUICommandListener("request_to_game", null);

		mConnector.setMainCommandListener("migrate", null);
		mConnector.setMainCommandListener("migrate_info", null);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Log.d("RSTGAME", activityCodeName + " onStop");

		mConnector.counterActivity--;

		// At zero: Share, Settings and chat wait 180000 ms (three minutes) before closing; Waiting
		// sends leave and closes after 3000 ms so the command can go out first; Game leaves the
		// connection open; any other name closes it at once.
		if (mConnector.counterActivity == 0)
		{
			if (activityCodeName.equals("Share") || activityCodeName.equals("Settings") || activityCodeName.equals("chat"))
            {
                new Handler().postDelayed(new Runnable()
        		        {
        			        @Override
        			        public void run()
        			        {
        				        // Checks again because a screen may have started during the delay,
        				        // and closing then would drop its connection.
        				        if (mConnector.counterActivity == 0)
        				        {
        					        mConnector.close();
        				        }
        			        }
        		        }, 180000);
            }
			else if (activityCodeName.equals("Waiting"))
            {
                mConnector.sendCommand("leave", null);

                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mConnector.close();
                        }
                    }, 3000);
            }
			else if (!activityCodeName.equals("Game"))
			{
				mConnector.close();
			}
		}
	}

	/**
	 * Server user_update commands re-read points, coins, friends and premium time from the
	 * connector into the views.
	 */
	JsonCommandListener onUserUpdateListener = new JsonCommandListener()
    {
         @Override
         public void onCommand(String commandName, JSONObject params)
         {
			 updateUserCoinsPoints();
         }
    };

	/**
	 * Only a coin change has an effect here, playing a sound; the other change callbacks are
	 * empty.
	 */
	UserInfoChangeListener mainUserInfoChangeListener = new UserInfoChangeListener()
	{
		@Override
		public void onCoinsChanged()
		{
			mConnector.soundManager.play("coins_clang");
		}

		@Override
		public void onPointsChanged()
		{
		}

		@Override
		public void onWinCountChanged()
		{
		}

		@Override
		public void onWinPointsChanged()
		{
		}

		@Override
		public void onLbPosChanged()
		{
		}

		@Override
		public void onNewMsgChanged()
		{
		}
	};

	ConnectionListener GUIConnectionListener = new ConnectionListener()
	{
		public void onConnected()
		{
			// Both progress dialogs are dismissed because either one may be showing; hideDialog
			// ignores ids that were never created.
			hideDialog(IDD_PROCESSING);
			hideDialog(IDD_CONNECT_TO_SERVER);

			// The flag is cleared before joining, so a later reconnect does not send join_game
			// again; then join_game goes out with tdc.paramsJoinGame and the Waiting screen opens
			// with tdc.game.
			if (mConnector.tdc != null && mConnector.tdc.inviteFlag)
			{
				mConnector.tdc.inviteFlag = false;

					Intent intent = new Intent(act, Waiting.class);

					intent.putExtra("activity", "Waiting");
					intent.putExtra("game", mConnector.tdc.game.toString());

					mConnector.sendCommand("join_game", mConnector.tdc.paramsJoinGame);

					startActivity(intent);
			}
		}

		public void onDisconnected() throws Exception
		{
			// Reconnects only while some screen is started; after onStop has taken the counter to
			// zero, the closed connection stays closed.
			if (mConnector.counterActivity != 0)
			{
				connect();
			}
		}

		@Override
		public void onFingerprintMismatch()
		{
			// The toast is built on the connector's static context instead of this activity.
			Toast.makeText(
				RstGameServerConnector.mCONTEXT,
				R.string.certificate_mismatch,
				Toast.LENGTH_SHORT).show();
		}
	};

	JsonCommandListener reguestToGameListener = new JsonCommandListener()
	{
		@Override
		public void onCommand(String commandName, JSONObject params)
		{
			// Stored before the null check, so a null command clears the stored request and shows
			// nothing.
			reguestToGameParams = params;

			if(reguestToGameParams == null)
				return;
			
			// The title is set in onPrepareDialog and the connect button reads the field when
			// clicked, so a repeated request shows and joins the newest one.
			showDialog(IDD_REGUEST_TO_GAME);
		}
	};

	AlertListener onAlertListener = new AlertListener()
    {
		public void onAlert(JSONObject alertObject)
		{
			try
			{
				// "text" is an object keyed by language code. The entry for userLn is used, then
				// "en", then "". For example, {"en":"Hi"} with userLn "de" gives "Hi". If "text"
				// is missing, body is null, the exception is caught and alertMsg keeps its
				// previous value.
				JSONObject body = alertObject.optJSONObject("text");

				alertMsg = body.optString(mConnector.userLn, body.optString("en", ""));
			}
			catch(Exception e)
			{
				e.printStackTrace();
    		}
    		
        	showDialog(IDD_ALERT);
        }
    };

    /**
     * Ignores the incoming params and replies with migrate_tokens carrying {"tokens":[userToken]}.
     */
    JsonCommandListener onMigrateListener = new JsonCommandListener()
    {
        @Override
        public void onCommand(String commandName, JSONObject params)
        {
            try {
                JSONArray migrateTokensArray = new JSONArray();

                migrateTokensArray.put(mConnector.userToken);

                JSONObject  paramsServMigrate = new JSONObject();
                paramsServMigrate.put("tokens", migrateTokensArray);

                mConnector.sendCommand("migrate_tokens", paramsServMigrate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A null command is ignored; otherwise the migration dialog is shown with the stored params.
     */
    JsonCommandListener onMigrateInfoListener = new JsonCommandListener()
    {
        @Override
        public void onCommand(String commandName, JSONObject params)
        {
            migrateParams = params;

            if(migrateParams == null)
                return;

            showDialog(IDD_MIGRATE_INFO);
        }
    };

    /**
     * Maps an emoticon name to its drawable; an unknown name returns 0, which is no resource, and
     * a null name throws NullPointerException.
     */
    protected int getIntImageResouce(String argnameImage)
    {
    	if(argnameImage.equals("smile"))
        {
    		return R.drawable.smile_em;
        }
        else if(argnameImage.equals("sad"))
        {
        	return R.drawable.sad_em;
        }
        else if(argnameImage.equals("surprise"))
        {
        	return R.drawable.surprise_em;
        }
        else if(argnameImage.equals("skeptical"))
        {
        	return R.drawable.skeptical_em;
        }
        else if(argnameImage.equals("tongue"))
        {
        	return R.drawable.tongue_em;
        }
        else if(argnameImage.equals("evil"))
        {
        	return R.drawable.evil_em;
        }
        else if(argnameImage.equals("open"))
        {
        	return R.drawable.open_em;
        }
    	return 0;
    }
    
    /**
     * Looks up a field of R.id by name through reflection and returns its int value; getInt
     * ignores the receiver for a static field. Access errors are printed and give 0.
     */
    protected int getIdByString(String nameForId)
    {
    	Field idField = null;
        try
        {
        	idField = R.id.class.getDeclaredField(nameForId);
        }
        catch (NoSuchFieldException e)
    	{
        	e.printStackTrace();
        }
        
    	try
        {
			return idField.getInt(this);
		}
    	catch (IllegalArgumentException e)
        {
			e.printStackTrace();
		}
        catch (IllegalAccessException e)
        {
			e.printStackTrace();
		}
    	return 0;
    }

	/**
	 * Clears the connector's game-state caches and start flag, so the next game screen does not
	 * render data from a previous game.
	 */
	protected void nullifyCache()
	{
		mConnector.screenChange = null;
		mConnector.playersStatusCache = null;
		mConnector.gameStartAvailable = false;
		mConnector.screenChange = null;
		mConnector.errorCache = null;
		mConnector.cardsCache = null;
		mConnector.barrelsCache = null;
		mConnector.finishedCache = null;
	}

	protected void updateUserCoinsPoints()
	{
	    // Premium time is shown only when the view exists and userDtp, the expiry date compared
	    // below, is set.
	    if(cntOfPrem != null && mConnector.userDtp != null)
        {
            Date currentDate = new Date();

            String strTime;

            // An expiry now or in the past shows "no", and less than 60000 ms left shows the
            // under-a-minute text.
            if(mConnector.userDtp.compareTo(currentDate) <= 0)
            {
                strTime = getString(R.string.no);
            }
            else if(mConnector.userDtp.getTime() - currentDate.getTime() < 60000)
            {
                strTime = getString(R.string.less_min);
            }
            else
            {
                // Remaining seconds are split into days, hours and minutes. For example, 90061 s
                // gives [1,1,1,1] and uses prem_dh with 1 day 1 hour; 3700 s gives [0,1,1,40] and
                // uses prem_hm with 1 and 1; 125 s gives prem_m with 2.
                int[] splitedTime = splitToComponentTimes((mConnector.userDtp.getTime() - currentDate.getTime())/1000);

                if(splitedTime[0] > 0)
                {
                    strTime = String.format(getResources().getString(R.string.prem_dh), splitedTime[0], splitedTime[1]);
                }
                else if(splitedTime[1] > 0)
                {
                    strTime = String.format(getResources().getString(R.string.prem_hm), splitedTime[1], splitedTime[2]);
                }
                else
                {
                    strTime = String.format(getResources().getString(R.string.prem_m), splitedTime[2]);
                }
            }

            if(activityCodeName.equals("main"))
            {//Smaller numbers if too long
                // Only on the main screen, text of seven or more characters gets the smaller
                // style, e.g. "1234567" points; shorter text gets the regular style back, because
                // a reused view may still hold the small one.
                if(strTime.length() >= 7)
                {
                    cntOfPrem.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoinsSmall);
                }
                else
                {
                    cntOfPrem.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoins);
                }
            }

            cntOfPrem.setText(strTime);
        }

	    if(cntOfPoints != null)
        {
            String strPoints = String.valueOf(mConnector.userPoints);

            if(activityCodeName.equals("main"))
            {//Smaller numbers if too long
                if(strPoints.length() >= 7)
                {
                    cntOfPoints.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoinsSmall);
                }
                else
                {
                    cntOfPoints.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoins);
                }
            }

            cntOfPoints.setText(Utils.addPadding(" ", strPoints, 3));
        }

        if(cntOfCoins != null)
		{
		    String strCoins = String.valueOf(mConnector.userCoins);

            if(activityCodeName.equals("main"))
            {//Smaller numbers if too long
                if(strCoins.length() >= 7)
                {
                    cntOfCoins.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoinsSmall);
                }
                else
                {
                    cntOfCoins.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoins);
                }
            }

			cntOfCoins.setText(Utils.addPadding(" ", String.valueOf(mConnector.userCoins), 3));
		}

		if(cntOfFriends != null)
		{
		    String strFriends = String.valueOf(mConnector.userFriends);

            if(activityCodeName.equals("main"))
            {//Smaller numbers if too long
                if(strFriends.length() >= 7)
                {
                    cntOfFriends.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoinsSmall);
                }
                else
                {
                    cntOfFriends.setTextAppearance(getApplicationContext(), R.style.WhitePointsCoins);
                }
            }

			cntOfFriends.setText(Utils.addPadding(" ", strFriends, 3));
		}
		
		if(showFriends != null)
		{
			// The new-message state picks the friends button image and plays a sound whenever the
			// counters are refreshed while the flag is set.
			if(mConnector.isNewMsg)
			{
                newMsgSoudPlay();
                showFriends.setBackgroundResource(R.drawable.friends_main_new_msg);
			}
            else
            {
                showFriends.setBackgroundResource(R.drawable.friends_main);
            }
		}
		
		if(showFriendsOnGameList != null)
		{
			if(mConnector.isNewMsg)
			{
                newMsgSoudPlay();
                showFriendsOnGameList.setBackgroundResource(R.drawable.friends_main_new_msg);
			}
            else
            {
                showFriendsOnGameList.setBackgroundResource(R.drawable.friends_main);
            }
		}

		// The score text is set without padding or style changes.
		if(textViewUserScoreMain != null)
		{
			String strScore = String.valueOf(mConnector.userScore);

			textViewUserScoreMain.setText(strScore);
		}
	}

	/**
	 * showDialog reuses the dialog built once in onCreateDialog, so the changing message or title
	 * is set here on every show.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Alert and rewarded-ad dialogs return early once their message is set; the game request
        // dialog gets its title from the stored params.
        if ( id == IDD_ALERT)
        {
            ((AlertDialog) dialog).setMessage(alertMsg);

            return;
        }
		if ( id == IDD_QUESTION_SHOW_REWARDED_AD)
		{
			((AlertDialog) dialog).setMessage(questionRewardedAd);

			return;
		}
		if ( id == IDD_REGUEST_TO_GAME)
		{
			dialog.setTitle(reguestToGameParams.optString("alert"));
		}
    }

	@Override
    protected Dialog onCreateDialog(int id)
    {
    	// A dialog from the map is returned as is; the map is what lets hideDialog reach dialogs
    	// by id.
    	if(dialogs.containsKey(id))
    		return dialogs.get(id);

        switch (id)
        {
        	case IDD_CONNECT_TO_SERVER:
        	{
                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                 LinearLayout dialogView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.connect_dialog, null);

                 alertDialogBuilder.setView(dialogView);
                 alertDialogBuilder.setCancelable(false);

                 AlertDialog alertDialog = alertDialogBuilder.create();

                 dialogs.put(IDD_CONNECT_TO_SERVER, alertDialog);

                 return alertDialog;
        	}
            case IDD_PROCESSING:
            {
                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                 LinearLayout dialogView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.process_dialog, null);

                 alertDialogBuilder.setView(dialogView);
                 alertDialogBuilder.setCancelable(false);

                 AlertDialog alertDialog = alertDialogBuilder.create();

                 dialogs.put(IDD_PROCESSING, alertDialog);

                 return alertDialog;
            }
            case IDD_ALERT:
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);

            	builder.setMessage(alertMsg);

                AlertDialog alert = builder.create();

           		dialogs.put(IDD_ALERT, alert);

            	return alert;
			}
            case IDD_REGUEST_TO_GAME:
            {
            	// With no stored request there is nothing to build, so null is returned.
            	if(reguestToGameParams == null)
            		return null;
            	
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		
        		builder.setTitle(reguestToGameParams.optString("alert"));
        		
        		// The click reads reguestToGameParams at click time and opens GameList with
        		// "activity" set to "Waiting", the game description and the join parameters, both
        		// built from the request.
        		builder.setPositiveButton(R.string.dialog_btn_connect, new DialogInterface.OnClickListener()
        		{
        			@Override
        			public void onClick(DialogInterface dialog, int id)
        			{
        				Intent intent = new Intent();
        				intent.setClass(getApplicationContext(), GameList.class);

        				intent.putExtra("activity", "Waiting");
        				intent.putExtra("game", gameParamsObject(reguestToGameParams).toString());
        				intent.putExtra("paramsJoinGame", joinToGameParam(reguestToGameParams).toString());

            			startActivity(intent);
                     }
                });
        		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
        		{
          			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
       					dialog.cancel();
        		    }
        		});

        		// This dialog is not stored in dialogs, so hideDialog cannot dismiss it.
        		AlertDialog alert = builder.create();

        		return alert;
            }
            case IDD_SENDING:
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                LinearLayout dialogView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.sending_dialog, null);

                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setCancelable(false);

                AlertDialog alertDialog = alertDialogBuilder.create();

                dialogs.put(IDD_SENDING, alertDialog);

                return alertDialog;
            }
            case IDD_SEND:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder
					.setTitle(R.string.gift_send)
					.setCancelable(false)
					.setNegativeButton(R.string.present_dialog_ok,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();

				dialogs.put(IDD_SEND, alert);

				return alert;
			}
			case IDD_PRESENT_ERROR:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.error_gift_send);

				builder.setCancelable(false);

				builder.setNegativeButton(R.string.present_dialog_ok,new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
				});

				AlertDialog alert = builder.create();

				dialogs.put(IDD_PRESENT_ERROR, alert);

				return alert;
			}
			case IDD_PRESENT_ERROR_NO_COINS:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.error_gift_send);

                builder.setMessage(R.string.present_error_no_coins);
                
				builder.setCancelable(false);

				builder.setNegativeButton(R.string.present_dialog_ok,new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
				});

				AlertDialog alert = builder.create();

				dialogs.put(IDD_PRESENT_ERROR_NO_COINS, alert);

				return alert;
			}
			case IDD_PRESENT_ERROR_SEND:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.error_gift_send);
                
                builder.setMessage(R.string.sending_error_but_try_again);

				builder.setCancelable(false);

				builder.setNegativeButton(R.string.present_dialog_ok,new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
				});

				AlertDialog alert = builder.create();

				dialogs.put(IDD_PRESENT_ERROR_SEND, alert);

				return alert;
			}
			case IDD_MIGRATE_INFO:
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				LinearLayout dialogView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.migrate_info, null);

				alertDialogBuilder.setView(dialogView);
				alertDialogBuilder.setCancelable(false);

				// Message text is picked by the current configuration language with "en" as
				// fallback; migrateParams must contain a "text" object.
				TextView info = (TextView)dialogView.findViewById(R.id.text_info);

				JSONObject text = migrateParams.optJSONObject("text");
				info.setText(
					text.has(getResources().getConfiguration().locale.getLanguage()) ?
					text.optString(getResources().getConfiguration().locale.getLanguage()) :
					text.optString("en"));

				// Declared final so the copy listener can read the shown pin.
				final TextView code = (TextView)dialogView.findViewById(R.id.code);
				code.setText(migrateParams.optString("pin"));

				TextView copyCode = (TextView)dialogView.findViewById(R.id.copy_code);
				copyCode.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
                            // Copies the displayed pin to the clipboard under the label
                            // "migration.code" and confirms with a toast.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                            ClipData clip = ClipData.newPlainText("migration.code", code.getText());

                            clipboard.setPrimaryClip(clip);

                            showToast(R.string.code_is_copied);
						}
					}
				);

				// Pin, text and url are read only when the dialog is first built; the stored
				// dialog is reused for later migrate_info commands without reading them again.
				final String url = migrateParams.optString("url");
				TextView downloadNewVersion = (TextView)dialogView.findViewById(R.id.download_new_version);
				downloadNewVersion.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent i = new Intent(Intent.ACTION_VIEW);

							i.setData(Uri.parse(url));

							startActivity(i);
						}
					}
				);

				AlertDialog alertDialog = alertDialogBuilder.create();

				dialogs.put(IDD_MIGRATE_INFO, alertDialog);

				return alertDialog;
			}
        }
        
        return null;
    }

	/**
	 * Plays the new-message sound only while the connector's isNewMsg flag is set.
	 */
	protected void newMsgSoudPlay()
	{
		if(mConnector.isNewMsg)
		{
			mConnector.soundManager.play("new_msg");
		}
	}

	/**
	 * Builds the game description for GameList from a request. getLong throws if "bet" is missing
	 * or not a number, which skips reading "server" too, so server stays null and put(null) leaves
	 * the key out. Example: {"bet":100,"crazy":true} gives bet 100, crazy true, fast false,
	 * private false, server "".
	 */
	private JSONObject gameParamsObject(JSONObject gameReguestParams)
	{
		long bet = 0;
		boolean crazy;
		boolean fast;
		boolean priv;
		String server = null;
		
		try
		{
			bet = gameReguestParams.getLong("bet");
			server = gameReguestParams.optString("server");
		}
		catch (JSONException e) { }
		
		crazy = gameReguestParams.optBoolean("crazy");
		fast = gameReguestParams.optBoolean("fast");
		priv = gameReguestParams.optBoolean("private");
		
		JSONObject gameParams = new JSONObject();
		
		try
		{
			gameParams.put("bet", bet);
			gameParams.put("crazy", crazy);
			gameParams.put("fast", fast);
			gameParams.put("private", priv);
			gameParams.put("server", server);
		}
		catch (Exception e) {}
		
		return gameParams;
	}
	
	/**
	 * Builds join parameters {"id":game_id,"password":...}. A missing game_id gives 0, and a
	 * missing password leaves the key out, since org.json's put with null removes it.
	 */
	private JSONObject joinToGameParam(JSONObject gameReguestParams)
	{
		int game_id = 0;
		String password = null;
		
		try
		{
			game_id = gameReguestParams.optInt("game_id");
			
			if(gameReguestParams.has("password"))
			{
				password = gameReguestParams.optString("password");
			}
		}
		catch (Exception e) {}
		
		JSONObject paramsJoinGame = new JSONObject();
		
		try
		{
			paramsJoinGame.put("id", game_id);
			paramsJoinGame.put("password", password);
		}
		catch (Exception e) {}
		
		return paramsJoinGame;
	}

	/**
	 * Split seconds to component times
	 * @param longVal number of seconds
	 * @return int array with elements: [Days][Hours][Minutes][Seconds]
	 */
	public static int[] splitToComponentTimes(long longVal)
	{
		int remainder;
		int hours;
		int mins;
		int secs;

		int[] ints;

		// The cast applies to longVal before the division, so values above Integer.MAX_VALUE
		// seconds wrap first. Example: 90061 gives 1 day, remainder 3661, then 1 hour, remainder
		// 61, then 1 minute and 1 second.
		int days = (int) longVal / 86400;
		remainder = (int) longVal - days * 86400;
		
		hours = remainder / 3600;
		remainder = remainder - hours * 3600;
		
		mins = remainder / 60;

		remainder = remainder - mins * 60;
		secs = remainder;

		ints = new int[]{days, hours, mins, secs};

		return ints;
	}
	
		/**
		 * Compresses to JPEG at quality 100 and Base64-encodes the bytes; DEFAULT inserts line
		 * breaks, which are removed to give a single-line string.
		 */
		public static String encodeTobase64(Bitmap image)
        {
            ByteArrayOutputStream baos=new  ByteArrayOutputStream();
            
            image.compress(Bitmap.CompressFormat.JPEG,100, baos);
            
            byte[] b=baos.toByteArray();
            
            String imageEncoded= Base64.encodeToString(b,Base64.DEFAULT);
            
            imageEncoded = imageEncoded.replace("\n", "");
            
            return imageEncoded;
		}
		
		/**
		 * Converts the EXIF orientation tag to degrees. A missing tag (-1), an unreadable file,
		 * undefined orientation, or a mirrored orientation all give 0.
		 */
		public static int getExifOrientation(String src) {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(src);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (exif != null) {
				int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

				if (result == ExifInterface.ORIENTATION_UNDEFINED) {
					return  0;
				} else if (result == ExifInterface.ORIENTATION_ROTATE_90) {
					return 90;
				} else if (result == ExifInterface.ORIENTATION_ROTATE_180) {
					return  180;
				} else if (result == ExifInterface.ORIENTATION_ROTATE_270) {
					return  270;
				}
			}
			return 0;
		}
		
		public String getRealPathFromURI(Uri contentUri)
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to this activity's lifecycle; the path is read from the
			// DATA column of the first row.
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
	
		/**
		 * Returns the installed versionName, or null if the package lookup fails.
		 */
		public String get_app_version()
		{
			try
            {
				PackageManager manager = getPackageManager();
			    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			    return info.versionName;
			}
            catch (NameNotFoundException e)
            {
				e.printStackTrace();
				return null;
			}
		}
		
		public String get_device_type()
		{
			// Returns brand and device name joined by a space, for example "brand device".
			String BRAND = Build.BRAND;
			String DEVICE = Build.DEVICE;

			try
            {
				return BRAND + " " + DEVICE;
			}
            catch (Exception e)
            {
				return null;
			}
		}

		/**
		 * Only checks whether the permission is granted and never requests it; callers decide what
		 * to do when it returns false.
		 */
		public boolean checkImagesPermission()
		{
			// Any result other than PERMISSION_GRANTED means write access to external storage is
			// not granted.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}

			return true;
		}
}
