/*
 * Inflates the R.layout.lb_item row layout into itself and fills its name and score text from a
 * JSON entry.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelin.loto.R;

import org.json.JSONObject;

public class LbItem extends RelativeLayout {

    private TextView userNameLb;
    private TextView userScoreLb;
    private ImageView avatarLb;

    public LbItem(Context context) {
        super(context);
        initComponent();
    }

    /**
     * Inflating with this view as root attaches the layout's views as its children, so the lookups
     * below find them; this must run before fillItem.
     */
    private void initComponent() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lb_item, this);

        userNameLb = (TextView) findViewById(R.id.userNameLb);
        userScoreLb = (TextView) findViewById(R.id.userScoreLb);
        avatarLb = (ImageView) findViewById(R.id.avatarLb);
    }

    // Заполняем лейаут по форме
    public void fillItem(JSONObject item) {
        // optString returns an empty string for a missing key, so an absent field shows blank
        // text, and a numeric score is shown as its string form.
        userNameLb.setText(item.optString("name"));
        userScoreLb.setText(item.optString("score"));
    }
}
