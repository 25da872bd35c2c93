/*
 * Holds the process-wide push entry point. The first connect builds and starts one Pusher and
 * relays its messages into a shared stream controller, and every caller of connect observes that
 * controller on the main thread. stateWatch forwards the Pusher's state stream, and log writes
 * verbose lines only while debug is on.
 */
package com.cv.media.lib.push;

import android.util.Log;

import com.cv.media.lib.common_utils.rxjava.StreamController;
import com.cv.media.lib.common_utils.utils.Singleton;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class PusherManager {

    private static final Singleton<PusherManager> singleton = new Singleton<PusherManager>()
    {
        @Override
        protected PusherManager create() {
            return new PusherManager();
        }
    };
    /**
     * Errors from setup or from the Pusher's stream are also sent here.
     */
    StreamController<PushMessage> scMsg = new StreamController<>();

    Pusher pusher;
    public static PusherManager getInstance() {
        return singleton.get();
    }

    public Observable<PushMessage> connect(PushParam param) {
        // Locking on the class makes creation happen once even if two threads call connect
        // together. param is ignored once a Pusher exists.
        synchronized (PusherManager.class) {
            if (pusher == null) {
                getInstance().log("Pusher <init> start");
                try {
                    if (param == null) {
                        // A null param on the first call becomes an error on the shared stream,
                        // not an exception thrown to the caller.
                        throw new RuntimeException("Pusher has not started yet. $param is not allow be null");
                    }
                    getInstance().log("Pusher constructor invoke");
                    pusher = new Pusher(param);
                    getInstance().log("Pusher start invoke");
                    pusher.start()
                            .subscribe(
                                    pushMessage-> {
                                        getInstance().log("Pusher rec msg:" + pushMessage);
                                        scMsg.push(pushMessage);
                                    },
                                    throwable -> {scMsg.error(throwable);}
                            );
                    getInstance().log("Pusher watchState invoke");
                    getInstance().log("Pusher <init> done");
                } catch (Exception e) {
                    scMsg.error(e);
                    if (pusher != null) {
                        // Quits the handler thread created in the Pusher constructor so that a
                        // failed start does not leave it running.
                        pusher.pushHandler.getLooper().quit();
                    }
                    // Cleared so a later connect can try again.
                    pusher = null;
                }
            }
        }
        return scMsg.stream()
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ClientState> stateWatch() {
        // Before a Pusher exists, this completes at once with no items.
        return pusher != null ? pusher.watchState().observeOn(AndroidSchedulers.mainThread())
                : Observable.empty();
    }
    private final String TAG = "Pusher";
    boolean isDebug = false;
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        if (pusher != null) {
            pusher.setDebug(isDebug);
        }
    }

    public void log(String content) {
        if (isDebug) {
            Log.v(TAG, content);
        }
    }
}
