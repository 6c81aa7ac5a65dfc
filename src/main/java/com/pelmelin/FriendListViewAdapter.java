/*
 * Adapts FriendInfo entries to ListView rows, choosing a layout per entry by kind. Friends get
 * message and delete buttons, invites get yes, no and ignore buttons, and requests get a cancel
 * button. All buttons in a row share the entry's listener and carry the entry id as their tag, so
 * one listener can act on the clicked view and its tag. Name and avatar are then filled the same
 * way for every kind.
 */
package com.pelmelin;

import android.content.Context;
import android.util.Log;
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

public class FriendListViewAdapter extends BaseAdapter {
    public ImageLoader imageLoader = ImageLoader.getInstance();
    Context ctx;
    /**
     * Kept by reference, so the adapter shows the caller's list as it changes.
     */
    ArrayList<FriendInfo> objects;

    public FriendListViewAdapter(Context context, ArrayList<FriendInfo> friends) {
        ctx = context;
        objects = friends;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater lInflater = (LayoutInflater) ctx
                .getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        FriendInfo p = getInfo(position);

        // строка создаётся заново, чтобы кнопки получили слушатель и id текущего элемента
        if (p.kind.equals("FRIEND")) {
            // A friend with newMessage set gets lv_item_friend_new_message. Both friend layouts
            // must contain the message and delete buttons.
            if (p.newMessage)
                view = lInflater.inflate(R.layout.lv_item_friend_new_message, parent, false);
            else
                view = lInflater.inflate(R.layout.lv_item_friend, parent, false);
            Button btnFriendMessage = ((Button) (view.findViewById(R.id.btnFriendMessage)));
            Button btnFriendDelete = ((Button) (view.findViewById(R.id.btnFriendDelete)));
            btnFriendMessage.setOnClickListener(p.listener);
            btnFriendDelete.setOnClickListener(p.listener);
            // The id is boxed into an Integer tag, which the listener must cast back to find the
            // entry.
            btnFriendMessage.setTag(p.id);
            btnFriendDelete.setTag(p.id);

        } else if (p.kind.equals("INVITE")) {
            view = lInflater.inflate(R.layout.lv_item_invite, parent, false);
            Button btnYesFriend = ((Button) (view.findViewById(R.id.btnYesFriend)));
            Button btnNoFriend = ((Button) (view.findViewById(R.id.btnNoFriend)));
            Button btnIgnoreFriend = ((Button) (view.findViewById(R.id.btnIgnoreFriend)));
            // All three invite buttons get the same listener, which can tell them apart only by
            // the clicked view.
            btnYesFriend.setOnClickListener(p.listener);
            btnNoFriend.setOnClickListener(p.listener);
            btnIgnoreFriend.setOnClickListener(p.listener);
            btnYesFriend.setTag(p.id);
            btnNoFriend.setTag(p.id);
            btnIgnoreFriend.setTag(p.id);

        } else if (p.kind.equals("REQUEST")) {
            view = lInflater.inflate(R.layout.lv_item_request, parent, false);
            Button btnCanselRequest = ((Button) (view.findViewById(R.id.btnCanselRequest)));
            btnCanselRequest.setOnClickListener(p.listener);
            btnCanselRequest.setTag(p.id);
        } else {
            Log.d("myLog", "ELSE null");
        }

        ((TextView) view.findViewById(R.id.nameFriend)).setText(p.friendName);
        // Every row layout must have nameFriend and avatarImageFriendList, since these lookups are
        // used without null checks.
        ImageView imageView = ((ImageView) view.findViewById(R.id.avatarImageFriendList));
        imageView.setVisibility(View.VISIBLE);

        // avatar must be non-null here. The string "null" means no avatar and hides the view; any
        // other value is loaded asynchronously.
        if (!p.avatar.equals("null")) {
            imageLoader.displayImage(p.avatar, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return view;
    }

    // элемент по позиции
    FriendInfo getInfo(int position) {
        return ((FriendInfo) getItem(position));
    }

    /**
     * Returns a new list of the same FriendInfo objects: the list is separate, but the entries are
     * shared.
     */
    ArrayList<FriendInfo> getInfo() {
        ArrayList<FriendInfo> box = new ArrayList<FriendInfo>();

        for (FriendInfo p : objects) {
            box.add(p);
        }

        return box;
    }

}
