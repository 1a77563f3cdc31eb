/*
 * Shows forum messages in a ListView, drawing the user's own posts with the sent bubble layout and
 * all others with the received one. Each getView inflates a fresh row and fills in date, text and
 * author name.
 */
package org.zalreria.nasimekaramat.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.forum.ForumMessage;

public class ForumMessageListAdapter extends BaseAdapter {

    private List<ForumMessage> listItems;
    private LayoutInflater inflater;

    public ForumMessageListAdapter(Activity activity, List<ForumMessage> listItems) {
        this.listItems = listItems;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public ForumMessage getItem(int location) {
        return listItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ForumMessage forumMessage = getItem(position);
        View view;
        // isUserPost alone picks the layout; both layouts must contain date, content and username
        // views, since each is looked up without a null check.
        if (forumMessage.isUserPost)
            view = inflater.inflate(R.layout.chat_item_send, null);
        else
            view = inflater.inflate(R.layout.chat_item_receive, null);

        ((TextView) view.findViewById(R.id.date)).setText(forumMessage.date);
        ((TextView) view.findViewById(R.id.content)).setText(forumMessage.content);
        ((TextView) view.findViewById(R.id.username)).setText(forumMessage.username);

        return view;
    }

}
