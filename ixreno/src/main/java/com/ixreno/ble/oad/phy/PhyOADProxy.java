/*
 * Drives a firmware update over BLE against a device's OAD GATT service, as a state machine fed by
 * BleService callbacks. prepare loads the image and looks up the notify, command and block
 * characteristics. If the block characteristic is absent, it commands the device into OTA mode,
 * scans for it under an address one higher in its last byte, reconnects and retries. Enabling
 * notifications moves the state to prepared and calls onPrepared, after which startProgramming
 * sends the start command. From then on each notification picks the next write (header, block or
 * reboot), and write completions chain further blocks, with waitingWriteCallback and
 * responsePending keeping to one write at a time.
 */
package com.ixreno.ble.oad.phy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.oad.OADListener;
import com.ixreno.ble.oad.OADProxy;
import com.ixreno.ble.oad.OADType;
import com.ixreno.ble.oad.State;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.ixreno.gatt.GattAttributes;

import java.util.Arrays;

/**
 * OAD 代理，用于OAD升级固件。
 */
public class PhyOADProxy extends OADProxy {
    private static void log(String msg) {
        Log.i("PhyOADProxy", msg);
    }

    private BluetoothGatt gatt;            // 正在升级的设备
    /**
     * Filled in by enableOtaMode from the OAD service: the device answers on notify, commands and
     * the image header go to command, and image blocks go to block.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic blockCharacteristic;

    /**
     * Written once the device notifies FINISHED.
     */
    private final static byte[] rebootCommand = {4};

    /**
     * Set by prepare; when OadImage.create gives null, enableOtaMode is never called and the proxy
     * never becomes prepared.
     */
    private OadImage image;
    /**
     * Bytes confirmed by block write callbacks since startProgramming; its ratio to
     * image.getSize() gives progress and, at 100%, completion.
     */
    private int writtenBytes = 0;
    private long startTime;
    /**
     * True while a write that writeCharacteristic accepted has not yet reached
     * onCharacteristicWrite; both write methods refuse new writes while it is set, so at most one
     * write is in flight.
     */
    private boolean waitingWriteCallback = false;
    /**
     * Set when an ACK notification arrives, or a header or block request while a write is in
     * flight. The next step waits until the write of the command characteristic completes, so it
     * does not collide with the write still in flight.
     */
    private boolean responsePending;
    /**
     * Raw value of the latest notification, read in onCharacteristicWrite to decide whether a
     * deferred step sends the header or a block.
     */
    private byte[] lastResponse;

    /**
     * Address the callbacks answer to: the connected device once enableOtaMode succeeds, or the
     * expected OTA-mode address set by switchToOtaMode for the scan and the following service
     * discovery.
     */
    private String deviceAddress;

    /**
     * @param bleService The BleService Manager .
     * @param listener   The oad listener will receive callback.you can
     *                   get current oad status or result via this listener.
     */
    public PhyOADProxy(BleService bleService, OADListener listener) {
        super(bleService, listener);
        type = OADType.phy6202_oad;
        // Stays registered until release, so this proxy keeps receiving every device's GATT events
        // until then.
        service.addBleCallBack(bleCallBack);
    }

    private boolean enableOtaMode(String address) {
        // Returns true only when the device is connected, exposes the OAD service and has the
        // block characteristic; prepare ignores the result, and readiness is reported later
        // through onDescriptorWrite.
        gatt = service.getBluetoothGatt(address);
        if (gatt == null) {
            Log.e("PhyOADProxy", "设备未连接，无法升级：" + address);
            return false;
        }
        // This local shadows the BleService field, which is why the notification call below has to
        // use this.service.
        BluetoothGattService service = gatt.getService(OadUuids.SERVICE_UUID);
        if (service == null) {
            Log.e("PhyOADProxy", "OAD not supported: " + gatt.getDevice().getAddress());
            return false;
        }

        notifyCharacteristic = service.getCharacteristic(OadUuids.NOTIFY_UUID);
        commandCharacteristic = service.getCharacteristic(OadUuids.COMMAND_UUID);
        blockCharacteristic = service.getCharacteristic(OadUuids.BLOCK_UUID);

        // Without a block characteristic the device is switched through the command
        // characteristic, and this method runs again from onServicesDiscovered after the
        // reconnect.
        if (blockCharacteristic == null) {
            switchToOtaMode();
            return false;
        }

        deviceAddress = address;

        // Commands are acknowledged writes so their completion can trigger deferred steps; blocks
        // go without response but are still paced one at a time by the write callback.
        commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        this.service.setCharacteristicNotification(gatt, notifyCharacteristic, true);
        return true;
    }

