/*
 * Lists the user's game accounts and lets the user schedule an account for deletion or cancel a
 * scheduled deletion. On resume it shows account data cached in the connector or asks the server
 * for it; the reply builds AccInfo rows through updateAccList. Rows scheduled for deletion get a
 * countdown Timer that refreshes their text and asks the server again when time runs out. Each
 * action is a chain: a button click stores the row's token, a server reply or confirmation dialog
 * follows, and the final reply restarts MainActivity as a new task and closes the connection.
 */
package com.pelmelin.loto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pelmelin.AccInfo;
import com.pelmelin.AccListViewAdapter;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.RstGameServerConnector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccList extends RstGameActivity {
	
	/**
	 * Ids of the two managed confirmation dialogs, passed to showDialog and matched in
	 * onCreateDialog and onPrepareDialog.
	 */
	private final int IDD_DEL_ACC = 201;
	private final int IDD_REM_DEL_ACC = 202;
	private static final String TAG = "myLog";
	ListView lv;
	ArrayList<AccInfo> list = new ArrayList<AccInfo>();
	AccListViewAdapter adapter;
	AlertDialog.Builder adb;
	Context context;
	/**
	 * Token of the row the user clicked, kept until the matching dialog is confirmed: tokenDelAcc
	 * goes into delete_account and tokenRemAcc into remove_deletion.
	 */
	private String tokenDelAcc;
	private String tokenRemAcc;
	// deletion date of the account shown with a countdown timer
	public Date userDtd = null;
	// the running countdowns, cancelled when the list is built again or the screen pauses
	private final ArrayList<Timer> timers = new ArrayList<Timer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_list);
		context = this;
		activityCodeName ="accountList";
		
		adapter = new AccListViewAdapter(this, list);
		lv = (ListView) findViewById(R.id.listViewAccList);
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
	protected void onResume() {
		super.onResume();
		list.clear();
		
		// Listeners are set here and cleared in onPause, so server replies reach this screen only
		// while it is in the foreground.
		mConnector.setGUICommandListener("users_by_tokens", onAccList);
		mConnector.setGUICommandListener("delete_notice", onDeleteNotice);
		mConnector.setGUICommandListener("delete_account", onDeleteAcc);
		mConnector.setGUICommandListener("remove_deletion", onRemoveDeletion);
		
		JSONObject data = new JSONObject();
		JSONArray tokens = new JSONArray();
		
		try {
			tokens.put(mConnector.userToken);
			data.put("tokens", tokens);
		} catch (JSONException e) {}
		
		// Account data cached by the connector is used once and then dropped, so the next resume
		// requests it from the server again.
		if(mConnector.accCache!=null){
			updateAccList(mConnector.accCache);
			mConnector.accCache = null;
		}else{
			mConnector.sendCommand("get_users_by_tokens", data);
		}

		adapter.notifyDataSetChanged();
		lv.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mConnector.setGUICommandListener("users_by_tokens", null);
		mConnector.setGUICommandListener("delete_notice", null);
		mConnector.setGUICommandListener("delete_account", null);
		mConnector.setGUICommandListener("remove_deletion", null);	
		list.clear();
		cancelTimers();
	}

	private void cancelTimers() {
		for (Timer running : timers) {
			running.cancel();
		}
		timers.clear();
	}

	
	JsonCommandListener onAccList = new JsonCommandListener() {
		
		@Override
		public void onCommand(String command, JSONObject json) {
			JSONObject users = json.optJSONObject("users");
			updateAccList(users);
		}
	};
		
		/**
		 * Rebuilds the whole list from an object keyed by account token. It first stops every
		 * countdown, so each rebuild leaves only the timers it starts itself.
		 */
		private void updateAccList(JSONObject users){
			list.clear();
			cancelTimers();
			// An object with no keys means there are no accounts: MainActivity is started as a
			// fresh task with the EXIT extra, this screen finishes and the connection is closed.
			if (users.names()==null){
				Context mContext = getApplicationContext();
				Intent refresh = new Intent(mContext, MainActivity.class);
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				refresh.putExtra("EXIT", true);
				startActivity(refresh);
				finish();
				mConnector.close();
				return;
			}
			Iterator<String> iter = users.keys();
			while (iter.hasNext()) {
				String token = iter.next();
				JSONObject user;
				int id = 0;
				int level = 0;
				int dtdelN = 0;
				String name = null;
				String avatar =null;
				Date dCurrentDate;
				int coins = 0;

				try {
					user = (JSONObject)users.get(token);
					id = user.optInt("id");
					name = user.optString("name");
					avatar = user.optString("avatar");
					coins = user.optInt("coins");
					level = user.optInt("points");
					
					// A 25-character name becomes its first 17 characters plus "...", which is 20
					// characters.
					if (name.length()>21) name = cutName(name);
					// A dtdel field marks an account scheduled for deletion. Its ISO timestamp is
					// read as GMT into the shared userDtd, which the countdown below uses.
					if (user.has("dtdel")){
						dtdelN = 1;
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

						try {
							userDtd = dateFormat.parse(user.optString("dtdel",null));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

				} catch (JSONException e) {
					Log.d(TAG, "exception " + e);
				}
				// Rows not scheduled for deletion get the delete listener. Scheduled rows get the
				// cancel-deletion listener and the "timer" marker instead.
				list.add(new AccInfo(id, name, avatar ,token,coins,level, dtdelN!=1?onClickButton:null, dtdelN==1?onRemoveClick:null, dtdelN==1?"timer":null));
				if (dtdelN==1) {
					// The item at the last position is the row just added, and the timer task
					// keeps this reference so it can update that row's text.
					final AccInfo accListItem = (AccInfo) adapter.getItem(list.size() - 1); // помещаем в объект ссылку на объект, для которого сосоздан таймер
					long time = userDtd.getTime();
					dCurrentDate = new Date();
					// Milliseconds left become whole seconds. For example, a deadline 3 600 000 ms
					// away gives 3 600, so a timer starts, while a deadline already past gives no
					// timer.
					long dTime = (time - dCurrentDate.getTime()) / 1000;
					if (dTime > 0) {
						final Timer t = new Timer();
						timers.add(t);
						// Runs at once and then every 10 seconds on the Timer's own thread, so
						// only the text is set here and the adapter is notified through
						// runOnUiThread.
						t.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								int timeSecond = (int) ((time - (new Date()).getTime()) / 1000);

								// Once the deadline passes, the timer stops itself and requests
								// only that row's token. The reply comes back through onAccList
								// and rebuilds the list.
								if (timeSecond <= 0) {
									t.cancel(); // когда вышло время просто убиваем таймер
									JSONObject data = new JSONObject();
									JSONArray tokens = new JSONArray();

									try {
										tokens.put(accListItem.token);
										data.put("tokens", tokens);
									} catch (JSONException ignored) {}

									mConnector.sendCommand("get_users_by_tokens", data);
								}

								accListItem.timerString = String.format(getResources().getString(R.string.acc_del_message), delayToDisplay(timeSecond));

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
						}, 0L, 10 * 1000L);
					}
				}

				adapter.notifyDataSetChanged();
			}
			// The adapter is attached after the loop, so the ListView picks up the finished list
			// in one step.
			lv.setAdapter(adapter);
		}
	
	View.OnClickListener onClickButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View src) {
			
			mConnector.soundManager.play("btn");
			String token =(String) src.getTag();
			tokenDelAcc = token;
			// The delete_notice reply is handled by onDeleteNotice, which shows the confirmation
			// dialog that uses tokenDelAcc.
			mConnector.sendCommand("get_delete_notice", null);			
		}


	};
	
	View.OnClickListener onRemoveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View src) {
			
			mConnector.soundManager.play("btn");
			String token =(String) src.getTag();
			tokenRemAcc = token;
			AccList.this.showDialog(IDD_REM_DEL_ACC);
		}


	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once and kept in dialogs by id, and the base class gets first
		// chance to supply any id.
		if (dialogs.containsKey(id)) {
			return dialogs.get(id);
		}
		Dialog dialog=super.onCreateDialog(id);
		if (dialog!=null) {
			return dialog;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
			case IDD_DEL_ACC:
				// noticeMsg is read only when the dialog is built, so onPrepareDialog sets it
				// again before every later show.
				builder.setMessage(noticeMsg).setCancelable(false)
						.setPositiveButton(R.string.fl_dialog_delete_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								JSONObject data = new JSONObject();
								try {
									data.put("token", tokenDelAcc);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The delete_account reply is handled by onDeleteAcc.
								mConnector.sendCommand("delete_account", data);

							}
						})
						.setNegativeButton(R.string.fl_dialog_delete_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();

				dialogs.put(id, alert);
				return alert;
			case IDD_REM_DEL_ACC:
				builder.setMessage(R.string.acc_dialog_remove_message).setCancelable(false)
						.setPositiveButton(R.string.fl_dialog_delete_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								JSONObject data = new JSONObject();
								try {
									data.put("token", tokenRemAcc);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The remove_deletion reply is handled by onRemoveDeletion.
								mConnector.sendCommand("remove_deletion", data);
							}
						})
						.setNegativeButton(R.string.fl_dialog_delete_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertYesNo = builder.create();

				dialogs.put(id, alertYesNo);
				return alertYesNo;
			default:
				return null;
		}
	}
	private String noticeMsg="";

	/** The managed dialog is built once; each show gets the latest notice. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == IDD_DEL_ACC) {
			((AlertDialog) dialog).setMessage(noticeMsg);
		}
	}

	JsonCommandListener onDeleteNotice = new JsonCommandListener() {
        @Override
        public void onCommand(String command, JSONObject json) {
        	JSONObject notice;
        	int delay=0;

        	try {
				notice=json.getJSONObject("notice");
				delay=json.getInt("delay");
				// Uses the notice text in the user's language, then English, then an empty string.
				noticeMsg=notice.optString(mConnector.userLn, notice.optString("en",""));
			} catch (JSONException e) {
				noticeMsg="";
				Log.d(TAG, "exception "+e);
			}

        	// The server placeholder is turned into %s and filled with the readable delay. For
        	// example, "in %delete_account_delay%" becomes "in %s" and then "in " plus the
        	// delayToDisplay text.
        	noticeMsg=noticeMsg.replace("%delete_account_delay%", "%s");
        	noticeMsg=String.format(noticeMsg, delayToDisplay(delay));
        	showDialog(IDD_DEL_ACC);
        }

    };
	JsonCommandListener onDeleteAcc = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {

			try {
				String token = json.getString("token");
				
				// Token and name are cleared in memory and in the RSTGAME preferences only when
				// the deleted account is the signed-in one. In every case the app is then
				// restarted at MainActivity.
				if(mConnector.userToken.equals(token)) {
					mConnector.userToken = null;
					mConnector.userName = null;

					SharedPreferences settings = RstGameServerConnector.mCONTEXT.getSharedPreferences("RSTGAME", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = settings.edit();					
					prefEditor.putString("token", null);
					prefEditor.putString("name", null);
					prefEditor.commit();	
					
				}
				
								
				Context mContext = getApplicationContext();
				Intent refresh = new Intent(mContext, MainActivity.class);
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				refresh.putExtra("EXIT", true);
				
				startActivity(refresh);
				finish();
				mConnector.close();
			} catch (JSONException e) {
				Log.d(TAG, "exception "+e);
			}

		}

	};
	
	JsonCommandListener onRemoveDeletion = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject json) {

			try {
				String token = json.getString("token");

				// When no account is signed in, the account whose deletion was cancelled becomes
				// the current one before the restart.
				if(mConnector.userToken==null) {
					mConnector.userToken = token;
				}

				Context mContext = getApplicationContext();
				Intent refresh = new Intent(mContext, MainActivity.class);
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				refresh.putExtra("EXIT", true);

				startActivity(refresh);
				finish();
				mConnector.close();
			} catch (JSONException e) {
				Log.d(TAG, "exception "+e);
			}

		}

	};

		/**
		 * Anything under 60 seconds gives a fixed text. Otherwise nt[0] above 0 picks the two-part
		 * format with nt[0] and nt[1]. Failing that, nt[1] above 0 picks the format with nt[1] and
		 * nt[2]. In all other cases only nt[2] is shown.
		 */
		private String delayToDisplay(int s){
        	if (s<60) return getString(R.string.less_min);

			int nt[]=splitToComponentTimes(s);
			if (nt[0]>0) return String.format(getResources().getString(R.string.prem_dh),nt[0], nt[1]);
			if (nt[1]>0) return String.format(getResources().getString(R.string.prem_hm),nt[1], nt[2]);
			return String.format(getResources().getString(R.string.prem_m),nt[2]);
		}
		
	private JSONObject getParam(){
		return param;
	}
	
	private JSONObject param=null;
	
	/**
	 * Reads exactly 17 characters, which is in range because the only caller passes names longer
	 * than 21.
	 */
	private  String cutName(String name){
		char c[]=name.toCharArray();
		String n="";
		
		for(int i=0;i<17;i++){
			n=n+c[i];
		}
		n=n+"...";
		
		return 	n;
	}
}
