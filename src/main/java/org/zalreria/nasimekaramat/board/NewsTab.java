/*
 * Shows the general news feed in a pull-to-refresh ListView, fetched six items at a time from
 * "news/get" and stored through the database held by the hosting MainActivity. A pull, including
 * the automatic one started after the activity is created, calls refreshNews, which either
 * restarts paging online or loads stored news offline. Reaching the end of the list calls
 * requestForNews for the next page. page, preLast, isLoading, listItems and newsRequest are shared
 * by these paths, and each path ends in refreshComplete, which closes the header and updates the
 * not-found message. parent is set in onActivityCreated and must be in place before any refresh,
 * since both paths read its connection detector and database.
 */
package org.zalreria.nasimekaramat.board;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.VolleyError;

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

public class NewsTab extends Fragment implements AbsListView.OnScrollListener {

    private ListView listView;
    private NewsListAdapter_listview adapter;

    private View notFoundMessage;

    private PtrClassicFrameLayout mPtrFrame;

    private static final int pageCount = 6;

    /**
     * The last page requested; requestForNews raises it before sending, so 0 means nothing has
     * been asked for yet.
     */
    private int page = 0;
    /**
     * The lastItem value that last started a load, so the same end of the list does not fire
     * twice.
     */
    private int preLast;

    private List<NewsItem> listItems = new ArrayList<NewsItem>();

    /**
     * The page request last sent. A refresh cancels it, so a late page never lands in the new list.
     */
    private CustomRequest newsRequest;

    /**
     * True while a page request is out; it is set and cleared only by requestForNews and its
     * callbacks.
     */
    boolean isLoading = false;