    private void switchToOtaMode() {
        if (gatt != null && commandCharacteristic != null) {
            // Set before the write so that onLeScan and onServicesDiscovered recognise the device
            // under its OTA-mode address.
            deviceAddress = incrementAddress(gatt.getDevice().getAddress());
            commandCharacteristic.setValue(new byte[]{0x01, 0x02});
            boolean ok = gatt.writeCharacteristic(commandCharacteristic);
            log("切换至OTA模式 -> " + ok);
            // The scan starts only if the write was queued; otherwise nothing further happens and
            // the listener is not told.
            if (ok) {
                LeScanner.startScan(scanListener);
            }
        }
    }

    /**
     * Adds one to the last byte of a colon-separated MAC, e.g. AA:BB:CC:DD:EE:0F becomes
     * AA:BB:CC:DD:EE:10; a last byte of FF wraps to 00 with no carry into the fifth byte.
     */
    private String incrementAddress(String address) {
        byte[] bytes = DataUtil.hexToByteArray(address.replaceAll(":", ""));
        bytes[5] += 1;
        // %02X on a negative Byte prints its unsigned form, so a byte of 0x90 still prints as 90.
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
    }

    /**
     * A false return from writeCharacteristic leaves waitingWriteCallback false, so a failed write
     * does not block the next one.
     */
    private void writeCommand(byte[] command) {
        if (gatt == null || waitingWriteCallback) {
            return;
        }
        commandCharacteristic.setValue(command);
        waitingWriteCallback = gatt.writeCharacteristic(commandCharacteristic);
        log("writeCmd() -> " + DataUtil.byteArrayToHex(command) + ", ok=" + waitingWriteCallback);
    }

    /**
     * Also refuses once the state has left programming, which is how stopProgramming and the
     * finished state halt the block chain.
     */
    private void writeBlock(byte[] block) {
        if (gatt == null || state != State.programming || waitingWriteCallback) {
            log("mState=" + state + ", mWaitingWriteCallback=" + waitingWriteCallback);
            return;
        }
        blockCharacteristic.setValue(block);
        waitingWriteCallback = gatt.writeCharacteristic(blockCharacteristic);
    }

