/*
 * Compact, display-only variant of a card cell, with no button, no premium image and no highlight.
 * updateCell reads the number and state from a JSON array and shows the number, with
 * zakryvashkaNumber for state 1 or the missed mark for state 2. setCrossShake and cleanCards work
 * on the same overlays.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

import org.json.JSONArray;

public class CardCellSmall extends RelativeLayout {
    private TextView valueNumber;
    private ImageView missedNumber;
    private ImageView zakryvashkaNumber;
    private int num = 0;
    private int state = 0;
    Context context;

    Animation animationRotateCenter;
    Animation animationFadeOut;

    public CardCellSmall(Context ctx) {
        super(ctx);
        context = ctx;
        initComponent();
    }

    private void initComponent() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.card_cell_small, this);

        valueNumber = (TextView) findViewById(R.id.valueNumber);
        missedNumber = (ImageView) findViewById(R.id.missedNumber);
        zakryvashkaNumber = (ImageView) findViewById(R.id.zakryvashkaNumber);
        animationRotateCenter = AnimationUtils.loadAnimation(context, R.anim.shake);
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.zakr_fadeout);
    }

    /**
     * Edits the existing LayoutParams in place, so the cell must already have them when this is
     * called.
     */
    public void setSize(int widthInPixel, int heightInPixel)
    {
        this.getLayoutParams().height = heightInPixel;
        this.getLayoutParams().width = widthInPixel;
        valueNumber.getLayoutParams().width = widthInPixel;
        valueNumber.getLayoutParams().height = heightInPixel;
        missedNumber.getLayoutParams().width = widthInPixel;
        missedNumber.getLayoutParams().height = heightInPixel;
        zakryvashkaNumber.getLayoutParams().width = widthInPixel;
        zakryvashkaNumber.getLayoutParams().height = heightInPixel;
    }

    public void updateCell(JSONArray data, int num)
    {
        // Elements 0 and 1 must be Integer for these casts. For example, [8, 1] shows 8 with
        // zakryvashkaNumber visible.
        this.num = (int) data.opt(0);
        state = (int) data.opt(1);

        valueNumber.setVisibility(View.INVISIBLE);
        missedNumber.setVisibility(View.INVISIBLE);
        zakryvashkaNumber.setVisibility(View.INVISIBLE);

        // Number 0 leaves every overlay hidden, giving an empty slot. State 3 or any other value
        // shows just the number.
        if (this.num == 0)
        {
            return;
        }

        valueNumber.setVisibility(View.VISIBLE);
        valueNumber.setText(String.valueOf(this.num));

        if (state == 1)
        {
            zakryvashkaNumber.clearAnimation();
            zakryvashkaNumber.setVisibility(View.VISIBLE);
        }
        if (state == 2)
        {
            missedNumber.setVisibility(View.VISIBLE);
        }


    }

    public void setCrossShake(Boolean flag)
    {
        if (state == 2)
        {
            if (flag)
                missedNumber.startAnimation(animationRotateCenter);
            else
                missedNumber.clearAnimation();
        }
    }

    /**
     * Hides the overlays without resetting num or state, so setCrossShake still acts on the
     * previous state until the next updateCell.
     */
    public void cleanCards()
    {
        valueNumber.setVisibility(View.INVISIBLE);
        missedNumber.setVisibility(View.INVISIBLE);
        zakryvashkaNumber.setVisibility(View.INVISIBLE);
    }
}
