package org.zalreria.nasimekaramat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalreria.nasimekaramat.board.ChooseCollections;
import org.zalreria.nasimekaramat.utils.CustomImageLoader;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

/**
 * The preferences screen, and the image loader that follows its image switch.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private StandIn standIn;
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
        int[][] switches = {{R.id.notifications_parent, R.id.notifications}, {R.id.download_parent, R.id.download}};
        String[] keys = {Globals.GET_Notifications, Globals.Download_IMages};
        for (int i = 0; i < 2; i++) {
            screen.findViewById(switches[i][0]).performClick();
            assertEquals("off", sp.getFromPreferences(keys[i]));
            assertFalse(((CheckBox) screen.findViewById(switches[i][1])).isChecked());
            screen.findViewById(switches[i][1]).performClick();
            assertEquals("on", sp.getFromPreferences(keys[i]));
        }

        main.findViewById(R.id.choose_collections).performClick();
        assertEquals(ChooseCollections.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.update).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Globals.siteUrl + "download", download.getDataString());
    }

    @Test
    public void withImagesOffNoImageIsDownloaded() throws Exception {
        final ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        final DonutProgress progress = new DonutProgress(RuntimeEnvironment.getApplication());
        CustomImageLoader loader = new CustomImageLoader(RuntimeEnvironment.getApplication());
        String url = Globals.serverUrl + "files/science.png";

        sp.saveToPreferences(Globals.Download_IMages, "off");
        loader.DisplayImage(url, image, progress);
        assertEquals(View.GONE, progress.getVisibility());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(image.getDrawable());

        sp.saveToPreferences(Globals.Download_IMages, "on");
        loader.DisplayImage(url, image, progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        StandIn.waitFor(() -> image.getDrawable() != null && progress.getVisibility() == View.GONE);
    }
}
