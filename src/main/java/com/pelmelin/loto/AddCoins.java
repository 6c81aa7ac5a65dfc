/*
 * Shows coin packs the user can buy and runs each purchase through a BillingManager and the game
 * server. onStart asks the server for product ids, and the reply passes their identifiers to
 * billingManager.start. updateCoinsList turns product entries into item views, linking RUB-priced
 * ones to a shop page. A Buy click hands the product id to the billing manager, and the server's
 * verification reply closes the processing dialog and finishes the order.
 */
package com.pelmelin.loto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmelin.CoinsItem;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.ShopCoinsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCoins extends RstGameActivity {
	/**
	 * Created in onCreate and disposed and nulled in onDestroy, so callbacks check it for null
	 * before use.
	 */
	BillingManager billingManager;
	
	LinearLayout coinsContainer;
	Activity thisActivity;
	AddCoins acoins;
	private ArrayList<String> contentForSale = new ArrayList<String>();
	
	// Debug tag, for logging
    static final String TAG = "RSTGAME";	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_coins);
		activityCodeName="addCoins";
		billingManager = new BillingManager(this);
		
		this.cntOfPoints = (TextView) findViewById(R.id.cntOfPoints);
		this.cntOfCoins = (TextView) findViewById(R.id.cntOfCoins);
		thisActivity = this;

		coinsContainer = (LinearLayout) findViewById(R.id.coins_container);
		acoins = this;
	}
	
	
	@Override	
	protected void onResume() {
		super.onResume();		
	}
	
	@Override	
	protected void onPause() {
		super.onPause();	
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
		Log.d(TAG, "Destroying helper.");
		if (billingManager != null) {
			
			billingManager.dispose();
			billingManager = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		mConnector.sendCommand("get_android_purchase_ids", null);

		// Listeners set here are cleared in onStop, so replies are handled only while the screen
		// is visible.
		mConnector.setGUICommandListener("developer_payload", onDeveloperPayloadListener);
		mConnector.setGUICommandListener("verify_purchase_success", onVerifyPurchaseSuccessListener);
		mConnector.setGUICommandListener("android_purchase_ids", onAndroidPurchaseIdsListener);

		mConnector.setGUICommandListener("error", onErrorListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mConnector.setGUICommandListener("developer_payload", null);
		mConnector.setGUICommandListener("verify_purchase_success", null);
		mConnector.setGUICommandListener("android_purchase_ids", null);
		mConnector.setGUICommandListener("error", null);
	}

	JSONArray purchaseIds = null;
	JSONArray shopPurchaseIds = null;

	public void updateCoinsList(JSONArray coins) throws JSONException {
		// Clears and refills the container on every call. Each entry becomes a shop item when it
		// is priced in RUB and shop data has arrived, and a plain CoinsItem otherwise.
		coinsContainer.removeAllViews();

		for (int i = 0; i < coins.length(); i++) {
			JSONObject sku = coins.optJSONObject(i);
			if(sku.optString("price_currency_code").equals("RUB") && shopPurchaseIds != null){
				// Digits are taken from the title to find the shop link, so a title of "500 coins"
				// looks up the shop entry with quantity 500. A title with no digits makes parseInt
				// throw.
				sku.put("link", getShopLink(Integer.parseInt(sku.optString("title").replaceAll("[\\D]",""))));

				ShopCoinsItem ci = new ShopCoinsItem(acoins);
				ci.fillItem(sku);
				ci.setOnShopBuyBtnClickListener(shopBuyCoinsBtn);
				ci.setOnBuyBtnClickListener(buyCoinsListener);

				coinsContainer.addView(ci);
			}else{
				CoinsItem ci = new CoinsItem(acoins);
				ci.fillItem(sku);
				ci.setOnBuyBtnClickListener(buyCoinsListener);

				coinsContainer.addView(ci);
			}
		}
	}

	JsonCommandListener onAndroidPurchaseIdsListener=new JsonCommandListener() {
		
		@Override
		public void onCommand(String command, JSONObject json) {
			// Only the identifier of each product entry is passed to the billing manager, while
			// shop_data is kept for link lookups.
			JSONArray data = json.optJSONArray("data");
			shopPurchaseIds = json.optJSONArray("shop_data");
			JSONArray ids = new JSONArray();
			for(int i=0;i<data.length();i++){
				JSONObject sku = data.optJSONObject(i);
				
				ids.put(sku.optString("identifier"));
			}
			
			billingManager.start(ids);
		}
	};

	public void verefyPurchase(JSONObject data){

		// The server's success reply arrives at onVerifyPurchaseSuccessListener; failures come as
		// an error event.
		mConnector.sendCommand("verify_purchase_v3", data);
	}

	public String getShopLink(int amount){
		// Returns the link of the first shop entry whose quantity equals the amount, or null when
		// none matches.
		for(int i=0;i<shopPurchaseIds.length();i++){
			JSONObject sku = shopPurchaseIds.optJSONObject(i);
			if(sku.optInt("quantity") == amount){
				return sku.optString("link");
			}
		}

		return null;
	}
	String productId=null;
	String shopLink=null;
	
	JsonCommandListener onDeveloperPayloadListener=new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			String data = json.optString("data");
			
			// Buys a pending product only if one is set and billing is still alive, then clears it
			// so the same product is not bought twice.
			if(productId!=null && billingManager!=null){
				billingManager.buy(productId);
				productId=null;
			}			
		}
	};	
	JsonCommandListener onVerifyPurchaseSuccessListener=new JsonCommandListener() {
		
		@Override
		public void onCommand(String command, JSONObject json) {	
			 // The processing dialog is closed on both verification success and error.
			 hideDialog(IDD_PROCESSING);
			 String orderId = json.optString("order_id");

			if(billingManager!=null)
				 billingManager.finish(orderId);
		}
	};
	
	JsonCommandListener onErrorListener=new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {
			String error = new String();
			String message = new String();
			
			Log.d(TAG, "error: " + json.toString());
			
			hideDialog(IDD_PROCESSING);
			
			// Error details come from the connector's errorCache rather than from this event. The
			// processing dialog is closed even when no cache is present.
			if(mConnector.errorCache==null) return;
			
			try {
				error=mConnector.errorCache.getString("code");
				
				if(mConnector.errorCache.has("hint"))
					message=mConnector.errorCache.getString("hint");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
						
			// Only the verify_purchase code gets its own message, and any other code, or none,
			// shows the general system error.
			if(error.equals("verify_purchase")){
				showToast(R.string.error_ferify);
			}else{
				showToast(R.string.error_system);
			}
			
			// The cache is cleared so a later error event does not show this error again.
			mConnector.errorCache = null;
		}
	};
	
	View.OnClickListener buyCoinsListener=new View.OnClickListener() {
			@Override
			public void onClick(View src) {
				mConnector.soundManager.play("btn");
				// The product id comes from the button's tag and is cleared right after the buy
				// call.
				productId =(String) src.getTag();
				if(productId!=null && billingManager!=null)
					billingManager.buy(productId);
				productId = null;
			}
	};

	View.OnClickListener shopBuyCoinsBtn=new View.OnClickListener() {
		@Override
		public void onClick(View src) {
			mConnector.soundManager.play("btn");
			shopLink =(String) src.getTag();
			if(shopLink!=null){
				// The shop link opens in whatever app handles ACTION_VIEW for that URI, usually a
				// browser.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shopLink));
				startActivity(browserIntent);
			}
			shopLink = null;
		}
	};

}
