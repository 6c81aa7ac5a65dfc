/*
 * One callback per changed user value, such as new messages, win count, coins or points.
 */
package com.pelmelin;

public interface UserInfoChangeListener {

	void onNewMsgChanged();
	void onWinCountChanged();
	void onLbPosChanged();
	void onCoinsChanged();
	void onPointsChanged();
	void onWinPointsChanged();

}
