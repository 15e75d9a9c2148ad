package com.ixreno.ble.oad;

import android.util.SparseArray;

/**
 * The end of the processing of an image download, the target device returns a value,
 * The value is the result of processing.
 */
public class OADStatus {

    /**
     * OAD succeeded.
     */
    public static final int SUCCESS = 0;
    /**
     * The downloaded image’s CRC doesn’t match the one expected from the image header.
     */
    public static final int CRC_ERR = 1;
    /**
     * Flash function failure such as flashOpen/flashRead/flash write/flash erase.
     */
    public static final int FLASH_ERR = 2;
    /**
     * The block number of the received packet doesn’t match the one requested, an overflow has occurred.
     */
    public static final int BUFFER_OFL = 3;

    /**
     * Maps status codes returned by the target to readable text. Codes 4 to 16 have text here but
     * no named constant.
     */
    private final static SparseArray<String> messages = new SparseArray<>();

    static {
        // Text for codes 0 to 3 repeats the Javadoc of the constants above, so keep the two in
        // step.
        messages.put(SUCCESS, "OAD succeeded");
        messages.put(CRC_ERR, "The downloaded image’s CRC doesn’t match the one expected from the image header");
        messages.put(FLASH_ERR, "Flash function failure such as flashOpen/flashRead/flash write/flash erase");
        messages.put(BUFFER_OFL, "The block number of the received packet doesn’t match the one requested, an overflow has occurred.");
        messages.put(4, "OAD start command received, while OAD is already is progress");
        messages.put(5, "OAD data block received with OAD start process");
        messages.put(6, "OAD enable command received without complete OAD image download");
        messages.put(7, "Memory allocation fails/ used only for backward compatibility");
        messages.put(8, "Image is too big");
        messages.put(9, "Stack and flash boundary mismatch, program entry mismatch");
        messages.put(10, "Invalid image ID received");
        messages.put(11, "BIM/image header/firmware version mismatch");
        messages.put(12, "Start OAD process / Image Identify message/image payload authentication/validation fail");
        messages.put(13, "Data length extension or OAD control point characteristic not supported");
        messages.put(14, "OAD image payload download complete");
        messages.put(15, "Internal (target side) error code used to halt the process if a CCCD has not been enabled");
        messages.put(16, "OAD Image ID has been tried too many times and has timed out. Device will disconnect.");
    }

    /**
     * Never returns null. A code with no entry, such as 17 or -1, gives "Unknown OAD Status: 17"
     * (or -1). The indexOfKey check is needed because SparseArray.get returns null for a missing
     * key.
     */
    public static String getMessage(int status) {
        return messages.indexOfKey(status) < 0 ? "Unknown OAD Status: " + status : messages.get(status);
    }

}
