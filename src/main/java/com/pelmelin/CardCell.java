/*
 * Draws one number cell of a game card and lets the player mark it. updateCell reads a
 * three-element JSON array (number, state, premium flag) and toggles overlays: state 1 shows the
 * zakryvashkaNumber image, 2 the missed mark, 3 the highlight, and number 0 leaves the cell empty
 * with no click handler. A tap on a non-empty cell plays a sound and animates zakryvashkaNumber.
 * When the connector's barrelsCache allows it, the tap also sends set_barrel through the shared
 * RstGameServerConnector. setCrossShake animates the missed mark only while the cell is in state
 * 2.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCell extends RelativeLayout {
    private ImageView hightlightNumber;
    private TextView valueNumber;
    private ImageView missedNumber;
    private ImageView zakryvashkaNumber;
    private Button setBarrel;
    /**
     * num and state hold the values from the last updateCell call; the click listener reads them
     * at tap time rather than capturing them.
     */
    private int num = 0;
    private int state = 0;
    private RstGameServerConnector mConnector;
    private Boolean isPrem;
    /**
     * Records whether setBarrel already has the click listener, so later updateCell calls keep it
     * instead of replacing it. It is cleared when the cell becomes empty.
     */
    private boolean isChangeListenerSet = false;
    Animation animationRotateCenter;
    Animation animationFadeOut;
    Animation shortAnimationFadeOut;
    Context context;


    public CardCell(Context ctx) {
        super(ctx);
        context = ctx;
        // The cast requires the context to be the RstGameApp instance; any other context throws
        // ClassCastException.
        mConnector= ((RstGameApp) ctx).getConnector();
        initComponent();
    }

    private void initComponent() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.card_cell, this);

        hightlightNumber = (ImageView) findViewById(R.id.hightlightNumber);
        valueNumber = (TextView) findViewById(R.id.valueNumber);
        missedNumber = (ImageView) findViewById(R.id.missedNumber);
        zakryvashkaNumber = (ImageView) findViewById(R.id.zakryvashkaNumber);
        setBarrel = (Button) findViewById(R.id.setBarrel);
        animationRotateCenter = AnimationUtils.loadAnimation(context, R.anim.shake);
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.zakr_fadeout);
        shortAnimationFadeOut = AnimationUtils.loadAnimation(context, R.anim.short_zakr_fadeout);
    }

    public void setSize(int widthInPixel, int heightInPixel)
    {
        // Edits the existing LayoutParams in place, so the cell must already have them, for
        // instance after being added to a parent. Every child gets the same size as the cell.
        this.getLayoutParams().height = heightInPixel;
        this.getLayoutParams().width = widthInPixel;

        hightlightNumber.getLayoutParams().width = widthInPixel;
        hightlightNumber.getLayoutParams().height = heightInPixel;
        valueNumber.getLayoutParams().width = widthInPixel;
        valueNumber.getLayoutParams().height = heightInPixel;
        missedNumber.getLayoutParams().width = widthInPixel;
        missedNumber.getLayoutParams().height = heightInPixel;
        zakryvashkaNumber.getLayoutParams().width = widthInPixel;
        zakryvashkaNumber.getLayoutParams().height = heightInPixel;
        setBarrel.getLayoutParams().width = widthInPixel;
        setBarrel.getLayoutParams().height = heightInPixel;
    }

    public void updateCell(JSONArray data, int card_id)
    {
        // These casts need the elements to be Integer, Integer and Boolean. For example, [17, 2,
        // false] shows 17 with the missed mark and the plain zakryvashkaNumber setting.
        num = (int) data.opt(0);
        state = (int) data.opt(1);
        isPrem = (boolean) data.opt(2);

        // All overlays are hidden first, so a cell that changed state loses its old overlay before
        // the matching one is shown.
        hightlightNumber.setVisibility(View.INVISIBLE);
        valueNumber.setVisibility(View.INVISIBLE);
        missedNumber.setVisibility(View.INVISIBLE);
        zakryvashkaNumber.setVisibility(View.INVISIBLE);


        // Premium cells use a different cover image; other cells show the plain cover again.
        if (isPrem)
        {
            zakryvashkaNumber.setImageResource(R.drawable.zakryvashka_prem);
        }
        else
        {
            zakryvashkaNumber.setImageDrawable(null);
        }

        // An empty cell gets no number and loses its listener. Clearing isChangeListenerSet makes
        // the next non-zero update attach a fresh one.
        if (num == 0)
        {
            setBarrel.setVisibility(View.INVISIBLE);
            setBarrel.setOnClickListener(null);
            isChangeListenerSet = false;
            return;
        }

        valueNumber.setVisibility(View.VISIBLE);
        valueNumber.setText(String.valueOf(num));

        if (state == 1)
        {
            zakryvashkaNumber.clearAnimation();
            zakryvashkaNumber.setVisibility(View.VISIBLE);
        }
        if (state == 2)
        {
            missedNumber.setVisibility(View.VISIBLE);
        }

        if (state == 3)
        {
            hightlightNumber.setVisibility(View.VISIBLE);
        }

        // The listener is attached once, so the card_id it sends is the one passed to the
        // updateCell call that attached it.
        if (!isChangeListenerSet)
        {
            setBarrel.setVisibility(View.VISIBLE);
            setBarrel.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            mConnector.soundManager.play("tap_to_digit");
                            // In state 1 a tap only replays the short fade on zakryvashkaNumber
                            // and sends nothing.
                            if (state == 1)
                            {
                                zakryvashkaNumber.startAnimation(shortAnimationFadeOut);
                                return;
                            }

                            JSONObject params = new JSONObject();
                            try {
                                params.put("card_id", card_id);
                                params.put("number", num);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            zakryvashkaNumber.startAnimation(animationFadeOut);
                            // With a null barrelsCache nothing is sent, although the fade above
                            // still runs. Otherwise the number must appear in the cache or the
                            // state must be 2. With cache [5, 17, 42], number 17 sends, while
                            // number 30 sends only in state 2.
                            if (mConnector.barrelsCache != null)
                            {

                                boolean canSetBarrel = false;
                                for (int i = 0; i < mConnector.barrelsCache.length(); i++)
                                {
                                    int barrel = mConnector.barrelsCache.optInt(i);
                                    if (barrel == num)
                                        canSetBarrel = true;
                                }
                                if (state == 2)
                                    canSetBarrel = true;
                                if (canSetBarrel)
                                    mConnector.sendCommand("set_barrel", params);
                            }
                        }
                    });
            isChangeListenerSet = true;
        }
    }

    public void setCrossShake(Boolean flag)
    {
        // Only state 2 shows the missed mark, so in any other state the flag is ignored.
        if (state == 2)
        {
            if (flag)
                missedNumber.startAnimation(animationRotateCenter);
            else
                missedNumber.clearAnimation();
        }
    }
}
