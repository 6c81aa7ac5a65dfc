/*
 * Sizes a list from a map of games keyed by long values and gives each row the given layout,
 * reusing a recycled row when one is passed in. Rows are left as inflated and no game data is put
 * into them. getItem and getItemId both just return the position.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

public class GameAdapter extends BaseAdapter {
	private Context mContext;
	private HashMap<Long, JSONObject> mGames;
	private Integer mLayout;
	
	public GameAdapter(Context context, int layout, HashMap<Long, JSONObject> games) {
		mContext = context;
		mGames = games;
		mLayout = layout;
	}
	
	public int getCount() {
		return mGames.size();
	}

	public Object getItem(int index) {
		return index;
	}

	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=new ViewHolder();
		View rowView;
        
		if(convertView==null){
			// Inflating with no parent means the layout root's own layout attributes are not
			// applied, and the cast needs that root to be a RelativeLayout.
			rowView = (RelativeLayout) LayoutInflater.from(mContext).inflate(mLayout, null);
		} else{
			rowView = (RelativeLayout) convertView;
		}
		
		return rowView;
	}
	
	static class ViewHolder{
	}
}
