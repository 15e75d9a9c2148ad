package com.ixreno.ble.oad;

/**
 * The state of an OAD session.
 */
public enum State {
    idle,
    waitingImgInfo,
    prepared,
    programming,
    finished,
    interrupted
}
