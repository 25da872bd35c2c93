package com.cv.media.lib.common_utils.utils;

/**
 * Creates its instance on the first get() and hands back that same instance after.
 */
public abstract class Singleton<T> {
    private T instance;

    protected abstract T create();

    public synchronized T get() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }
}
