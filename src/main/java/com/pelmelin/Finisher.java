/*
 * Row view for one finished player. fillFinisher reads place and points from the item, and name,
 * avatar and score from its nested "user" object. The avatar loads through the ImageLoader
 * singleton.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelmelin.loto.R;

import org.json.JSONObject;

public class Finisher extends RelativeLayout {
    private ImageView finisherAvatar;
    private TextView finisherPlace;
    private AutoResizeTextView finisherName;
    private AutoResizeTextView finisherPoints;
    private TextView textViewUserScoreFinisher;
    private ImageLoader imageLoader;

    public Finisher(Context context) {
        super(context);
        initComponent();
        RstGameApp rstGameApp = (RstGameApp) context;
        imageLoader = ImageLoader.getInstance();
    }

    private void initComponent() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.finisher_item, this);

        finisherAvatar = (ImageView) findViewById(R.id.finisherAvatar);
        finisherPlace = (TextView) findViewById(R.id.finisherPlace);
        finisherName = (AutoResizeTextView) findViewById(R.id.finisherName);
        finisherPoints = (AutoResizeTextView) findViewById(R.id.finisherPoints);
        textViewUserScoreFinisher = (TextView) findViewById(R.id.textViewUserScoreFinisher);
    }

    public void fillFinisher(JSONObject item) {
        // item must contain a "user" object; otherwise optJSONObject returns null and the next
        // line throws.
        JSONObject user = item.optJSONObject("user");

        // If the avatar is absent or is the text "null", the ImageView is left unchanged.
        if (user.has("avatar") && !user.optString("avatar").equals("null")) {
            imageLoader.displayImage(user.optString("avatar"), finisherAvatar);
        }
        // A missing score shows as 0, since optInt falls back to 0.
        textViewUserScoreFinisher.setText(String.valueOf(user.optInt("score")));
        // optString gives the string form of numeric place or points, and empty text when they are
        // missing.
        finisherPlace.setText(item.optString("place").toString());
        finisherName.setText(user.optString("name").toString());
        finisherPoints.setText(item.optString("points").toString());

    }

}
