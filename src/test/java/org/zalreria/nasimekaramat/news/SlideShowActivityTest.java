/*
 * Robolectric tests of the slide show that opens from a news item's images. setUp starts StandIn,
 * signs in, loads news item 3 through NewsActivityTest, taps its images and builds
 * SlideShowActivity from the intent that tap started. The tests then use the left and right
 * buttons, the dot indicators, save and share on the built activity. tearDown stops StandIn after
 * each test, so every test starts from a fresh one.
 */
package org.zalreria.nasimekaramat.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalreria.nasimekaramat.news.NewsActivityTest.background;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SlideShowActivityTest {

    private StandIn standIn;
    private SlideShowActivity slides;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
        // The images of the news item open the slide show.
        NewsActivityTest.loaded(3).findViewById(R.id.news_images).performClick();
        // getNextStartedActivity takes the intent the click fired. Building the activity from that
        // same intent gives it whatever extras the news screen passed.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SlideShowActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the tests look them up.
        slides = Robolectric.buildActivity(SlideShowActivity.class, intent).setup().get();
        pager = (ViewPager) slides.findViewById(R.id.jazzy_pager);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void leftAndRightMoveThroughTheImagesAndTheDotsFollow() {
        ViewGroup dots = (ViewGroup) slides.findViewById(R.id.indicators_container);
        // The news item has two images, so the pager and the dot row each hold two entries.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        // indicator_1 marks the current image and indicator_2 the others; the asserts after the
        // move show the two swap.
        assertEquals(R.drawable.indicator_1, background(dots.getChildAt(0)));
        assertEquals(R.drawable.indicator_2, background(dots.getChildAt(1)));
        slides.findViewById(R.id.navigate_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.indicator_2, background(dots.getChildAt(0)));
        assertEquals(R.drawable.indicator_1, background(dots.getChildAt(1)));
        slides.findViewById(R.id.navigate_right).performClick();
        // A right tap on the last image (index 1) leaves the pager where it is, so the pages don't
        // wrap round.
        assertEquals(1, pager.getCurrentItem());
        slides.findViewById(R.id.navigate_left).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.indicator_1, background(dots.getChildAt(0)));
    }

    @Test
    public void theCurrentImageIsSavedAndShared() throws Exception {
        // The WhatsApp package is installed through NewsActivityTest's helper, so the share
        // dialog's WhatsApp option has something to send to.
        NewsActivityTest.install("com.whatsapp");
        // Moving to the second image makes save and share act on it, which is why the file
        // expected is welcome.png.
        slides.findViewById(R.id.navigate_right).performClick();
        slides.findViewById(R.id.save).performClick();
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "welcome.png");
        // The save finishes later, so waitFor polls until the file exists with some bytes in it.
        StandIn.waitFor(() -> saved.length() > 0);

        slides.findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_by_whatsapp).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/files/welcome.png"));
    }
}
