package com.ixreno.ble.constants;

import java.util.UUID;

/**
 * The default data service: data is written to CHARACTERS[0] and notified on CHARACTERS[1].
 */
public final class BleUUIDS {

    public static final UUID PRIMARY_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID[] CHARACTERS = {
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    };

    private BleUUIDS() {
    }
}
