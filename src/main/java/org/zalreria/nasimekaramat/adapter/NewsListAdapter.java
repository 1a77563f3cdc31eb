/*
 * Binds a list of NewsItem objects to cards in a RecyclerView. onCreateViewHolder inflates a
 * news_test card and MyViewHolder caches its child views; onBindViewHolder fills them from the
 * item at that position, splitting its details string into flags and counts and passing the first
 * image to a CustomImageLoader. Tapping a card opens NewsActivity with the item's id, writes state
 * 1 for it through DBHelper and dims the title. Cards slide in only when their position is higher
 * than any animated before.
 */
package org.zalreria.nasimekaramat.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.news.NewsActivity;
import org.zalreria.nasimekaramat.news.NewsItem;
import org.zalreria.nasimekaramat.utils.CustomImageLoader;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.MyViewHolder> {
    private Activity activity;
    /**
     * The caller's list is kept by reference, so changes made to it later show up here only after
     * the adapter is notified.
     */
    private List<NewsItem> listItems;
    private CustomImageLoader imageLoader;
    private DBHelper db;

    public NewsListAdapter(Activity activity, List<NewsItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;
        // One image loader and one DBHelper are made per adapter and shared by every card it
        // binds.
        imageLoader = new CustomImageLoader(activity);
        imageLoader.loadDefault(false);
        db = new DBHelper(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news_test, viewGroup, false);
        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int i) {
        // The details string must split into at least five parts, or indexing array below throws;
        // e.g. "true;;;false;;;12;;;340;;;5" gives a filled like icon, an empty favorite icon and
        // the counts 12, 340 and 5. Only the exact text "true" counts as set.
        final NewsItem newsItem = listItems.get(i);
        // details: liked;;;faved;;;likes;;;visits;;;comments
        String[] array = newsItem.details.split(";;;");
        if (array[0].equals("true")) {
            myViewHolder.liked.setBackgroundResource(R.mipmap.ic_like_hast);

        } else {
            myViewHolder.liked.setBackgroundResource(R.mipmap.ic_like_nist);
        }
        if (array[1].equals("true")) {
            myViewHolder.faved.setBackgroundResource(R.mipmap.ic_favorite_hast);
        } else {
            myViewHolder.faved.setBackgroundResource(R.mipmap.ic_favorite_nist);
        }
        myViewHolder.likes.setText(array[2]);
        myViewHolder.visits.setText(array[3]);
        myViewHolder.commenta.setText(array[4]);
        myViewHolder.title.setText(newsItem.title);
        // The holder may be recycled, so the old bitmap is cleared first; otherwise a card with no
        // image, or one still loading, would show the picture of the item it held before.
        myViewHolder.image.setImageBitmap(null);
        if (newsItem.images != null && newsItem.images.length > 0) {
            imageLoader.DisplayImage(newsItem.images[0], myViewHolder.image, myViewHolder.progress);
        }
        // State 0 gives a white title and any other value light gray; a click below stores state
        // 1.
        if (newsItem.state == 0)
            myViewHolder.title.setTextColor(activity.getResources().getColor(R.color.white));
        else
            myViewHolder.title.setTextColor(activity.getResources().getColor(R.color.light_gray));

        // A new listener is set on every bind, capturing this item and holder, so a recycled card
        // opens the item it now shows.
        myViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewsActivity.class);
                intent.putExtra("news_id", newsItem.id);
                activity.startActivity(intent);
                // Called right after startActivity so the new screen slides in from the right.
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
                ContentValues values = new ContentValues();
                values.put("state", 1);
                db.updateNews(values, newsItem.id);
                // Recolors the title at once instead of waiting for a rebind.
                myViewHolder.title.setTextColor(activity.getResources().getColor(R.color.light_gray));
            }
        });

        setAnimation(myViewHolder.cv, i);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }


    /**
     * Looks up each child view once, when the card is created, so binding does no findViewById
     * calls.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView title;
        ImageView image;
        ImageView liked;
        ImageView faved;
        TextView visits;
        TextView likes;
        TextView commenta;
        DonutProgress progress;
        View imageContainer;

        MyViewHolder(View v) {
            super(v);
            cv = (CardView) v.findViewById(R.id.cv);
            title = (TextView) v.findViewById(R.id.title);
            image = (ImageView) v.findViewById(R.id.image);
            progress = (DonutProgress) v.findViewById(R.id.progress);
            liked = (ImageView) v.findViewById(R.id.is_liked);
            faved = (ImageView) v.findViewById(R.id.is_fav);
            visits = (TextView) v.findViewById(R.id.visits);
            likes = (TextView) v.findViewById(R.id.likes);
            commenta = (TextView) v.findViewById(R.id.commenta);
            imageContainer = v.findViewById(R.id.image_container);

        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Highest position animated so far; starting at -1 lets position 0 animate. It only grows, so
     * after positions 0 to 7 have shown, binding 3 again skips the animation while 8 still slides
     * in.
     */
    private int lastPosition = -1;

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
}
