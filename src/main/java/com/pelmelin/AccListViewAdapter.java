/*
 * Adapts a list of AccInfo entries to ListView rows, inflating one acc_info row per position. Each
 * row takes one of two forms, chosen by whether the entry's listener is null. The entry's token
 * becomes the tag of whichever view gets the click listener, so one shared listener can tell rows
 * apart. Coins and points go through Utils.addPadding, and avatars load asynchronously through the
 * shared ImageLoader singleton.
 */
package com.pelmelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelmelin.loto.R;

import java.util.ArrayList;

public class AccListViewAdapter extends BaseAdapter {
    public ImageLoader imageLoader = ImageLoader.getInstance();
    Context ctx;
    /**
     * Held by reference, not copied, so the adapter shows the caller's list as it changes.
     */
    ArrayList<AccInfo> objects;

    public AccListViewAdapter(Context context, ArrayList<AccInfo> friends) {
        this.ctx = context;
        this.objects = friends;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids do not stay attached to an entry when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        LayoutInflater lInflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);

        AccInfo p = getInfo(position);

        // A new row is inflated on every call and convertView is not reused, so nothing from a
        // previously shown entry can carry into this row.
        view = lInflater.inflate(R.layout.acc_info, parent, false);
        Button btn = (Button) view.findViewById(R.id.btnAccDelete);
        TextView timerView = (TextView) view.findViewById(R.id.timerDelAcc);

        if (p.listener != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(p.listener);
            btn.setTag(p.token);
            timerView.setVisibility(View.GONE);

        } else {
            btn.setVisibility(View.GONE);
            timerView.setVisibility(View.VISIBLE);
            timerView.setText(p.timerString);
            view.setOnClickListener(p.removeDeletionListener);
            view.setTag(p.token);
        }

        ((TextView) view.findViewById(R.id.nameAcc)).setText(p.accName);
        ((TextView) view.findViewById(R.id.coinsAcc)).setText(Utils.addPadding(" ", String.valueOf(p.coins), 3));
        ((TextView) view.findViewById(R.id.pointsAcc)).setText(Utils.addPadding(" ", String.valueOf(p.points), 3));

        ImageView imageView = ((ImageView) view.findViewById(R.id.avatarImageAccList));
        imageView.setVisibility(View.VISIBLE);

        // avatar must be non-null here; the text "null" marks a missing avatar and hides the image
        // view instead of loading it.
        if (!p.avatar.equals("null")) {
            imageLoader.displayImage(p.avatar, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return view;
    }

    // элемент по позиции
    AccInfo getInfo(int position) {
        return ((AccInfo) getItem(position));
    }

    /**
     * Returns a new list holding the same AccInfo objects. Reordering it leaves the adapter's list
     * alone, but changes to the entries themselves are shared.
     */
    ArrayList<AccInfo> getInfo() {
        ArrayList<AccInfo> box = new ArrayList<AccInfo>();

        for (AccInfo p : objects) {
            box.add(p);
        }

        return box;
    }

}
