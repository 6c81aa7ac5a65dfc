/*
 * Builds one row of a coin shop from a JSON product. The constructor inflates shop_coins_item and
 * caches its views. fillItem shows the price string and a coin count taken from the title. The two
 * buttons carry different tags, one the productId and the other the link, and each gets its own
 * listener through its own setter.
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

public class ShopCoinsItem extends RelativeLayout
{
    private Button buyCoinsBtn;
    private Button shopBuyCoinsBtn;
    private AutoResizeTextView priceCoins;
    private TextView forCoins;
    private AutoResizeTextView quantityCoins;

    public ShopCoinsItem(Context context)
    {
        super(context);
        initComponent();
    }

    private void initComponent()
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.shop_coins_item, this);
        buyCoinsBtn = (Button) findViewById(R.id.buyCoinsBtnGoogle);
        shopBuyCoinsBtn = (Button) findViewById(R.id.buyCoinsBtnRobo);
        priceCoins = (AutoResizeTextView) findViewById(R.id.priceCoins);
        forCoins = (TextView) findViewById(R.id.forCoins);
        quantityCoins = (AutoResizeTextView) findViewById(R.id.quantityCoins);

    }

    public void fillItem(JSONObject item)
    {
        // The price is shown exactly as given, without being parsed as a number.
        String price = item.optString("price");
        String title = item.optString("title");
        // Every non-digit is stripped, so a title like "500 Coins" gives 500. A title with no
        // digits leaves an empty string, and parseInt then throws NumberFormatException.
        int quantity = Integer.parseInt(title.replaceAll("[\\D]", ""));
        String productId = item.optString("productId");
        priceCoins.setText(price);
        quantityCoins.setText(Utils.addPadding(" ", String.valueOf(quantity), 3));
        buyCoinsBtn.setTag(productId);
        shopBuyCoinsBtn.setTag(item.optString("link"));
    }

    public void setOnBuyBtnClickListener(View.OnClickListener listener)
    {
        buyCoinsBtn.setOnClickListener(listener);
    }

    public void setOnShopBuyBtnClickListener(View.OnClickListener listener)
    {
        shopBuyCoinsBtn.setOnClickListener(listener);
    }

}
