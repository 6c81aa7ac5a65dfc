/*
 * Builds one row of a premium offer list. The constructor inflates prem_item into this layout and
 * keeps its views. fillItem writes the price and a pluralised day count from a JSON object, then
 * tags the buy button with the offer's identifier string. The listener passed to
 * setOnBuyBtnClickListener can read that identifier back.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

import org.json.JSONObject;

// кастомная строка меню

public class PremItem extends RelativeLayout
{
    private Context context;
    private Button buyPremBtn;
    private TextView pricePrem;
    private TextView quantityPrem;
    private String priceStr;
    private String quantityStr;

    public PremItem(Context context)
    {
        super(context);
        this.context = context;
        initComponent();
    }

    private void initComponent()
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.prem_item, this);
        buyPremBtn = (Button) findViewById(R.id.buyPremBtn);
        pricePrem = (TextView) findViewById(R.id.pricePrem);
        quantityPrem = (TextView) findViewById(R.id.quantityPrem);

    }

    public void fillItem(JSONObject item)
    {
        int price = item.optInt("price");

        int quantity = item.optInt("quantity");
        String identifier = item.optString("identifier");
        priceStr = String.valueOf(price);
        // Prices of three or more characters, such as 199, use the smaller style; a missing price
        // shows as 0.
        if (priceStr.length() > 2)
        {
            pricePrem.setTextAppearance(context, R.style.WhiteSmall);
        }
        pricePrem.setText(priceStr);
        // getQuantityString picks the plural form for quantity and inserts the same number into
        // it. A result longer than eight characters switches to the smaller style.
        quantityStr = getResources().getQuantityString(R.plurals.prem_days, quantity, quantity);
        if (quantityStr.length() > 8)
        {
            quantityPrem.setTextAppearance(context, R.style.WhiteSmall);
        }
        quantityPrem.setText(quantityStr);
        buyPremBtn.setTag(identifier);
    }

    public void setOnBuyBtnClickListener(View.OnClickListener listener)
    {
        buyPremBtn.setOnClickListener(listener);
    }

    public int getDPI(int id)
    {
        return getResources().getDimensionPixelSize(id);
    }

}