    private final BleCallBack bleCallBack = new BleCallBack() {
        @Override
        public void onServicesDiscovered(String address) {
            // Only the address held in deviceAddress passes, so discoveries on other connected
            // devices are ignored.
            if (address.equals(deviceAddress)) {
                log("成功切换至OTA");
                service.setAutoConnect(address, false);
                enableOtaMode(address);
            }
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            if (OadUuids.NOTIFY_UUID.toString().equals(uuid)) {
                // Kept for onCharacteristicWrite, which replays deferred ACK_HEADER, SEND_HEADER,
                // ACK_BLOCK and NEXT_BLOCK answers after a command write completes.
                lastResponse = characteristic.getValue();
                String msg = DataUtil.byteArrayToHex(characteristic.getValue());
                // ACK_HEADER and ACK_BLOCK are always deferred to the completion of the command
                // write, while NEXT_BLOCK and SEND_HEADER act at once unless a write is still
                // pending.
                if (Arrays.equals(OadImage.ACK_HEADER, characteristic.getValue())) {
                    log("OTA response: " + msg);
                    // need to write block header
                    responsePending = true;
                } else if (Arrays.equals(OadImage.ACK_BLOCK, characteristic.getValue())) {
                    log("OTA response: " + msg);
                    // need to send next block data
                    responsePending = true;
                } else if (Arrays.equals(OadImage.NEXT_BLOCK, characteristic.getValue())) {
                    log("OTA response: " + msg);
                    // need to send first block data, once a write in flight has completed
                    if (waitingWriteCallback)
                        responsePending = true;
                    else
                        writeBlock(image.nextBlock());
                } else if (Arrays.equals(OadImage.SEND_HEADER, characteristic.getValue())) {
                    log("OTA response: " + msg);
                    // need to write block header, once a write in flight has completed
                    if (waitingWriteCallback)
                        responsePending = true;
                    else
                        writeCommand(image.getHeader().toBytes());
                } else if (Arrays.equals(OadImage.FINISHED, characteristic.getValue())) {
                    log("OTA response: " + msg + " [PHY OTA finished] Reboot ->");
                    // need to reboot the device
                    writeCommand(rebootCommand);
                } else {
                    // Any other value on the notify characteristic ends programming; the listener
                    // is not called here.
                    Log.e("PhyOADProxy", "Response error: " + msg);
                    stopProgramming();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            if (OadUuids.BLOCK_UUID.toString().equals(uuid)) {
                waitingWriteCallback = false;
                writtenBytes += characteristic.getValue().length;
                // Percent done, truncated: 1000 of 4000 bytes gives 25; reaching the full size
                // gives 100, and with a listener that sets finished and calls onFinished from this
                // last block write.
                int expected = (int) (writtenBytes * 1.0 / image.getSize() * 100);
                if (listener != null) {
                    long actualTime = System.currentTimeMillis() - startTime;
                    if (expected < 100) {
                        listener.onProgressChanged(address, writtenBytes, image.getSize(), actualTime);
                    } else {
                        state = State.finished;
                        listener.onFinished(address, image.getSize(), actualTime);
                    }
                }
                log("Write OTA data(" + expected + "%): " + DataUtil.byteArrayToHex(characteristic.getValue()));
                // On success the next block is written right away; a null from image.nextBlock()
                // ends this chain until a notification asks for more.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] block = image.nextBlock();
                    if (block != null)
                        writeBlock(block);
                } else {
                    Log.e("PhyOADProxy", "OTA data write error: " + status);
                    stopProgramming();
                }
            } else if (OadUuids.COMMAND_UUID.toString().equals(uuid)) {
                log("Write OTA cmd: " + DataUtil.byteArrayToHex(characteristic.getValue()) + ", status=" + status + ", mWaitingWriteCallback=" + waitingWriteCallback);
                // Cleared before replaying so that the deferred writeCommand or writeBlock below
                // is not refused.
                waitingWriteCallback = false;
                // A deferred response is acted on at most once; responsePending is cleared even
                // when lastResponse matches none of the four.
                if (responsePending) {
                    if (Arrays.equals(OadImage.ACK_HEADER, lastResponse)
                            || Arrays.equals(OadImage.SEND_HEADER, lastResponse)) {
                        writeCommand(image.getHeader().toBytes());
                    } else if (Arrays.equals(OadImage.ACK_BLOCK, lastResponse)
                            || Arrays.equals(OadImage.NEXT_BLOCK, lastResponse)) {
                        writeBlock(image.nextBlock());
                    }
                    responsePending = false;
                }
            }
        }

        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            // Only a successful enable of the notify characteristic's configuration descriptor
            // readies the proxy; a disable or a failed write leaves the state unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String chrUUID = descriptor.getCharacteristic().getUuid().toString();
                String dspUUID = descriptor.getUuid().toString();
                if (chrUUID.equals(OadUuids.NOTIFY_UUID.toString())
                        && dspUUID.equals(GattAttributes.Client_Characteristic_Configuration.toString())) {
                    if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                            descriptor.getValue())) {
                        state = State.prepared;
                        if (listener != null)
                            listener.onPrepared(address);
                    }
                }
            }
        }
    };

    private OnLeScanListener scanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {

        }

        @Override
        public void onLeScan(LeScanResult result) {
            // Matches the incremented address from switchToOtaMode; LeScanner stops the scan by
            // itself after five seconds if the device is not seen.
            if (result.getDevice().getAddress().equals(deviceAddress)) {
                log("发现OTA模式下的设备");
                LeScanner.stopScan();
                // connect to the device that restarted in OTA mode
                service.connect(deviceAddress, true);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanStop() {

        }
    };

    @Override
    public void prepare(String deviceAddress, String imagePath, boolean forceReset) {
        // Without an image nothing is set up, and the listener hears nothing.
        image = OadImage.create(service, imagePath, forceReset);
        if (image != null) {
            enableOtaMode(deviceAddress);
        }
    }

    @Override
    public void startProgramming(int preOffset) {
        // Allowed only after onPrepared. The block count travels in one byte, so a count over 255
        // is sent modulo 256, e.g. 300 as 44.
        if (state == State.prepared) {
            state = State.programming;
            startTime = System.currentTimeMillis();
            writtenBytes = 0;
            writeCommand(new byte[]{1, (byte) image.getBlockCount(), 0});
        } else {
            throw new IllegalStateException("start programming in illegal state: " + state
                    + ", you should start programming in prepared state by call prepare()");
        }
    }

    @Override
    public void stopProgramming() {
        // Only the state changes: writeBlock then refuses further blocks, while command writes and
        // the device's notifications go on.
        state = State.idle;
    }

    @Override
    public void release() {
        // The scan listener is not detached here; a scan started by switchToOtaMode runs until it
        // finds the device or times out.
        service.removeBleCallBack(bleCallBack);
    }
}
