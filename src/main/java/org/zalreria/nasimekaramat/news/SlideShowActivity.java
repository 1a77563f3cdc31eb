/*
 * Shows the images stored for one news item as a full-screen swipeable pager. onCreate reads the
 * news id from the intent, loads that item's image strings from DBHelper, and either leaves at
 * once when there are none or wires the back, navigation, save and share buttons before
 * setupJazziness builds the pager and, for more than one image, a row of dot indicators. Each tap
 * on a control or on a page calls animateControllers, which replays the slide-out animations on
 * the top bar and the bottom buttons. The click handlers and MainAdapter share imageList, mJazzy
 * and imageLoader, all set during onCreate.
 */
package org.zalreria.nasimekaramat.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.database.DBHelper;
import org.zalreria.nasimekaramat.network.Share;
import org.zalreria.nasimekaramat.utils.CustomImageLoader;
import org.zalreria.nasimekaramat.utils.jazzy.JazzyViewPager;
import org.zalreria.nasimekaramat.utils.jazzy.OutlineContainer;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

/**
 * Slide show activity , for view images
 * in a single slide show
 *
 */
public class SlideShowActivity extends Activity {

    //datas
    private String[] imageList;

    //animations
    private Animation hideBottom;
    /**
     * Its listener sets the action bar to GONE when the slide ends, so the bar stays hidden until
     * the next replay.
     */
    private Animation hideUp;

    //views
    private View buttonsContainer;
    private View actionBar;
    private View currentIndex;
    private LinearLayout indicators;
    private LayoutInflater inflater;
    private CustomImageLoader imageLoader;

