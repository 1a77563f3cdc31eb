/*
 * Robolectric tests that drive the preferences screen and check how its image switch changes the
 * news item screen. Before each test a fresh StandIn server process is started and user ali signs
 * in, which writes the session into the same shared preferences that sp reads; after each test the
 * process is stopped. The first test toggles each switch through its row and through its box,
 * reading the stored "on" or "off" value back each time, then checks the activities that the
 * chooser and update rows start. The second test stores the image switch value before it builds
 * NewsActivity, then checks whether the first slide gets a drawable.
 */
package org.zalreria.nasimekaramat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.board.ChooseCollections;
import org.zalreria.nasimekaramat.news.NewsActivity;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

/**
 * The preferences screen, and the news item's images that follow its image switch.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private StandIn standIn;
    /**
     * Reads the same shared preferences that signIn and the preferences screen write, so a stored
     * value can be checked right after a click.
     */
    private MySharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        standIn.signIn(RuntimeEnvironment.getApplication(), "ali", "1234", "1");
        sp = new MySharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void eachSwitchStoresOnOrOff_andTheRowsOpenTheChooserAndTheDownloadPage() {
        MainActivity main = MenuScreen.open(R.string.preferences);
        // the toolbar's bell shares the id of the notifications box: look inside the screen
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Each pair holds a switch row (index 0) and its check box (index 1), and keys lists the
        // preference keys in the same order, so the loop depends on the two arrays staying
        // aligned.
        int[][] switches = {{R.id.notifications_parent, R.id.notifications}, {R.id.download_parent, R.id.download}};
        String[] keys = {Globals.GET_Notifications, Globals.Download_Images};
        for (int i = 0; i < 2; i++) {
            // A click on the row must leave "off" stored and the box unchecked; the click on the
            // box itself then has to store "on", so each pass checks both ways of toggling.
            screen.findViewById(switches[i][0]).performClick();
            assertEquals("off", sp.getFromPreferences(keys[i]));
            assertFalse(((CheckBox) screen.findViewById(switches[i][1])).isChecked());
            screen.findViewById(switches[i][1]).performClick();
            assertEquals("on", sp.getFromPreferences(keys[i]));
        }

        main.findViewById(R.id.choose_collections).performClick();
        // getNextStartedActivity takes started intents in order, so the chooser's intent has to be
        // read before the update row is clicked.
        assertEquals(ChooseCollections.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.update).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download page is the site URL with "download" appended, opened as an ACTION_VIEW
        // intent.
        assertEquals(Globals.siteUrl + "download", download.getDataString());
    }

    @Test
    public void withImagesOffTheNewsItemDownloadsNoImage() throws Exception {
        sp.saveToPreferences(Globals.Download_Images, "off");
        View slide = firstSlide();
        assertEquals(View.GONE, slide.findViewById(R.id.progress).getVisibility());
        // The real sleep gives any image request time to run on its own thread, and the looper
        // idle then delivers whatever reached the main thread, so a null drawable means no image
        // arrived rather than not yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(((ImageView) slide.findViewById(R.id.image)).getDrawable());

        sp.saveToPreferences(Globals.Download_Images, "on");
        // A new NewsActivity is built after "on" is stored; waitFor idles the main looper, for up
        // to ten seconds, until the image view holds a drawable.
        final ImageView image = (ImageView) firstSlide().findViewById(R.id.image);
        StandIn.waitFor(() -> image.getDrawable() != null);
    }

    /** The first image of news 3 (it has two) on the news item screen, once that shows it. */
    private static View firstSlide() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("news_id", 3)).setup().get();
        // 200 ms of looper time runs the work posted during setup; waitFor then loops until the
        // flipper holds both slides, so child 0 exists when it is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final ViewGroup flipper = (ViewGroup) news.findViewById(R.id.flipper);
        StandIn.waitFor(() -> flipper.getChildCount() == 2);
        return flipper.getChildAt(0);
    }
}
