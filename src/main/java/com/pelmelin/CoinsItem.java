/*
 * Row view for one coin pack for sale. fillItem fills it from a product JSON object and tags the
 * buy button with the product id, which the listener set through setOnBuyBtnClickListener can read
 * on click.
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

public class CoinsItem extends RelativeLayout {
    private Button buyCoinsBtn;
    private AutoResizeTextView priceCoins;
    private AutoResizeTextView quantityCoins;
    private TextView forCoins;

    public CoinsItem(Context context) {
        super(context);
        initComponent();
    }

    private void initComponent() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.coins_item, this);

        buyCoinsBtn = (Button) findViewById(R.id.buyCoinsBtn);
        priceCoins = (AutoResizeTextView) findViewById(R.id.priceCoins);
        forCoins = (TextView) findViewById(R.id.forCoins);
        quantityCoins = (AutoResizeTextView) findViewById(R.id.quantityCoins);
    }

    public void fillItem(JSONObject item) {
        String p = item.optString("price");
        String t = item.optString("title");
        // The quantity joins every digit in the title, so "100 Coins" gives 100 but "2 x 50" gives
        // 250. A title with no digits, or with more digits than an int holds, makes parseInt throw
        // NumberFormatException.
        int q = Integer.parseInt(t.replaceAll("[\\D]", ""));
        String skuId = item.optString("productId");

        // The price text is shown exactly as the product object gives it.
        priceCoins.setText(p);
        quantityCoins.setText(Utils.addPadding(" ", String.valueOf(q), 3));

        buyCoinsBtn.setTag(skuId);
    }

    public void setOnBuyBtnClickListener(View.OnClickListener listener) {
        buyCoinsBtn.setOnClickListener(listener);
    }

}
