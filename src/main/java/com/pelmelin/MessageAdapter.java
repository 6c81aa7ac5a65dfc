/*
 * Backs a chat list. The adapter keeps a reference to the caller's list of MessageConstructor
 * entries. In getView it inflates or reuses a message_item row and fills it from the entry at that
 * position. Text colour depends on whether the sender id equals the viewer's id, a "present" kind
 * overrides the message colour, and an "image" kind switches between a spinner, an image and a
 * download button. Avatars and chat images load through the shared ImageLoader. Rows are recycled,
 * so each call sets the colour and visibility of the optional views again instead of relying on
 * the inflated defaults.
 */
package com.pelmelin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelmelin.loto.R;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter
{
    Context ctx;
    LayoutInflater lInflater;
    /**
     * The caller's own list, not a copy, so entries the caller adds or removes show up when the
     * list view next asks for rows.
     */
    ArrayList<MessageConstructor> objects;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    public MessageAdapter(Context context, ArrayList<MessageConstructor> messages)
    {
        ctx = context;
        objects = messages;
    }

    public int getCount()
    {
        return objects.size();
    }

    public Object getItem(int position)
    {
        return objects.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the row id, so an entry's id changes when entries before it are
        // inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // используем созданные, но не используемые view
        View view = convertView;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MessageConstructor msC = getMessageConstructor(position);

        // A null convertView means no recycled row is available, so a new one is inflated;
        // otherwise the earlier row's views are overwritten below.
        if (view == null)
        {
            view = lInflater.inflate(R.layout.message_item, parent, false);
        }

        MessageConstructor p = getMessageConstructor(position);

        // Own messages, where the int idMy equals the long idFrom after widening, get black text;
        // others get white text with a thin black shadow on the body. This runs before the present
        // check, so a present shows yellow whichever side sent it.
        if (p.idMy == p.idFrom)
        {
            ((TextView) view.findViewById(R.id.messageNameItem)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.messageMessageItem)).setTextColor(Color.BLACK);
            ((TextView) view.findViewById(R.id.messageDateItem)).setTextColor(Color.BLACK);
        } else
        {
            ((TextView) view.findViewById(R.id.messageNameItem)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.messageMessageItem)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.messageMessageItem)).setShadowLayer(0.1f, 0.1f, 0.1f, Color.BLACK);
            ((TextView) view.findViewById(R.id.messageDateItem)).setTextColor(Color.WHITE);

        }

        // выделяем подарок жёлтым цветом
        if (p.kind.equals("present"))
        {
            ((TextView) view.findViewById(R.id.messageMessageItem)).setTextColor(Color.YELLOW);
            ((TextView) view.findViewById(R.id.messageMessageItem)).setShadowLayer(0.1f, 0.1f, 0.1f, Color.BLACK);
        }
        // заполняем сообщение и другие данные
        if (p.name.length() > 7)
        {
            ((TextView) view.findViewById(R.id.messageNameItem)).setTextAppearance(ctx, R.style.chatTextSizeSmall);
        } else
        {
            ((TextView) view.findViewById(R.id.messageNameItem)).setTextAppearance(ctx, R.style.chatTextSize);
        }

        ((TextView) view.findViewById(R.id.messageNameItem)).setText(p.name);
        ((TextView) view.findViewById(R.id.messageDateItem)).setText(p.date);
        ((TextView) view.findViewById(R.id.messageMessageItem)).setText(p.message);

        // получаем аватар и кнопку загрузки картинки
        ImageView avatar = (ImageView) view.findViewById(R.id.messageAvatarItem);
        ImageView download = (ImageView) view.findViewById(R.id.downloadImg);
        // аватар
        // если нет аватара
        avatar.setVisibility(View.VISIBLE);
        // Only the literal string "null" counts as no avatar. The view is made visible just before
        // this, so a recycled row that an earlier entry hid shows again.
        if (!msC.avatar.equals("null"))
        {
            // displayImage loads in the background, so the row is returned before the avatar
            // arrives.
            imageLoader.displayImage(msC.avatar, avatar);

        } else
        {
            avatar.setVisibility(View.GONE);
        }
        // картинка в чат

        ImageView imageMess = (ImageView) view.findViewById(R.id.imageMessageItem);
        ProgressBar preloaderMess = (ProgressBar) view.findViewById(R.id.preloaderMessageItem);
        // There are three states. An image with no URL yet shows the spinner and keeps the image's
        // space (INVISIBLE), without the download button. A loaded image is shown and its buttons
        // are wired. Any other kind hides all three views (GONE).
        if (p.kind.equals("image") && p.imgInChat == null)
        {
            download.setVisibility(View.GONE);
            preloaderMess.setVisibility(View.VISIBLE);
            imageMess.setVisibility(View.INVISIBLE);
        } else if (p.kind.equals("image") && p.imgInChat != null)
        {
            // Tagging both views with the payload lets the shared click listeners tell which
            // message was tapped. The spinner is only made INVISIBLE here, so it keeps its space.
            preloaderMess.setVisibility(View.INVISIBLE);
            imageMess.setVisibility(View.VISIBLE);
            imageMess.setTag(p.payload);
            imageMess.setOnClickListener(p.onImgClickListener);
            download.setVisibility(View.VISIBLE);
            download.setTag(p.payload);
            download.setOnClickListener(p.onDownloadClickListener);
            imageLoader.displayImage(p.imgInChat, imageMess);

        } else
        {
            download.setVisibility(View.GONE);
            imageMess.setVisibility(View.GONE);
            preloaderMess.setVisibility(View.GONE);
        }

        return view;
    }

    // сообщение по позиции
    MessageConstructor getMessageConstructor(int position)
    {
        return ((MessageConstructor) getItem(position));
    }

    /**
     * Builds a new list holding the same entry objects. Adding or removing items in the result
     * leaves the adapter's list unchanged, while edits to an entry show in both.
     */
    ArrayList<MessageConstructor> getMessageConstructor()
    {
        ArrayList<MessageConstructor> objectsTmp = new ArrayList<MessageConstructor>();
        for (MessageConstructor b : objects)
        {
            objectsTmp.add(b);
        }
        return objectsTmp;
    }
}
