/*
 * Feeds a list view with friend-search results, one row per item: a name, an avatar loaded through
 * the shared image loader when one is given, and an add-friend button whose click listener and tag
 * come from the item. getView fetches each row's item through getInfo(int), which goes through
 * getItem, so an out-of-range position yields a placeholder item with id -1 rather than an error.
 * The adapter keeps a reference to the caller's list, so changes the caller makes to it show on
 * the next redraw.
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
import com.pelmelin.loto.SearchFriends;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendSeachAdapter extends BaseAdapter {
  Context ctx; 
  LayoutInflater lInflater;
  SearchFriends searchFriends = new SearchFriends();
  ArrayList<SeachFriendList> objects;  
  
  public ImageLoader imageLoader = ImageLoader.getInstance(); // Получили экз. загрузчика
 
  public FriendSeachAdapter(Context context, ArrayList<SeachFriendList> 
  	seachFriendList) {
    ctx = context;
    objects = seachFriendList;
    lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
 
  // кол-во элементов
  @Override
  public int getCount() {
    return objects.size();
  }
 
  // элемент по позиции
  @Override
  public Object getItem(int position) {
    SeachFriendList seachFriendListItem;
    // With 3 items, position 3 gets the placeholder: an empty name, no avatar and a listener that
    // does nothing.
    if (position<objects.size())
    	seachFriendListItem = (SeachFriendList)objects.get(position);
    else
    	seachFriendListItem = new SeachFriendList(-1, "", null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
    return seachFriendListItem;
  }
 
  // id по позиции
  @Override
  public long getItemId(int position) {
    // Matches getItem: a position inside the list is its own id, and any other position gets -1.
    if (position<objects.size())
    	return position;
    else
    	return -1;
  }
 
  // пункт списка
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // используем созданные, но не используемые view
    View view = convertView;
    // Inflate only when no recycled row is passed in, since a recycled row already holds the child
    // views looked up below.
    if (view == null) {
      view = lInflater.inflate(R.layout.seach_frieds_item, parent, false);
    }

    SeachFriendList p = getInfo(position);

    // заполняем View в пункте списка данными
    ((TextView) view.findViewById(R.id.seachNameF)).setText(p.name);
    
    // кнопка добавить в друзья
    Button btnAddFriends = (Button) view.findViewById(R.id.btnAddF);
    
    // аватарка
    ImageView avatar = (ImageView) view.findViewById(R.id.seachImageF);
    
    // Visibility is reset first because a recycled row may still be hidden from an earlier item
    // that had no avatar; the string "null" is treated as no avatar.
    avatar.setVisibility(View.VISIBLE);
    if (p.avatar!=null && !p.avatar.equals("null"))
    	imageLoader.displayImage(p.avatar, avatar);
    else
    	avatar.setVisibility(View.GONE);
    
    btnAddFriends.setOnClickListener(p.listener);

		// The tag holds the person's id, so a listener shared by all rows can tell which button
		// was pressed.
		btnAddFriends.setTag(p.id);
    return view;
  }
  
  /**
   * Builds a new list with the same items, so adding to or removing from the result leaves the
   * adapter's list unchanged.
   */
  ArrayList<SeachFriendList> getInfo(){
	    ArrayList<SeachFriendList> friendList = new ArrayList<SeachFriendList>();
	    Iterator<SeachFriendList> i = objects.iterator();
	    while(i.hasNext()){
	    	friendList.add((SeachFriendList)i.next());
	    }
	    return friendList;
	  }
  
  SeachFriendList getInfo(int position){
	    return (SeachFriendList)getItem(position);
  }

}
