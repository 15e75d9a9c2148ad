package com.ixreno.ble.oad;

import com.ixreno.ble.BleService;

/**
 * Runs one firmware update: prepare, then startProgramming once the listener hears onPrepared.
 */
public abstract class OADProxy {
    /**
     * The largest image loaded.
     */
    private static final int MAX_IMAGE_SIZE = 512 * 1024;

    protected OADType type;
    protected final BleService service;
    protected final OADListener listener;
    protected State state = State.idle;
    protected final byte[] imageBuffer = new byte[MAX_IMAGE_SIZE];

    protected OADProxy(BleService service, OADListener listener) {
        this.service = service;
        this.listener = listener;
    }

    public boolean isProgramming() {
        return state == State.programming;
    }

    /**
     * @param address the connected device
     * @param path    the image file
     * @param flag    the image is an asset (large-MTU OAD), or forces a reset (PHY6202 OTA)
     */
    public abstract void prepare(String address, String path, boolean flag);

    public abstract void startProgramming(int preOffset);

    public abstract void stopProgramming();

    /**
     * Stops this proxy from receiving the service's callbacks.
     */
    public abstract void release();
}
