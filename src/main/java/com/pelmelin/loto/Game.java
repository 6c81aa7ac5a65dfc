/*
 * Runs the lotto game screen: three cards of cells, a groove of drawn barrels, six player slots,
 * and pop-up panels for emotions and for another player's board and stats. onCreate binds views
 * and builds lookup maps of controls. A first-layout callback then sizes the cards and calls init,
 * which draws from mConnector's cached features, players and cards and registers one listener per
 * server command. Incoming commands refresh those views: a barrel starts a chain of animations
 * whose end callbacks move numbers along the barrelsTV slots, and it reschedules a slow-connection
 * timer. onPause unregisters the listeners and onResume re-runs init; the finished command
 * unregisters them, clears the board and opens the results screen.
 */
package com.pelmelin.loto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmelin.AutoResizeTextView;
import com.pelmelin.CardCell;
import com.pelmelin.CardCellSmall;
import com.pelmelin.JsonCommandListener;
import com.pelmelin.RstGameActivity;
import com.pelmelin.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mConnector, dialogs, getIdByString, imageLoader, showToast, cntOfCoins and the IDD_ dialog ids
 * come through RstGameActivity; the fields below are either views bound once in onCreate or game
 * state written by the server listeners and read later by animation callbacks.
 */
public class Game extends RstGameActivity {
	/**
	 * Latest array from the barrel command: index 0 is shown in the big barrel, and the end
	 * callbacks read this array again when they fire to hand index k to the next slot.
	 */
	JSONArray barrels;
	Button soundGame;
	/**
	 * Count from lines_ready; the confirm dialog shows it and sends it back in lines_confirm.
	 */
	int linesNumber;
	int height;
	int width;
	TableLayout avatarContainerGame;
	TableRow cardTableRow;
	TableRow cardTableRowSmall;
	TextView textViewGameNameInfo;
	TextView textViewPlayGamesCount;
	TextView textViewGamePlusCount;
	TextView textViewWinsGameCount;
	/**
	 * Toggle from the last activate_feature request, unchecked again by onErrorListener when the
	 * server answers no_coins.
	 */
	ToggleButton lastActivatedFeature;
	Animation animationCardsUp, animationCardsDw, animationShowBigBarrel, animationMoveBigBarrel, animationMoveToRight23, animationMoveToRight34, 
	animationMoveToRight45, animationMoveToRight56, animationFaceAlpha, animationFadeOut5, animationFadeOut6;
	Button buttonUserAvatar1, buttonUserAvatar2, buttonUserAvatar3, buttonUserAvatar4, buttonUserAvatar5, buttonUserAvatar6;
	Button buttonFaceHappy, buttonFaceSad, buttonFaceSurprise, buttonFaceSkeptical, buttonFaceTongue, buttonFaceEvil;
	Button buttonInfoClose, buttonInfoAddFriend, buttonInfoReport, btnSmileClose;
	ImageView imageViewTongue2, imageViewTongue3, imageViewTongue4, imageViewTongue5, imageViewTongue6;
	ImageView imageViewUser2Info, imageViewUser3Info, imageViewUser4Info, imageViewUser5Info, imageViewUser6Info;
	RelativeLayout rRSmile, rRInfo, game, barrelsGroove;
	
	/**
	 * Each name is both a ToggleButton's id name and, with a _cost suffix, its price label's id
	 * name; featureInit looks both up by these strings.
	 */
	String[] featuneNames = {"auto_confirm_once", "auto_confirm_multiple", "allow_confirm_missed", "highlight"};
	/**
	 * Feature name to a JSONObject holding its cost TextView under cost and its ToggleButton under
	 * button, filled by featureInit and read by updateFeatures.
	 */
	Map<String, JSONObject> featuresControl = new HashMap<String, JSONObject>();
	/**
	 * Keys user1 to user6, one per screen slot, each holding that slot's views under avatarN,
	 * nameN, premMarkerN and lineN1 to lineN3, filled by playersStatusInit.
	 */
	Map<String, JSONObject> playersStatusControl = new HashMap<String, JSONObject>();
	
	/**
	 * Missed-barrel number from the last barrel command that carried one; onBarrelListener
	 * compares each new value against it to set lastMissedBarrelIsChanged.
	 */
	int lastMissedBarrel = 0;
	boolean lastMissedBarrelIsChanged = false;
	/**
	 * Stays true until the missed barrel first changes, so slot 6 is not faded out before anything
	 * was shown in it.
	 */
	boolean isFirstMissedBarrel = true;
	final Handler uiHandler = new Handler();
	LinearLayout slowConnection; // timer & task for it
	/**
	 * Rescheduled on every barrel; it runs slowConnectionTask if no barrel arrives within twice
	 * the server's interval.
	 */
	Timer slowConnectionTimer;
	boolean isUpdatingPlayersStatus = false;
	/**
	 * True until updatePlayersStatus first completes; names, avatars, scores and premium markers
	 * are drawn only while it is true, the line images on every call.
	 */
	boolean isFirstUpdatingPlayersStatus = true;
	/**
	 * Seven barrel views: 0 is the big newly drawn barrel, 1 its moving copy, 2 to 5 the groove,
	 * and 6 the missed-barrel field.
	 */
	private TextView[] barrelsTV = {null, null, null, null, null, null, null};
	/**
	 * Cleared when the slot 4 to 5 move first starts; until then updateBarrels leaves slots 5 and
	 * 6 alone.
	 */
	boolean isFirstQuartet = true;
	private double aspectRatio = 1.04807692; // пропорция для всей матрицы
	private double cellRatio = 9.6176706; // отношение высоты матрицы к стороне клетки
	private double userInfoRatio = 0.70229008;
	/**
	 * These stay null until the layout callbacks fill them; cellSide and cellSideSmall are the
	 * sizes handed to the cells.
	 */
	private Integer heightSize = null;
	private Integer widthSize = null;
	private Integer measuredWidth = null;
	private Integer measuredHeight = null;
	private Integer cellSide = null;
	private Integer heightSizeSmall = null;
	private Integer widthSizeSmall = null;
	private Integer measuredWidthSmall = null;
	private Integer measuredHeightSmall = null;
	private Integer cellSideSmall = null;
	/**
	 * Players-cache entry for the slot whose board is open, reset to null on each avatar tap.
	 */
	private JSONObject playerObj = null;
	/**
	 * user object from the latest get_player reply.
	 */
	private JSONObject playerData = null;
	/**
	 * Container Y captured on first layout; commonCardContainerClose moves the board back here.
	 */
	private float cardsStartPosition = 0;
	/**
	 * get_player user objects keyed by id string. An id is stored only the first time, so later
	 * replies for the same player do not replace the stats drawn from this map.
	 */
	private Map<String, JSONObject> playersDataMap = new HashMap<String, JSONObject>();
	/**
	 * Id of the player whose info is open; playerListener draws only the reply for this id.
	 */
	private int infoPlayerId;
	private String infoPlayerName;
	private TableLayout cardContainer1, cardContainer2, cardContainer3;
	private LinearLayout lLSmallCards;
	private LinearLayout commonCardContainer;
	/**
	 * Set by onPause so that onResume re-runs init. It is false on the first resume, where the
	 * layout callback calls init instead.
	 */
	private Boolean paused = false;
	/**
	 * Top offset for the shrunken board, computed in commonCardContainerShow and setPosition.
	 */
	private float setYCommonCards;
	/**
	 * Maps a three-digit key, card then row then column (1..3, 1..3, 1..9), to its CardCell. For
	 * example 213 is card 2, row 1, column 3; the map holds 81 cells in all.
	 */
	JSONObject cells;
	/**
	 * Same keys for the small CardCellSmall board that shows another player's cards.
	 */
	JSONObject cellsSmall;
	/**
	 * These flags are static, so they are shared by all instances; onCreate clears them, since a
	 * new screen shows neither panel.
	 */
	private static boolean flagSmileRr = false;
	/**
	 * 0 when no other player's board is open, otherwise the playersStatusCache index (1 to 5) of
	 * the shown player.
	 */
	private static int flagIdGamer = 0; // флаг вызова panCard	
	/**
	 * showPrem becomes true when any player's dtp lies in the future, and amIPrem when that player
	 * is the user; init resets both only before the first players update.
	 */
	private Boolean showPrem, amIPrem;
	/**
	 * Reused for each player's parsed dtp during the first players update.
	 */
	private Date playerDtp;
	private TableRow premRowGame;
	private TextView percentOfPremGame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// The order matters here: controls and both cell maps are built in this method before the
		// layout callbacks resize the cells and call init, which needs them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		activityCodeName = "Game";
		flagSmileRr = false;
		flagIdGamer = 0;
		
