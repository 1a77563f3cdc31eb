/*
 * Shows collection names in a RecyclerView and opens the news list for a collection when its name
 * is tapped. The tap starts NewsListActivity with the collection id and the search-by-collection
 * path as extras, sliding the new screen in from the right.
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
import org.zalreria.nasimekaramat.board.CollectionItem;
import org.zalreria.nasimekaramat.board.NewsListActivity;

public class CollectionListAdapter extends RecyclerView.Adapter<CollectionListAdapter.MyViewHolder> {

    private Activity activity;
    private List<CollectionItem> listItems;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        View cv;
        TextView collectionName;

        MyViewHolder(View itemView) {
            super(itemView);
            cv =  itemView.findViewById(R.id.cv);
            collectionName = ((TextView) itemView.findViewById(R.id.collection_name));
        }
    }

    public CollectionListAdapter(Activity activity, List<CollectionItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;
    }

    /**
     * Only calls through to the base class.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.collection_item, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, int position) {
        // Final so the click listener can capture this row's item.
        final CollectionItem collectionItem = listItems.get(position);
        myViewHolder.collectionName.setText(collectionItem.name);
        // Only the name text responds to taps, not the whole card.
        myViewHolder.collectionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewsListActivity.class);
                intent.putExtra("id", collectionItem.id);
                // The url extra carries the path news/search_by_collection next to the collection
                // id.
                intent.putExtra("url", "news/search_by_collection");

                activity.startActivity(intent);
                // Must follow startActivity to replace the default transition: the new screen
                // slides in from the right while the old one uses nude.
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

}
