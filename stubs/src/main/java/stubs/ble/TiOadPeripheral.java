/*
 * STAND-IN: a TI large-MTU OAD target on the BlePeripheral stand-in, in place of a real device. It
 * answers the block size query from the negotiated MTU, checks the image identify header it is sent
 * (image ID and length), requests blocks until the image length read from that header is covered,
 * then reports status 14 and answers the enable command. It also has TI's reset service.
 */
package stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TiOadPeripheral extends BlePeripheral {
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID CONTROL_POINT = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    public static final UUID RESET_SERVICE = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
    public static final UUID RESET = UUID.fromString("f000ffd1-0451-4000-b000-000000000000");
    /**
     * The largest image its flash takes.
     */
    public static final int FLASH_SIZE = 128 * 1024;

    private static final byte CMD_BLOCK_SIZE = 1;
    private static final byte CMD_START = 3;
    private static final byte CMD_ENABLE = 4;
    private static final byte RSP_BLOCK_REQUEST = 18;
    private static final byte STATUS_BUFFER_OFL = 3;
    private static final byte STATUS_NOT_COMPLETE = 6;
    private static final byte STATUS_IMAGE_TOO_BIG = 8;
    private static final byte STATUS_INVALID_ID = 10;
    private static final byte STATUS_DL_COMPLETE = 14;

    private final String imageId;
    private int imageLength;
    private int receivedBytes;
    private int nextBlock;

    /**
     * @param imageId the 8-character image ID its images carry
     */
    public TiOadPeripheral(String address, String name, int rssi, String imageId) {
        super(address, name, rssi);
        this.imageId = imageId;
        int notifyWrite = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService oad = addService(OAD_SERVICE);
        addCharacteristic(oad, IMAGE_IDENTIFY, notifyWrite);
        addCharacteristic(oad, IMAGE_BLOCK, notifyWrite);
        addCharacteristic(oad, CONTROL_POINT, notifyWrite);
        addCharacteristic(addService(RESET_SERVICE), RESET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    private void controlPoint(byte... value) {
        notify(characteristic(OAD_SERVICE, CONTROL_POINT), value);
    }

    private void requestBlock(byte status, int block) {
        controlPoint(RSP_BLOCK_REQUEST, status, (byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        super.onWrite(c, value);
        UUID uuid = c.getUuid();
        if (IMAGE_IDENTIFY.equals(uuid) && value.length >= 18) {
            // id 8 bytes, BIM and header versions, image info 4 bytes, then the length
            String id = new String(value, 0, 8, StandardCharsets.US_ASCII);
            int length = uint32(value, 14);
            byte status = !imageId.equals(id) ? STATUS_INVALID_ID : length <= 0 || length > FLASH_SIZE ? STATUS_IMAGE_TOO_BIG : 0;
            if (status == 0) {
                imageLength = length;
            }
            notify(c, new byte[]{status});
        } else if (CONTROL_POINT.equals(uuid) && value.length > 0) {
            if (value[0] == CMD_BLOCK_SIZE) {
                // the ATT payload of the negotiated MTU
                int blockSize = mtu - 3;
                controlPoint(CMD_BLOCK_SIZE, (byte) blockSize, (byte) (blockSize >> 8));
            } else if (value[0] == CMD_START && imageLength > 0) {
                receivedBytes = 0;
                nextBlock = 0;
                requestBlock((byte) 0, 0);
            } else if (value[0] == CMD_ENABLE) {
                boolean complete = imageLength > 0 && receivedBytes >= imageLength;
                controlPoint(CMD_ENABLE, complete ? 0 : STATUS_NOT_COMPLETE);
            }
        } else if (IMAGE_BLOCK.equals(uuid) && value.length > 4 && imageLength > 0) {
            if (uint32(value, 0) != nextBlock) {
                requestBlock(STATUS_BUFFER_OFL, nextBlock);
                return;
            }
            receivedBytes += value.length - 4;
            nextBlock++;
            requestBlock(receivedBytes >= imageLength ? STATUS_DL_COMPLETE : 0, nextBlock);
        }
    }
}
