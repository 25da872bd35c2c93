/*
 * Runs the push client end to end in one JVM: a Moquette broker on a free local port, a
 * Robolectric-built PushService answering bindService, a connect to topic "news", and a second
 * Paho client publishing two messages. PusherManagerTest reuses the static helpers.
 */
package com.cv.media.lib.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.cv.media.lib.common_utils.provider.ContextProvider;

import io.moquette.broker.Server;
import io.reactivex.functions.Consumer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The example (mvn -q test -Dtest=PushExample): Robolectric plays Android, Moquette the broker.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        // The host's part: Logcat to the console, and bindService gets PushService's own binder.
        ShadowLog.stream = System.out;
        Server broker = new Server();
        String uri = startBroker(broker);
        Application app = RuntimeEnvironment.getApplication();
        // Runs onCreate and onStartCommand, with flags 0 and start id 1, before the binder is
        // taken.
        PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
        // Any bindService to this ComponentName now gets the binder of the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PushService.class), service.onBind(null));

        // The app's part.
        ContextProvider.init(app);
        PusherManager.getInstance().setDebug(true);
        List<Object> received = new ArrayList<>();
        Consumer<Object> print = item -> {
            System.out.println("got " + item);
            received.add(item);
        };
        PusherManager.getInstance()
                .connect(new PushParam(Collections.singletonList(uri), "example", "news")).subscribe(print);
        PusherManager.getInstance().stateWatch().subscribe(print);
        // The messages are not retained, so a broker passes them only to subscriptions present
        // when they arrive; hence the wait for Ready before publishing.
        idleUntil(() -> received.contains(ClientState.Ready));
        publish(uri, "news", "hello", "world");
        // Four items, as test3 sees them: UnReady, Ready, then hello and world.
        idleUntil(() -> received.size() == 4);
        broker.stopServer();
    }

    /** Starts the broker on a free port of 127.0.0.1 and returns its URI. */
    static String startBroker(Server broker) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; closing the socket frees that port for the broker.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        return "tcp://127.0.0.1:" + port;
    }

    static void publish(String uri, String topic, String... contents) throws Exception {
        // A client id of its own matters: MQTT brokers disconnect an older session with the same
        // id, which here would be the client under test.
        MqttClient publisher = new MqttClient(uri, "publisher", new MemoryPersistence());
        publisher.connect();
        for (String content : contents) {
            // QoS 1, not retained; publish blocks until the broker acknowledges, so the disconnect
            // below loses nothing.
            publisher.publish(topic, content.getBytes(), 1, false);
        }
        publisher.disconnect();
    }

    /** Runs the main looper until done holds, for 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms; done is checked first in each round, and a timeout just
        // returns.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Robolectric's main looper runs tasks posted from other threads only when idled, as
            // here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
