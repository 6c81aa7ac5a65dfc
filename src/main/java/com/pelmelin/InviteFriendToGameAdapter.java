/*
 * Feeds a list view with friends who can be invited to a game. Each row shows the friend's name
 * and avatar, loaded through the shared image loader, and an invite button that gets the item's
 * listener and the friend's id as its tag. getItem reads the caller's list directly, so a position
 * outside it throws instead of giving a placeholder. getView fetches each row's item through
 * getInviteListConstructor(int).
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelmelin.loto.R;

import java.util.ArrayList;
import java.util.Iterator;

public class InviteFriendToGameAdapter extends BaseAdapter {
	Context ctx; 
	LayoutInflater lInflater;
	ArrayList<InviteFriendListConstructor> objects; 
	
	public ImageLoader imageLoader = ImageLoader.getInstance(); // Получили экз. загрузчика
	
	public InviteFriendToGameAdapter(Context context, 
	  	ArrayList<InviteFriendListConstructor> people) {
	    ctx = context;
	    objects = people;
	    lInflater = (LayoutInflater) ctx
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }
	
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		// ArrayList.get throws IndexOutOfBoundsException for any position outside 0 to size-1.
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteFriendListConstructor inviteFriendListConstructor = getInviteListConstructor(position);
	    // используем созданные, но не используемые view
	    View view = convertView;
	    // A recycled row already holds the name, button and avatar views, so it is only refilled.
	    if (view == null) {
	      view = lInflater.inflate(R.layout.invite_friend_to_game_item, parent, false);
	    }

	    ((TextView) view.findViewById(R.id.inviteFriendToGameName)).setText(inviteFriendListConstructor.name);
	    
	    Button btnInviteFriendToGame = (Button) view.findViewById(R.id.inviteFriendToGameButton);
	    btnInviteFriendToGame.setOnClickListener(inviteFriendListConstructor.btnClickListener);
	    // The id tag lets one listener shared by all rows know which friend was chosen.
	    btnInviteFriendToGame.setTag(inviteFriendListConstructor.id);
	    
	    ImageView avatar = (ImageView) view.findViewById(R.id.inviteFriendToGameAvatar);
	    // A null avatar field throws here; for the string "null" an empty address clears a
	    // recycled row's picture.
	    if (!inviteFriendListConstructor.avatar.equals("null"))
	    	imageLoader.displayImage(inviteFriendListConstructor.avatar, avatar);
	    else
	    	imageLoader.displayImage(null, avatar);
	    
	    return view;
	}
	
	InviteFriendListConstructor getInviteListConstructor(int position){
	    return (InviteFriendListConstructor)getItem(position);
	 }
	
	/**
	 * Returns a new list with the same items, so changes to the result leave the adapter's list
	 * unchanged.
	 */
	ArrayList<InviteFriendListConstructor> getInviteListConstructor(){
	  ArrayList<InviteFriendListConstructor> inviteFriendListConstructor = new ArrayList<InviteFriendListConstructor>();
	  Iterator<InviteFriendListConstructor> i = objects.iterator();
	  while(i.hasNext()){
		  inviteFriendListConstructor.add((InviteFriendListConstructor)i.next());
	  }
	  return inviteFriendListConstructor;
	}

}
