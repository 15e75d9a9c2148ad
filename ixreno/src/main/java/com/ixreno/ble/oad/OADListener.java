package com.ixreno.ble.oad;

/**
 * Receives the progress and result of an OAD session.
 */
public interface OADListener {

    /**
     * The device is ready for programming: call {@link OADProxy#startProgramming(int)}.
     */
    void onPrepared(String address);

    void onInterrupted(String address, int iBytes, int nBytes, long milliseconds);

    void onProgressChanged(String address, int iBytes, int nBytes, long milliseconds);

    /**
     * A block was written; value is the block with its block number.
     */
    void onBlockWrite(byte[] value);

    void onFinished(String address, int nBytes, long milliseconds);

    /**
     * A status from the device: see {@link OADStatus#getMessage(int)}.
     */
    void onStatusChange(String address, int status);
}
