/*
 * Compound view for one bet in a list. It inflates bet_item into itself, shows the bet size and
 * stores that size on the create button. A single listener set through setOnCreateBtnClickListener
 * can then read the clicked bet from the button's tag.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

public class BetForList extends RelativeLayout {

    private TextView betSize;
    private Button createBtn;

    public BetForList(Context context) {
        super(context);
        initComponent();
    }

    private void initComponent() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bet_item, this);

        betSize = (TextView) findViewById(R.id.betSizeItem);
        createBtn = (Button) findViewById(R.id.createBtnList);

    }

    public void fillBet(long size) {
        betSize.setText(Utils.addPadding(" ", String.valueOf(size), 3));
        // The long is boxed into a Long tag, which click handlers must cast back.
        createBtn.setTag(size);
    }

    public void setOnCreateBtnClickListener(View.OnClickListener listener) {
        createBtn.setOnClickListener(listener);
    }

}
