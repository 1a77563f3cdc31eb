package org.zalreria.nasimekaramat.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowLog;
import org.zalreria.nasimekaramat.Globals;
import org.zalreria.nasimekaramat.MainActivity;
import org.zalreria.nasimekaramat.StandIn;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private StandIn standIn;
    private Application app;
    private MySharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        standIn.signIn(app, "ali", "1234", "1");
        sp = new MySharedPreferences(app);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts MainActivity and returns the services it started, by class name. */
    private Map<String, Intent> servicesStartedByMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, Intent> started = new HashMap<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.put(i.getComponent().getClassName(), i);
        return started;
    }

    @Test
    public void onMainStartTheTokenReachesTheServer() throws Exception {
        Map<String, Intent> started = servicesStartedByMain();
        assertNotNull(started.get(NotificationsIntentService.class.getName()));
        Intent registration = started.get(RegistrationIntentService.class.getName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sp.getFromPreferences("sentTokenToServer").equals("true");
            }
        });
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sp.getFromPreferences("fcm_token"));
    }

    @Test
    public void notificationsOffStartsNoPolling() {
        sp.saveToPreferences(Globals.GET_Notifications, "off");
        Map<String, Intent> started = servicesStartedByMain();
        assertNotNull(started.get(RegistrationIntentService.class.getName()));
        assertNull(started.get(NotificationsIntentService.class.getName()));
    }

    @Test
    public void pollingRepeatsAtItsInterval() {
        ShadowLog.clear();
        Intent polling = new Intent(app, NotificationsIntentService.class);
        Robolectric.buildService(NotificationsIntentService.class, polling).create().startCommand(0, 1);
        assertEquals(1, polls());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(3, polls());
    }

    private int polls() {
        return ShadowLog.getLogsForTag("Notifications").size();
    }
}
