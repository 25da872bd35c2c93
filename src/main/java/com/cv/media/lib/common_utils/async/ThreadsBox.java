package com.cv.media.lib.common_utils.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadsBox {
    // One handler, so that removeCallbacks finds what an earlier postDelayed queued.
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Started, so that its looper can be taken at once.
    public static HandlerThread getNewHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    public static Handler getDefaultMainHandler() {
        return mainHandler;
    }
}