    private MainActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.board_news_list_fragment, container ,false);

        // A 10dp spacer goes above and below the list, and both count in the item totals that
        // onScroll sees.
        View padding = new View(getActivity());
        padding.setMinimumHeight(Tools.dpToPx(getResources(), 10));
        // Get a reference to the ListView.
        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.addHeaderView(padding);
        listView.addFooterView(padding);

        notFoundMessage = rootView.findViewById(R.id.not_found);

        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_list_view_frame);

        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.gplus_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
        header.setPtrFrameLayout(mPtrFrame);

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        // Sets pull resistance, the pull distance needed for a refresh relative to the header
        // height, and the close timings; the header stays on screen while a refresh runs.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.setPtrHandler(new PtrHandler() {
            {
                // ultra-ptr's PtrHandler has no onComplete: the library's refresh-complete
                // callback runs it.
                mPtrFrame.addPtrUIHandler(new PtrUIHandler() {
                    @Override
                    public void onUIRefreshComplete(PtrFrameLayout frame) {
                        onComplete(frame);
                    }

                    @Override
                    public void onUIReset(PtrFrameLayout frame) {
                    }

                    @Override
                    public void onUIRefreshPrepare(PtrFrameLayout frame) {
                    }

                    @Override
                    public void onUIRefreshBegin(PtrFrameLayout frame) {
                    }

                    @Override
                    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status,
                                                   PtrIndicator indicator) {
                    }
                });
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshNews();
            }

            // Runs on refresh completion and shows the not-found message only when the list ended
            // up empty.
            public void onComplete(PtrFrameLayout frame) {
                if (listItems.size() > 0)
                    notFoundMessage.setVisibility(View.GONE);
                else
                    notFoundMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the content cannot scroll further up, so a drag in
                // mid-list just scrolls.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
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

        // The first load goes through autoRefresh after a 100 ms delay, which runs the same path
        // as a pull; parent and the adapter are already set by then.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    public void refreshNews() {
        // Online, the list is cleared and paging reset so requestForNews fetches page 1 and the
        // end of the new list can load page 2 again.
        if (parent.cd.isConnectingToInternet()) {
            if (newsRequest != null)
                newsRequest.cancel();
            listItems.clear();
            adapter.notifyDataSetChanged();
            page = 0;
            preLast = 0;
            requestForNews();
        } else {
            // Offline, listItems becomes the stored news. After a fixed 2 s delay a new adapter is
            // built around that list, since the old adapter holds the previous list, and then the
            // header is closed.
            listItems = parent.db.getNewsItems(false);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter = new NewsListAdapter_listview(NewsTab.this.getActivity(), listItems);
                    NewsTab.this.listView.setAdapter(adapter);
                    mPtrFrame.refreshComplete();
                }
            }, 2000);
        }
    }

    private void requestForNews() {
        if (parent.cd.isConnectingToInternet()) {
            // page is raised only when a request is actually sent, so the offline branch has no
            // page to give back.
            page++;

            isLoading = true;

            // Request parameters
            Map<String, String> params = new HashMap<String, String>();
            params.put("page","" + page);
            params.put("count","" + pageCount);

            // Kept in newsRequest so that a later refresh can cancel it.
            newsRequest = new CustomRequest(getActivity(), "news/get", params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject response) {
                    try {
                        if (response.getBoolean("status")) {
                            JSONArray postList = response.getJSONArray("value");
                            if (postList.length() > 0) {
                                for (int i = 0; i < postList.length(); i++) {
                                    NewsItem newsItem = new NewsItem(postList.getJSONObject(i));
                                    // A stored item has its main columns and details updated, and
                                    // its images and collections saved when present. It is then
                                    // re-read from the database so the row shows the stored
                                    // record. A new item is saved as it came.
                                    if(NewsTab.this.parent.db.newsExists(newsItem.id))
                                    {
                                        ContentValues values = new ContentValues();
                                        values.put("title", newsItem.title);
                                        values.put("source", newsItem.source);
                                        values.put("create_date", newsItem.createDate);
                                        values.put("publisher", newsItem.publisher);
                                        values.put("type", newsItem.type);
                                        values.put("details", newsItem.details);

                                        NewsTab.this.parent.db.updateNews(values, newsItem.id);

                                        if (newsItem.images != null)
                                            NewsTab.this.parent.db.saveNewsImages(newsItem.images, newsItem.id);
                                        if (newsItem.collections != null)
                                            NewsTab.this.parent.db.saveNewsCollections(newsItem.collections, newsItem.id);

                                        newsItem = NewsTab.this.parent.db.getNews(newsItem.id);
                                    }
                                    else {
                                        NewsTab.this.parent.db.saveNews(newsItem);
                                    }

                                    // Appended, so each page lands below the rows already shown.
                                    listItems.add(newsItem);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mPtrFrame.refreshComplete();
                    isLoading = false;
                }

                @Override
                public void onErrorAction(VolleyError error) {
                    // A failed request closes the header and clears isLoading too, so the user can
                    // pull again.
                    mPtrFrame.refreshComplete();
                    isLoading = false;
                    super.onErrorAction(error);
                }
            });

            // Queued under MainActivity.TAG in the shared request queue.
            AppController.getInstance().addToRequestQueue(newsRequest, MainActivity.TAG);
        } else {
            // Offline, the header closes after 2 s and a connection message is shown, while
            // isLoading is left unchanged.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.refreshComplete();
                }
            }, 2000);
            Tools.showSnack(getActivity(), getString(R.string.connection_error), (short) 3500, -1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Loading more starts only after the first row, the top spacer, has scrolled off, so a
        // list that fits on one screen never triggers it.
        if(firstVisibleItem != 0) {
            switch (view.getId()) {
                case R.id.list_view:
                    // lastItem counts the rows through the last visible one, spacers included. For
                    // example, six news rows plus two spacers make totalItemCount 8. With rows 3
                    // to 7 visible, 3 + 5 = 8 equals the total, so page 2 is requested and preLast
                    // becomes 8 until the list grows.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount && preLast != lastItem && !isLoading) { //to avoid multiple calls for last item
                        preLast = lastItem;

                        requestForNews();
                        //fetch more data
                    }
                    break;
            }
        }
    }

}
