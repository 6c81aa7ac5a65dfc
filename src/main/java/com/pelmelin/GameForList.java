/*
 * Shows one game as a list row. The constructor inflates the game item layout into this view and
 * keeps its child views; fillGame then copies fields from a game JSON object into them. Markers
 * for private, fast, crazy and premium games and for a coin cost are shown or hidden from the
 * object's fields. Hidden markers use INVISIBLE, so they keep their space in the row. The join
 * button holds the whole game object as its tag, which a listener set through
 * setOnJoinBtnClickListener can read on click.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GameForList extends RelativeLayout {
  private TextView gameCreator;
  private ImageView privateMarker;
  private ImageView fastMarker;
  private ImageView crazyMarker;
  private ImageView crazyCostMarker;
  private ImageView premMarkerGameItem;
  private TextView countPlayers;
  private TextView crazyCost;
  private TextView betSize;
  private Button joinBtn;
  
  private Context mContext;
  
  
  public GameForList(Context context) {
     super(context);
     mContext = context;
     initComponent();
  }
  
  private void initComponent() {
     LayoutInflater gameItemInflater = (LayoutInflater) this.getContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     // Passing this as the root attaches the inflated children to this view, so the findViewById
     // calls below find them here.
     gameItemInflater.inflate(R.layout.game_item, this);
     gameCreator = (TextView)findViewById(R.id.GameCreator);
     privateMarker = (ImageView)findViewById(R.id.privateMarker);
     fastMarker = (ImageView)findViewById(R.id.fastMarker);
     crazyMarker = (ImageView)findViewById(R.id.crazyMarker);
     crazyCostMarker = (ImageView)findViewById(R.id.crazyCostMarker);
     premMarkerGameItem = (ImageView)findViewById(R.id.premMarkerGameItem);
     countPlayers = (TextView)findViewById(R.id.countPlayers);
     crazyCost = (TextView)findViewById(R.id.crazyCost);
     betSize = (TextView)findViewById(R.id.betSizeItemList);
     joinBtn = (Button)findViewById(R.id.joinBtn);
  }
  
  public void fillGame(JSONObject game) {
	 // A JSONException from any getter stops filling at that step, so later views keep their
	 // earlier values; the error is only printed.
	 try {
		 String name = game.getString ("name");
		 // Names of 13 or more characters get the smaller style; from 19 they are also cut, so a
		 // 20-character name shows its first 18 characters plus "..".
		 if (name.length() >= 13) {
			 gameCreator.setTextAppearance(mContext, R.style.UserNameInGameListSmall);		 
		 } else {
			 gameCreator.setTextAppearance(mContext, R.style.UserNameInGameList);		 
		 }
		 if (name.length()>=19) {
			 name = name.substring(0, 18)+"..";
		 }
		 gameCreator.setText(name.toString());
		 // A missing flag counts as false and hides its marker.
		 if (game.has("private") && game.getBoolean("private")==true) {
			 privateMarker.setVisibility(View.VISIBLE);
		 } else {
			 privateMarker.setVisibility(View.INVISIBLE);
		 }
		 if (game.has("fast") && game.getBoolean("fast")==true) {
			 fastMarker.setVisibility(View.VISIBLE);
		 } else {
			 fastMarker.setVisibility(View.INVISIBLE);
		 }
		 if (game.has("crazy") && game.getBoolean("crazy")==true) {
			 crazyMarker.setVisibility(View.VISIBLE);
		 } else {
			 crazyMarker.setVisibility(View.INVISIBLE);
		 }
		 // When "pc" is absent, the premium marker keeps whatever visibility it had before.
		 if (game.has("pc")) {
			 if(game.getInt("pc") > 0) {
				 premMarkerGameItem.setVisibility(View.VISIBLE);
			 } else {
				 premMarkerGameItem.setVisibility(View.INVISIBLE);
			 }
		 }
		 // "players" and "bet" are required: if either is missing, getLong throws and the tag and
		 // coin cost are left as they were.
		 countPlayers.setText(String.valueOf(game.getLong("players")));
		 betSize.setText(Utils.addPadding(" ", String.valueOf(game.getLong("bet")), 3));
		 
		 this.joinBtn.setTag(game);
		 
		 // The coin count is written only when "coins" is present; otherwise only its marker is
		 // hidden.
		 if (game.has("coins")) {
			 long coins = game.getLong("coins");
			 
			 crazyCost.setText(String.valueOf(coins));
			 crazyCostMarker.setVisibility(View.VISIBLE);
		 } else {
			 crazyCostMarker.setVisibility(View.INVISIBLE);
		 }
	 } catch (JSONException e) {
			e.printStackTrace();
	 }
  }
  
  public void setOnJoinBtnClickListener(View.OnClickListener listener) {
	  joinBtn.setOnClickListener(listener);
  }
}
