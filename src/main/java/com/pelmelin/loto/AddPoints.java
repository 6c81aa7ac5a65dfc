/*
 * Shows the points packages the game server offers, buys them with coins, and offers a rewarded
 * video ad when the server reports a waiting delay. onResume clears the list, shows the processing
 * dialog, sends get_points_price and registers points_price, user_update and error listeners on
 * the shared connector, and onPause removes them so replies only reach this screen while it is in
 * front. The price reply builds one PointsItem row per entry and starts LevelPlay if ad consent
 * was already recorded. Consent is kept in the RSTGAME shared preferences and read from there each
 * time, and initializeAds must succeed before a rewarded ad can load.
 */
package com.pelmelin.loto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.PointsItem;
import com.pelmelin.RstGameActivity;
import com.pelmelin.RstGameServerConnector;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPoints extends RstGameActivity {
	private LinearLayout pointsContainer;
	/**
	 * Holds this activity so the anonymous listeners can hand it to each PointsItem they build.
	 */
	AddPoints apoints;
	private boolean testMode = false;
	private RewardedAd rewardedAd;
	/**
	 * Stays null until LevelPlay reports a successful init, and being non-null also stops
	 * initializeAds from starting another init.
	 */
	public LevelPlayRewardedAd mRewardedAd = null;

	/**
	 * Set when the user asks to watch an ad before consent was given, so onInitSuccess loads the
	 * ad at once and then clears the flag.
	 */
	private boolean isNeedLoadAds = false;

	/**
	 * Local copies of the stored preference values, refreshed from RSTGAME before each use.
	 */
	private boolean CONSENT_ASKED = false;
	private boolean CONSENT_TYPE = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.add_points);
    	
    	activityCodeName = "addPoints";
        
        pointsContainer = (LinearLayout)findViewById(R.id.points_container);
        
        cntOfPoints = (TextView)findViewById(R.id.cntOfPoints);
        cntOfCoins = (TextView)findViewById(R.id.cntOfCoins);
        
        apoints = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the rows here means each points_price reply rebuilds the list instead of adding
		// a second copy after every resume.
		pointsContainer.removeAllViews();
		// The processing dialog stays up until a points_price, user_update or error reply hides it.
		showDialog(IDD_PROCESSING);
		
		mConnector.sendCommand("get_points_price", null);
		mConnector.setGUICommandListener("points_price", onPointsPriceListener);
		mConnector.setGUICommandListener("user_update", onUserUpdateListener);
		mConnector.setGUICommandListener("error", onErrorListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Null listeners detach this screen, so replies that arrive while it is paused are not
		// applied to its views or dialogs.
		mConnector.setGUICommandListener("points_price", null);
		mConnector.setGUICommandListener("user_update", null);
		mConnector.setGUICommandListener("error", null);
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
	protected Dialog onCreateDialog(int id) {
		// Dialogs built below are stored in dialogs by id, so each one is built once and every
		// later showDialog reuses that same instance.
		if (dialogs.containsKey(id)) return dialogs.get(id);
		
    	Dialog dialog = super.onCreateDialog(id);
    	// Ids the base activity knows, such as IDD_PROCESSING, are served by it before this switch.
    	if (dialog != null) return dialog;
    	
    	AlertDialog.Builder adb = null;
    	AlertDialog ad = null;
    	
    	switch (id) {
    		case IDD_QUESTION_NO_COINS_TO_BUY_POINTS:
    			adb = new AlertDialog.Builder(this);
    	    	adb.setMessage(getResources().getString(R.string.question_no_coins_to_buy_points));
    	    	adb.setPositiveButton(R.string.question_yes, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface di, int i) {
    	    			// Yes opens AddCoins so the user can top up coins before trying the
    	    			// purchase again.
    	    			Intent intent = new Intent();
    	    			intent.setClass(getApplicationContext(), AddCoins.class);
    	    			startActivity(intent);

    	    			di.cancel();
    	    		}
    	    	});
    	    	adb.setNegativeButton(R.string.question_no, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface di, int i) {
    	    			di.cancel();
    	    		}
    	    	});
    	    	ad = adb.create();
    	    	
    	    	dialogs.put(id, ad);
    			
    			return ad;
    			
    		case IDD_QUESTION_SHOW_REWARDED_AD:
    			adb = new AlertDialog.Builder(this);
    			adb.setMessage(getResources().getString(R.string.question_show_rewarded_ad));
    			adb.setPositiveButton(R.string.question_watch, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface di, int i) {

						// If the connector has no context yet, this button only closes the
						// question.
						if (RstGameServerConnector.mCONTEXT != null) {
							SharedPreferences settings = RstGameServerConnector.mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);

							// Consent is read fresh from preferences, since the consent dialog may have
							// stored it after this field was last set.
							CONSENT_ASKED = settings.getBoolean("CONSENT_ASKED", false);

							if (CONSENT_ASKED) {

								// A null ad object means init has not succeeded yet, so a toast is
								// shown; otherwise the processing dialog covers the load, and
								// onAdLoaded hides it and shows the ad.
								if (mRewardedAd != null) {
									showDialog(IDD_PROCESSING);
									mRewardedAd.loadAd();
								}
								else {
									showToast(R.string.rewarded_ad_disabled);
								}
							} else {
								// Without consent the load is deferred: the consent answer starts
								// init, and onInitSuccess sees this flag and loads the ad.
								isNeedLoadAds = true;
								showDialog(IDD_QUESTION_ASK_CONSENT);
							}
						}
    	    			
    	    			di.cancel();
    	    		}
    	    	});
    	    	adb.setNegativeButton(R.string.question_refuse, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface di, int i) {
    	    			di.cancel();
    	    		}
    	    	});
    	    	ad = adb.create();
    	    	
    	    	dialogs.put(id, ad);
    			
    			return ad;
    			
			case IDD_QUESTION_ASK_CONSENT:
				adb = new AlertDialog.Builder(this);
				adb.setMessage(getResources().getString(R.string.question_asc_consent));
				adb.setPositiveButton(R.string.question_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						// Both answers record that consent was asked and differ only in
						// CONSENT_TYPE, so the consent question is not shown again and
						// initializeAds passes the chosen value on to LevelPlay.
						SharedPreferences settings = getApplicationContext().getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("CONSENT_TYPE", true);
						editor.putBoolean("CONSENT_ASKED", true);
						editor.commit();
						
						showDialog(IDD_PROCESSING);
						
						initializeAds();

						di.cancel();
					}
				});

				adb.setNegativeButton(R.string.question_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						SharedPreferences settings = getApplicationContext().getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("CONSENT_TYPE", false);
						editor.putBoolean("CONSENT_ASKED", true);
						editor.commit();

						showDialog(IDD_PROCESSING);

						initializeAds();

						di.cancel();
					}
				});
				ad = adb.create();
				
				dialogs.put(id, ad);
				
				return ad;
    	}    	
    	
    	return null; 		
	}
	

    JsonCommandListener onPointsPriceListener = new JsonCommandListener() {
		@Override
		public void onCommand(final String command, final JSONObject json) {
			// optJSONArray gives null when data is missing or is not an array.
			final JSONArray jData = json.optJSONArray("data");
    		    		
			hideDialog(IDD_PROCESSING);
			
    		for (int i = 0; i < jData.length(); i++) {
    			final JSONObject jItem = jData.optJSONObject(i);
    			
    			PointsItem item = new PointsItem(apoints);
    			item.fillItem(jItem);
    			item.setOnBuyBtnClickListener(buyPointsListener);
    			
    			pointsContainer.addView(item);
    		}

			if (RstGameServerConnector.mCONTEXT != null) {

				SharedPreferences settings = RstGameServerConnector.mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);

				// The flag is read again here because the consent dialog may have stored it since
				// the last read.
				CONSENT_ASKED = settings.getBoolean("CONSENT_ASKED", false);

				// Ads are initialised early only if consent was already asked. Otherwise init
				// waits for the consent dialog.
				if (CONSENT_ASKED) {
					initializeAds();
				}
			}
		}
	};
    
    
	/** Слушатель кнопок "Купить" */
    View.OnClickListener buyPointsListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			final JSONObject jData = new JSONObject();			
			
			mConnector.soundManager.play("btn");
			
			final JSONObject item = (JSONObject)view.getTag();
			
			// optInt gives 0 when price is missing. With a price of 100 and a cached userCoins of
			// 80 the no-coins question is shown and nothing is sent.
			final int price = item.optInt("price");
			
			// The cached coin balance is checked locally, and IDD_QUESTION_NO_COINS_TO_BUY_POINTS
			// offers a move to AddCoins instead of sending a request that would fail.
			if (price > mConnector.userCoins) {
				showDialog(IDD_QUESTION_NO_COINS_TO_BUY_POINTS);
				
				return;
			}

			// The server answers buy_points with user_update or error, and both listeners hide the
			// processing dialog shown below.
			final String identifier = item.optString("identifier");
			
			try {
				jData.put("identifier", identifier);
			} 
			catch (final JSONException e) {
				e.printStackTrace();
			}
			
			showDialog(IDD_PROCESSING);
			
			mConnector.sendCommand("buy_points", jData);
		}
    };    
	
    JsonCommandListener onUserUpdateListener = new JsonCommandListener() {
		@Override
		public void onCommand(final String command, final JSONObject json) {
			// A user_update reply ends a purchase, and the base class refreshes the shown coin and
			// points counts.
			hideDialog(IDD_PROCESSING);
			updateUserCoinsPoints();
		}
	};
	
	JsonCommandListener onErrorListener = new JsonCommandListener() {
		@Override
		public void onCommand(final String command, final JSONObject json) {
			String errorCode = new String();
			String hint = new String();
			Boolean can_see_rewarded_ad = false;
			
			hideDialog(IDD_PROCESSING);
			
			// errorCache is filled by the connector, and when it is null there is nothing to
			// report beyond hiding the processing dialog.
			if (mConnector.errorCache == null) return;

			try {
				errorCode = mConnector.errorCache.getString("code");
				if (mConnector.errorCache.has("hint")) {
					hint = mConnector.errorCache.getString("hint");
				}
				if (mConnector.errorCache.has("rewarded_ad")) {
					can_see_rewarded_ad = mConnector.errorCache.getBoolean("rewarded_ad");
				}
			} 
			catch (final JSONException e) {
				e.printStackTrace();
			}

			// The no_points, no_coins and delay codes get their own messages, and any other code,
			// including an empty one left by a failed read, falls back to the system error toast.
			if (errorCode.equals("no_points")) {
				showToast(R.string.error_no_points);
			}
			else if (errorCode.equals("no_coins")) {
				showToast(R.string.error_no_coins);
			}
			else if (errorCode.equals("delay")) {
				// The hint carries the seconds left after "time left ", so "time left 3725" gives
				// 3725 and times {1, 2, 5}; text that is not a number after the prefix makes
				// Long.valueOf throw.
				int[] times = splitToComponentTimes(Long.valueOf(hint.replace("time left ", "")));
				if (can_see_rewarded_ad) {
					// The question text is filled with hours and minutes before
					// IDD_QUESTION_SHOW_REWARDED_AD is shown.
					questionRewardedAd = String.format(getResources().getString(R.string.question_show_rewarded_ad), times[0], times[1]);
					showDialog(IDD_QUESTION_SHOW_REWARDED_AD);
					// This early return leaves errorCache set on the rewarded-ad path, while every
					// other path clears it below.
					return;
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.error_delay), times[0], times[1]), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			else {
				showToast(R.string.error_system);	
			}
			
			// Clearing the cache after handling keeps a later error event from showing this
			// message again.
			mConnector.errorCache = null;
		}
	};

	/**
	 * Splits a count of seconds into {hours, minutes, seconds} by whole-hour and then whole-minute
	 * subtraction, so 3725 gives 1 hour (3600), then 2 minutes (120), then 5 seconds.
	 */
	public static int[] splitToComponentTimes(long biggy)
	{
		int[] timesBiggy = new int[3];

		// Truncate to int range first
		biggy = (int) biggy;
		timesBiggy[0] = (int) biggy/3600;
		biggy = biggy - (timesBiggy[0]*3600);
		timesBiggy[1] = (int) biggy / 60;
		biggy = biggy - (timesBiggy[1]*60);
		timesBiggy[2] = (int) biggy;

		return timesBiggy;
	}

	/**
	 * Starts LevelPlay only while no rewarded ad object exists, passing the stored consent and the
	 * connector's user id, and the ad object is made only once init succeeds.
	 */
	public void initializeAds() {
		if (mRewardedAd == null) {

    		LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY")
    			.withUserId(String.valueOf(mConnector.userID)).build();

			// Initialize IronSource SDK
    		LevelPlayInitListener initializationListener = new LevelPlayInitListener() {
    			@Override
    			public void onInitFailed(final LevelPlayInitError error) {
    				return;
    			}

    			@Override
    			public void onInitSuccess(final LevelPlayConfiguration configuration) {
    				// The ad object and its listener are created here, so mRewardedAd is set only
    				// after a successful init.
    				mRewardedAd = new LevelPlayRewardedAd("YOUR_REWARDED_AD_UNIT_ID");

    				mRewardedAd.setListener(new LevelPlayRewardedAdListener() {
    					@Override
    					public void onAdLoaded(final LevelPlayAdInfo adInfo) {
							// Each load callback hides the processing dialog shown before loadAd,
							// and isAdReady is checked again before showAd.
							hideDialog(IDD_PROCESSING);

							if (mRewardedAd.isAdReady()) {
								mRewardedAd.showAd(act);
							}
							else {
								showToast(R.string.rewarded_ad_disabled);
							}
    					}

						/** The Rewarded Ad failed to load **/
						@Override
						public void onAdLoadFailed(final LevelPlayAdError error) {
							hideDialog(IDD_PROCESSING);
							showToast(R.string.rewarded_ad_disabled);
						}

						/** The Rewarded Ad failed to display.**/
						@Override
						public void onAdDisplayFailed(final LevelPlayAdError error, final LevelPlayAdInfo adInfo) {
							hideDialog(IDD_PROCESSING);
							showToast(R.string.rewarded_ad_disabled);
						}

						/** Invoked when the Rewarded Ad's reward is granted*/
						@Override
						public void onAdRewarded(final LevelPlayReward reward, final LevelPlayAdInfo adInfo) {
							// The reward, display, click, close and info callbacks take no action
							// on this screen.
							return;
						}

						/** Invoked when the Rewarded Ad is displayed. */
						@Override
						public void onAdDisplayed(final LevelPlayAdInfo adInfo) {
							return;
						}

						/** Invoked when the Rewarded Ad is clicked*/
						@Override
						public void onAdClicked(final LevelPlayAdInfo adInfo) {
							return;
						}

						/** Invoked when the Rewarded Ad is closed*/
						@Override
						public void onAdClosed(final LevelPlayAdInfo adInfo) {
							return;
						}

						/**
						 * Invoked when the associated AdInfo is changed.
						 */
						@Override
						public void onAdInfoChanged(final LevelPlayAdInfo adInfo) {
							return;
						}
    				});

					// Loads straight away only when the user had already chosen to watch an ad
					// before the consent question, then clears the flag so later inits do not load
					// on their own.
					if (isNeedLoadAds) {
						showDialog(IDD_PROCESSING);
						mRewardedAd.loadAd();
						isNeedLoadAds = false;
					}
    			}
    		};

			if (RstGameServerConnector.mCONTEXT != null) {

				SharedPreferences settings = RstGameServerConnector.mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
				// A missing CONSENT_TYPE reads as false, which means no consent.
				CONSENT_TYPE = settings.getBoolean("CONSENT_TYPE", false);
			}

			// Set consent and provide consent information.
			LevelPlay.setConsent(CONSENT_TYPE);
    		// do_not_sell is the inverse of consent, so consent true sends "false" and consent
    		// false sends "true".
    		LevelPlay.setMetaData("do_not_sell", CONSENT_TYPE ? "false" : "true");

    		/** Applicable values for COPPA:
    			"true" - indicates that the user is subject to COPPA
    			"false" - indicates that the user is not subject to COPPA */
    		LevelPlay.setMetaData("Yandex_COPPA", "false");

    		// Init runs asynchronously, and its result arrives later in onInitFailed or
    		// onInitSuccess.
    		LevelPlay.init(act, initRequest, initializationListener);
		}
	}
}
