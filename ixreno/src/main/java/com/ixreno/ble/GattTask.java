package com.ixreno.ble;

/**
 * One GATT operation run by {@link GattTaskHandler}.
 */
interface GattTask {

    /**
     * Starts the operation; true when it was started and its response is to be awaited.
     */
    boolean execute();
}