		soundGame = (Button)findViewById(R.id.soundGame);
		commonCardContainer = (LinearLayout)findViewById(R.id.commonCardContainer);
		
		// Each animation gets its own object, even where several load the same resource, because
		// each carries its own end listener for one barrel slot.
		animationShowBigBarrel = AnimationUtils.loadAnimation(this, R.anim.show_big_berrel);
		animationShowBigBarrel.setAnimationListener(showBBAnimListenere);
		animationMoveBigBarrel = AnimationUtils.loadAnimation(this, R.anim.move_big_barrel);
		animationMoveBigBarrel.setAnimationListener(moveBBAnimListenere);
		animationMoveToRight23 = AnimationUtils.loadAnimation(this, R.anim.move_to_right);
		animationMoveToRight23.setAnimationListener(moveSBAnim23Listenere);
		animationMoveToRight34 = AnimationUtils.loadAnimation(this, R.anim.move_to_right);
		animationMoveToRight34.setAnimationListener(moveSBAnim34Listenere);
		animationMoveToRight45 = AnimationUtils.loadAnimation(this, R.anim.move_to_right);
		animationMoveToRight45.setAnimationListener(moveSBAnim45Listenere);
		animationMoveToRight56 = AnimationUtils.loadAnimation(this, R.anim.move_to_right_missed);
		animationMoveToRight56.setAnimationListener(moveSBAnim56Listenere);
		animationFadeOut5 = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		animationFadeOut5.setAnimationListener(moveFadeOut5Listenere);
		animationFadeOut6 = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		animationFadeOut6.setAnimationListener(moveFadeOut6Listenere);
		// face_alpha has no listener; drawEmotion restores full alpha before each run.
		animationFaceAlpha = AnimationUtils.loadAnimation(this, R.anim.face_alpha);
		
		rRInfo = (RelativeLayout)findViewById(R.id.rRInfo);
		game = (RelativeLayout)findViewById(R.id.Game);
		rRSmile = (RelativeLayout)findViewById(R.id.rRSmile);
		textViewGameNameInfo = (TextView)findViewById(R.id.textViewGameNameInfo);
		textViewPlayGamesCount = (TextView)findViewById(R.id.textViewPlayGamesCount);
		textViewGamePlusCount = (TextView)findViewById(R.id.textViewGamePlusCount);
		textViewWinsGameCount = (TextView)findViewById(R.id.textViewWinsGameCount);
		buttonUserAvatar1 = (Button)findViewById(R.id.buttonUserAvatar1);		
		buttonUserAvatar2 = (Button)findViewById(R.id.buttonUserAvatar2);
		buttonUserAvatar3 = (Button)findViewById(R.id.buttonUserAvatar3);
		buttonUserAvatar4 = (Button)findViewById(R.id.buttonUserAvatar4);
		buttonUserAvatar5 = (Button)findViewById(R.id.buttonUserAvatar5);
		buttonUserAvatar6 = (Button)findViewById(R.id.buttonUserAvatar6);
		buttonFaceHappy = (Button)findViewById(R.id.buttonFaceHappy);
		buttonFaceSad = (Button)findViewById(R.id.buttonFaceSad);
		buttonFaceSurprise = (Button)findViewById(R.id.buttonFaceSurprise);
		buttonFaceSkeptical = (Button)findViewById(R.id.buttonFaceSkeptical);
		buttonFaceTongue = (Button)findViewById(R.id.buttonFaceTongue);
		buttonFaceEvil = (Button)findViewById(R.id.buttonFaceEvil);
		// Slot 1 always holds the user, since updatePlayersStatus moves them to index 0, so its
		// avatar opens the emotion panel; slots 2 to 6 open that player's board.
		buttonUserAvatar1.setOnClickListener(btnShowSmile);
		buttonUserAvatar2.setOnClickListener(btnUserAvatarClickListener);
		buttonUserAvatar3.setOnClickListener(btnUserAvatarClickListener);
		buttonUserAvatar4.setOnClickListener(btnUserAvatarClickListener);
		buttonUserAvatar5.setOnClickListener(btnUserAvatarClickListener);
		buttonUserAvatar6.setOnClickListener(btnUserAvatarClickListener);
		buttonFaceHappy.setOnClickListener(btnSmileClickListener);
		buttonFaceSad.setOnClickListener(btnSmileClickListener);
		buttonFaceSurprise.setOnClickListener(btnSmileClickListener);
		buttonFaceSkeptical.setOnClickListener(btnSmileClickListener);
		buttonFaceTongue.setOnClickListener(btnSmileClickListener);
		buttonFaceEvil.setOnClickListener(btnSmileClickListener);
		// All three info-panel buttons share one listener that switches on the view id.
		buttonInfoClose = (Button)findViewById(R.id.buttonInfoClose);
		buttonInfoAddFriend = (Button)findViewById(R.id.buttonInfoAddFriend);
		buttonInfoReport = (Button)findViewById(R.id.buttonInfoReport);
		buttonInfoClose.setOnClickListener(btnInfoClickListener);
		buttonInfoAddFriend.setOnClickListener(btnInfoClickListener);
		buttonInfoReport.setOnClickListener(btnInfoClickListener);
		btnSmileClose = (Button)findViewById(R.id.buttonSmileClose);
		btnSmileClose.setOnClickListener(btnSmileCloseClickListener);
		
		imageViewTongue2 = (ImageView)findViewById(R.id.imageViewTongue2);
		imageViewTongue3 = (ImageView)findViewById(R.id.imageViewTongue3);
		imageViewTongue4 = (ImageView)findViewById(R.id.imageViewTongue4);
		imageViewTongue5 = (ImageView)findViewById(R.id.imageViewTongue5);
		imageViewTongue6 = (ImageView)findViewById(R.id.imageViewTongue6);
		imageViewUser2Info = (ImageView)findViewById(R.id.imageViewUser2Info);
		imageViewUser3Info = (ImageView)findViewById(R.id.imageViewUser3Info);
		imageViewUser4Info = (ImageView)findViewById(R.id.imageViewUser4Info);
		imageViewUser5Info = (ImageView)findViewById(R.id.imageViewUser5Info);
		imageViewUser6Info = (ImageView)findViewById(R.id.imageViewUser6Info);
		
		barrelsGroove = (RelativeLayout)findViewById(R.id.barrelsGroove);
		avatarContainerGame = (TableLayout)findViewById(R.id.avatarContainerGame);
		cardContainer1 = (TableLayout)findViewById(R.id.cardContainer1); 
		cardContainer2 = (TableLayout)findViewById(R.id.cardContainer2); 
		cardContainer3 = (TableLayout)findViewById(R.id.cardContainer3); 
		lLSmallCards = (LinearLayout)findViewById(R.id.lLSmallCards); 
		cntOfCoins = (TextView)findViewById(R.id.cntOfCoins);

		barrelsTV[0] =(TextView)findViewById(R.id.barrel0);
		barrelsTV[1] =(TextView)findViewById(R.id.barrel1);
		barrelsTV[2] =(TextView)findViewById(R.id.barrel2);
		barrelsTV[3] =(TextView)findViewById(R.id.barrel3);
		barrelsTV[4] =(TextView)findViewById(R.id.barrel4);
		barrelsTV[5] =(TextView)findViewById(R.id.barrel5);
		barrelsTV[6] =(TextView)findViewById(R.id.barrel6);
		slowConnection =(LinearLayout)findViewById(R.id.slowConnection);
		
