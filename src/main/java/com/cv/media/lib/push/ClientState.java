/*
 * The states stateWatch emits; test3 expects UnReady, Ready, then UnReady once the broker stops.
 */
package com.cv.media.lib.push;

public enum ClientState {
    UnReady,
    Ready
}
