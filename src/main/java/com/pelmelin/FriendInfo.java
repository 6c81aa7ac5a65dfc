/*
 * Value holder for one friend-list entry. kind ("FRIEND", "INVITE" or "REQUEST") picks the row
 * layout in FriendListViewAdapter, and newMessage picks the new-message friend layout.
 */
package com.pelmelin;

import android.view.View;

public class FriendInfo {

    String kind;
    int id;
    String friendName;
    String avatar;
    View.OnClickListener listener;
    boolean newMessage;

    public FriendInfo(String kind, int id, String friendName, String avatar, boolean newMessage, View.OnClickListener listener) {
        this.kind = kind;
        this.id = id;
        this.friendName = friendName;
        this.avatar = avatar;
        this.listener = listener;
        this.newMessage = newMessage;
    }
}