		premRowGame = (TableRow) findViewById(R.id.premRowGame);
		percentOfPremGame = (TextView) findViewById(R.id.percentOfPremGame);
		
		// These build the feature and player lookup maps and the 81 large and 81 small cells; the
		// layout callbacks and init below rely on them already existing.
		featureInit();
		playersStatusInit();
		cardsInit();
		cardsInitSmall();
		
		/**
		 * 	инициализация размеров таблиц
		 */
		commonCardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout () {
				// Fits the board into the container at aspectRatio. With a 600 by 700 container,
				// 700 > 628.8, so width 600 and height 628; with 600 by 500, height 500 and width
				// 477.
				cardsStartPosition = commonCardContainer.getY();
				ViewGroup.LayoutParams layoutParams = commonCardContainer.getLayoutParams();
				widthSize = commonCardContainer.getWidth();
				heightSize = commonCardContainer.getHeight();
				if (heightSize > widthSize * aspectRatio) {
					measuredWidth = widthSize;
					measuredHeight = (int)(measuredWidth * aspectRatio);
				} else {
					measuredHeight = heightSize;
					measuredWidth = (int)(measuredHeight  / aspectRatio);
				}
				layoutParams.height = measuredHeight;
				layoutParams.width = measuredWidth;
				// The cell side is the board height over cellRatio; for example 628 / 9.6176706
				// gives 65 pixels per cell.
				cellSide = (int)(measuredHeight / cellRatio);
				changeCellSize(cellSide, cellSide);
				// Removing the listener makes sizing and init run once; a later layout pass would
				// otherwise re-run init and register everything again. init waits for this point
				// so that the board size and cardsStartPosition are known.
				commonCardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				init();
			}
		});
			
		// Same fit for the small board, without calling init.
		lLSmallCards.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
			@Override
			public void onGlobalLayout () {
				ViewGroup.LayoutParams layoutParams = lLSmallCards.getLayoutParams();
				widthSizeSmall = lLSmallCards.getWidth();
				heightSizeSmall = lLSmallCards.getHeight();
				if (heightSizeSmall > widthSizeSmall * aspectRatio) {
					measuredWidthSmall = widthSizeSmall;
					measuredHeightSmall = (int)(measuredWidthSmall * aspectRatio);
				} else {
					measuredHeightSmall = heightSizeSmall;
					measuredWidthSmall = (int)(measuredHeightSmall  / aspectRatio);
				}
				layoutParams.height = measuredHeightSmall;
				layoutParams.width = measuredWidthSmall;
				cellSideSmall = (int)(measuredHeightSmall / cellRatio);
				changeCellSizeSmall(cellSideSmall, cellSideSmall);
				lLSmallCards.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
		});
		
		
		// nullOnClickListener throws outside its own catch when playersStatusCache is null; this
		// catch absorbs that and leaves all avatar listeners set.
		try {
			nullOnClickListener();
		} catch (Exception ex) {
		}
		// Pivot at the left edge so the 0.8 scale in commonCardContainerShow keeps the board's
		// left side in place.
		commonCardContainer.setPivotX(0);
	}
	
	/**
	 * Disables avatar slots 2 to 6 whose players-cache index 1 to 5 is empty. getJSONObject throws
	 * at the first missing index, so that index and every later one stay null. With three players
	 * cached, indices 1 and 2 load, 3 throws, and avatars 4 to 6 lose their listener and info
	 * icon.
	 */
	private void nullOnClickListener () { // не даем нажать на свободных гемероев.
		JSONObject s1 = null;
		JSONObject s2 = null;
		JSONObject s3 = null;
		JSONObject s4 = null;
		JSONObject s5 = null;
		
		try {
			s1 = mConnector.playersStatusCache.getJSONObject(1);
			s2 = mConnector.playersStatusCache.getJSONObject(2);
			s3 = mConnector.playersStatusCache.getJSONObject(3);
			s4 = mConnector.playersStatusCache.getJSONObject(4);
			s5 = mConnector.playersStatusCache.getJSONObject(5);
		} catch (JSONException e) {
		}

		if (s1 == null) {
			buttonUserAvatar2.setOnClickListener(null);
			imageViewUser2Info.setVisibility(View.INVISIBLE);
		}
		if (s2 == null) {
			buttonUserAvatar3.setOnClickListener(null);
			imageViewUser3Info.setVisibility(View.INVISIBLE);
		}
		if (s3 == null) {
			buttonUserAvatar4.setOnClickListener(null);
			imageViewUser4Info.setVisibility(View.INVISIBLE);
		}
		if (s4 == null) {
			buttonUserAvatar5.setOnClickListener(null);
			imageViewUser5Info.setVisibility(View.INVISIBLE);
		}
		if (s5 == null) {
			buttonUserAvatar6.setOnClickListener(null);
			imageViewUser6Info.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 	инициализация перед игрой
	 */
	private void init() {
		// Without cards there is nothing to play, so the screen closes before any listener is
		// registered.
		if (mConnector.cardsCache == null) { 
			finish(); 
			return;
		}			
		
		// The premium flags are worked out on the first players update only, so an init after a
		// pause keeps them.
		if (isFirstUpdatingPlayersStatus) {
			showPrem = false;
			amIPrem = false;
			premRowGame.setVisibility(View.INVISIBLE);
		}
		
		// Players come before cards because updatePlayersStatus settles showPrem, which
		// updateCards writes into every cell.
		updateFeatures();
		updatePlayersStatus();
		updateCards();
	
		// Registering here and clearing in removeListeners keeps commands away from a paused
		// screen; player is registered only when a board is requested.
		mConnector.setGUICommandListener("features",		onFeaturesListener);
		mConnector.setGUICommandListener("players_status",	onPlayersStatusListener);
		mConnector.setGUICommandListener("barrel",			onBarrelListener);
		mConnector.setGUICommandListener("cards",			onCardsListener);
		mConnector.setGUICommandListener("lines_ready",		onLinesReadyListener);
		mConnector.setGUICommandListener("error",			onErrorListener);
		mConnector.setGUICommandListener("finished",		onFinishedListener);
		mConnector.setGUICommandListener("authorized",		onAuthorizedListener);	
		mConnector.setGUICommandListener("emotion",	  		 onEmotionListener);	
		
		soundGame.setBackgroundResource((mConnector.isSoundOn) ? R.drawable.sound_small_on : R.drawable.sound_small_off);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (paused) { init(); paused = false; }
	}
	
	@Override
	protected void onPause() {
		// This also unregisters player, which init does not register again, so an open board gets
		// no new data after a pause until another avatar tap.
		super.onPause();
		removeListeners();
		paused = true;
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
		// A pending slow-connection check would otherwise outlive the screen.
		if (slowConnectionTimer != null) {
			slowConnectionTimer.cancel();
		}
	}
	
	/**
	 * Clears every command this screen handles, including player; called on pause and when the
	 * game finishes.
	 */
	public void removeListeners() {
		mConnector.setGUICommandListener("features",			null);
		mConnector.setGUICommandListener("players_status",		null);
		mConnector.setGUICommandListener("barrel",				null);
		mConnector.setGUICommandListener("cards",				null);
		mConnector.setGUICommandListener("lines_ready",			null);
		mConnector.setGUICommandListener("error",				null);
		mConnector.setGUICommandListener("finished",			null);
		mConnector.setGUICommandListener("authorized",			null);
		mConnector.setGUICommandListener("player", 				null);
		mConnector.setGUICommandListener("emotion",				null);	
	}

    /**
     * 	подтверждение нажатия на кнопку с функциональными услугами вверху страницы
     */
	public void activateFeature(View v) {
		// Tapping a toggle that is on switches it off, so it is turned back on and nothing is
		// sent: features can only be switched on here. The tag carries the feature name, and the
		// toggle stays on until a features command or a no_coins error resets it.
		ToggleButton button = (ToggleButton) v;
		boolean isChecked = button.isChecked();
		if (!isChecked) {
			button.setChecked(true);
			return;
		}
		
		mConnector.soundManager.play("btn");
		lastActivatedFeature = button;
		String name = button.getTag().toString();
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mConnector.sendCommand("activate_feature", json);
	}
	
	/**
	 * 	использование клавиши 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks whether to leave instead of closing the screen; the leave dialog then sends
		// leave and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(IDD_LEAVE);
		}
		return false;
	}
	
	/**
	 * 	обновление функциональных услуг
	 */
	protected void updateFeatures() {
		// Each cached feature updates its price label and toggle by name, and names without
		// controls are skipped. allow_confirm_missed also sets shaking on every large cell.
		if (mConnector.featuresCache != null) {
			for (int i = 0; i < mConnector.featuresCache.length(); i++) {
				JSONObject currentFeature = (JSONObject) mConnector.featuresCache.opt(i);
				if (featuresControl.containsKey(currentFeature.optString("name"))) {
					JSONObject featureControl = featuresControl.get(currentFeature.optString("name"));
					((TextView) featureControl.opt("cost")).setText(currentFeature.optString("price"));
					((ToggleButton) featureControl.opt("button")).setChecked(currentFeature.optBoolean("state"));
					if (currentFeature.optString("name").equals("allow_confirm_missed")) {
						setCrossShake(currentFeature.optBoolean("state"));
					}
				}
			}
		}
	}
	
	/**
	 * 	обновление игровых участников
	 */
	protected void updatePlayersStatus() {
		// Two passes over the shared playersStatusCache: the first swaps the user's entry with
		// index 0, and the second draws entry i-1 into slot i.
		if (mConnector.playersStatusCache == null) {
			return;
		}
		
		JSONObject currentPlayerStatus;
		// Example: the cache [A, B, me] becomes [me, B, A]. The swap changes the cache itself, so
		// every later index lookup (avatars, emotions, info boards) follows this order.
		JSONObject firstPlayerStatus = (JSONObject) mConnector.playersStatusCache.opt(0);
		for (int i = 1; i <= mConnector.playersStatusCache.length(); i++) {
			currentPlayerStatus = (JSONObject) mConnector.playersStatusCache.opt(i - 1);
			// A null entry ends the whole update early, which skips the premium row and leaves
			// isFirstUpdatingPlayersStatus set.
			if (currentPlayerStatus == null) {
				return;
			}
			if (currentPlayerStatus.optInt("id") == mConnector.userID) {
				// I'm always in the first place
				if (i != 1) {
					try {
						mConnector.playersStatusCache.put(i - 1, firstPlayerStatus);
						mConnector.playersStatusCache.put(0, currentPlayerStatus);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
				}
				break;
			}
		} 
		
		for (int i = 1; i <= mConnector.playersStatusCache.length(); i++) {
			currentPlayerStatus = (JSONObject) mConnector.playersStatusCache.opt(i - 1);
			if (currentPlayerStatus == null) {
				return;
			}
			JSONObject playerControl = playersStatusControl.get("user" + i);
			if (isFirstUpdatingPlayersStatus) {
				AutoResizeTextView playerName = ((AutoResizeTextView) playerControl.opt("name" + i));
				ImageView playerAvatar = ((ImageView) playerControl.opt("avatar" + i));
				ImageView premMarker = ((ImageView) playerControl.opt("premMarker" + i));
				playerName.setText(currentPlayerStatus.optString("name"));
				// The server may send the text null as the avatar, in which case the layout's
				// image stays.
				if (!currentPlayerStatus.optString("avatar").equals("null")) {
					imageLoader.displayImage(currentPlayerStatus.optString("avatar"), playerAvatar);
				}
				// The score is shown only on this first pass; any failure finding or filling its
				// view is ignored.
				try {
					int playerScore = currentPlayerStatus.optInt("score");
					TextView playerScoreView = (TextView) findViewById(getIdByString("textViewUserScore" + i));
					playerScoreView.setText(String.valueOf(playerScore));
				} catch (Exception ex) {
					// nothing to do
				}
				
				Date now = new Date();
				if (currentPlayerStatus.has("dtp")) {
					// dtp is read as a GMT timestamp with milliseconds and a literal Z suffix; a
					// time after now marks the player as premium.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					// a date that fails to parse leaves none, not the previous player's
					playerDtp = null;
					try {
						playerDtp = dateFormat.parse(currentPlayerStatus.optString("dtp", null));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if (playerDtp != null && playerDtp.compareTo(now) > 0) { // means dtp is after now
						showPrem = true;
						if (currentPlayerStatus.optLong("id") == mConnector.userID) {
							amIPrem = true;
						}
						premMarker.setVisibility(View.VISIBLE);
					}
				}
			}

			JSONArray lines = currentPlayerStatus.optJSONArray("lines"); // lines state: 0 - hidden, 1..4 - shown with its own image
			// Nonzero states show the line and pick one of four images, while 0 leaves the view as
			// it is; each slot has line views for j from 1 to 3.
			for (int j = 1; j <= lines.length(); j++) {
				int lineState = (Integer) lines.opt(j - 1);
				ImageView playerLine = ((ImageView) playerControl.opt("line" + i + j));

				if (lineState != 0) {
					playerLine.setVisibility(View.VISIBLE);
				}
				if (lineState == 1) {
					playerLine.setImageResource(R.drawable.line_white);
				} else if (lineState == 2) {
					playerLine.setImageResource(R.drawable.line_green);
				} else if (lineState == 3) {
					playerLine.setImageResource(R.drawable.line_03_green);
				} else if (lineState == 4) {
					playerLine.setImageResource(R.drawable.line_03_white);
				}
			}
		}
		// The premium row appears when anyone has premium: +100% if it is the user, +50%
		// otherwise.
		if (isFirstUpdatingPlayersStatus) {
			if (showPrem) {
				premRowGame.setVisibility(View.VISIBLE);
				if (amIPrem == true) {
					percentOfPremGame.setText("+100%");
				} else {
					percentOfPremGame.setText("+50%");
				}
			} else {
				premRowGame.setVisibility(View.INVISIBLE);
			}
		}
		isFirstUpdatingPlayersStatus = false;
	}
	
	/**
	 * 	тип анимации для новых бочек
	 */
	protected void updateBarrels() {

        // Starts one animation per filled position of barrels, and the end callbacks move each
        // number one slot on, so slot k ends up showing barrels[k-1]. Example: [42, 17, 5, 88, 3]
        // shows 42 in the big barrel, then slots 1 to 5 read 42, 17, 5, 88, 3.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
        	@Override
			public void run() {
        		mConnector.soundManager.play("barrel");
				}
		}, 700);	// звук бочки с задержкой
		
		// Only the big barrel gets its text now; the other slots get theirs in the end callbacks.
		if (barrels.opt(0) != null) {
			barrelsTV[0].setText(barrels.opt(0).toString());
			barrelsTV[0].startAnimation(animationShowBigBarrel);
		}
		if (barrels.opt(1) != null) {
			barrelsTV[1].startAnimation(animationMoveBigBarrel);
		}
		if (barrels.opt(2) != null) {
			barrelsTV[2].startAnimation(animationMoveToRight23);
		}
		if (barrels.opt(3) != null) {
			barrelsTV[3].startAnimation(animationMoveToRight34);
		}
		if (barrels.opt(4) != null) {
			barrelsTV[4].startAnimation(animationMoveToRight45);
		}
		// isFirstQuartet clears when the slot 4 move starts, after this check has run, so the
		// update that first fills index 4 still skips this branch. Later updates either push slot
		// 5 into the missed field or fade it out.
		if (!isFirstQuartet) {
			if (lastMissedBarrelIsChanged) {
				// last missed barrel was changed
				if (!isFirstMissedBarrel) {
					barrelsTV[6].startAnimation(animationFadeOut6);				// последнюю клетку затемняем, если это не первый проход (не первая смена)
				}	
				isFirstMissedBarrel = false;
				barrelsTV[5].startAnimation(animationMoveToRight56);		// в ячейке 5 оставляем бочку т.к. в 5 произошла смена
			} else {
				barrelsTV[5].startAnimation(animationFadeOut5);   // затемняем последнюю ячейку
			}
		} 
	}

	
	/**
	 * вызов ресурсов в зависимости от разрешения устройства
	 */
	public int getDPI(int id) {
		// Pixel size of a dimension resource at the current screen density.
		return getResources().getDimensionPixelSize(id);
	}
	
	/**
	 * установка размера клеток карт
	 */
	protected void changeCellSize(int x, int y) {
		// Applies one size to all 81 large cells, using the same keys as cells.
		for (int r = 1; r <= 3; r++) {
			for (int j = 1; j <= 3; j++) {
				for (int k = 1; k <= 9; k++) {
					((CardCell) cells.opt(String.valueOf(r) + String.valueOf(j) + String.valueOf(k))).setSize(x, y);
				}
			}
		}
	}
	
	protected void changeCellSizeSmall(int x, int y) {
		// Same for the 81 small cells.
		for (int r = 1; r <= 3; r++) {
			for (int j = 1; j <= 3; j++) {
				for (int k = 1; k <= 9; k++) {
					((CardCellSmall) cellsSmall.opt(String.valueOf(r) + String.valueOf(j) + String.valueOf(k))).setSize(x, y);
				}
			}
		}
	}
	
	/**
	 * 	обновление карт
	 */
	protected void updateCards() {
		// cardsCache data holds three card groups, each with an id and three rows of nine cell
		// arrays.
		if (mConnector.cardsCache != null) {	
			JSONArray data = mConnector.cardsCache.optJSONArray("data");
			for (int i = 1; i <= 3; i++) {
				JSONObject currentGroup = (JSONObject) data.opt(i - 1);
				JSONArray groupCards = currentGroup.optJSONArray("data");
				int cardID = currentGroup.optInt("id");
				for (int r = 1; r <= 3; r++) {
					JSONArray rowsCards = (JSONArray) groupCards.opt(r - 1);
					for (int j = 1; j <= 9; j++) {
						JSONArray card = (JSONArray) rowsCards.opt(j - 1);
						// Index 2 of each cell array is overwritten with showPrem before CardCell
						// draws it; this changes the cached array itself.
						try {
							card.put(2, showPrem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						((CardCell) cells.opt(String.valueOf(i) + String.valueOf(r) + String.valueOf(j))).updateCell(card, cardID);
					}
				}
			}
		}
	}
	
	protected void updateCardsSmall(JSONArray cardsForUser) {
		// Same walk over a get_player cards array into the small board, without the premium flag.
		for (int i = 1; i <= 3; i++) {
			JSONObject currentGroup = (JSONObject) cardsForUser.opt(i - 1);
			JSONArray groupCards = currentGroup.optJSONArray("data");
			int userCardID = currentGroup.optInt("id");
			for (int r = 1; r <= 3; r++) {
				JSONArray rowsCards = (JSONArray) groupCards.opt(r - 1);
				for (int j = 1; j <= 9; j++) {
					JSONArray card = (JSONArray) rowsCards.opt(j - 1);
					((CardCellSmall) cellsSmall.opt(String.valueOf(i) + String.valueOf(r) + String.valueOf(j))).updateCell(card, userCardID);
				}
			}
		}
	}
	
	/**
	 * 	привязка элементов управления функциональными услугами
	 */	
	protected void featureInit() {
		// Ids are found by name through getIdByString, so each entry of featuneNames must match a
		// view id in the layout.
		if (featuneNames != null) {
			for (int i = 0; i < featuneNames.length; i++) {
				JSONObject featureControl = new JSONObject();
				try {
					featureControl.put("cost", (TextView) findViewById(getIdByString(featuneNames[i] + "_cost")));
					featureControl.put("button", (ToggleButton) findViewById(getIdByString(featuneNames[i])));
					featuresControl.put(featuneNames[i], featureControl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void cardsInit() {
		// Creates nine CardCell views in each TableRow cardTableRow<card><row> and stores each
		// under its key; cardTableRow serves only as a loop variable here.
		cells = new JSONObject();
		for (int i = 1; i <= 3; i++) {
			for (int j = 1; j <= 3; j++) {
         		cardTableRow = (TableRow) findViewById(getIdByString("cardTableRow" + i + j));
				for (int k = 1; k <= 9; k++) {
					CardCell currentCell = new CardCell(getApplicationContext());
					cardTableRow.addView(currentCell);
					try {
						cells.put(String.valueOf(i) + String.valueOf(j) + String.valueOf(k), currentCell);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void cardsInitSmall() {
		// Same for the small board's rows cardTableRowSmall<card><row>.
		cellsSmall = new JSONObject();
		for (int i = 1; i <= 3; i++) {
			for (int j = 1; j <= 3; j++) {
         		cardTableRowSmall = (TableRow) findViewById(getIdByString("cardTableRowSmall" + i + j));
				for (int k = 1; k <= 9; k++) {
					CardCellSmall currentCell = new CardCellSmall(getApplicationContext());
					cardTableRowSmall.addView(currentCell);
					try {
						cellsSmall.put(String.valueOf(i) + String.valueOf(j) + String.valueOf(k), currentCell);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	/**
	 * привязка элементов отображения участников игры
	 */
	protected void playersStatusInit() {
		// Views are looked up by name for each slot, e.g. userAvatar3, userName3, gameFlat31 to
		// gameFlat33 and userPremAvatar3 for slot 3.
		for (int i = 1; i <= 6; i++) {
			JSONObject playerControl = new JSONObject();
			try {
				playerControl.put("avatar" + i, (ImageView) findViewById(getIdByString("userAvatar" + i)));
				playerControl.put("name" + i, (AutoResizeTextView) findViewById(getIdByString("userName" + i)));
				for (int j = 1; j <= 3; j++) {
					playerControl.put("line" + i + j, (ImageView) findViewById(getIdByString("gameFlat" + i + j)));
				}
				playerControl.put("premMarker" + i, (ImageView) findViewById(getIdByString("userPremAvatar" + i))); // вывод иконки prem
			} catch (JSONException e) {
				e.printStackTrace();
			}
			playersStatusControl.put("user" + i, playerControl);
		}
	}
	
	/**
	 * Дрожание клеток, если функция включена
	 * @param shake true: дрожат, false: не дрожат
	 */
	protected void setCrossShake(Boolean shake) {
		// Shaking applies to the 81 large cells only.
		for (int r = 1; r <= 3; r++) {
			for (int j = 1; j <= 3; j++) {
				for (int k = 1; k <= 9; k++) {
					((CardCell) cells.opt(String.valueOf(r) + String.valueOf(j) + String.valueOf(k))).setCrossShake(shake);
				}
			}
		}
	}
	/**
	 * 	создание диалогового интерфейса
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are built once and kept in dialogs; onPrepareDialog refreshes the text that
		// changes on each show.
		if (dialogs.containsKey(id)) { 
			return dialogs.get(id);
		}
		// Ids handled by the base class are returned from there first.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null) 
			return dialog; 	
		switch (id) {
			case IDD_CONFIRM_ROOM: {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog is not cancelable, so the line count has to be confirmed; the click
				// sends linesNumber as it stands at click time.
				builder.setMessage(String.format(getResources().getString(R.string.сonfirm_room), linesNumber));
				builder.setPositiveButton(R.string.сonfirm_room_yes, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONObject json = new JSONObject();
						try {
							json.put("value", linesNumber);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mConnector.sendCommand("lines_confirm", json);
						dialog.cancel();
					}
				});
				builder.setCancelable(false);
				AlertDialog confirmDialog = builder.create();
				dialogs.put(IDD_CONFIRM_ROOM, confirmDialog);
				return confirmDialog;
			}
			case IDD_LEAVE: {
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 builder.setMessage(getResources().getString(R.string.leave));
				 builder.setPositiveButton(R.string.question_yes, new DialogInterface.OnClickListener () {
					 public void onClick(DialogInterface dialog, int id) {
						// The board is restored to full size before leave is sent and the screen
						// finishes.
						commonCardContainerClose();
						mConnector.sendCommand("leave", null);
						finish();
						dialog.cancel();
						}
					});
				builder.setNegativeButton(R.string.question_no, new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						}
					});
				AlertDialog leaveDialog = builder.create();
				dialogs.put(IDD_LEAVE, leaveDialog);
				return leaveDialog;
			}
			default: {
				return null;
			}
		}
	
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// The cached confirm dialog still holds the count it was built with, so its message is
		// reformatted with the current linesNumber.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case IDD_CONFIRM_ROOM: {
			AlertDialog confirmDialog = (AlertDialog) dialog;
			confirmDialog.setMessage(String.format(getResources().getString(R.string.сonfirm_room), linesNumber));
			break;
			}
		}
	}
		
	/**
	 * 	переключение звука
	 */
	public void onSoundGame(View v) {
		// Flips both the stored sound flag and the sound manager; the click sound plays only when
		// sound has just been turned on.
		boolean isSoundOnGame = !mConnector.isSoundOn;
		try {
			mConnector.setParam("isSoundOn", isSoundOnGame);
			mConnector.soundManager.setSoundState(isSoundOnGame);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		v.setBackgroundResource((isSoundOnGame) ? R.drawable.sound_small_on : R.drawable.sound_small_off);
		if (isSoundOnGame) {
			mConnector.soundManager.play("btn");
		}		
	}
	
	/**
	 * Runs on the Timer's own thread, so the visibility change is posted to uiHandler to run on
	 * the main thread.
	 */
	protected class slowConnectionTask extends TimerTask { // таймаут на подключение
		
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
      				slowConnection.setVisibility(View.VISIBLE);
                }
            });
        }
    } 
	

	/**
	 *	обработчик слушателя информации о состояние игрового процесса
	 */	
	JsonCommandListener onAuthorizedListener = new JsonCommandListener () {
		// After re-authorization, hides the processing dialog and joins the first game the server
		// lists, if there is one.
		public void onCommand (String command, JSONObject data) {
			hideDialog(IDD_PROCESSING);
			JSONArray games = data.optJSONArray("games");
			if (games.opt(0) != null) {
				int gameID = ((JSONObject) games.opt(0)).optInt("id");
				JSONObject jsonGameId = new JSONObject();
				try {
					jsonGameId.put("id", gameID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mConnector.sendCommand("join_game", jsonGameId);
			}
		}
	};
	
	JsonCommandListener onFeaturesListener = new JsonCommandListener () {
		public void onCommand (String command, JSONObject data) {
			// The new list goes into the shared cache first, so a later init draws it too.
			mConnector.featuresCache = data.optJSONArray("data");
			updateFeatures();
		}
	};
	
	JsonCommandListener onPlayersStatusListener = new JsonCommandListener () {
		public void onCommand (String command, JSONObject data) {

			// to prevent more than one run at a time
			if (isUpdatingPlayersStatus) { return;}
			isUpdatingPlayersStatus = true;

			updatePlayersStatus();
		
			isUpdatingPlayersStatus = false;

		}
	};
	
	/**
	 * таймаут на бочки
	 */
	JsonCommandListener onBarrelListener = new JsonCommandListener () {
		// When lastMissedBarrel is present, the changed flag is true only if the value differs
		// from the stored one: 0 then 17 gives true, 17 again gives false. Without the key, the
		// previous flag carries over.
		public void onCommand (String command, JSONObject data) {
			barrels = data.optJSONArray("data");
			if (data.has("lastMissedBarrel")) {
				if (data.optInt("lastMissedBarrel") != lastMissedBarrel) {
					lastMissedBarrelIsChanged = true;
				} else {
					lastMissedBarrelIsChanged = false;
				}
				lastMissedBarrel = data.optInt("lastMissedBarrel");
			}
			// Any barrel hides the slow-connection warning.
			slowConnection.setVisibility(View.INVISIBLE);
			updateBarrels();
			// A cancelled Timer cannot schedule again, so a new one is made. With an interval of
			// 5000, the warning shows after 10000 ms without a barrel; a missing interval gives 0,
			// so the task fires at once.
			if (slowConnectionTimer != null) {
				slowConnectionTimer.cancel();
			}
			slowConnectionTimer = null;
			slowConnectionTimer = new Timer(); 
			slowConnectionTimer.schedule(new slowConnectionTask(), data.optInt("interval") * 2);
		}
	};

	/**
	 *	слушатель состояния ошибки
	 */	
	JsonCommandListener onErrorListener = new JsonCommandListener () {
		public void onCommand (String command, JSONObject data) {
			@SuppressWarnings("unused")
			String action = new String();
			// Only no_coins is handled: it shows a toast and unchecks the toggle from the last
			// activateFeature.
			if (data.optString("code").equals("no_coins")) {
				showToast(R.string.error_no_coins_in_game);
				lastActivatedFeature.setChecked(false);
			}
		}
	};

	/*
	 * 	слушатель новых карт
	 */
	JsonCommandListener onCardsListener = new JsonCommandListener () {
		public void onCommand (String command, JSONObject data) {
			// The payload is ignored; updateCards redraws from mConnector.cardsCache.
			updateCards();
		}
	};		

	/**
	 * слушатель готовности линий
	 */
	JsonCommandListener onLinesReadyListener = new JsonCommandListener () {
		public void onCommand (String command, JSONObject data) {
			// linesNumber is set before showDialog because onPrepareDialog reads it for the
			// message.
			linesNumber = data.optInt("value");
			mConnector.soundManager.play("flat");
			showDialog(IDD_CONFIRM_ROOM);
		}
	};
	
	/**
	 * 	завершение игры: очистка поля и переход на экран результатов
	 */
	JsonCommandListener onFinishedListener = new JsonCommandListener () {
		public void onCommand (String command, JSONObject data) {
			// Listeners are cleared first so no command redraws views that are being torn down;
			// then the cells leave their rows and the groove and avatar table are emptied before
			// the results screen opens.
			removeListeners();
			for (int i = 1; i <= 3; i++) {
				for (int j = 1; j <= 3; j++) {
					cardTableRow = (TableRow) findViewById(getIdByString("cardTableRow" + i + j));
					cardTableRow.removeAllViews();
				}
			}
			cardContainer1.setVisibility(View.GONE);
			cardContainer2.setVisibility(View.GONE);
			cardContainer3.setVisibility(View.GONE);
			barrelsGroove.removeAllViews();
			avatarContainerGame.removeAllViews();
			System.gc();
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Finished.class);		
			startActivity(intent);
			finish();
		}
	};	
	
	/**
	 * 	нажатие на аватар игрока во время игры, показ карт и информации об игроке
	 */
	View.OnClickListener btnUserAvatarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Slots 2 to 6 map to cache indices 1 to 5; the tongue markers are cleared first so
			// checkGamerStatus shows only the new one.
			mConnector.soundManager.play("btn");
			tongueInVisible();
			playerObj = null;
			playerData = null;
			int idGamer = 0; // идентификатор гемера по id кнопки
			switch (v.getId()) {
				case R.id.buttonUserAvatar2:
					idGamer = 1;
					break;
				case R.id.buttonUserAvatar3:
					idGamer = 2;
					break;
				case R.id.buttonUserAvatar4:
					idGamer = 3;
					break;
				case R.id.buttonUserAvatar5:
					idGamer = 4;
					break;
				case R.id.buttonUserAvatar6:
					idGamer = 5;
					break;
			}
			// Tapping the shown player's avatar again closes the board, and tapping another avatar
			// switches to that player.
			if (flagIdGamer == 0) {
				checkGamerStatus(idGamer);
				flagIdGamer = idGamer;
			} else if (flagIdGamer == idGamer) {
				commonCardContainerClose();
				flagIdGamer = 0;
			} else {
				checkGamerStatus(idGamer);
				flagIdGamer = idGamer;
			}
		}
	};
	
	/**
	 * 	передача информации о состояние игрока.
	 */ 
	JsonCommandListener playerListener = new JsonCommandListener() {
		public void onCommand(String s, JSONObject json) {
			// Reply to get_player; if parsing fails, userId stays 0. The user object is cached
			// even for a player no longer shown, but only the open player's cards and stats are
			// drawn: tap B then C, and B's late reply is stored without being drawn.
			JSONArray cardsJArray = null;
			long userId = 0;
			try {
				playerData = json.getJSONObject("user");
				cardsJArray = json.getJSONArray("cards");
				userId = playerData.getLong("id");
			} catch (JSONException e) {
				
			}
			if (playersDataMap.get(String.valueOf(userId)) == null) { 
				playersDataMap.put(String.valueOf(userId), playerData); 			
			}
			if (userId == infoPlayerId) {
				updateCardsSmall(cardsJArray);
				drawPlayerData();
			}
		}
	};
	/**
	 * нажатие на кнопку закрыть или дружить. Информация об игроке на странице инфо
	 */
	View.OnClickListener btnInfoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mConnector.soundManager.play("btn");
			// Every button gets the same id payload, used by friend_request and complaint.
			JSONObject json = new JSONObject();
			try {
				json.put("id", infoPlayerId);
			} catch (JSONException e) {	}
			switch (v.getId()) {
				case R.id.buttonInfoClose:
					// Close also resets flagIdGamer, so the next avatar tap opens a board again.
					flagIdGamer = 0;
					commonCardContainerClose();
					tongueInVisible();
					break;
				case R.id.buttonInfoAddFriend:
					mConnector.sendCommand("friend_request", json);
					showAddFriendDialog();
					break;
				case R.id.buttonInfoReport:
					showErrorDialog(json, infoPlayerName);
					break;
			}
		}
	};
	
	/**
	 * нажатие на кнопку закрыть на смайлах
	 */
	View.OnClickListener btnSmileCloseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Closes the emotion panel and clears the flag so the next tap on avatar 1 opens it.
			mConnector.soundManager.play("btn");
			rRSmile.setVisibility(View.INVISIBLE);
			flagSmileRr = false;
		}
	};
	/**
	 * нажатие на значок смайла
	 */
	View.OnClickListener btnShowSmile = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles the emotion panel, tracking its state in the static flagSmileRr.
			mConnector.soundManager.play("btn");
			if (flagSmileRr) {
				rRSmile.setVisibility(View.INVISIBLE);
				flagSmileRr = false;
			} else {
				rRSmile.setVisibility(View.VISIBLE);
				flagSmileRr = true;
			}
		}
	};
	/**
	 * обработчик нажатия на смайлы в игровом процессе
	 */
	View.OnClickListener btnSmileClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mConnector.soundManager.play("btn");
			// Each face button maps to one emotion_id; the panel closes after sending.
			JSONObject jsonSmile = new JSONObject();
			switch (v.getId()) {
				case (R.id.buttonFaceHappy):
					try {
						jsonSmile.put("emotion_id", "smile");	
					} catch (JSONException e) {}				
					break;
				case (R.id.buttonFaceSad):
					try {
						jsonSmile.put("emotion_id", "sad");	
					} catch (JSONException e) {}
					break;
				case (R.id.buttonFaceSurprise):
					try {
						jsonSmile.put("emotion_id", "surprise");	
					} catch (JSONException e) {}
					break;
				case (R.id.buttonFaceSkeptical):
					try {
						jsonSmile.put("emotion_id", "skeptical");	
					} catch (JSONException e) {}
					break;
				case (R.id.buttonFaceTongue):
					try {
						jsonSmile.put("emotion_id", "tongue");	
					} catch (JSONException e) {}
					break;
				case (R.id.buttonFaceEvil):
					try {
						jsonSmile.put("emotion_id", "evil");	
					} catch (JSONException e) {}
					break;
			}
			mConnector.sendCommand("emotion_send", jsonSmile);
			rRSmile.setVisibility(View.INVISIBLE);
			flagSmileRr = false;
		}
	};
	/**
	 * слушатель смайлов от игроков
	 */
	JsonCommandListener onEmotionListener = new JsonCommandListener() {
		public void onCommand(String s, JSONObject json) {
			// Finds the sender's cache index; since the user sits at 0, index i is screen slot
			// i+1. No match draws nothing, and a missing user_id leaves 0.
			String emotionId = null;
			int user_id = 0;
			try {
				user_id = json.getInt("user_id");
				emotionId = json.optString("emotion_id");
			} catch (JSONException e) {}
			for (int i = 0; i < mConnector.playersStatusCache.length(); i ++) {
				JSONObject playerStatus = null;
				try {
					playerStatus = (JSONObject) mConnector.playersStatusCache.get(i);
				} catch (Exception e) {}
				if (playerStatus.optInt("id") == user_id) {
					drawEmotion(i + 1, emotionId);
					break;
				}
			}
		}
	};
	
	/**
	 * Событие при показе доски.
	 */
	private void commonCardContainerShow() {
		// Shrinks the board to 80% and lifts it. With game height 1200 and board 630: 1200 - 504 =
		// 696, and 630 / 9 in integer math times 1.5 is 105, so Y is 591.
		rRInfo.setVisibility(View.VISIBLE);
		setYCommonCards = game.getHeight() - commonCardContainer.getHeight() * 0.8f;
		commonCardContainer.setScaleX(0.8f);
		commonCardContainer.setScaleY(0.8f);
		commonCardContainer.setY(setYCommonCards - commonCardContainer.getHeight() / 9 * 1.5f);
	}
	
	/**
	 * Событие при закрытии доски.
	 */
	private void commonCardContainerClose() {
		// Undoes commonCardContainerShow: full scale and the Y captured on first layout.
		rRInfo.setVisibility(View.INVISIBLE);
		commonCardContainer.setScaleX(1f);
		commonCardContainer.setScaleY(1f);
		commonCardContainer.setY(cardsStartPosition);
	}
	
	/**
	 * Показ информации о выбранном игроке.
	 * */
	private void checkGamerStatus(int idGamer) {
		// The small board and stats are cleared before anything loads, so the previous player's
		// data never shows under the new name.
		cleanCardsSmall();
		clearPlayerData();
		try {
			playerObj = mConnector.playersStatusCache.getJSONObject(idGamer);
		} catch (JSONException e) {
		}
		// Only a cached player gets a name, a get_player request and the board; stats already in
		// playersDataMap are drawn at once, before the reply.
		if (playerObj != null) {
			fillNameInfoPlayer();
			getPlayerStatusCashId(playerObj);
			commonCardContainerShow();
			if (playersDataMap.get(String.valueOf(infoPlayerId)) != null) {
				drawPlayerData();
			}
		}
		// The tongue marker shows for the tapped slot even when the cache entry is missing.
		switch (idGamer) {
		case 1:
			imageViewTongue2.setVisibility(View.VISIBLE);
			break;
		case 2:
			imageViewTongue3.setVisibility(View.VISIBLE);
			break;
		case 3:
			imageViewTongue4.setVisibility(View.VISIBLE);
			break;
		case 4:
			imageViewTongue5.setVisibility(View.VISIBLE);
			break;
		case 5:
			imageViewTongue6.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void getPlayerStatusCashId(JSONObject player) {
		// Registers player before sending get_player so the reply has a handler, and sets
		// infoPlayerId for playerListener's check.
		mConnector.setGUICommandListener("player", playerListener);
		infoPlayerId = player.optInt("id");
		JSONObject json = new JSONObject();
		try {
			json.put("id", infoPlayerId);
		} catch (JSONException e) {
		}
		mConnector.sendCommand("get_player", json);
	}
	
	private void fillNameInfoPlayer() {
		// Names over 16 characters use the smaller text size, and names over 18 are also cut: a
		// 20-character name becomes its first 18 characters plus three dots, 21 in all.
		infoPlayerName = playerObj.optString("name");
		if (infoPlayerName.length() > 16) {
			textViewGameNameInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_name_small));
			if (infoPlayerName.length() > 18) {
				infoPlayerName = cutName(infoPlayerName, 18);
			}
		} else {
			textViewGameNameInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_name));
		}
		textViewGameNameInfo.setText(infoPlayerName);
	}
	
	private void showErrorDialog(final JSONObject json, String name) {
		// Report confirmation; yes sends complaint with the player's id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getResources().getString(R.string.complaint_message_dialog), name))
		.setCancelable(false)
		.setNegativeButton(R.string.chat_dialog_no, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
	    	}
		})
		.setPositiveButton(R.string.chat_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mConnector.sendCommand("complaint", json);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showAddFriendDialog() {
		// Notice shown after the friend request was sent; the button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.game_add_friend_doalog)
		.setCancelable(false)
		.setPositiveButton(R.string.present_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
	    	}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private String cutName(String name, int length) {
		// Needs name to have at least length characters; the only caller passes 18, and only for
		// names longer than 18.
		char[] charArray = name.toCharArray();
		String nameCut = "";
		
		for (int i = 0; i < length; i++) {
			nameCut += charArray[i];
		}
		nameCut += "...";
		
		return nameCut;
	}
	
	private void cleanCardsSmall() {
		// Empties all 81 small cells.
		for (int i = 1; i <= 3; i++) {
			for (int j = 1; j <= 3; j++) {
				for (int r = 1; r <= 9; r++) {
							((CardCellSmall) cellsSmall.opt(String.valueOf(i) + String.valueOf(j) + String.valueOf(r))).cleanCards();
				}
			}
		}
	}
	
	private void clearPlayerData() {
		textViewPlayGamesCount.setText("");
		textViewGamePlusCount.setText("");
		textViewWinsGameCount.setText("");
	}
	
	private void drawPlayerData() {
		// Expects an entry for infoPlayerId in playersDataMap; checkGamerStatus checks for one and
		// playerListener stores the reply first. win goes to the plus label and points_win to the
		// wins label, which drops to a smaller text size above six digits.
		JSONObject infoPlayerObj = playersDataMap.get(String.valueOf(infoPlayerId));
		String gamesCount = String.valueOf(infoPlayerObj.optInt("games"));
		String premCount = String.valueOf(infoPlayerObj.optInt("win"));
		String winCount = String.valueOf(infoPlayerObj.optInt("points_win")).trim();
		textViewPlayGamesCount.setText(Utils.addPadding(" ", gamesCount, 3).trim());
		textViewGamePlusCount.setText(Utils.addPadding(" ", premCount, 3).trim());
		if (winCount.length() > 6) {
			textViewWinsGameCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ll_win_coins_text_size_small));
		} else {
			textViewWinsGameCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ll_win_coins_text_size));
		}
		textViewWinsGameCount.setText(Utils.addPadding(" ", winCount, 3).trim());
	}
	
	
	private void tongueInVisible() {
		// Hides the selection markers of slots 2 to 6.
		imageViewTongue2.setVisibility(View.INVISIBLE);
		imageViewTongue3.setVisibility(View.INVISIBLE);
		imageViewTongue4.setVisibility(View.INVISIBLE);
		imageViewTongue5.setVisibility(View.INVISIBLE);
		imageViewTongue6.setVisibility(View.INVISIBLE);

	}
	
	private void setPosition () {
		// Computes the same top offset as commonCardContainerShow without moving the board.
		setYCommonCards = game.getHeight() - commonCardContainer.getHeight() * 0.8f;
	}
	
	private void drawEmotion (int idUser, String emotionId) {
		// Looks up imageViewUserEmotion<slot> by name, sets the face image and restores full alpha
		// before starting the fade.
		ImageView emotionImageView = (ImageView) findViewById(getIdByString("imageViewUserEmotion" + idUser));
		emotionImageView.setImageResource(getIntImageResouce(emotionId));
		emotionImageView.setAlpha(1f);
		emotionImageView.startAnimation(animationFaceAlpha);
	}
	
	public void getUserInfo(View v) {

	}

	/**
	 * Fills point with the display size through getSize, looked up by reflection; if that call
	 * fails, the older getWidth and getHeight fill it.
	 */
	void overrideGetSize(Display display, Point point) {
        try {
            // getSize вызывается через рефлексию
            Display.class.getMethod("getSize", Class.forName("android.graphics.Point")).invoke(display, point);
        } catch (Exception ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
    }
	
	/**
	 * When the big barrel finishes appearing, it is hidden and its number is handed to slot 1.
	 */
	Animation.AnimationListener showBBAnimListenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			barrelsTV[0].setVisibility(View.INVISIBLE);
			barrelsTV[1].setVisibility(View.VISIBLE);
			barrelsTV[1].setText(barrels.opt(0).toString());
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * After slot 1's move, slot 1 hides and slot 2 takes barrels[1]. A hidden slot 2 is shown with
	 * its text at once; a visible one gets the text through a 1 ms post after this callback.
	 */
	Animation.AnimationListener moveBBAnimListenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			barrelsTV[1].setVisibility(View.INVISIBLE);
			if( barrelsTV[2].getVisibility() == View.INVISIBLE) {
				barrelsTV[2].setVisibility(View.VISIBLE);
				barrelsTV[2].setText(barrels.opt(1).toString());
			} else {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						barrelsTV[2].setText(barrels.opt(1).toString());
					}
				}, 1);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * Same hand-off from slot 2's move to slot 3, with barrels[2].
	 */
	Animation.AnimationListener moveSBAnim23Listenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if ( barrelsTV[3].getVisibility() == View.INVISIBLE) {
				barrelsTV[3].setVisibility(View.VISIBLE);
				barrelsTV[3].setText(barrels.opt(2).toString());
			} else {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						barrelsTV[3].setText(barrels.opt(2).toString());
						
					}
				}, 1);
			}
		}
		@Override		
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * Same hand-off from slot 3's move to slot 4, with barrels[3].
	 */
	Animation.AnimationListener moveSBAnim34Listenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if ( barrelsTV[4].getVisibility() == View.INVISIBLE) {
				barrelsTV[4].setVisibility(View.VISIBLE);
				barrelsTV[4].setText(barrels.opt(3).toString());
			} else {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						barrelsTV[4].setText(barrels.opt(3).toString());
					}
				}, 1);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * Slot 4's move hands barrels[4] to slot 5. With no new missed barrel, the text and visibility
	 * are set in a 1 ms post; otherwise a hidden slot is shown at once and the text is set again
	 * after the post.
	 */
	Animation.AnimationListener moveSBAnim45Listenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (! lastMissedBarrelIsChanged) {	// just regular barrel
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						barrelsTV[5].setText(barrels.opt(4).toString());
						barrelsTV[5].setVisibility(View.VISIBLE);
					}
				}, 1);
			} else {	// missed barrel
				if (barrelsTV[5].getVisibility() == View.INVISIBLE) {
					barrelsTV[5].setVisibility(View.VISIBLE);
					barrelsTV[5].setText(barrels.opt(4).toString());
				} 
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						barrelsTV[5].setText(barrels.opt(4).toString());
					}
				}, 1);
			}			
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) {
			// Starting this move marks the first four slots as filled, which enables the slot 5
			// and 6 handling in later updateBarrels calls.
			isFirstQuartet = false;
		}
	};
	
	/**
	 * After slot 5 moves toward the missed field, slot 6 shows lastMissedBarrel and becomes
	 * visible after a 1 ms post.
	 */
	Animation.AnimationListener moveSBAnim56Listenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// stays in missed barrels field
			barrelsTV[6].setText(String.valueOf(lastMissedBarrel));
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					barrelsTV[6].setVisibility(View.VISIBLE);
				}
			}, 1);
		}
		@Override		
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	
	/**
	 * The fade leaves visibility unchanged, so slot 5 is hidden when it ends.
	 */
	Animation.AnimationListener moveFadeOut5Listenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			barrelsTV[5].setVisibility(View.INVISIBLE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
	
	/**
	 * Likewise, slot 6 is hidden when its fade ends.
	 */
	Animation.AnimationListener moveFadeOut6Listenere = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			barrelsTV[6].setVisibility(View.INVISIBLE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }
	};
}
