/*
 * Lists the news of one collection, fetched page by page from the endpoint named in the launching
 * intent and mirrored into the local database. refreshNews starts over from page 1 when online, or
 * shows the stored news for the collection when offline. The scroll listener asks for the next
 * page once the last row is on screen. requestForNews sends page, count and id, stores each
 * returned item and appends it to listItems, which the adapter shows. The loading flag and the
 * page counter are shared by the scroll listener and the request callbacks.
 */
package org.zalreria.nasimekaramat.board;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.adapter.NewsListAdapter;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.news.NewsItem;
import org.zalreria.nasimekaramat.utils.ConnectionDetector;
import org.zalreria.nasimekaramat.utils.Tools;

public class NewsListActivity extends ActionBarActivity {

    public static final String TAG = "NewsListActivity";
    /**
     * Items asked for per page, sent as "count".
     */
    private static final int pageCount = 6;

    private List<NewsItem> listItems = new ArrayList<NewsItem>();

    private RecyclerView rv;
    private View progressBar;
    private NewsListAdapter adapter;

    private boolean loading = false;
    private int visibleItemCount, totalItemCount, pastVisibleItems;

    private int lastVisited = -1;

    private ConnectionDetector cd;
    private DBHelper db;
    private int id;
    private String url;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list_activity);

        progressBar = findViewById(R.id.progress);
        Intent intent = getIntent();
        // The collection id and the endpoint come from the intent; id is 0 when the extra is
        // absent.
        id = intent.getIntExtra("id", 0);
        url = intent.getStringExtra("url");

        cd = new ConnectionDetector(this);
        db = new DBHelper(this);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsListActivity.this.finish();
                // Slides out to the right, the reverse of the slide-in used when CollectionsTab
                // opens this screen.
                overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
            }
        });
        ((TextView)findViewById(R.id.action_bar_title)).setText(getString(R.string.news_list));

        rv = (RecyclerView) findViewById(R.id.recycler_view);

        rv.setHasFixedSize(true);

        final LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        adapter = new NewsListAdapter(this, listItems);
        rv.setAdapter(adapter);
        rv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = llm.getChildCount();
                totalItemCount = llm.getItemCount();
                pastVisibleItems = llm.findFirstVisibleItemPosition();

                // loading is set before page is raised and is cleared only by a callback or the
                // offline branch, so only one page is requested at a time.
                if (!loading) {
                    // pastVisibleItems is the first visible position, so the sum reaches
                    // totalItemCount once the last row shows. For example, rows 8 to 11 visible
                    // out of 12 gives 4 + 8 = 12, and the next page is requested.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = true;
                        page++;
                        requestForNews();
                    }
                }
            }
        });

        refreshNews();
    }

    /**
     * Online, the list is emptied in place so the current adapter sees the change, and page 1 is
     * requested. Offline, listItems is replaced by the stored news, so a new adapter is built
     * around the new list, because the old adapter still holds the previous one.
     */
    public void refreshNews() {
        if (cd.isConnectingToInternet()) {
            listItems.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            requestForNews();
        } else {
            listItems = db.getNewsByCollection(id);

            adapter = new NewsListAdapter(NewsListActivity.this, listItems);
            rv.setAdapter(adapter);
        }
    }

    private void requestForNews() {
        if (cd.isConnectingToInternet()) {
            progressBar.setVisibility(View.VISIBLE);

            // Request parameters
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", "" + page);
            params.put("count", "" + pageCount);
            params.put("id", "" + id);

            CustomRequest request = new CustomRequest(this, url, params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject response) {
                    // Cleared before parsing, so the end of the list can ask again even if the
                    // body fails to parse.
                    loading = false;
                    try {
                        if (response.getBoolean("status")) {
                            JSONArray postList = response.getJSONArray("value");
                            if (postList.length() > 0) {
                                for (int i = 0; i < postList.length(); i++) {
                                    NewsItem newsItem = new NewsItem(postList.getJSONObject(i));
                                    // An item already stored has its title, source, date,
                                    // publisher and type updated, and its images and collections
                                    // saved when present. It is then read back from the database,
                                    // so the row shows the stored record. A new item is saved as
                                    // it came.
                                    if (db.newsExists(newsItem.id)) {
                                        ContentValues values = new ContentValues();
                                        values.put("title", newsItem.title);
                                        values.put("source", newsItem.source);
                                        values.put("create_date", newsItem.createDate);
                                        values.put("publisher", newsItem.publisher);
                                        values.put("type", newsItem.type);

                                        db.updateNews(values, newsItem.id);

                                        if (newsItem.images != null)
                                            db.saveNewsImages(newsItem.images, newsItem.id);
                                        if (newsItem.collections != null)
                                            db.saveNewsCollections(newsItem.collections, newsItem.id);

                                        newsItem = db.getNews(newsItem.id);
                                    } else {
                                        db.saveNews(newsItem);
                                    }

                                    // Items are appended, so each page lands below the ones
                                    // already shown.
                                    listItems.add(newsItem);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onErrorAction(VolleyError error) {
                    // A failed page is given back, so a later scroll asks for it again.
                    loading = false;
                    page--;
                    progressBar.setVisibility(View.GONE);
                    super.onErrorAction(error);
                }
            });

            // Requests carry TAG so onDestroy can cancel the ones still pending for this screen.
            AppController.getInstance().addToRequestQueue(request, TAG);
        } else {
            // No request is made, so the page asked for is given back and a later scroll asks for
            // it again.
            loading = false;
            page--;
            progressBar.setVisibility(View.GONE);
            Tools.showSnack(NewsListActivity.this, getString(R.string.connection_error), (short) 3500, -1);
        }
    }

    @Override
    protected void onDestroy() {
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }
}