    /**
     * Assigned in setupJazziness; every click handler reads its current item to pick the image it
     * acts on.
     */
    private JazzyViewPager mJazzy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshow_activity);

        // A missing extra gives id 0, which is passed to the database like any other id.
        int newsId = getIntent().getIntExtra("news_id", 0);
        DBHelper db = new DBHelper(this);
        db.openDataBase();
        imageList = db.getNewsImages(newsId); //get news images
        // The database is closed straight after the read; imageList is the only data kept from it.
        db.closeDatabase();

        if (imageList.length == 0) {
            // With no images the rest of setup is skipped and the activity finishes through
            // onBackPressed with its exit transition.
            onBackPressed(); //no images for this news, go back to the previous activity
        } else {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            buttonsContainer = findViewById(R.id.buttons_container);
            actionBar = findViewById(R.id.actionBar);

            //slide_out_to_top animation
            hideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_top);
            // The bar is made visible when the slide starts so the animation can be seen, and the
            // container is invalidated after hiding so it redraws without the bar.
            hideUp.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    actionBar.setVisibility(View.GONE);
                    findViewById(R.id.container).invalidate();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    actionBar.setVisibility(View.VISIBLE);
                }
            });

            //slide_out_to_bottom animation
            hideBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_bottom);

            //back button
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
                }
            });

            //left navigation button
            findViewById(R.id.navigate_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves one page back from the page currently shown; the indicator listener
                    // follows through onPageSelected.
                    mJazzy.setCurrentItem(mJazzy.getCurrentItem() - 1);
                    animateControllers();
                }
            });

            //save button
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The index is read when the runnable runs, so the image saved is the
                            // page current at that moment.
                            imageLoader.saveImage(imageList[mJazzy.getCurrentItem()]);
                        }
                    });
                    animateControllers();
                }
            });

            //share button
            findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = new Dialog(SlideShowActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_share);
                    ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.share_this_image));
                    // Captured once when the dialog opens, so every share button sends the image
                    // shown at that moment even if the page changes behind the dialog.
                    final String msg = imageList[mJazzy.getCurrentItem()];

                    //when send message to viber is clicked
                    dialog.findViewById(R.id.share_by_viber).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The last argument is the only thing that differs between the five
                            // share buttons, taking the values 1 to 5.
                            Share.sendMessage(SlideShowActivity.this, msg, 1);
                        }
                    });

                    //when send message to whatsapp is clicked
                    dialog.findViewById(R.id.share_by_whatsapp).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share.sendMessage(SlideShowActivity.this, msg, 2);
                        }
                    });

                    //when send message to telegram is clicked
                    dialog.findViewById(R.id.share_by_telegram).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share.sendMessage(SlideShowActivity.this, msg, 3);
                        }
                    });

                    //when send message to line is clicked
                    dialog.findViewById(R.id.share_by_line).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share.sendMessage(SlideShowActivity.this, msg, 4);
                        }
                    });

                    //when send message to hike is clicked
                    dialog.findViewById(R.id.share_by_hike).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Share.sendMessage(SlideShowActivity.this, msg, 5);
                        }
                    });

                    dialog.show();
                    // The controls replay their slide-out after the dialog opens, as after every
                    // other button.
                    animateControllers();
                }
            });

            //right navigation button
            findViewById(R.id.navigate_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mJazzy.setCurrentItem(mJazzy.getCurrentItem() + 1);
                    animateControllers();
                }
            });

            // Runs once on open so the bar and buttons slide away before the user touches
            // anything.
            animateControllers();
            setupJazziness(JazzyViewPager.TransitionEffect.Stack);
        }
    }

    /**
     * setup images in view pager
     *
     * @param effect transition effect of the view pager
     */
    private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
        imageLoader = new CustomImageLoader(this);
        // The image loader exists before the adapter is set, since instantiateItem calls
        // DisplayImage for each page.
        imageLoader.loadDefault(false);
        mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
        mJazzy.setTransitionEffect(effect);
        mJazzy.setAdapter(new MainAdapter());
        mJazzy.setFadeEnabled(true);
        // A single image gets no indicator dots and no page-change listener, so indicators and
        // currentIndex stay null.
        if (imageList.length > 1) {
            indicators = (LinearLayout) findViewById(R.id.indicators_container);
            // Each dot is 20 by 20 pixels with 5 pixels of margin on its left and right, all
            // sharing one params object.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMargins(5, 0, 5, 0);
            for (int i = 0; i < imageList.length; i++) {
                View index = new View(this);
                index.setLayoutParams(params);
                // The dot's view id equals its page index, 0 to n-1, which is how
                // findViewById(position) finds the dot for a page.
                index.setId(i);
                // Only the first dot starts highlighted because the pager opens on page 0.
                index.setBackgroundResource(i == 0 ? R.drawable.indicator_1 : R.drawable.indicator_2);
                indicators.addView(index);
            }
            currentIndex = indicators.findViewById(mJazzy.getCurrentItem());
            mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Dims the dot that was highlighted before, then highlights the dot of the
                    // page now current.
                    if (currentIndex != null) {
                        currentIndex.setBackgroundResource(R.drawable.indicator_2);
                    }
                    currentIndex = indicators.findViewById(mJazzy.getCurrentItem());
                    currentIndex.setBackgroundResource(R.drawable.indicator_1);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    // Dragging dims the current dot. Idle and settling restore the highlight.
                    if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                        indicators.findViewById(mJazzy.getCurrentItem()).setBackgroundResource(R.drawable.indicator_2);
                    } else {
                        indicators.findViewById(mJazzy.getCurrentItem()).setBackgroundResource(R.drawable.indicator_1);
                    }
                }
            });
        }
    }

    /**
     * slide_out_to_bottom and  slide_out_to_top animation
     */
    private void animateControllers() {
        // Clearing first makes a running slide restart from the beginning, so repeated taps each
        // give a full replay.
        buttonsContainer.clearAnimation();
        actionBar.clearAnimation();
        buttonsContainer.startAnimation(hideBottom);
        actionBar.startAnimation(hideUp);
    }

    @Override
    public void onBackPressed() {
        // Also reached from onCreate when the news item has no images.
        finish();
        overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
    }

    /**
     * Supplies one page per entry in imageList and records each page view in the pager by its
     * position.
     */
    private class MainAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated with no parent and added to the container by hand below, as instantiateItem
            // must do.
            View rootView = inflater.inflate(R.layout.slide_image_item, null);
            ImageView image = (ImageView) rootView.findViewById(R.id.image);
            DonutProgress progress = (DonutProgress) rootView.findViewById(R.id.progress);
            imageLoader.DisplayImage(imageList[position], image, progress);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateControllers();
                }
            });
            container.addView(rootView);
            // Registers the page so destroyItem can later find it by position through
            // findViewFromObject.
            mJazzy.setObjectForPosition(rootView, position);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is looked up by position; the object argument is not used.
            container.removeView(mJazzy.findViewFromObject(position));
        }

        @Override
        public int getCount() {
            return imageList.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            boolean result;
            // A page may sit inside an OutlineContainer, so for those the page view is its first
            // child and that child is compared with the object returned by instantiateItem.
            if (view instanceof OutlineContainer) {
                result = ((OutlineContainer) view).getChildAt(0) == obj;
            } else {
                result = (view == obj);
            }
            return result;
        }
    }


}
