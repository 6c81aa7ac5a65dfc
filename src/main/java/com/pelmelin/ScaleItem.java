/*
 * Wraps a single centred TextView: the constructor inflates scale_item into this FrameLayout,
 * finds the text view, centres it and sets the given text. tv stays public, so callers can restyle
 * or change it later.
 */
package com.pelmelin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

public class ScaleItem extends FrameLayout
{
    public TextView tv;

    public ScaleItem(Context context, String text)
    {
        super(context);
        initComponent(text);
    }

    private void initComponent(String text)
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.scale_item, this);
        tv = (TextView) findViewById(R.id.scItText);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
    }
}
