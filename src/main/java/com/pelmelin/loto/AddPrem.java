/*
 * Lists the premium packages the game server offers and buys them. onResume clears the list, shows
 * the processing dialog, sends get_prem_price and registers prem_price, user_update and error
 * listeners, which onPause removes. Each price entry becomes a PremItem row whose buy button sends
 * buy_prem with the clicked view's String tag as id, and the user_update or error reply hides the
 * processing dialog and then either refreshes the balances or shows a toast.
 */
package com.pelmelin.loto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmelin.JsonCommandListener;
import com.pelmelin.PremItem;
import com.pelmelin.RstGameActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPrem extends RstGameActivity {
	private LinearLayout premContainer;	
	/**
	 * Holds this activity so the price listener can hand it to each PremItem it builds.
	 */
	AddPrem addPrem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.add_prem);
        
        premContainer = (LinearLayout)findViewById(R.id.prem_container);        
   
        cntOfPrem = (TextView)findViewById(R.id.cntOfPrem);
        
        cntOfCoins = (TextView)findViewById(R.id.cntOfCoins);
        
        addPrem = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the rows here stops each resume's price reply from appending duplicates.
		premContainer.removeAllViews();
		showDialog(IDD_PROCESSING);
		
		mConnector.sendCommand("get_prem_price", null);
		mConnector.setGUICommandListener("prem_price", onPremPriceListener);
		mConnector.setGUICommandListener("user_update", onUserUpdateListener);
		mConnector.setGUICommandListener("error", onErrorListener);
		
		new Date();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mConnector.setGUICommandListener("prem_price", null);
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
	
    JsonCommandListener onPremPriceListener = new JsonCommandListener() {
		@Override
		public void onCommand(final String command, final JSONObject json) {
			// optJSONArray gives null when data is missing or is not an array.
			final JSONArray jData = json.optJSONArray("data");
    		    		
			hideDialog(IDD_PROCESSING);
			
    		for (int i = 0; i < jData.length(); i++) {
    			final JSONObject jItem = jData.optJSONObject(i);
    			
    			PremItem item = new PremItem(addPrem);
    			item.fillItem(jItem);
    			item.setOnBuyBtnClickListener(buyPremListener);
    			
    			premContainer.addView(item);
    		}				
		}
	};
    
    
	/** Слушатель кнопок "Купить" */
	View.OnClickListener buyPremListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {			
			
			// The tag of the clicked view must be a String, or this cast throws; no local coin
			// check is done here, so the server's reply decides the outcome.
			final String id = (String)view.getTag();
			final JSONObject jData = new JSONObject();
			
			mConnector.soundManager.play("btn");
			
			try {
				jData.put("id", id);				
			} 
			catch (final JSONException e) {
				e.printStackTrace();
			}
			
			showDialog(IDD_PROCESSING);
			
			mConnector.sendCommand("buy_prem", jData);
		}
    };    
	
    JsonCommandListener onUserUpdateListener = new JsonCommandListener() {
		@Override
		public void onCommand(final String command, final JSONObject json) {
			hideDialog(IDD_PROCESSING);
			updateUserCoinsPoints();
		}
	};
	
	JsonCommandListener onErrorListener = new JsonCommandListener() {
		@Override
		public void onCommand(final String command, final JSONObject json) {
			String errorCode = new String();
			
			hideDialog(IDD_PROCESSING);
			
			// A null errorCache means there is no error detail, and only the processing dialog is
			// hidden.
			if (mConnector.errorCache == null) return;

			try {
				errorCode = mConnector.errorCache.getString("code");
			} 
			catch (final JSONException e) {
				e.printStackTrace();
			}

			// Codes other than no_points and no_coins, including an empty one left by a failed
			// read, show the system error toast.
			if (errorCode.equals("no_points")) {
				showToast(R.string.error_no_points);
			}
			else if (errorCode.equals("no_coins")) {
				showToast(R.string.error_no_coins);
			}			
			else {
				showToast(R.string.error_system);	
			}
			
			mConnector.errorCache = null;
		}
	};

	/**
	 * Opens Help with the extra about set to prem, and takes a View so it can serve as a click
	 * handler.
	 */
	public void aboutPrem(View view) {
		Intent intent = new Intent();
		intent.putExtra("about", "prem");
		intent.setClass(getApplicationContext(), Help.class);
		startActivity(intent);
	}
}
