/*
 * Fills news cards for a ListView through BaseAdapter. getView inflates news_test only when no
 * recycled view is offered, caches its children in a ViewHolder kept as the view's tag, then binds
 * the item at that position. Binding splits the details string on ";;;" into liked and favorite
 * flags and like, visit and comment counts, loads the first image through CustomImageLoader and
 * colors the title white for state 0, light gray otherwise. Tapping the card opens NewsActivity
 * with the item's id, stores state 1 through DBHelper and dims the title; rows slide in only when
 * their position exceeds every one animated before.
 */
package org.zalreria.nasimekaramat.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.news.NewsActivity;
import org.zalreria.nasimekaramat.news.NewsItem;
import org.zalreria.nasimekaramat.utils.CustomImageLoader;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

public class NewsListAdapter_listview extends BaseAdapter {
    private Activity activity;
    private List<NewsItem> listItems;
    private CustomImageLoader imageLoader;
    private LayoutInflater inflater;
    private DBHelper db;

    public NewsListAdapter_listview(Activity activity, List<NewsItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;
        imageLoader = new CustomImageLoader(activity);
        imageLoader.loadDefault(false);
        db = new DBHelper(activity);
        // The inflater is fetched once here and reused by every getView call.
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int location) {
        return listItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, not the news id, so it changes when items move in the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the ListView has no row to reuse, so a new one is inflated and
        // its children are looked up once; a recycled row gives back its holder through getTag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_test, parent, false);
            holder = new ViewHolder();
            holder.cv = (CardView) convertView.findViewById(R.id.cv);
            holder.liked = (ImageView) convertView.findViewById(R.id.is_liked);
            holder.faved = (ImageView) convertView.findViewById(R.id.is_fav);
            holder.visits = (TextView) convertView.findViewById(R.id.visits);
            holder.likes = (TextView) convertView.findViewById(R.id.likes);
            holder.commenta = (TextView) convertView.findViewById(R.id.commenta);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.imageContainer = convertView.findViewById(R.id.image_container);
            holder.progress = (DonutProgress) convertView.findViewById(R.id.progress);
            // Stores the holder on the view so later calls with this row skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getItem returns Object, so the cast relies on listItems holding only NewsItem objects.
        final NewsItem newsItem = (NewsItem) getItem(position);
        Log.d(newsItem.details + "", "kivivivivivivivivivviv");
        // details is split again for each field; it needs at least five ";;;"-separated parts or
        // an index throws. For "false;;;true;;;4;;;90;;;2" the like icon is empty, the favorite
        // icon filled, and the counts read 4, 90 and 2.
        if (newsItem.details.split(";;;")[0].equals("true")) {
            holder.liked.setBackgroundResource(R.mipmap.ic_like_hast);

        } else {
            holder.liked.setBackgroundResource(R.mipmap.ic_like_nist);
        }
        if (newsItem.details.split(";;;")[1].equals("true")) {
            holder.faved.setBackgroundResource(R.mipmap.ic_favorite_hast);
        } else {
            holder.faved.setBackgroundResource(R.mipmap.ic_favorite_nist);
        }
        holder.likes.setText(newsItem.details.split(";;;")[2]);
        holder.visits.setText(newsItem.details.split(";;;")[3]);
        holder.commenta.setText(newsItem.details.split(";;;")[4]);
        holder.title.setText(newsItem.title);
        // Clears the image left by the row's previous item before any new image loads.
        holder.image.setImageBitmap(null);
        if (newsItem.images != null && newsItem.images.length > 0) {
            imageLoader.DisplayImage(newsItem.images[0], holder.image, holder.progress);
        }
        if (newsItem.state == 0)
            holder.title.setTextColor(activity.getResources().getColor(android.R.color.white));
        else
            holder.title.setTextColor(activity.getResources().getColor(R.color.light_gray));

        // The anonymous listener can only capture an effectively final local, and holder is
        // assigned in two branches, so a final copy is made.
        final ViewHolder finalHolder = holder;
        // Set on every call so a reused row opens the item it now shows, not the one it showed
        // before.
        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewsActivity.class);
                intent.putExtra("news_id", newsItem.id);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
                ContentValues values = new ContentValues();
                values.put("state", 1);
                db.updateNews(values, newsItem.id);
                finalHolder.title.setTextColor(activity.getResources().getColor(R.color.light_gray));
            }
        });

        // Runs on each bind; setAnimation decides by position whether the row actually animates.
        setAnimation(holder.cv, position);

        // Returns the reused view when one was given, so the ListView keeps recycling the same
        // rows.
        return convertView;
    }

    /**
     * Cache of one row's child views, kept on the row through setTag.
     */
    static class ViewHolder {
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
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    /**
     * Highest position animated so far, starting at -1 so row 0 animates; since it never drops,
     * rows bound again while scrolling back up stay still.
     */
    private int lastPosition = -1;

    /**
     * Plays the system slide-in-left animation and raises lastPosition, only for a position above
     * it; e.g. with lastPosition 5, position 6 animates and sets it to 6, while 4 does nothing.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
}
