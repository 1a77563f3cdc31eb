package org.zalreria.nasimekaramat.the_most_visit;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * The most visited news, page by page as the list scrolls to its end; a pull reloads the first
 * page. The most liked and the favourite news lists are this list with another endpoint.
 */
public class TheMostVisitFragment extends Fragment implements AbsListView.OnScrollListener {

    private static final int pageCount = 6;

    private List<NewsItem> listItems = new ArrayList<>();
    private NewsListAdapter_listview adapter;
    private ListView listView;
    private View notFoundMessage;
    private PtrClassicFrameLayout mPtrFrame;
    private MainActivity parent;
    private int page = 0;
    private int preLast;
    private boolean isLoading = false;

    protected String endpoint() {
        return "news/most_visited";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.board_news_list_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        notFoundMessage = rootView.findViewById(R.id.not_found);
        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshNews();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent = (MainActivity) getActivity();
        adapter = new NewsListAdapter_listview(getActivity(), listItems);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        refreshNews();
    }

    private void refreshNews() {
        listItems.clear();
        adapter.notifyDataSetChanged();
        page = 0;
        preLast = 0;
        requestForNews();
    }

    private void requestForNews() {
        if (!parent.cd.isConnectingToInternet()) {
            mPtrFrame.refreshComplete();
            Tools.showSnack(getActivity(), getString(R.string.connection_error), (short) 3500, -1);
            return;
        }
        page++;
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + page);
        params.put("count", "" + pageCount);
        CustomRequest request = new CustomRequest(getActivity(), endpoint(), params, new CustomRequest.ResponseAction() {
            @Override
            public void onResponseAction(JSONObject response) {
                // The screen may have been swapped out while the request ran.
                if (getActivity() == null)
                    return;
                try {
                    if (response.getBoolean("status")) {
                        JSONArray postList = response.getJSONArray("value");
                        for (int i = 0; i < postList.length(); i++) {
                            listItems.add(store(new NewsItem(postList.getJSONObject(i))));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notFoundMessage.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
                mPtrFrame.refreshComplete();
                isLoading = false;
            }
        });
        AppController.getInstance().addToRequestQueue(request, MainActivity.TAG);
    }

    /**
     * Stores the item as the news feed does: a known one is updated and read back, a new one saved.
     */
    private NewsItem store(NewsItem newsItem) {
        if (!parent.db.newsExists(newsItem.id)) {
            parent.db.saveNews(newsItem);
            return newsItem;
        }
        ContentValues values = new ContentValues();
        values.put("title", newsItem.title);
        values.put("source", newsItem.source);
        values.put("create_date", newsItem.createDate);
        values.put("publisher", newsItem.publisher);
        values.put("type", newsItem.type);
        values.put("details", newsItem.details);
        parent.db.updateNews(values, newsItem.id);
        if (newsItem.images != null)
            parent.db.saveNewsImages(newsItem.images, newsItem.id);
        if (newsItem.collections != null)
            parent.db.saveNewsCollections(newsItem.collections, newsItem.id);
        return parent.db.getNews(newsItem.id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        // The end of a non-empty list asks for the next page once.
        if (totalItemCount > 0 && lastItem == totalItemCount && preLast != lastItem && !isLoading) {
            preLast = lastItem;
            requestForNews();
        }
    }
}
