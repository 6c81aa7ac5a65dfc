/*
 * Value holder for one account row: name, avatar URL, coins, points and token for display, plus
 * two click listeners. AccListViewAdapter shows a delete button when listener is set, and
 * otherwise shows timerString and puts removeDeletionListener on the whole row.
 */
package com.pelmelin;

import android.view.View;

public class AccInfo {

    String accName;
    int id;
    String avatar;
    int coins;
    int points;
    View.OnClickListener removeDeletionListener;
    View.OnClickListener listener;
    public String token;
    public String timerString;

    public AccInfo(int id, String accName, String avatar, String token, int coins, int points, View.OnClickListener listener, View.OnClickListener removeDeletionListener, String timerString) {
        this.id = id;
        this.accName = accName;
        this.avatar = avatar;
        this.token = token;
        this.coins = coins;
        this.points = points;
        this.listener = listener;
        this.removeDeletionListener = removeDeletionListener;
        this.timerString = timerString;
    }

}
