/*
 * Shows one news item inside the NewsActivity host and keeps the host's local database copy of it
 * in step with the server. It also lets the reader share, like, favorite, open links, download
 * attachments and browse images and tags. A pull-to-refresh frame drives all loading: each refresh
 * calls getNews, which fetches the item when online, writes it into the database and then calls
 * loadNews; offline it calls loadNews at once, so the screen is always drawn from the stored row.
 * loadNews rebuilds every list on each pass and fills views in both the fragment's layout and the
 * host's layout. Order matters: parent is set in onActivityCreated before the first refresh, and
 * sp is created in loadNews before any like or favorite tap can reach it.
 */
package org.zalreria.nasimekaramat.news;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.board.NewsListActivity;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.network.FileDownloader;
import org.zalreria.nasimekaramat.network.Share;
import org.zalreria.nasimekaramat.utils.CustomImageLoader;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

/**
 * Fragment whose views are built in onCreateView and whose data arrives later through the refresh
 * callback; most fields are filled in lifecycle order and then shared by the anonymous listeners
 * that loadNews creates on every pass.
 */
public class NewsFragment extends Fragment {

    /**
     * Root of the inflated news_content layout; loadNews looks up the title, content, flipper,
     * containers and tag columns under it, so it must be set before any refresh runs.
     */
    private View rootView;
    /**
     * Pull-to-refresh frame around the content. Its handler starts every load, and each load path
     * shown here ends with refreshComplete on it so that the header closes again.
     */
    private PtrClassicFrameLayout mPtrFrame;
    private int counter = 0;
    /**
     * Image loader created in onActivityCreated; getSlideView hands each image address to it
     * together with the slide's progress view.
     */
    private CustomImageLoader imageLoader;
    /**
     * Host activity, cast in onActivityCreated. It supplies the news id, the connection checker cd
     * and the database db used by getNews, loadNews, like and favorite.
     */
    private NewsActivity parent;
    /**
     * Item currently on screen. getNews first sets it to the parsed server reply and loadNews then
     * replaces it with the stored copy; the share handler reads it, and the like and favorite
     * callbacks rewrite its details string in memory.
     */
    private NewsItem newsItem;
    /**
     * Containers for attachment rows and link rows; loadNews looks both up again and empties them
     * at the start of every pass.
     */
    private LinearLayout attContainer, linkContainer;
    /**
     * Inflater kept from onCreateView so that loadNews, getSlideView and getTagView can inflate
     * row layouts long after that method has returned.
     */
    private LayoutInflater inflater;
    /**
     * Preferences wrapper created in loadNews. like and favorite read the stored username from it,
     * and the attachment code keeps one download marker per file name in it, either "bili" or
     * "done".
     */
    private MySharedPreferences sp;

