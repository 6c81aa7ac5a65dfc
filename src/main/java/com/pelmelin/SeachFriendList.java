/*
 * Holds one friend search result: an id, a name, an avatar and the click listener for adding that
 * person.
 */
package com.pelmelin;

import android.view.View;

public class SeachFriendList
{
    int id;
    String name;
    String avatar;
    View.OnClickListener listener;

    public SeachFriendList(int id, String name, String avatar, View.OnClickListener onAddClick)
    {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.listener = onAddClick;
    }
}
