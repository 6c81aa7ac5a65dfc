/*
 * Holds one invite-list row: a friend's id, name and avatar address, and the invite button's
 * listener.
 */
package com.pelmelin;

import android.view.View;

public class InviteFriendListConstructor {
	int id;
	String name;
	String avatar;
	View.OnClickListener btnClickListener;
	

	public InviteFriendListConstructor(int id, String name, String avatar,
			View.OnClickListener btnClickListener) {
		this.id = id;
		this.name = name;
		this.avatar = avatar;
		this.btnClickListener = btnClickListener;
	}
}
