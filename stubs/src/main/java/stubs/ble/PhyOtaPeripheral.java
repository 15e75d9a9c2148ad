/*
 * STAND-IN: a PHY6202 device with its OTA service on the BlePeripheral stand-in, in place of a real
 * device. In normal mode the OTA service has the command and notify characteristics but no block
 * characteristic; the command {1, 2} makes it restart in OTA mode, advertising at its address + 1.
 * In OTA mode it answers the start command {1, block count, 0} with 0x81 (before the write's
 * callback), the header {2, size, CRC-32} with 0x84 (after it), takes the blocks, and once the size is
 * covered answers 0x85 when the CRC matches, {0xEE, 1} when it doesn't; {4} restarts it in normal
 * mode.
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.zip.CRC32;

public class PhyOtaPeripheral extends BlePeripheral {
    public static final UUID OTA_SERVICE = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
    public static final UUID COMMAND = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
    public static final UUID BLOCK = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
    public static final UUID NOTIFY = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");

    private final PhyOtaPeripheral normal;
    private PhyOtaPeripheral ota;
    private int size;
    private int crc;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public PhyOtaPeripheral(String address, String name, int rssi) {
        this(address, name, rssi, null);
    }

    /**
     * @param normal null for the device in normal mode, else that device, of which this is the
     *               OTA mode
     */
    private PhyOtaPeripheral(String address, String name, int rssi, PhyOtaPeripheral normal) {
        super(address, name, rssi);
        this.normal = normal;
        BluetoothGattService service = addService(OTA_SERVICE);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (normal != null) {
            addCharacteristic(service, BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        }
    }

    /**
     * The device in OTA mode, at this address + 1 (last byte only, no carry).
     */
    public PhyOtaPeripheral otaMode() {
        if (normal != null) {
            return this;
        }
        if (ota == null) {
            String a = getAddress();
            int last = (Integer.parseInt(a.substring(15), 16) + 1) & 0xFF;
            ota = new PhyOtaPeripheral(a.substring(0, 15) + String.format("%02X", last), "PHY OTA", -50, this);
        }
        return ota;
    }

    /**
     * Once the command's write has completed: drops the connection, stops advertising, and comes
     * back as next.
     */
    private void restartAs(PhyOtaPeripheral next) {
        later(() -> {
            disconnect(PEER_TERMINATED);
            later(() -> {
                powerOff();
                next.powerOn();
            });
        });
    }

    /**
     * Notifies a response on the OTA notify characteristic.
     */
    public void respond(byte... value) {
        notify(characteristic(OTA_SERVICE, NOTIFY), value);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        super.onWrite(c, value);
        if (COMMAND.equals(c.getUuid()) && value.length > 0) {
            if (normal == null) {
                if (value.length == 2 && value[0] == 1 && value[1] == 2) {
                    restartAs(otaMode());
                }
            } else if (value[0] == 1 && value.length == 3) {
                respond((byte) 0x81);
            } else if (value[0] == 2 && value.length == 9) {
                size = uint32(value, 1);
                crc = uint32(value, 5);
                image.reset();
                // once the header's write has completed
                later(() -> respond((byte) 0x84));
            } else if (value[0] == 4) {
                restartAs(normal);
            }
        } else if (BLOCK.equals(c.getUuid()) && size > 0) {
            image.write(value, 0, value.length);
            if (image.size() >= size) {
                CRC32 crc32 = new CRC32();
                crc32.update(image.toByteArray(), 0, size);
                boolean ok = (int) crc32.getValue() == crc;
                size = 0;
                later(() -> respond(ok ? new byte[]{(byte) 0x85} : new byte[]{(byte) 0xEE, 1}));
            }
        }
    }
}
