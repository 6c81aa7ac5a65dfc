/*
 * Screen for sending a coin gift to the user whose id, name and avatar come from the launching
 * intent's extras. The amount is kept in step between a seek bar on a log scale and a text field,
 * and seekBarChangeFlag stops the text watcher from moving the bar while the user drags it.
 * Sending posts a "present" command with a fresh random verify code and starts a one-second timer.
 * That timer shows a send-error dialog after 10 ticks unless a "present_confirm" or "error" reply
 * cancels it first.
 */
package com.pelmelin.loto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmelin.EditTextFilter;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Present extends RstGameActivity {

	SeekBar seekBarCoins;
	EditText editTextCoins;
	Button btnSetPosition;
	Button buttonPresentSend;
	ImageView imageViewAvatarPresent;
	TextView textViewNamePresent;
	Button buttonAddCoins;
	Timer timer;
    int timerTime = 0;
	/**
	 * Static, so it is shared by every instance of this screen. It is true only between the start
	 * and the end of a drag on the seek bar.
	 */
	private static boolean seekBarChangeFlag;
	Context context;
    AlertDialog alertDialog;
    long idExtra;
	
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar){
			seekBarChangeFlag = false;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Starting a drag hides the keyboard and the text cursor; touching the field turns the
			// cursor back on.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		    imm.hideSoftInputFromWindow(editTextCoins.getWindowToken(), 0);
		    editTextCoins.setCursorVisible(false);
			seekBarChangeFlag = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Maps progress 0..40000 to 10^(progress/10000), truncated to an int. 0 gives 1, 13090
			// gives 20, and 40000 gives 10000.
			int coins = (int)Math.pow(10, progress / 10000.0f);
			editTextCoins.setText(String.valueOf(coins));
			editTextCoins.setSelection(editTextCoins.getText().length());
		}
	};
	
	TextWatcher editTextWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			// Runs only for text that did not come from a drag. The bar is set to
			// log10(amount)*10000 plus one. Typing 20 gives posInt 13010 and progress 13011, which
			// maps back to 20.
			if(seekBarChangeFlag == false){
				// Empty text becomes "1". setText runs this watcher again, and "1" maps to
				// progress 1.
				if(s.toString().isEmpty()) editTextCoins.setText("1");
				try {
					// Text that does not parse as a number is caught below and leaves the bar
					// where it is.
					int posInt = (int) (Math.log10((int) Double.parseDouble(editTextCoins.getText().toString())) * 10000.0f);
					seekBarCoins.setProgress(posInt + 1);
					editTextCoins.setSelection(editTextCoins.getText().length());
					Log.d("myLog","posInt " + posInt);
				} catch (NumberFormatException e) {Log.d("myLog", "s error" + e);}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	View.OnClickListener btnSendPresentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new code is made for every send and stored on mConnector.
			mConnector.verifyCode = randomString();
			
			JSONObject jData = new JSONObject();
			try {
				jData.put("id", idExtra);
				jData.put("amount", Integer.parseInt(editTextCoins.getText().toString()));
				jData.put("verify_code", mConnector.verifyCode);
			} catch (JSONException e) {}
    		mConnector.sendCommand("present", jData);
    		showDialog(IDD_SENDING);
    		timerTime = 0;
    		// a second press restarts the wait instead of leaving the first timer running
    		if (timer != null)
    			timer.cancel();
    		timer = new Timer();
    		// The first tick runs at once, so timerTime reaches 10 after about 9 seconds. The task
    		// runs on the timer's own thread, which is why the error dialog is posted through
    		// errorSendDialog.
    		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerTime++;
					if(timerTime == 10){
						timer.cancel();
						hideDialog(IDD_SENDING);
						errorSendDialog();
					}
				}
			}, 0, 1000);
		}
	};
	
	JsonCommandListener presentConfirmListener = new JsonCommandListener(){
    	
    	@Override
		public void onCommand(String cmd, JSONObject obj) {
    		// Cancelling the timer here stops the send-error dialog from following the success
    		// dialog.
    		hideDialog(IDD_SENDING);
    		// no timer runs before the first send
    		if (timer != null)
    			timer.cancel();
    		showDialog(IDD_SEND);
    	}
    };
    
    JsonCommandListener presentErrormListener = new JsonCommandListener(){
    	
    	@Override
		public void onCommand(String cmd, JSONObject obj) {
    		Log.d("RSTGAME", "obj " + obj);
    		if (timer != null)
    			timer.cancel();
    		hideDialog(IDD_SENDING);
    		String errorMsg = obj.optString("code");
    		// Only "no_coins" gets its own dialog (IDD_PRESENT_ERROR_NO_COINS). Every other code,
    		// "present_confirm" included, shows IDD_PRESENT_ERROR.
    		if(errorMsg.equals("present_confirm")){
    			showDialog(IDD_PRESENT_ERROR);
    		}else if(errorMsg.equals("no_coins")){
    			showDialog(IDD_PRESENT_ERROR_NO_COINS);
    		}else{
    			showDialog(IDD_PRESENT_ERROR);
    		}
    	}
    };
    
    /**
     * Refreshes the shown coin balance from mConnector.userCoins whenever the server sends
     * "user_update".
     */
    JsonCommandListener userUpdateListener = new JsonCommandListener(){
    	
    	@Override
		public void onCommand(String cmd, JSONObject obj) {
    		((TextView)findViewById(R.id.textViewCoins)).setText(String.valueOf(mConnector.userCoins));
    	}
    };
    
    View.OnTouchListener editTextCoinTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 // Returning false lets the field still handle the touch as usual; only the cursor
			 // hidden by a drag comes back.
			 Log.d("myLog", "editText Touch");
			 editTextCoins.setCursorVisible(true);
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.present);

		context = this;
		
		seekBarCoins = (SeekBar)findViewById(R.id.seekBarPresentCoins);
		editTextCoins = (EditText)findViewById(R.id.editTextCoins);
		imageViewAvatarPresent = (ImageView) findViewById(R.id.imageViewAvatarPresent);
		textViewNamePresent = (TextView) findViewById(R.id.textViewPresentName);
		buttonPresentSend = (Button) findViewById(R.id.buttonPresentSend);
		buttonAddCoins = (Button) findViewById(R.id.buttonAddCoins);
		
		buttonPresentSend.setOnClickListener(btnSendPresentClickListener);
		// A maximum of 40000 matches 10^4, the top amount of 10000 coins.
		seekBarCoins.setMax(40000);
		seekBarCoins.setOnSeekBarChangeListener(seekBarListener);
		// The listener is set first, so this fills the text field with 20. The text watcher is
		// added later, so this does not run the watcher.
		seekBarCoins.setProgress(13090);
		
		buttonAddCoins.setOnClickListener(new View.OnClickListener() {
	       public void onClick(View v) {
	    	   mConnector.soundManager.play("btn");
			  Intent intent = new Intent(context, AddCoins.class);
			  startActivity(intent);
	 	   }
		});
    
		editTextCoins.addTextChangedListener(editTextWatcher);
		// The filter is added after the initial "20" has been written.
		editTextCoins.setFilters(new EditTextFilter[]{new EditTextFilter("1", "10000")});
		
		editTextCoins.setOnTouchListener(editTextCoinTouchListener);
  }
	
	protected void onResume() {
		super.onResume();
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	mConnector.setGUICommandListener("present_confirm", presentConfirmListener);
    	mConnector.setGUICommandListener("error", presentErrormListener);
    	mConnector.setGUICommandListener("user_update", userUpdateListener);

    	((TextView)findViewById(R.id.textViewCoins)).setText(String.valueOf(mConnector.userCoins));
    	
    	// The recipient's id is read on every resume, and the send button uses it.
    	Bundle extras = getIntent().getExtras();
    	idExtra = extras.getLong("id");
    	String nameExtra = extras.getString("name");
    	String avatarUrl = extras.getString("avatar");

    	textViewNamePresent.setText(nameExtra);

    	//avatar
    	if(!"null".equals(avatarUrl)) imageLoader.displayImage(avatarUrl, imageViewAvatarPresent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing these listeners keeps replies from touching this screen while it is paused.
		mConnector.setGUICommandListener("present_confirm", null);
		mConnector.setGUICommandListener("error", null);
		mConnector.setGUICommandListener("user_update", null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Builds a 15-character code from 62 letters and digits, each chosen with SecureRandom.
	 */
	private String randomString(){
		final int LENGTH = 15;
	    
	    char[] text = new char[LENGTH];
	    Random RANDOM = new SecureRandom();
	    String characterSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	    int characterSetLength = characterSet.length();
        
	    for (int i = 0; i < LENGTH; i++) {
	        text[i] = characterSet.charAt(RANDOM.nextInt(characterSetLength));
	    }

	    return new String(text);
	}
	
	private void errorSendDialog(){
        // Called from the timer thread, so the dialog is shown through the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(IDD_PRESENT_ERROR_SEND);
            }
        });
	}
}
