/*
 * Turns a list of ChatItem into ListView rows, choosing an outgoing or incoming bubble layout from
 * each item's type string. getView inflates a new row on every call without reusing convertView,
 * then fills in the date, text and sender. The adapter keeps the caller's list rather than a copy,
 * so that list's size and order drive the rows.
 */
package org.zalreria.nasimekaramat.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.chat.ChatItem;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

public class ChatListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<ChatItem> listItems;

    public ChatListAdapter(Activity activity, List<ChatItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public ChatItem getItem(int location) {
        return listItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids do not stay with an item when the list
        // changes.
        return position;
    }

    static class ViewHolder {
        CardView cv;
        TextView type;
        TextView date;
        TextView title;
        ImageView image;
        DonutProgress progress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ChatItem chatItem = getItem(position);
        View view;
        // Only type u2s uses the sent layout; every other type, including s2u, uses the received
        // layout.
        if (chatItem.type.equals("u2s"))
            view = inflater.inflate(R.layout.chat_item_send, null);
        else
            view = inflater.inflate(R.layout.chat_item_receive, null);

        ((TextView) view.findViewById(R.id.date)).setText(chatItem.date);
        ((TextView) view.findViewById(R.id.content)).setText(chatItem.content);
        // System messages, of type s2u, show the system admin label in place of a username.
        if (chatItem.type.equals("s2u"))
            ((TextView) view.findViewById(R.id.username)).setText(activity.getString(R.string.system_admin));
        else
            ((TextView) view.findViewById(R.id.username)).setText(chatItem.username);

        return view;
    }

    /**
     * Collects the card, type, date, title, image and progress views of a row into a new holder; a
     * view absent from the row comes back null.
     */
    private ViewHolder getHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.cv =  ((CardView) convertView.findViewById(R.id.cv));
        holder.type = ((TextView) convertView.findViewById(R.id.type));
        holder.date = ((TextView) convertView.findViewById(R.id.date));
        holder.title = ((TextView) convertView.findViewById(R.id.title));
        holder.image = ((ImageView) convertView.findViewById(R.id.image));
        holder.progress = ((DonutProgress) convertView.findViewById(R.id.progress));

        return holder;
    }

}
