package com.ixreno.ble.scan;

/**
 * A permission request held back while its rationale is shown.
 */
public interface ScanPermissionRequest {

    /**
     * Asks the user for the permissions.
     */
    void proceed();
}
