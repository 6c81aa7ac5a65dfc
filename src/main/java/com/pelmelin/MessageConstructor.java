/*
 * Holds one chat message for MessageAdapter. It carries the ids the adapter compares to choose
 * colours, the display strings, a kind checked for "present" and "image", and the payload, URL and
 * listeners used for chat images.
 */
package com.pelmelin;

import android.view.View;

public class MessageConstructor
{
    int idMy;
    long idFrom;
    String date;
    String name;
    String message;
    String avatar;
    String kind;
    String payload;
    /**
     * Null while an image message has no URL, which makes the adapter show a spinner in its place.
     */
    public String imgInChat;
    View.OnClickListener onImgClickListener;
    View.OnClickListener onDownloadClickListener;

    public MessageConstructor(long idFrom, String name, int idMy, String avatar, String message, String date, String kind, String payload, String imgInChat, View.OnClickListener onImgClick, View.OnClickListener onDownloadClickListener)
    {
        this.idFrom = idFrom;
        this.name = name;
        this.idMy = idMy;
        this.avatar = avatar;
        this.message = message;
        this.date = date;
        this.kind = kind;
        this.payload = payload;
        this.imgInChat = imgInChat;
        this.onImgClickListener = onImgClick;
        this.onDownloadClickListener = onDownloadClickListener;
    }
}
