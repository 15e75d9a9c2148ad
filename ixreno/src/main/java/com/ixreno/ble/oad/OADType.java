package com.ixreno.ble.oad;

/**
 * The firmware update protocols: TI's large-MTU OAD and PHY6202 OTA.
 */
public enum OADType {
    large_mtu_oad,
    phy6202_oad
}
