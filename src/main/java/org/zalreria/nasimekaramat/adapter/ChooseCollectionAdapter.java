/*
 * Lists collection names in a RecyclerView, each row with a toggle that expands or collapses its
 * sub-collection area and turns the arrow icon with an animation. The open or closed state is read
 * from the sub-collection view's visibility rather than stored in the CollectionItem.
 */
package org.zalreria.nasimekaramat.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.board.CollectionItem;

public class ChooseCollectionAdapter extends RecyclerView.Adapter<ChooseCollectionAdapter.MyViewHolder> {

    private Activity activity;
    private List<CollectionItem> listItems;

    /**
     * Looks each child view up once per inflated row so binding does not search the row again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView collectionName;
        View subCategories;
        View toggle;
        ImageView toggleIcon;

        MyViewHolder(View itemView) {
            super(itemView);
            collectionName = ((TextView) itemView.findViewById(R.id.collection_name));
            subCategories = itemView.findViewById(R.id.sub_collections);
            toggle = itemView.findViewById(R.id.toggle);
            toggleIcon = (ImageView) itemView.findViewById(R.id.toggle_icon);
        }
    }

    public ChooseCollectionAdapter(Activity activity, List<CollectionItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;
    }

    /**
     * Adds nothing beyond the base behavior.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.choose_collection_item, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, int position) {
        // A new click listener replaces the old one on every bind, so the captured holder always
        // belongs to this row.
        myViewHolder.collectionName.setText(listItems.get(position).name);
        myViewHolder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible area rotates the icon up and hides; GONE or INVISIBLE rotates it down
                // and shows.
                if (myViewHolder.subCategories.getVisibility() == View.VISIBLE) {
                    myViewHolder.toggleIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_up));
                    myViewHolder.subCategories.setVisibility(View.GONE);
                } else {
                    myViewHolder.toggleIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_down));
                    myViewHolder.subCategories.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

}
