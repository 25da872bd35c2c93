package com.cv.media.lib.common_utils.provider;

import android.content.Context;

// The app hands in its Context once, with init.
public class ContextProvider {
    private static Context context;

    public static void init(Context context) {
        ContextProvider.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
