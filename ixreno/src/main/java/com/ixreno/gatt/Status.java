/*
 * Turns integer GATT status codes into readable text using a lookup table that is filled once,
 * when the class loads, so callers can log or show a status they received.
 */
package com.ixreno.gatt;

import android.util.SparseArray;

public class Status {
    // GATT Error
    public static final int GATT_SUCCESS = 0;
    public static final int GATT_CONN_TIMEOUT = 8;
    public static final int GATT_CONN_TERMINATE_PEER_USER = 19;
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;
    public static final int GATT_CONN_FAIL_ESTABLISH = 62;
    public static final int GATT_NO_RESOURCES = 128;
    public static final int GATT_INTERNAL_ERROR = 129;
    public static final int GATT_ERROR = 133;

    /**
     * Keyed by status code and filled only by the static block below; nothing changes it later.
     */
    private static final SparseArray<String> descriptions = new SparseArray<>();
    static {
        descriptions.put(GATT_SUCCESS, "GATT_SUCCESS");
        descriptions.put(GATT_CONN_TIMEOUT, "connection timeout");
        descriptions.put(GATT_CONN_TERMINATE_PEER_USER, "connection terminate by peer user");
        descriptions.put(GATT_CONN_TERMINATE_LOCAL_HOST, "connection terminated by local host");
        // This key is written in hex and has no named constant.
        descriptions.put(0x022, "connection fail for LMP response timeout");
        descriptions.put(GATT_CONN_FAIL_ESTABLISH, "connection fail to establish");
        descriptions.put(GATT_NO_RESOURCES, "GATT_NO_RESOURCES");
        descriptions.put(GATT_INTERNAL_ERROR, "GATT_INTERNAL_ERROR");
        descriptions.put(GATT_ERROR, "GATT_ERROR");
        descriptions.put(256, "connection cancelled");
    }


    public static String getDescription(int status){
        // Codes missing from the table fall back to generated text, e.g. status 5 gives "Unknown
        // Status: 5".
        return descriptions.get(status, "Unknown Status: " + status);
    }
}
