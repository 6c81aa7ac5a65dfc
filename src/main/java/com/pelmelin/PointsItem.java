/*
 * Builds one row of a points offer list from a JSON object. The constructor inflates points_item
 * into this layout and caches its child views. fillItem then shows the price and quantity and
 * stores the whole JSON object as the buy button's tag. The listener set through
 * setOnBuyBtnClickListener can read the offer back from that tag. A price of 0 turns the row into
 * a free offer with a different label and button background.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

import org.json.JSONObject;

// кастомная строка меню

public class PointsItem extends RelativeLayout
{
    private Context context;
    private Button buyPointsBtn;
    private TextView pricePoints;
    private TextView forPoints;
    private TextView quantityPoints;
    private ImageView buyPointsCoinsMarker;
    private String priceStr;
    private String quantityStr;

    public PointsItem(Context context)
    {
        super(context);
        this.context = context;
        initComponent();
    }

    private void initComponent()
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.points_item, this);
        buyPointsBtn = (Button) findViewById(R.id.buyPointsBtn);
        pricePoints = (TextView) findViewById(R.id.pricePoints);
        forPoints = (TextView) findViewById(R.id.forPoints);
        quantityPoints = (TextView) findViewById(R.id.quantityPoints);
        buyPointsCoinsMarker = (ImageView) findViewById(R.id.buyPointsCoinsMarker);
    }

    public void fillItem(JSONObject item)
    {
        // optInt returns 0 when price is missing or not a number, so such an item is also shown as
        // free.
        int price = item.optInt("price");
        int quantity = item.optInt("quantity");
        item.optString("identifier");
        if (price == 0)
        {
            buyPointsCoinsMarker.setVisibility(GONE);
            pricePoints.setVisibility(GONE);
            forPoints.setText(R.string.free_text);
            // Sets the label width in pixels from a dimension resource through getDPI.
            forPoints.getLayoutParams().width = getDPI(R.dimen.for_points_free_w);
            buyPointsBtn.setBackgroundResource(R.drawable.get);
        } else
        {
            priceStr = String.valueOf(price);
            // More than two characters, for example 150 giving "150", switches to the smaller
            // WhiteSmall style.
            if (priceStr.length() > 2)
            {
                pricePoints.setTextAppearance(context, R.style.WhiteSmall);
            }
            pricePoints.setText(priceStr);
        }
        quantityStr = Utils.addPadding(" ", String.valueOf(quantity), 3);
        // The length is measured after padding, so the padded string decides whether the smaller
        // style applies.
        if (quantityStr.length() > 8)
        {
            quantityPoints.setTextAppearance(context, R.style.WhiteSmall);
        }
        quantityPoints.setText(quantityStr);
        buyPointsBtn.setTag(item);
    }

    public void setOnBuyBtnClickListener(View.OnClickListener listener)
    {
        buyPointsBtn.setOnClickListener(listener);
    }

    public int getDPI(int id)
    {
        return getResources().getDimensionPixelSize(id);
    }

}
