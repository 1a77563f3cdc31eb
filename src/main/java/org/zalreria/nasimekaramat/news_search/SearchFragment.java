/*
 * Searches news by the words typed in the edit text and lists the results, fetching further pages
 * as the user scrolls to the end. Tapping the image view resets the paging state, cancels the
 * earlier request and calls requestForNews; onScroll calls it again when the last row comes into
 * view and no request is running. Each result is written to the local database through parent.db,
 * updated and reloaded if already stored or saved if new, then appended to listItems, which the
 * adapter shows. page, preLast and isLoading are the shared state that keep the same end of list
 * from asking for a page twice.
 */
package org.zalreria.nasimekaramat.news_search;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.adapter.NewsListAdapter_listview;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.news.NewsItem;
import org.zalreria.nasimekaramat.utils.Tools;

/**
 * News search fragment, searches news by the entered words
 * and lists the results page by page
 */

public class SearchFragment extends Fragment implements AbsListView.OnScrollListener {

    /**
     * The host activity, cast from getActivity; it supplies the connection check cd and the
     * database db.
     */
    private MainActivity parent;
    private NewsListAdapter_listview adapter;

    //fields
    View rootView;
    ListView listView;
    ImageView imageView;
    TextView textView;
    EditText editText;

    private boolean isLoading;
    /**
     * The last page requested; requestForNews increments it before sending.
     */
    private int page = 0;
    /**
     * The row count at which the last page was requested, so further scroll callbacks at the same
     * end do not repeat it.
     */
    private int preLast;
    /**
     * Sent as count, the number of results asked for per page.
     */
    private int pageCount = 6;

    //list
    private ArrayList<NewsItem> listItems = new ArrayList<>();

    /**
     * The search request last sent. A new search cancels it, so its results never join the new
     * list.
     */
    private CustomRequest request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.news_search, container, false);
        parent = (MainActivity) getActivity();

        editText = (EditText) rootView.findViewById(R.id.et);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        imageView = (ImageView) rootView.findViewById(R.id.iv);

        // A new search cancels the last request, resets paging and clears the list. page=0 so the
        // first request asks for page 1.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = 0;
                isLoading = false;
                // Reset so the first end of list reached after a new search can trigger the next
                // page.
                preLast = 0;
                if (request != null)
                    request.cancel();
                listItems.clear();
                adapter.notifyDataSetChanged();
                requestForNews();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter shares listItems, so changes to the list show after notifyDataSetChanged.
        adapter = new NewsListAdapter_listview(getActivity(), listItems);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
    }

    private void requestForNews() {
        if (parent.cd.isConnectingToInternet()) {
            // When offline, page and isLoading are left unchanged and only a connection snackbar
            // appears.
            page++;
            isLoading = true;
            Map<String, String> params = new HashMap<>();
            params.put("page", "" + page);
            params.put("count", "" + pageCount);
            Log.d("INFO~~~~~~~~~", editText.getText().toString());
            Log.d("INFO~~~~~~~~~", String.valueOf(page));
            Log.d("INFO~~~~~~~~~",String.valueOf(pageCount));
            params.put("words", editText.getText().toString());
            request = new CustomRequest(getActivity(), "news/search_by_word", params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject response) {
                    try {
                        if (response.getBoolean("status")) {
                            JSONArray postList = response.getJSONArray("value");
                            if (postList.length() > 0) {
                                for (int i = 0; i < postList.length(); i++) {
                                    NewsItem newsItem = new NewsItem(postList.getJSONObject(i));

                                    // For a stored item the fields are updated, images and
                                    // collections are saved only when present, and the item is
                                    // reloaded so the list shows the stored version.
                                    if (parent.db.newsExists(newsItem.id)) {

                                        ContentValues values = new ContentValues();
                                        values.put("title", newsItem.title);
                                        values.put("source", newsItem.source);
                                        values.put("create_date", newsItem.createDate);
                                        values.put("publisher", newsItem.publisher);
                                        values.put("type", newsItem.type);
                                        values.put("details", newsItem.details);
                                        parent.db.updateNews(values, newsItem.id);

                                        if (newsItem.images != null) {
                                            parent.db.saveNewsImages(newsItem.images, newsItem.id);
                                        }

                                        if (newsItem.collections != null) {
                                            parent.db.saveNewsCollections(newsItem.collections, newsItem.id);
                                        }


                                        newsItem = parent.db.getNews(newsItem.id);
                                    } else {

                                        // A new item is saved as received and listed as is.
                                        parent.db.saveNews(newsItem);
                                    }
                                    listItems.add(newsItem);

                                }
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Shown whenever the server reports false status, on later pages as
                            // well as the first.
                            Tools.showSnack(getActivity(), getString(R.string.not_found_news), (short) 2000, -1);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared even after a JSON error, so scrolling can request the next page
                    // again.
                    isLoading = false;
                }
            });
            AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
        } else {
            Tools.showSnack(getActivity(), getString(R.string.connection_error), (short) 3500, -1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing loads while the first row is at the top, so a short list that fits the screen
        // does not request further pages by itself.
        if (firstVisibleItem == 0)
            return;

        switch (view.getId()) {
            case R.id.list_view:
                // With firstVisibleItem 4, visibleItemCount 2 and totalItemCount 6, lastItem is 6,
                // so the next page is requested and preLast becomes 6; callbacks ending at 6 again
                // are skipped until the list grows.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (preLast != lastItem && !isLoading) {
                        preLast = lastItem;
                        requestForNews();
                    }
                }
                break;
        }
    }

}
