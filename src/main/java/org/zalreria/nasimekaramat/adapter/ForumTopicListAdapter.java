/*
 * Lists forum topics in a RecyclerView and opens ForumActivity for a topic when its name is
 * tapped, passing the topic id under the topic key and sliding the new screen in from the right.
 */
package org.zalreria.nasimekaramat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.board.ForumItem;
import org.zalreria.nasimekaramat.forum.ForumActivity;

public class ForumTopicListAdapter extends RecyclerView.Adapter<ForumTopicListAdapter.MyViewHolder> {

    private Activity activity;
    private List<ForumItem> listItems;

    /**
     * collectionName holds the row's R.id.name text view, which shows the topic name.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        View cv;
        TextView collectionName;

        MyViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            collectionName = ((TextView) itemView.findViewById(R.id.name));
        }
    }

    public ForumTopicListAdapter(Activity activity, List<ForumItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Inflated with the parent for layout params but left unattached for RecyclerView to add.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.forum_list_item, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, int position) {
        // Final so the listener can capture the topic shown in this row.
        final ForumItem item = listItems.get(position);
        myViewHolder.collectionName.setText(item.name);
        myViewHolder.collectionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ForumActivity.class);
                // ForumActivity receives the topic id under the topic key.
                intent.putExtra("topic", item.id);

                activity.startActivity(intent);
                // Called right after startActivity so the slide-in animation replaces the default
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

}
