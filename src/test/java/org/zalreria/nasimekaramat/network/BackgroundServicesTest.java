/*
 * Tests the services that MainActivity starts. RegistrationIntentService gets the Firebase token
 * to the server and marks this in preferences; NotificationsIntentService polls for notifications.
 * Each test signs "ali" into a fresh StandIn and reads preferences through MySharedPreferences.
 * servicesStartedByMain launches MainActivity and collects the service intents that Robolectric
 * recorded, because Robolectric does not run started services itself; the tests then run those
 * intents through ServiceControllers. StandIn.ended returns a one-slot int array that counts
 * finished requests to a path, which the tests wait on. Poll timing is advanced by idling the main
 * looper.
 */
package org.zalreria.nasimekaramat.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.StandIn;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private StandIn standIn;
    private Application app;
    private MySharedPreferences sp;
    private String sid;
    /**
     * Kept as a field so the poll test can deliver the notification's intent to the same
     * MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        sid = standIn.signIn(app, "ali", "1234", "1");
        sp = new MySharedPreferences(app);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts MainActivity and returns the services it started, by class name. */
    private Map<String, Intent> servicesStartedByMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, Intent> started = new HashMap<>();
        // Each getNextStartedService call removes one recorded intent and returns null once none
        // are left, so this loop drains them all; a second start of the same class would replace
        // the earlier map entry.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.put(i.getComponent().getClassName(), i);
        return started;
    }

    /** As Android runs it: the work on the service's own thread, then onDestroy once it stops itself. */
    private static void untilStopped(final ServiceController<RegistrationIntentService> service) throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        service.destroy();
    }

    @Test
    public void onMainStartTheTokenReachesTheServer() throws Exception {
        Map<String, Intent> started = servicesStartedByMain();
        assertNotNull(started.get(NotificationsIntentService.class.getName()));
        Intent registration = started.get(RegistrationIntentService.class.getName());
        // startCommand(0, 1) passes flags 0 and start id 1, as the system would for a first start.
        untilStopped(Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1));
        assertEquals("true", sp.getFromPreferences("sentTokenToServer"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sp.getFromPreferences("fcm_token"));
        // The server-side value, read with the same sid, must equal the token saved in
        // preferences.
        assertEquals(sp.getFromPreferences("fcm_token"), standIn.post("device/get", "sid", sid).getString("value"));
    }

    @Test
    public void aTokenThatCouldNotBeSentIsSentAgainOnTheRecheck() throws Exception {
        Intent registration = servicesStartedByMain().get(RegistrationIntentService.class.getName());
        // The counter is taken before the StandIn stops so that the failing send is counted.
        final int[] sends = StandIn.ended("device/register");
        // With the StandIn stopped, the first send fails.
        standIn.stop();
        final ServiceController<RegistrationIntentService> service =
                Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only after the failed send has finished does the test bring the server back.
                return sends[0] == 1;
            }
        });
        // the server is back before the recheck, 2 s later
        standIn = StandIn.start();
        // A newly started StandIn needs a new sign-in, and the new sid is used by device/get
        // below.
        sid = standIn.signIn(app, "ali", "1234", "1");
        untilStopped(service);
        assertEquals("true", sp.getFromPreferences("sentTokenToServer"));
        assertEquals(sp.getFromPreferences("fcm_token"), standIn.post("device/get", "sid", sid).getString("value"));
    }

    @Test
    public void aPollTellsOfNewMessagesOnceAndItsTapCountsThemOnTheBadge() throws Exception {
        Intent polling = servicesStartedByMain().get(NotificationsIntentService.class.getName());
        // Counts finished notification/get requests so each poll can be waited on.
        final int[] polls = StandIn.ended("notification/get");
        ServiceController<NotificationsIntentService> service =
                Robolectric.buildService(NotificationsIntentService.class, polling).create().startCommand(0, 1);
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return polls[0] == 1;
            }
        });
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        // Sending the contentIntent records an activity start; newIntent hands it to the existing
        // MainActivity, whose badge must then read 2.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("2", ((TextView) main.get().findViewById(R.id.notifications_count)).getText().toString());

        manager.cancelAll();
        // Idling 15 s lets the next poll run; it finds the same messages and must not post them
        // again, so the size stays 0 after the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return polls[0] == 2;
            }
        });
        assertEquals(0, shadowOf(manager).size());
        service.destroy();
    }

    @Test
    public void notificationsOffStartsNoPolling() {
        // Registration starts whatever this setting is; only polling depends on it.
        sp.saveToPreferences(Globals.GET_Notifications, "off");
        Map<String, Intent> started = servicesStartedByMain();
        assertNotNull(started.get(RegistrationIntentService.class.getName()));
        assertNull(started.get(NotificationsIntentService.class.getName()));
    }

    @Test
    public void pollingRepeatsAtItsInterval() {
        // polls() counts log entries tagged "Notifications", so earlier entries are cleared first.
        ShadowLog.clear();
        Intent polling = new Intent(app, NotificationsIntentService.class);
        Robolectric.buildService(NotificationsIntentService.class, polling).create().startCommand(0, 1);
        assertEquals(1, polls());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The first poll runs at start, and 31 s of idling adds two more, which matches a 15 s
        // interval (at 15 s and 30 s): 1 + 2 = 3.
        assertEquals(3, polls());
    }

    private int polls() {
        return ShadowLog.getLogsForTag("Notifications").size();
    }
}
