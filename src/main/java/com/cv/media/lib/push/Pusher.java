/*
 * Runs one MQTT subscription behind an Android service binding. start prepares a cache folder,
 * starts and binds PushService, and returns the message stream; the MQTT client is only built once
 * the binding connects. Paho's connection, subscription and message events feed two stream
 * controllers, one for messages and one for Ready/UnReady state. If the binding drops, a
 * main-thread timer retries start after ten seconds unless the service reconnects first.
 */
package com.cv.media.lib.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cv.media.lib.common_utils.async.ThreadsBox;
import com.cv.media.lib.common_utils.provider.ContextProvider;
import com.cv.media.lib.common_utils.rxjava.StreamController;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import java.io.File;

/**
 * Binds itself to PushService as the connection callback. Messages and state are delivered on one
 * dedicated handler thread per instance. It is its MQTT client's callback too.
 */
class Pusher implements ServiceConnection, MqttCallbackExtended, IMqttActionListener {
    /**
     * messageArrived pushes messages here, and subscribers get them through start.
     */
    private final StreamController<PushMessage> scMsg =
            new StreamController<>();
    private final StreamController<ClientState> scState =
            new StreamController<>();

    private final Scheduler pushScheduler;
    /**
     * Package-visible so PusherManager can quit this looper when start fails.
     */
    final Handler pushHandler;


    private final PushParam param;
    /**
     * Set to Ready after a subscribe succeeds and back to UnReady on connection loss.
     */
    private ClientState clientState = ClientState.UnReady;
    /**
     * Stays null until the first service connection.
     */
    private MqttAsyncClient client;

    Pusher(PushParam param) {
        // The scheduler and handler share this looper, so stream delivery and client setup run in
        // order on one thread.
        Looper lp = ThreadsBox.getNewHandlerThread("PusherManager").getLooper();
        this.pushScheduler = AndroidSchedulers.from(lp);
        this.pushHandler = new Handler(lp);
        this.param = param;
    }

    public Observable<PushMessage> start()
            throws Exception {
        Context context = ContextProvider.getContext();

        // Checked before any side effect, so an empty list fails without starting or binding the
        // service.
        if (param.getBrokers().isEmpty()) {
            throw new Exception("Brokers can't be empty");
        }
        File cacheDir = new File(context.getCacheDir(),
                "push");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdir()) {
                throw new Exception("Create Push Dir fail");
            }

        }
        // Set before binding because onServiceConnected reads it for the client's file
        // persistence.
        param.dir = cacheDir.getAbsolutePath();
        // Starting the service as well as binding it keeps the service running after the binding
        // goes away.
        context.startService(new Intent(context, PushService.class));
        boolean isBind = context.bindService(
                new Intent(context, PushService.class),
                this,
                Context.BIND_AUTO_CREATE);
        if (!isBind) {
            PusherManager.getInstance().log(this + "Bind Pusher Service fail");
            throw new Exception("Push Service can't be bound");
        }
        PusherManager.getInstance().log(this + "Bind Pusher Service success");

        // The binding result arrives later, so this stream is returned before any client exists.
        return scMsg.stream().observeOn(pushScheduler);
    }

    public Observable<ClientState> watchState() {
        // startWith takes the state when watchState is called, not when someone subscribes, so a
        // late subscriber may first see an outdated value.
        return scState.stream()
                .observeOn(pushScheduler)
                .startWith(clientState);
    }

    /**
     * Retries start on the main thread. A failure here is only logged.
     */
    Runnable checkServiceAfterDeathRb = new Runnable() {
        @Override
        public void run() {
            try {
                PusherManager.getInstance().log(Pusher.this +
                        "service didn't start, now start manually");
                Pusher.this.start();

            } catch (Exception e) {
                PusherManager.getInstance().log(Pusher.this +
                        "start manually fail" + e.getMessage());
                e.printStackTrace();
            }

        }
    };

    private void checkServiceAfterDeath() {
        // Removing first keeps at most one pending retry however many disconnects arrive. With 10
        // * 1000 ms, the service has ten seconds to come back.
        ThreadsBox.getDefaultMainHandler().removeCallbacks(checkServiceAfterDeathRb);
        PusherManager.getInstance().log(this + "checkServiceAfterDeath invoke");
        ThreadsBox.getDefaultMainHandler().postDelayed(checkServiceAfterDeathRb, 10 * 1000);

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PusherManager.getInstance().log(this + "onServiceConnected");
        // The service is back, so the pending manual restart is no longer needed.
        ThreadsBox.getDefaultMainHandler().removeCallbacks(checkServiceAfterDeathRb);
        pushHandler.post(() -> {
            // A reconnected binding reuses the existing client instead of opening a second
            // connection.
            if (client != null) {
                return;
            }
            try {
                // Paho falls over between the brokers and reconnects by itself; its persistence
                // lives in the push cache folder.
                client = new MqttAsyncClient(param.getBrokers().get(0), param.getClientId(),
                        new MqttDefaultFilePersistence(param.dir));
                client.setCallback(this);
                MqttConnectOptions options = new MqttConnectOptions();
                options.setServerURIs(param.getBrokers().toArray(new String[0]));
                options.setAutomaticReconnect(true);
                // connect has no listener, so readiness is only signalled after connectComplete
                // subscribes.
                client.connect(options);
            } catch (MqttException e) {
                PusherManager.getInstance().log(this + "mqtt connect fail" + e.getMessage());
            }
        });
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        PusherManager.getInstance().log(this + "mqtt connected " + serverURI);
        // Runs after the first connect and after every automatic reconnect, so the topic is
        // subscribed again each time. QoS 1 asks for at-least-once delivery, and this object
        // receives the subscribe result.
        try {
            client.subscribe(param.getTopic(), 1, null, this);
        } catch (MqttException e) {
            // A synchronous subscribe error takes the same logging path as an asynchronous
            // failure, and the state stays unchanged.
            onFailure(null, e);
        }
    }

    // The subscription is done: the client is ready.
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        clientState = ClientState.Ready;
        scState.push(clientState);
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        PusherManager.getInstance().log(this + "subscribe fail" + exception);
    }

    @Override
    public void connectionLost(Throwable cause) {
        PusherManager.getInstance().log(this + "mqtt connection lost " + cause);
        // Automatic reconnect keeps running. The state returns to Ready only after the next
        // subscribe succeeds.
        clientState = ClientState.UnReady;
        scState.push(clientState);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // MqttMessage.toString turns the payload into a string, which is paired with its topic.
        scMsg.push(new PushMessage(topic, message.toString()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PusherManager.getInstance().log(this + "onServiceDisconnected");
        // Schedules the ten-second fallback restart.
        checkServiceAfterDeath();
    }


    public void setDebug(boolean isDebug) {
    }


    @Override
    public String toString() {
        // The identity hash in hex tags log lines so that separate instances can be told apart.
        return "Pusher[" + Integer.toHexString(hashCode()) + "] ";
    }
}
