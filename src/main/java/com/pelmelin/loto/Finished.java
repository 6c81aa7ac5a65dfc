/*
 * Results screen after a game. On resume it renders the connector's finishedCache once: the unused
 * numbers in a grid, one Finisher row per entry in "places", and a win or loss sound for the
 * current user's row, then clears the cache so a later resume does not add the rows again. Both
 * buttons play a click sound; one closes the screen, the other opens the leaderboard and closes
 * this one.
 */
package com.pelmelin.loto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmelin.Finisher;
import com.pelmelin.RstGameActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Finished extends RstGameActivity {

    private LinearLayout finishedContainer;
    private ArrayAdapter<String> adapter;
    private GridView unusedNumbers;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finished);

        activityCodeName = "finished";

        finishedContainer = (LinearLayout) findViewById(R.id.finishedContainer);
        unusedNumbers = (GridView) findViewById(R.id.unusedNumbers);
        cntOfPoints = (TextView) findViewById(R.id.cntOfPoints);
        cntOfCoins = (TextView) findViewById(R.id.cntOfCoins);
    }

    protected void onResume() {
        super.onResume();

        // Rows are appended to the container, so clearing the cache at the end of this block is
        // what keeps a second resume from adding them twice.
        if (mConnector.finishedCache != null) {
            int count;
            String[] data;
            ArrayList<String> allNumbers = new ArrayList<>();

            JSONArray un = mConnector.finishedCache.optJSONArray("unused_numbers");
            // Each unused number is shown as a string, in the order the cache holds them.
            for (int i = 0; i < un.length(); i++) {
                allNumbers.add(un.optString(i));
            }

            data = allNumbers.toArray(new String[allNumbers.size()]);
            adapter = new ArrayAdapter<>(
                    this,
                    R.layout.unused_barrels_item,
                    R.id.unusedBarrelTv,
                    data
            );

            unusedNumbers.setAdapter(adapter);
            // A column count of -1 is GridView.AUTO_FIT, so the grid fits as many columns as its
            // width allows.
            count = -1;
            unusedNumbers.setNumColumns(count);

            JSONArray places = mConnector.finishedCache.optJSONArray("places");

            for (int i = 0; i < places.length(); i++) {
                JSONObject player = places.optJSONObject(i);
                Finisher finisher = new Finisher(getApplicationContext());
                finisher.fillFinisher(player);
                finishedContainer.addView(finisher);
                // Only the row whose user id equals the connector's userID chooses the sound: zero
                // or more points plays "win", a negative score plays "los", so 0 gives win and -5
                // gives loss.
                if (player.optJSONObject("user").optInt("id") == mConnector.userID) {
                    if (player.optInt("points") >= 0) {
                        mConnector.soundManager.play("win");
                    } else {
                        mConnector.soundManager.play("los");
                    }
                }
            }
            this.mConnector.finishedCache = null;
        }

        nullifyCache();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStart() {
        super.onStart();
        // The cached cards are dropped every time this screen starts.
        mConnector.cardsCache = null;
    }

    protected void onStop() {
        super.onStop();
    }

    public void playAgain(View target) {
        mConnector.soundManager.play("btn");
        finish();
    }

    /**
     * Finishing after starting the leaderboard means Back from there skips the results screen.
     */
    public void showLeaderboard(View target) {
        mConnector.soundManager.play("btn");
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LeaderBoard.class);
        startActivity(intent);
        finish();
    }
}
