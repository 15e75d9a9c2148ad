package com.ixreno.ble.oad.phy;

import java.util.UUID;

/**
 * The PHY6202 OTA service: commands and their responses (notified), and image blocks. In normal
 * mode the service has no block characteristic.
 */
final class OadUuids {

    static final UUID SERVICE_UUID = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
    static final UUID COMMAND_UUID = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
    static final UUID BLOCK_UUID = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
    static final UUID NOTIFY_UUID = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");

    private OadUuids() {
    }
}
