/*
 * Keeps a started and bindable service alive for the push client. Each lifecycle step only writes
 * a log line through the shared manager, and the service gives the client something to bind to and
 * to be told about when it goes away.
 */
package com.cv.media.lib.push;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.reactivex.disposables.Disposable;

public class PushService extends Service {

    private Disposable disposable;

    @Override
    public IBinder onBind(Intent intent) {

        // The client ignores the binder it receives, so a plain Binder is enough.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PusherManager.getInstance().log("PushService onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PusherManager.getInstance().log("PushService onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PusherManager.getInstance().log("PushService onDestroy");
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
