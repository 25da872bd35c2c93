/*
 * Checks PusherManager through its single process-wide instance: debug logging, connect errors for
 * bad params, message delivery and state changes against a live Moquette broker, restarting
 * PushService when the binding drops, and PushService's start and bind answers. Methods run in
 * name order because test4 drives the Pusher that test3's connect left behind.
 */
package com.cv.media.lib.push;

import static com.cv.media.lib.push.PushExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;

import com.cv.media.lib.common_utils.provider.ContextProvider;

import io.moquette.broker.Server;
import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

/**
 * PusherManager is one instance for the process: the failing connects come first, then the one
 * good connect, then what rests on it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PusherManagerTest {
    /**
     * Shadow of the application, read for started services and bound connections.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        // Runs before every test, as Robolectric gives each test a new Application for the
        // provider to hold.
        ContextProvider.init(RuntimeEnvironment.getApplication());
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void test1_setDebugTurnsLogLinesOnAndOff() {
        // With debug on, connect(null) writes one line under tag "Pusher"; after setDebug(false)
        // the same call adds none, so the count stays 1.
        PusherManager.getInstance().setDebug(true);
        PusherManager.getInstance().connect(null);
        assertEquals(1, ShadowLog.getLogsForTag("Pusher").size());
        PusherManager.getInstance().setDebug(false);
        PusherManager.getInstance().connect(null);
        assertEquals(1, ShadowLog.getLogsForTag("Pusher").size());
    }

    @Test
    public void test2_connectFailsOnNullParamAndEmptyBrokers() {
        assertConnectFails(null, "not allow be null");
        assertConnectFails(new PushParam(Collections.emptyList(), "test", "news"), "Brokers can't be empty");
    }

    private static void assertConnectFails(PushParam param, String message) {
        TestObserver<PushMessage> observer = PusherManager.getInstance().connect(param).test();
        // Idled first so any error posted to the main looper arrives before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Matched by substring, so text around the expected phrase may vary.
        observer.assertError(e -> e.getMessage().contains(message));
    }

    @Test
    public void test3_connectDeliversMessagesAndFollowsState() throws Exception {
        Server broker = new Server();
        String uri = PushExample.startBroker(broker);
        TestObserver<PushMessage> messages = PusherManager.getInstance()
                .connect(new PushParam(Collections.singletonList(uri), "test", "news")).test();
        TestObserver<ClientState> states = PusherManager.getInstance().stateWatch().test();
        assertEquals(PushService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // The manager's pusher field is the ServiceConnection given to bindService, which test4
        // then calls directly.
        assertEquals(PusherManager.getInstance().pusher, app.getBoundServiceConnections().get(0));

        idleUntil(() -> states.values().contains(ClientState.Ready));
        PushExample.publish(uri, "news", "first", "second");
        idleUntil(() -> messages.valueCount() == 2);
        assertEquals("first", messages.values().get(0).getContent());
        assertEquals("second", messages.values().get(1).getContent());
        // Stopping the broker drops the connection, which should end in UnReady.
        broker.stopServer();
        idleUntil(() -> states.valueCount() == 3);
        // UnReady is the state at subscription, Ready after connecting, and UnReady again after
        // the broker stopped.
        states.assertValues(ClientState.UnReady, ClientState.Ready, ClientState.UnReady);
    }

    @Test
    public void test4_serviceIsStartedAgainOnlyWhenItDoesNotComeBack() {
        Pusher pusher = PusherManager.getInstance().pusher;
        pusher.onServiceDisconnected(null);
        // Advances the main looper clock by 10 s, running delayed posts, after which a new start
        // of PushService is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(PushService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        app.clearStartedServices();
        pusher.onServiceDisconnected(null);
        // The binding comes back before the 10 s run, so no new start is expected below.
        pusher.onServiceConnected(null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void test5_pushServiceIsStickyAndBindable() {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // A null intent is passed, as Android does when it restarts a sticky service; START_STICKY
        // asks Android to restart the service once killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(service.onBind(null));
    }
}
