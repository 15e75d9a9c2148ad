/*
 * Picks the update protocol: phy6202_oad gets PhyOADProxy, and every other value, null included,
 * gets LargeMtuProxy.
 */
package com.ixreno.ble.oad;

import com.ixreno.ble.BleService;
import com.ixreno.ble.oad.phy.PhyOADProxy;

public final class OADManager {

    private OADManager() {
    }

    public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
        if (type == OADType.phy6202_oad) {
            return new PhyOADProxy(service, listener);
        }
        return new LargeMtuProxy(service, listener);
    }
}