    /**
     * Inflates the layout and configures the pull-to-refresh frame with a material-style header.
     * No data is requested here; the first load is started from onActivityCreated once the host
     * activity is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored because row inflation happens on every later refresh, not only during this call.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.news_content, container, false);
        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_list_view_frame);
        // The header takes its colours from the gplus_colors array and gets 15 dp of top padding
        // and 10 dp of bottom padding, converted to pixels by LocalDisplay.
        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = getResources().getIntArray(R.array.gplus_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
        // The header needs a reference back to the frame, and below it is also registered as the
        // frame's header view and as a UI handler, so it both draws the pull and reacts to its
        // progress.
        header.setPtrFrameLayout(mPtrFrame);

        // Ties the frame's last-update-time record to this fragment instance.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        // A resistance of 1.7 makes the content move less than the finger does. The ratio of 1.2
        // sets the release point: with a 60 px header the pull must reach 72 px before a refresh
        // can start.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        // The content takes 200 ms to slide back after a pull that did not refresh, and the header
        // takes 1000 ms to close after a refresh completes.
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh set to false, the library starts the refresh when the finger is
        // released past the threshold rather than as soon as the threshold is reached. Keeping the
        // header during refresh leaves the spinner visible until refreshComplete is called.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every refresh reloads by the host's current newsId, so parent must already be
                // assigned; onActivityCreated sets it before it schedules the automatic refresh.
                getNews(parent.newsId);
            }

            public void onComplete(PtrFrameLayout frame) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start a refresh only when the library's default check finds the
                // content scrolled to its top. Otherwise the gesture scrolls the content as usual.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The frame is ready but empty; its views are filled only when the first refresh reaches
        // loadNews.
        return rootView;
    }

    /**
     * Runs once the host activity exists. It resolves the host, creates the image loader, wires
     * the share button in the host's layout and schedules the first refresh, in that order.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a NewsActivity; any other host throws
        // ClassCastException here. The fragment depends on that activity's newsId, cd and db
        // fields.
        parent = (NewsActivity) getActivity();
        imageLoader = new CustomImageLoader(getActivity());
        imageLoader.loadDefault(false);
        // The share button belongs to the activity's layout, not to rootView, so it is found
        // through getActivity.
        ImageView mShare = (ImageView) getActivity().findViewById(R.id.right_btn);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that comes before the first load has set newsItem does nothing and shows
                // no dialog.
                if (newsItem != null) {
                    // The shared text is the title, the content and Globals.siteUrl, each on its
                    // own line.
                    final String msg = newsItem.title + "\n" + newsItem.content + "\n" + Globals.siteUrl;

                    // A title-less dialog with a transparent window background, so the
                    // dialog_share layout alone decides how the panel looks.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_share);

                    ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.share_this_news));

                    // Each of the five share buttons sends the same message through
                    // Share.sendMessage with its own channel code, 1 to 5 in the order they appear
                    // here, and then closes the dialog.
                    dialog.findViewById(R.id.share_by_viber).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Share.sendMessage(getActivity(), msg, 1);
                            dialog.dismiss();
                        }
                    });

                    // Channel code 2; the number passed must match the channel Share.sendMessage
                    // uses for this button.
                    dialog.findViewById(R.id.share_by_whatsapp).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Share.sendMessage(getActivity(), msg, 2);
                            dialog.dismiss();
                        }
                    });

                    // Channel code 3, following the same send-then-dismiss pattern.
                    dialog.findViewById(R.id.share_by_telegram).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Share.sendMessage(getActivity(), msg, 3);
                            dialog.dismiss();
                        }
                    });

                    // Channel code 4.
                    dialog.findViewById(R.id.share_by_line).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Share.sendMessage(getActivity(), msg, 4);
                            dialog.dismiss();
                        }
                    });

                    // Channel code 5, the last of the five buttons wired before the dialog is
                    // shown.
                    dialog.findViewById(R.id.share_by_hike).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Share.sendMessage(getActivity(), msg, 5);
                            dialog.dismiss();
                        }
                    });

                    // Shown only after all five listeners are attached, so every button already
                    // works when the dialog appears.
                    dialog.show();
                }
            }
        });

        // Starts the first load through the frame's own refresh, so the header animates and
        // onRefreshBegin calls getNews exactly as a manual pull would. Posting with a 100 ms delay
        // runs it on a later pass of the main thread's message queue, after this method has
        // returned.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    /**
     * Loads one item. Online, it asks the "news/show" endpoint for the id, stores the reply in the
     * host's database and then calls loadNews. Offline, it calls loadNews straight away so the
     * cached row is shown. The server reply is never drawn directly.
     */
    private void getNews(final int newsId) {
        if (parent.cd.isConnectingToInternet()) {
            Map<String, String> params = new HashMap<>();
            // The id is sent as a decimal string; for example 42 becomes the parameter id = "42".
            params.put("id", newsId + "");
            CustomRequest request = new CustomRequest(getActivity(), "news/show", params, new CustomRequest.ResponseAction() {
                @Override
                public void onResponseAction(JSONObject response) {
                    try {
                        // The reply must carry a boolean "status"; when it is true the item is
                        // read from the "value" object. A missing key throws JSONException, which
                        // is handled at the bottom of this callback.
                        if (response.getBoolean("status")) {
                            newsItem = new NewsItem(response.getJSONObject("value"));
                            // An existing row is updated column by column rather than saved again.
                            // Images, collections and tags are written only when the reply
                            // contains them, so a reply without one of these lists does not touch
                            // the stored list here.
                            if (parent.db.newsExists(newsItem.id)) {
                                ContentValues values = new ContentValues();
                                values.put("title", newsItem.title);
                                values.put("content", newsItem.content);
                                values.put("create_date", newsItem.createDate);
                                values.put("publisher", newsItem.publisher);
                                values.put("type", newsItem.type);
                                // The attachment string goes into the "audio" column and the
                                // addresses into the "links" column. The column names differ from
                                // the NewsItem field names, so both sides must change together.
                                values.put("audio", newsItem.attachments);
                                Log.e("test", "~~~" + newsItem.attachments);
                                values.put("links", newsItem.addresses);
                                Log.e("test", "~~~~~" + newsItem.addresses);
                                values.put("details", newsItem.details);
                                Log.e("test", "~~~~~" + newsItem.details);
                                // The update is keyed by the item's id, the same id newsExists
                                // just matched.
                                parent.db.updateNews(values, newsItem.id);
                                if (newsItem.images != null)
                                    parent.db.saveNewsImages(newsItem.images, newsItem.id);
                                if (newsItem.collections != null)
                                    parent.db.saveNewsCollections(newsItem.collections, newsItem.id);
                                if (newsItem.tags != null)
                                    parent.db.saveNewsTags(newsItem.tags, newsItem.id);
                            } else {
                                // For an item not yet stored, saveNews writes the whole item at
                                // once, including its lists.
                                parent.db.saveNews(newsItem);
                            }
                            // Reads back from the database instead of using the reply, so online
                            // and offline loads render from the same source. loadNews also
                            // replaces newsItem with the stored copy.
                            loadNews();
                        } else {
                            // A reply whose status is false closes the header and shows an error
                            // snack for 2000 ms. The screen keeps whatever it already shows.
                            mPtrFrame.refreshComplete();
                            Tools.showSnack(getActivity(), getString(R.string.error_loading_news), (short) 2000, -1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For a malformed reply only the header is closed; the user sees no
                        // message, and the stack trace goes to the log.
                        mPtrFrame.refreshComplete();
                    }
                }
            });
            // Queued under the tag "NewsActivity", the same tag that like and favorite use, so all
            // of this fragment's requests share one tag on the queue.
            AppController.getInstance().addToRequestQueue(request, "NewsActivity");
        } else {
            // Offline: the cached copy is shown. If no row exists, loadNews's null branch reports
            // the error and leaves the screen.
            loadNews();
        }
    }

    /**
     * Reads the item for parent.newsId from the database and rebuilds the whole screen from it:
     * text fields, the details bar, link rows, attachment rows, the image flipper and the tag
     * columns. It then closes the refresh header. If no row exists, it shows an error and goes
     * back.
     */
    private void loadNews() {
        newsItem = parent.db.getNews(parent.newsId);
        if (newsItem != null) {
            // A row without content is still drawn. The snack only reports that the item was not
            // fully loaded, and the remaining steps run with whatever the row holds.
            if (newsItem.content == null) {
                Tools.showSnack(getActivity(), getString(R.string.error_loading_news_complete), (short) 2000, -1);
            }
            String type;
            // Any type other than "news" is labelled with the notification string, and the label
            // is written into the host's action-bar title, not into rootView.
            if (newsItem.type.equals("news"))
                type = getString(R.string.news);
            else
                type = getString(R.string.notification);
            ((TextView) getActivity().findViewById(R.id.action_bar_title)).setText(type);
            ((TextView) rootView.findViewById(R.id.title)).setText(newsItem.title);
            ((TextView) rootView.findViewById(R.id.content)).setText(newsItem.content);
            ((TextView) rootView.findViewById(R.id.publisher)).setText(newsItem.publisher);
            ((TextView) rootView.findViewById(R.id.date)).setText(newsItem.createDate);
            // Both containers are emptied first because loadNews runs on every refresh. Without
            // removeAllViews, each refresh would append another copy of every link and attachment
            // row.
            attContainer = (LinearLayout) rootView.findViewById(R.id.attachment_container);
            attContainer.removeAllViews();
            linkContainer = (LinearLayout) rootView.findViewById(R.id.link_container);
            linkContainer.removeAllViews();
            // A new preferences wrapper on each pass. The attachment rows below and the like and
            // favorite handlers all read this instance.
            sp = new MySharedPreferences(getActivity());



            //////// DETAILS ///////
            // details: liked;;;favorite;;;likes;;;visits;;;comments
            if (newsItem.details != null) {
                // Indexes 0 to 4 are read below, so details must split into at least five fields.
                // For example, "true;;;false;;;12;;;340;;;5" marks the item as liked but not
                // favorited, with 12 likes, 340 visits and 5 comments.
                final String[] details_items = newsItem.details.split(";;;");
                // This loop only logs the pieces; nothing in it affects the screen.
                for (int i = 0; i < details_items.length; i++) {
                    Log.e("DETAILS_JOZV", "" + details_items[i]);
                    Log.e("~~~~: ", "" + newsItem.details);
                    Log.e("~~~~~~~~~~", "LEENK");}
                /////// LIKE //////

                final ImageView liked = (ImageView) getActivity().findViewById(R.id.is_liked);
                // The listener is set again on every pass. It passes the current item's id and
                // this icon view to like, so the reply can swap the icon's background.
                liked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        like(newsItem.id, liked);
                    }
                });

                // Only the exact string "true" changes the background. Any other value leaves the
                // icon with the background it already has.
                if (details_items[0].equals("true"))
                    liked.setBackgroundResource(R.mipmap.ic_like_hast);

                /////// FAV //////
                final ImageView fav = (ImageView) getActivity().findViewById(R.id.is_fav);
                // Same pattern as the like icon: favorite gets the item id and the view whose
                // background it will change.
                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         favorite(newsItem.id, fav);
                    }
                });



                // The second field must be exactly "true" for the marked favorite icon to be shown
                // on load.
                if (details_items[1].equals("true"))
                    fav.setBackgroundResource(R.mipmap.ic_favorite_hast);
                /////// LIKES ///////
                TextView likes = (TextView) getActivity().findViewById(R.id.likes);
                // The like count is shown as the raw text of the third field, with no number
                // parsing, so any text there appears as it is.
                likes.setText(details_items[2]);
                /////// VIEW ///////
                TextView visits = (TextView) getActivity().findViewById(R.id.visits);
                // The fourth field, the visit count, is also shown as raw text.
                visits.setText(details_items[3]);

                // The comment-count view is looked up by the id commenta in the host's layout and
                // gets the fifth field.
                TextView comments = (TextView) getActivity().findViewById(R.id.commenta);
                comments.setText(details_items[4]);

            }else
                Log.d("~~kire sagi~~","");


            // A null address string is treated as empty. "".split gives a single empty element,
            // and 1 / 2 is 0, so no link rows are built.
            if (newsItem.addresses==null){
                newsItem.addresses="";
                Log.e("~~kire sag~~: ", "");
            }
            // links come as address;;;title pairs
            String[] link_parts = newsItem.addresses.split(";;;");
            // Logging only; the rows are built in the next loop.
            for (int i = 0; i < link_parts.length; i++) {
                Log.e("LINK_JOZV", "" + link_parts[i]);

            }
            Log.e("~~~~: ", "" + newsItem.addresses);
            // Pieces are taken in pairs: address at even index, title at the next index.
            // "addrA;;;First;;;addrB;;;Second" gives 4 parts and 2 rows. With an odd count,
            // integer division drops the trailing piece.
            for (int j = 0; j < (link_parts.length / 2); j++) {
                Log.e("~~~~~~~~~~", "LEENK");
                View item = inflater.inflate(R.layout.link_item, linkContainer, false);
                // The link_sign label in the host's layout is made visible as soon as one row is
                // built. This code never hides it again.
                TextView linking = (TextView) getActivity().findViewById(R.id.link_sign);
                linking.setVisibility(View.VISIBLE);
                ((TextView) item.findViewById(R.id.attachment_title)).setText(link_parts[(j * 2) + 1]);
                // Copied into a final local so that each row's listener opens its own address, not
                // the last one in the loop.
                final String add = link_parts[j * 2];
                item.findViewById(R.id.attachment_title).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the address with ACTION_VIEW; the scheme in the parsed Uri decides
                        // which installed app handles it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(add));
                        startActivity(browserIntent);
                    }
                });
                // Rows are appended in the same order as the pairs appear in the string.
                linkContainer.addView(item);
            }

            // A null attachment string is treated as empty, which yields zero triples and no rows.
            if (newsItem.attachments == null)
                newsItem.attachments = "";
            // attachments come as url;;;title;;;type triples
            String[] parts = newsItem.attachments.split(";;;");
            for (int i = 0; i < parts.length; i++) {
                Log.e("AJZA", "" + parts[i]);

            }
            Log.e("~~~~: ", "" + newsItem.attachments);

            // Pieces are read in threes. "files/a.mp3;;;Lecture;;;audio" is one audio row titled
            // Lecture; 7 pieces give 2 rows and drop the last piece. A type that matches no case
            // below adds no row at all.
            for (int i = 0; i < (parts.length / 3); i++) {
                // The third piece of each triple picks the branch. Each branch builds a row, a
                // downloader and listeners in the same way; they differ in icons, MIME type and
                // fallback dialog.
                switch (parts[(i * 3) + 2]) {
                    case "audio": {

                        ///// AUDIO /////
                        Log.e("~~~~~~~~~~", "AUDIO");
                        // The local file name is the last path segment, so "files/a.mp3" gives
                        // "a.mp3". The same name is the preferences key, so two attachments ending
                        // in the same segment share one download marker.
                        final String[] separatedAudio = parts[i * 3].split("/");
                        // One downloader per row, given the full address and the local file name.
                        // The listeners below capture it, so each row starts and checks only its
                        // own download.
                        final FileDownloader downloaderAudio = new FileDownloader(getActivity(), parts[i * 3], separatedAudio[separatedAudio.length - 1]);
                        View itemAudio = inflater.inflate(R.layout.attachment_item, attContainer, false);
                        // The attachment_sign label in the host's layout is shown once any
                        // recognised attachment row is built.
                        TextView downloadAudio = (TextView) getActivity().findViewById(R.id.attachment_sign);
                        downloadAudio.setVisibility(View.VISIBLE);
                        ((ImageView) itemAudio.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_song_found);
                        ((TextView) itemAudio.findViewById(R.id.attachment_title)).setText(parts[i * 3 + 1]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + separatedAudio[separatedAudio.length - 1]);

                        // The state is checked when the row is built. A file on disk marked "done"
                        // gets the done icon. A file on disk without that marker is removed so the
                        // next tap downloads it afresh. With no file, the marker is set to "bili",
                        // replacing any earlier "done" for this name.
                        if (downloaderAudio.fileExists()) {
                            if (sp.getFromPreferences(separatedAudio[separatedAudio.length - 1]).equals("done")) {
                                Log.e("~~~~~~~", "FILE FULLY AVAILABLE!!");
                                ((ImageView) itemAudio.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_song_done);
                            } else {
                                downloaderAudio.fileRemover();
                                Log.e("~~~~~~~", "FILE REMOVED!!");
                            }
                        } else {
                            sp.saveToPreferences(separatedAudio[separatedAudio.length - 1], "bili");
                        }
                        downloaderAudio.setOnFinishListener(new FileDownloader.onFinishListener() {
                            public void onFinish(final File downloadedAudio) {
                                if (downloaderAudio.tamam) {
                                    sp.saveToPreferences(separatedAudio[separatedAudio.length - 1], "done");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The check reads the stored marker, not tamam, so any "done"
                                // marker for this name allows the file to open, whether it was
                                // written just now or earlier.
                                if (sp.getFromPreferences(separatedAudio[separatedAudio.length - 1]).equals("done")) {
                                    Log.e("~~~~~~~", "FILE FULLY DOWNLOAD CHECKED!!");
                                    intent.setDataAndType(Uri.fromFile(downloadedAudio), "audio/*");
                                    startActivity(intent);
                                    ((ImageView) itemAudio.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_song_done);
                                    // From here on, a tap opens the downloaded file directly
                                    // instead of going through the downloader again.
                                    itemAudio.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(downloadedAudio), "audio/*");
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        });
                        // First tap listener: it starts the downloader at most once. run is set
                        // before execute, so a second tap during the download does nothing. Even
                        // when the file is already marked done, the tap still calls execute, and
                        // opening the file is left to the finish callback.
                        itemAudio.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Log.e("~~~~~~~", "DOWNLOAD WAIT TO START....");
                                if (!downloaderAudio.run) {
                                    Log.e("~~~~~~~", "DOWNLOAD STARTED");
                                    downloaderAudio.run = true;
                                    downloaderAudio.execute();
                                }
                            }
                        });

                        // Rows are added in the order their triples appear in the string.
                        attContainer.addView(itemAudio);
                    }
                    break;

                    case "video": {
                        ///// VIDEO /////
                        Log.e("~~~~~~~~~~", "VIDEO");
                        // The last path segment again serves both as the local file name and as
                        // the preferences key.
                        final String[] separatedVideo = parts[i * 3].split("/");
                        final FileDownloader downloaderVideo = new FileDownloader(getActivity(), parts[i * 3], separatedVideo[separatedVideo.length - 1]);
                        View itemVideo = inflater.inflate(R.layout.attachment_item, attContainer, false);

                        TextView download = (TextView) getActivity().findViewById(R.id.attachment_sign);
                        download.setVisibility(View.VISIBLE);

                        ((ImageView) itemVideo.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_video_found);
                        ((TextView) itemVideo.findViewById(R.id.attachment_title)).setText(parts[i * 3 + 1]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + separatedVideo[separatedVideo.length - 1]);

                        // The same three-way check: done file, leftover file to remove, or no
                        // file, which resets the marker to "bili".
                        if (downloaderVideo.fileExists()) {
                            if (sp.getFromPreferences(separatedVideo[separatedVideo.length - 1]).equals("done")) {
                                Log.e("~~~~~~~", "VIDEO FULLY AVAILABLE!!");
                                ((ImageView) itemVideo.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_video_done);
                            } else {
                                downloaderVideo.fileRemover();
                                Log.e("~~~~~~~", "VIDEO REMOVED!!");
                            }
                        } else {
                            sp.saveToPreferences(separatedVideo[separatedVideo.length - 1], "bili");

                        }
                        // Marks the file done when downloaderVideo.tamam is set, then opens it
                        // only if the marker reads "done".
                        downloaderVideo.setOnFinishListener(new FileDownloader.onFinishListener() {
                            public void onFinish(final File downloadedVideo) {
                                if (downloaderVideo.tamam) {
                                    sp.saveToPreferences(separatedVideo[separatedVideo.length - 1], "done");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (sp.getFromPreferences(separatedVideo[separatedVideo.length - 1]).equals("done")) {
                                    Log.e("~~~~~~~", "VIDEO FULLY DOWNLOAD CHECKED!!");
                                    intent.setDataAndType(Uri.fromFile(downloadedVideo), "video/*");
                                    try {
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        // The dialog offers to open a store listing. The positive
                                        // button launches it, and the negative button has no
                                        // listener, so it only closes the dialog.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.No_Application_Found));
                                        builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                        builder.setPositiveButton(getString(R.string.Yes_Please),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                        // A market: Uri with a details id opens the store
                                                        // page for that package id.
                                                        marketIntent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                                                        startActivity(marketIntent);
                                                    }
                                                });
                                        builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                        builder.create().show();
                                    }
                                    ((ImageView) itemVideo.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_video_done);
                                    // Later taps open the same file directly, with the same
                                    // missing-app dialog as a fallback.
                                    itemVideo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(downloadedVideo), "video/*");
                                            try {
                                                startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getString(R.string.No_Application_Found));
                                                builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                                builder.setPositiveButton(getString(R.string.Yes_Please),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                                marketIntent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
                                                                startActivity(marketIntent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                                builder.create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // Starts the video download at most once per row, guarded by the
                        // downloader's run flag, which is set before execute.
                        itemVideo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!downloaderVideo.run) {
                                    downloaderVideo.run = true;
                                    downloaderVideo.execute();
                                }
                            }
                        });
                        // Appended after any rows built from earlier triples.
                        attContainer.addView(itemVideo);
                    }
                    break;

                    // Same flow as video, with word icons and the application/vnd.ms-word type.
                    // The fallback dialog offers a different store listing.
                    case "word": {
                        ///// WORD /////
                        Log.e("~~~~~~~~~~", "WORD");
                        final String[] separatedWord = parts[i * 3].split("/");
                        // The downloader for this row uses the last path segment as its file name,
                        // which is also the marker key.
                        final FileDownloader downloaderWord = new FileDownloader(getActivity(), parts[i * 3], separatedWord[separatedWord.length - 1]);
                        View itemWord = inflater.inflate(R.layout.attachment_item, attContainer, false);

                        TextView downloadWord = (TextView) getActivity().findViewById(R.id.attachment_sign);
                        downloadWord.setVisibility(View.VISIBLE);

                        ((ImageView) itemWord.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_word_found);
                        ((TextView) itemWord.findViewById(R.id.attachment_title)).setText(parts[i * 3 + 1]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + separatedWord[separatedWord.length - 1]);

                        // Done file, leftover file removed, or no file with the marker reset to
                        // "bili", as in the other branches.
                        if (downloaderWord.fileExists()) {
                            if (sp.getFromPreferences(separatedWord[separatedWord.length - 1]).equals("done")) {
                                Log.e("~~~~~~~", "WORD FULLY AVAILABLE!!");
                                ((ImageView) itemWord.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_word_done);
                            } else {
                                downloaderWord.fileRemover();
                                Log.e("~~~~~~~", "WORD FILE REMOVED!!");
                            }
                        } else {
                            sp.saveToPreferences(separatedWord[separatedWord.length - 1], "bili");
                            Log.e("~~~~~~~", "WORD TAG REMOVED!!");

                        }
                        // Marks done when downloaderWord.tamam is set, then opens the file only if
                        // the marker reads "done".
                        downloaderWord.setOnFinishListener(new FileDownloader.onFinishListener() {
                            public void onFinish(final File downloadedWord) {
                                if (downloaderWord.tamam) {
                                    sp.saveToPreferences(separatedWord[separatedWord.length - 1], "done");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (sp.getFromPreferences(separatedWord[separatedWord.length - 1]).equals("done")) {
                                    Log.e("~~~~~~~", "WORD FULLY DOWNLOAD CHECKED!!");
                                    intent.setDataAndType(Uri.fromFile(downloadedWord), "application/vnd.ms-word");
                                    try {
                                        // If no app accepts the word type, the catch shows the
                                        // store dialog instead of crashing.
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.No_Application_Found));
                                        builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                        builder.setPositiveButton(getString(R.string.Yes_Please),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                        // The store listing opened for this type uses the
                                                        // same package id as the powerpoint branch.
                                                        marketIntent.setData(Uri.parse("market://details?id=cn.wps.moffice_eng"));
                                                        startActivity(marketIntent);
                                                    }
                                                });
                                        builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                        builder.create().show();
                                    }
                                    ((ImageView) itemWord.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_word_done);
                                    // After a finished download, taps open the file directly, with
                                    // the same store dialog as a fallback.
                                    itemWord.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(downloadedWord), "application/vnd.ms-word");
                                            try {
                                                startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getString(R.string.No_Application_Found));
                                                builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                                builder.setPositiveButton(getString(R.string.Yes_Please),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                                marketIntent.setData(Uri.parse("market://details?id=cn.wps.moffice_eng"));
                                                                startActivity(marketIntent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                                builder.create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // The first tap starts the download once; run guards against repeated taps
                        // while it runs.
                        itemWord.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Log.e("~~~~~~~", "WAIT TO DOWNLOAD");
                                if (!downloaderWord.run) {
                                    downloaderWord.run = true;
                                    Log.e("~~~~~~~", "CAN DOWNLOAD");
                                    downloaderWord.execute();
                                    Log.e("~~~~~~~", "DOWNLOAD STARTED");
                                }
                            }
                        });
                        // Appended in triple order.
                        attContainer.addView(itemWord);
                    }
                    break;

                    // Same flow, with pdf icons and the application/pdf type. The fallback listing
                    // uses the same package id as the zip branch.
                    case "pdf": {
                        ////  PDF /////
                        Log.e("~~~~~~~~~~", "PDF");
                        final String[] separatedPdf = parts[i * 3].split("/");
                        // The file name and marker key are the last path segment of the address.
                        final FileDownloader downloaderPdf = new FileDownloader(getActivity(), parts[i * 3], separatedPdf[separatedPdf.length - 1]);
                        View itemPdf = inflater.inflate(R.layout.attachment_item, attContainer, false);

                        TextView downloadPdf = (TextView) getActivity().findViewById(R.id.attachment_sign);
                        downloadPdf.setVisibility(View.VISIBLE);

                        ((ImageView) itemPdf.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_pdf_found);
                        ((TextView) itemPdf.findViewById(R.id.attachment_title)).setText(parts[i * 3 + 1]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + separatedPdf[separatedPdf.length - 1]);

                        // The three-way state check on build, as in the other branches.
                        if (downloaderPdf.fileExists()) {
                            if (sp.getFromPreferences(separatedPdf[separatedPdf.length - 1]).equals("done")) {
                                Log.e("~~~~~~~", "PDF FULLY AVILABLE");
                                ((ImageView) itemPdf.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_pdf_done);
                            } else {
                                downloaderPdf.fileRemover();
                                Log.e("~~~~~~~", "PDF REMOVED");
                            }
                        } else {
                            sp.saveToPreferences(separatedPdf[separatedPdf.length - 1], "bili");
                        }
                        // Marks done when downloaderPdf.tamam is set, then opens the file only if
                        // the marker reads "done".
                        downloaderPdf.setOnFinishListener(new FileDownloader.onFinishListener() {
                            public void onFinish(final File downloadedPdf) {
                                if (downloaderPdf.tamam) {
                                    sp.saveToPreferences(separatedPdf[separatedPdf.length - 1], "done");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (sp.getFromPreferences(separatedPdf[separatedPdf.length - 1]).equals("done")) {
                                    Log.e("~~~~~~~", "PDF FULLY DOWNLOAD CHECKED!!");
                                    intent.setDataAndType(Uri.fromFile(downloadedPdf), "application/pdf");
                                    try {
                                        // A missing pdf viewer raises ActivityNotFoundException,
                                        // and the catch shows the store dialog.
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.No_Application_Found));
                                        builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                        builder.setPositiveButton(getString(R.string.Yes_Please),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                        marketIntent.setData(Uri.parse("market://details?id=com.winzip.android"));
                                                        startActivity(marketIntent);
                                                    }
                                                });
                                        builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                        builder.create().show();
                                    }
                                    ((ImageView) itemPdf.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_pdf_done);
                                    // Replaces the download listener, so later taps open the saved
                                    // pdf.
                                    itemPdf.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(downloadedPdf), "application/pdf");
                                            try {
                                                startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getString(R.string.No_Application_Found));
                                                builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                                builder.setPositiveButton(getString(R.string.Yes_Please),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                                marketIntent.setData(Uri.parse("market://details?id=com.winzip.android"));
                                                                startActivity(marketIntent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                                builder.create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // Single-start guard through run, set before execute.
                        itemPdf.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!downloaderPdf.run) {
                                    downloaderPdf.run = true;
                                    downloaderPdf.execute();
                                }
                            }
                        });
                        // Appended in triple order.
                        attContainer.addView(itemPdf);
                    }
                    break;
                    // Same flow, with ppt icons and the application/vnd.ms-powerpoint type. The
                    // fallback listing shares its package id with the word branch.
                    case "powerpoint": {
                        ///// POWER POINT /////
                        Log.e("~~~~~~~~~~", "POWER POINT");
                        final String[] separatedPower = parts[i * 3].split("/");
                        // File name and marker key come from the last path segment.
                        final FileDownloader downloaderPower = new FileDownloader(getActivity(), parts[i * 3], separatedPower[separatedPower.length - 1]);
                        View itemPower = inflater.inflate(R.layout.attachment_item, attContainer, false);

                        TextView downloadPower = (TextView) getActivity().findViewById(R.id.attachment_sign);
                        downloadPower.setVisibility(View.VISIBLE);

                        ((ImageView) itemPower.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_ppt_found);
                        ((TextView) itemPower.findViewById(R.id.attachment_title)).setText(parts[i * 3 + 1]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + separatedPower[separatedPower.length - 1]);

                        // State check when the row is built: done icon, leftover removed, or
                        // marker reset to "bili".
                        if (downloaderPower.fileExists()) {
                            if (sp.getFromPreferences(separatedPower[separatedPower.length - 1]).equals("done")) {
                                Log.e("~~~~~~~", "POWER FULLY AVAILABLE");
                                ((ImageView) itemPower.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_ppt_done);
                            } else {
                                downloaderPower.fileRemover();
                                Log.e("~~~~~~~", "POWER REMOVED!!");
                            }
                        } else {
                            sp.saveToPreferences(separatedPower[separatedPower.length - 1], "bili");
                        }
                        // Marks done when downloaderPower.tamam is set, then opens the file only
                        // if the marker reads "done".
                        downloaderPower.setOnFinishListener(new FileDownloader.onFinishListener() {
                            public void onFinish(final File downloadedFile) {
                                if (downloaderPower.tamam) {
                                    sp.saveToPreferences(separatedPower[separatedPower.length - 1], "done");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (sp.getFromPreferences(separatedPower[separatedPower.length - 1]).equals("done")) {
                                    Log.e("~~~~~~~", "POWER FULLY DOWNLOAD CHECKED");
                                    intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.ms-powerpoint");
                                    try {
                                        // The catch turns a missing viewer into the store dialog.
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.No_Application_Found));
                                        builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                        builder.setPositiveButton(getString(R.string.Yes_Please),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                        marketIntent.setData(Uri.parse("market://details?id=cn.wps.moffice_eng"));
                                                        startActivity(marketIntent);
                                                    }
                                                });
                                        builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                        builder.create().show();
                                    }
                                    ((ImageView) itemPower.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_ppt_done);
                                    // Later taps open the saved file directly.
                                    itemPower.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.ms-powerpoint");
                                            try {
                                                startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getString(R.string.No_Application_Found));
                                                builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                                builder.setPositiveButton(getString(R.string.Yes_Please),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                                marketIntent.setData(Uri.parse("market://details?id=cn.wps.moffice_eng"));
                                                                startActivity(marketIntent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                                builder.create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // The first tap starts the download once.
                        itemPower.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!downloaderPower.run) {
                                    downloaderPower.run = true;
                                    downloaderPower.execute();
                                }
                            }
                        });
                        // Appended in triple order.
                        attContainer.addView(itemPower);
                    }
                    break;
                    // The last recognised type, with zip icons and the application/zip type. Its
                    // fallback listing is the same as the pdf branch's.
                    case "zip": {
                        ///// ZIP /////
                        Log.e("~~~~~~~~~~", "ZIP");
                        final String[] separatedZip = parts[i * 3].split("/");
                        // File name and marker key come from the last path segment.
                        final FileDownloader downloaderZip = new FileDownloader(getActivity(), parts[i * 3], separatedZip[separatedZip.length - 1]);
                        View itemZip = inflater.inflate(R.layout.attachment_item, attContainer, false);
                        TextView downloadZip = (TextView) getActivity().findViewById(R.id.attachment_sign);
                        downloadZip.setVisibility(View.VISIBLE);
                        ((ImageView) itemZip.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_zip_found);
                        ((TextView) itemZip.findViewById(R.id.attachment_title)).setText(parts[i * 3 + 1]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + parts[i * 3]);

                        Log.e("download", "  " + separatedZip[separatedZip.length - 1]);

                        // The same three-way state check as the other branches.
                        if (downloaderZip.fileExists()) {
                            if (sp.getFromPreferences(separatedZip[separatedZip.length - 1]).equals("done")) {
                                Log.e("~~~~~~~", "ZIP FULLY AVAILABLE");
                                ((ImageView) itemZip.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_zip_done);
                            } else {
                                downloaderZip.fileRemover();
                                Log.e("~~~~~~~", "ZIP REMOVED!!");
                            }
                        } else {
                            sp.saveToPreferences(separatedZip[separatedZip.length - 1], "bili");
                        }
                        // Marks done when downloaderZip.tamam is set, then opens the file only if
                        // the marker reads "done".
                        downloaderZip.setOnFinishListener(new FileDownloader.onFinishListener() {
                            public void onFinish(final File downloadedFile) {
                                if (downloaderZip.tamam) {
                                    sp.saveToPreferences(separatedZip[separatedZip.length - 1], "done");
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (sp.getFromPreferences(separatedZip[separatedZip.length - 1]).equals("done")) {
                                    Log.e("~~~~~~~", "ZIP FULLY DOWNLOAD CHECKED");
                                    intent.setDataAndType(Uri.fromFile(downloadedFile), "application/zip");
                                    try {
                                        // A missing handler for application/zip leads to the store
                                        // dialog instead of a crash.
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.No_Application_Found));
                                        builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                        builder.setPositiveButton(getString(R.string.Yes_Please),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                        marketIntent.setData(Uri.parse("market://details?id=com.winzip.android"));
                                                        startActivity(marketIntent);
                                                    }
                                                });
                                        builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                        builder.create().show();
                                    }
                                    ((ImageView) itemZip.findViewById(R.id.attachment_icon)).setImageResource(R.mipmap.ic_zip_done);
                                    // After success, taps open the file directly.
                                    itemZip.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(downloadedFile), "application/zip");
                                            try {
                                                startActivity(intent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle(getString(R.string.No_Application_Found));
                                                builder.setMessage(getString(R.string.Download_one_from_Android_Market));
                                                builder.setPositiveButton(getString(R.string.Yes_Please),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                                marketIntent.setData(Uri.parse("market://details?id=com.winzip.android"));
                                                                startActivity(marketIntent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getString(R.string.No_Thanks), null);
                                                builder.create().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // The first tap starts the download once.
                        itemZip.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!downloaderZip.run) {
                                    downloaderZip.run = true;
                                    downloaderZip.execute();
                                }
                            }
                        });
                        // The last row a triple can add; unknown types fall through the switch
                        // without adding anything.
                        attContainer.addView(itemZip);
                    }

                    break;

                }


            }


            // The image area is made visible only when there is at least one image; otherwise it
            // keeps the visibility set in the layout.
            if (newsItem.images != null && newsItem.images.length > 0) {
                ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
                View container = rootView.findViewById(R.id.news_images);
                container.setVisibility(View.VISIBLE);
                // Tapping the image area opens SlideShowActivity with the item id under "news_id",
                // using a slide-in-from-right transition.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SlideShowActivity.class);
                        intent.putExtra("news_id", newsItem.id);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
                    }
                });

                // Emptied first because this runs on every refresh; otherwise slides would pile
                // up.
                flipper.removeAllViews();
                for (String image : newsItem.images) {
                    flipper.addView(getSlideView(image));
                }

                // Automatic flipping and the gallery icon need two or more images, so a single
                // image stays still and shows no icon.
                if (newsItem.images.length > 1) {
                    flipper.startFlipping();
                    rootView.findViewById(R.id.gallery_icon).setVisibility(View.VISIBLE);
                }
            }


            // Tags are laid out in two columns, and both columns are emptied first so a refresh
            // does not duplicate them.
            if (newsItem.tags != null) {
                LinearLayout left = (LinearLayout) rootView.findViewById(R.id.container_left);
                LinearLayout right = (LinearLayout) rootView.findViewById(R.id.container_right);
                left.removeAllViews();
                right.removeAllViews();
                for (int i = 0; i < newsItem.tags.size(); i++) {
                    // Even indexes go left and odd indexes go right, so 5 tags put indexes 0, 2
                    // and 4 on the left and 1 and 3 on the right.
                    if (i % 2 == 0) {
                        left.addView(getTagView(newsItem.tags.get(i)));
                    } else {
                        right.addView(getTagView(newsItem.tags.get(i)));
                    }
                }
            }
        } else {
            // No stored row for this id: an error snack, then the host's back handling leaves the
            // screen.
            Tools.showSnack(getActivity(), getString(R.string.error_loading_news), (short) 2000, -1);
            parent.onBackPressed();
        }
        // Reached from both branches, so the header closes after every load, online or offline.
        mPtrFrame.refreshComplete();
    }

    /**
     * Builds one flipper slide: inflates post_image_item and asks the image loader to fill the
     * image while driving the slide's DonutProgress.
     */
    private View getSlideView(String image) {
        View view = inflater.inflate(R.layout.post_image_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        DonutProgress progress = (DonutProgress) view.findViewById(R.id.progress);
        imageLoader.DisplayImage(image, imageView, progress);
        return view;
    }

    /**
     * Builds one tag chip from collection_item. Tapping its name opens NewsListActivity with the
     * tag id and the "news/search_by_tag" url, using the same slide-in transition as the image
     * area.
     */
    private View getTagView(final NewsTag tag) {
        View view = inflater.inflate(R.layout.collection_item, null);
        ((TextView) view.findViewById(R.id.collection_name)).setText(tag.name);
        view.findViewById(R.id.collection_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewsListActivity.class);
                intent.putExtra("id", tag.id);
                intent.putExtra("url", "news/search_by_tag");
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
            }
        });
        return view;
    }

    /**
     * Toggles the like on the server. It needs a connection and a non-guest user, sends the id to
     * "news/like", and lets the reply say which state resulted. Only the icon and the in-memory
     * details change; the database row is not written here.
     */
    private void like(final int id, final ImageView like) {
        if (parent.cd.isConnectingToInternet()) {
            Map<String, String> params = new HashMap<>();
            params.put("id", id + "");
            Log.d("LILILILLILILILILILI", "");
            // Any stored username that contains "guest" counts as a guest, and no request is sent.
            if(sp.getFromPreferences("username").contains("guest"))
                Tools.showSnack(getActivity(), getString(R.string.error_guest), (short) 2000, -1);

            else {
                CustomRequest request = new CustomRequest(getActivity(), "news/like", params, new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        try {
                            // A reply of "liked" sets the marked icon and "unliked" the unmarked
                            // one. Any other value changes nothing, and a false status shows the
                            // generic error snack.
                            if (response.getBoolean("status")) {
                                if (response.getString("value").equals("liked")) {
                                    Log.d("LILILILLILILILILILI", "T");
                                    like.setBackgroundResource(R.mipmap.ic_like_hast);
                                    // The details string is rebuilt with "true" first and fields 1
                                    // to 4 copied. "false;;;0;;;12;;;340;;;5" becomes
                                    // "true;;;0;;;12;;;340;;;5;;;"; split drops the trailing empty
                                    // piece, so it still yields five fields. The like count itself
                                    // is not changed.
                                    newsItem.details = "true;;;" + newsItem.details.split(";;;")[1] + ";;;" + newsItem.details.split(";;;")[2] + ";;;" + newsItem.details.split(";;;")[3] + ";;;" + newsItem.details.split(";;;")[4] + ";;;";
                                } else if (response.getString("value").equals("unliked")) {
                                    Log.d("LILILILLILILILILILI", "F");
                                    like.setBackgroundResource(R.mipmap.ic_like_nist);
                                    // Same rebuild with "false" as the first field, keeping the
                                    // other four.
                                    newsItem.details = "false;;;" + newsItem.details.split(";;;")[1] + ";;;" + newsItem.details.split(";;;")[2] + ";;;" + newsItem.details.split(";;;")[3] + ";;;" + newsItem.details.split(";;;")[4] + ";;;";
                                }
                            } else {
                                Tools.showSnack(getActivity(), getString(R.string.error_occured), (short) 2000, -1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Queued under the same "NewsActivity" tag as the other requests.
                AppController.getInstance().addToRequestQueue(request, "NewsActivity");
            }
        } else {
            // Offline taps only show a connection error; the icon stays as it is.
            Tools.showSnack(getActivity(), getString(R.string.connection_error), (short) 2000, -1);
        }
    }

    /**
     * Toggles the favorite on the server, with the same connection and guest checks as like. It
     * sends the id to "news/favorite" and updates the icon and the in-memory details from the
     * reply.
     */
    private void favorite(final int newsId, final ImageView fav) {
        if (parent.cd.isConnectingToInternet()) {
            Map<String, String> params = new HashMap<>();
            params.put("id", newsId + "");
            Log.d("FAFAFAFAFAFAFAFAFAFAF","");
            // Same guest rule as like: any username containing "guest" is refused before a request
            // is built.
            if(sp.getFromPreferences("username").contains("guest"))
                Tools.showSnack(getActivity(), getString(R.string.error_guest), (short) 2000, -1);

            else {
                CustomRequest request = new CustomRequest(getActivity(), "news/favorite", params, new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        try {
                            // A reply of "favorited" marks the icon and "unfavorited" clears it.
                            // Other values are ignored, and a false status shows the generic
                            // error.
                            if (response.getBoolean("status")) {
                                if (response.getString("value").equals("favorited")) {
                                    Log.d("FAFAFAFAFAFAFAFAFAFAF", "T");
                                    fav.setBackgroundResource(R.mipmap.ic_favorite_hast);
                                    // Fields 0, 2, 3 and 4 are copied, and the second field is
                                    // replaced with a fixed marker string. The trailing ";;;" is
                                    // dropped again by the next split.
                                    newsItem.details = newsItem.details.split(";;;")[0] + ";;;" + "is_favorite" + ";;;" + newsItem.details.split(";;;")[2] + ";;;" + newsItem.details.split(";;;")[3] + ";;;" + newsItem.details.split(";;;")[4] + ";;;";
                                } else if (response.getString("value").equals("unfavorited")) {
                                    Log.d("FAFAFAFAFAFAFAFAFAFAF", "F");
                                    fav.setBackgroundResource(R.mipmap.ic_favorite_nist);
                                    // The same rebuild for the removed state, with a different
                                    // fixed marker in the second field.
                                    newsItem.details = newsItem.details.split(";;;")[0] + ";;;" + "dick" + ";;;" + newsItem.details.split(";;;")[2] + ";;;" + newsItem.details.split(";;;")[3] + ";;;" + newsItem.details.split(";;;")[4] + ";;;";
                                }
                            } else {
                                Tools.showSnack(getActivity(), getString(R.string.error_occured), (short) 2000, -1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Queued under the "NewsActivity" tag, like the other two requests.
                AppController.getInstance().addToRequestQueue(request, "NewsActivity");
            }
        } else {
            // Without a connection only the error snack appears and no request is sent.
            Tools.showSnack(getActivity(), getString(R.string.connection_error), (short) 2000, -1);
        }
    }



}
