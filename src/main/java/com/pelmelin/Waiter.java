/*
 * A row view for a waiting player. The constructor inflates the waiter_item layout and finds its
 * child views. fillWaiter copies the name, avatar, score and premium flag from a JSON row into
 * those views and keeps the row's id for getUserId. drawOpen shows an emotion face with a fade
 * animation.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelmelin.loto.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Waiter extends RelativeLayout {
    private ImageView waiterAvatar;
    private ImageLoader imageLoader;
    private TextView textViewUserScoreWaiting;
    private TextView waiterName;
    private ImageView premMarkerWaiterItem;
    private int userId;
    private Date playerDtp;
    Animation animationFaceAlpha;

    public Waiter(Context context) {
        super(context);
        initComponent();

        // The cast requires the given context to be an RstGameApp; any other context makes the
        // constructor throw ClassCastException.
        RstGameApp app = (RstGameApp) context;
        imageLoader = ImageLoader.getInstance();

        // Loaded once here and restarted on each drawOpen call.
        animationFaceAlpha = AnimationUtils.loadAnimation(context, R.anim.face_alpha);

    }

    private void initComponent() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.waiter_item, this);

        waiterName = (TextView) findViewById(R.id.waiterName);
        waiterAvatar = (ImageView) findViewById(R.id.waiterAvatar);
        premMarkerWaiterItem = (ImageView) findViewById(R.id.premMarkerWaiterItem);
        textViewUserScoreWaiting = (TextView) findViewById(R.id.textViewUserScoreWaiting);
    }

    public void fillWaiter(JSONObject row) {

        // optInt gives 0 when the row has no id.
        this.userId = row.optInt("id");

        try {
            // getString and getInt throw when name or score is missing. The catch then leaves
            // every field after the failing one unchanged.
            waiterName.setText(row.getString("name").toString());
            // optString returns the text "null" for a JSON null, so that text counts as no avatar
            // and the view keeps its current image.
            if ((row.has("avatar")) && (!row.optString("avatar").equals("null"))) {
                imageLoader.displayImage(row.getString("avatar"), waiterAvatar);
            }
            textViewUserScoreWaiting.setText(String.valueOf(row.getInt("score")));

            // The marker is only ever shown here, never hidden, so otherwise it keeps the layout's
            // initial visibility.
            if (row.optBoolean("premFlag")) {
                premMarkerWaiterItem.setVisibility(VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    public void drawOpen() {
        // The emotion view is looked up on each call rather than kept from initComponent.
        ImageView currentFace = (ImageView)findViewById(R.id.imageViewWaiterEmotion);

        currentFace.setImageResource(R.drawable.open_em);
        // Resets any fade left on the view before the animation plays again.
        currentFace.setAlpha(1.0f);
        currentFace.startAnimation(animationFaceAlpha);
    }
}
