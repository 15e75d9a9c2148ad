/*
 * Drives a firmware image update over BLE GATT through three characteristics of an OAD service:
 * image identify, image block and control point. prepare() resolves the characteristics, loads the
 * image into the inherited imageBuffer and parses its header. A timer then enables notifications,
 * raises the MTU and asks the device for its block size with control command 1. Device
 * notifications arrive in the registered BleCallBack and move the shared state field: the block
 * size reply triggers the header write, and the identify reply and a block-0 request lead to
 * prepared. Later block requests each send one block through sendNextBlock. startProgramming()
 * must follow the prepared callback, stopProgramming() decides between finished and interrupted,
 * and release() unregisters the callback.
 */
package com.ixreno.ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.gatt.GattAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Large MTU OAD 升级代理类
 */
final class LargeMtuProxy extends OADProxy {

    /**
     * Connection handle fetched in initCharacteristics; while it is null, writeControlPoint does
     * nothing and stopProgramming returns right after cancelling timers.
     */
    private BluetoothGatt gatt;
    /**
     * Parsed from the loaded image; its rawHeader is what goes to the identify characteristic and
     * its imageLength sizes the transfer.
     */
    private final ImageHeader imageHeader = new ImageHeader();
    private final ProgInfo progInfo = new ProgInfo();
    /**
     * Bytes per block write including the 4-byte block number prefix; replaced by the device's
     * reply to control command 1, so until then 20 leaves 16 payload bytes.
     */
    private int blockSize = 20;
    /**
     * Current ATT MTU; 23 is the BLE default, and NotifyTask requests 247 whenever the value is
     * below that.
     */
    private int mtu = 23;
    /**
     * Runs ElapsedTask during a transfer; recreated by every startProgramming call.
     */
    private Timer progressTimer;
    /**
     * Holds the NotifyTask timer and is null when none is running, which startNotifyTimer relies
     * on.
     */
    private Timer notifyTimer;
    private Timer retryTimer;
    /**
     * Consecutive failed block writes; any successful write resets it to 0.
     */
    private int failCount = 0;

    private BluetoothGattCharacteristic imageIdentifyChar;
    private BluetoothGattCharacteristic imageBlockChar;
    private BluetoothGattCharacteristic controlPointChar;
    /**
     * Kept in a field so release() removes the same instance that the constructor registered.
     */
    private final BleCallBack callBack;

    LargeMtuProxy(BleService service, final OADListener listener) {
        super(service, listener);

        this.type = OADType.large_mtu_oad;
        callBack = new BleCallBack() {
            @Override
            public void onDisconnected(String address) {
                // Resetting to the default makes NotifyTask request 247 again after reconnecting
                // instead of trusting the value from the old link.
                mtu = 23;
            }

            @Override
            public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
                String uuid = characteristic.getUuid().toString();
                // Characters 4 to 7 of the canonical UUID string, used only as a short tag in the
                // log.
                String uuid16 = uuid.substring(4, 8);
                byte[] data = characteristic.getValue();
                Log.d("LargeMtuOADProxy", "onCharacteristicWrite() - status=" + status + ", len=" + data.length + ", uuid=" + uuid16 + " -> " + DataUtil.byteArrayToHex(data));
            }

            @Override
            public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
                String uuid = characteristic.getUuid().toString();
                byte[] data = characteristic.getValue();
                String hex = DataUtil.byteArrayToHex(data);

                // UUID.toString() gives lowercase text on both sides, so the string comparison
                // matches equal UUIDs.
                if (GattAttributes.TI_OAD_Image_Identify.toString().equals(uuid)) {
                    // 镜像标识响应
                    Log.d("LargeMtuOADProxy", "Image Identify Rx: " + address + " [" + hex + "]");
                    // A null or empty notification is ignored rather than read at index 0.
                    if (data == null || data.length < 1) {
                        return;
                    }
                    byte status = data[0];
                    // Status 0 means the header was accepted; control command 3 follows, and the
                    // device's later request for block 0 completes preparation in
                    // handleControlPoint.
                    if (status == 0) {
                        writeControlPoint((byte) 3);
                    } else {
                        Log.e("LargeMtuOADProxy", "Image Identify Error(" + status + "): " + OADStatus.getMessage(status));
                        // The refused header ends preparation, so a new prepare starts afresh.
                        stopNotifyTimer();
                        state = State.idle;
                        LargeMtuProxy.this.listener.onStatusChange(address, status);
                    }
                } else if (GattAttributes.TI_OAD_Control_Point.toString().equals(uuid)) {
                    // 控制命令响应
                    Log.e("LargeMtuOADProxy", "Image Control Point Rx: " + hex);
                    handleControlPoint(address, data);
                }
            }

            @Override
            public void onMtuChanged(String address, int mtu, int status) {
                // A failed MTU exchange sends nothing further from here, and the state stays
                // waitingImgInfo.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i("LargeMtuOADProxy", "onMtuChanged() - mtu=" + mtu);
                    LargeMtuProxy.this.mtu = mtu;
                    // The state check keeps MTU changes outside preparation from restarting the
                    // block size query.
                    if (state == State.waitingImgInfo) {
                        writeControlPoint((byte) 1);
                    }
                }
            }
        };
        // Registered for the proxy's lifetime; release() is the only place it is removed.
        service.addBleCallBack(callBack);
    }

    /**
     * 处理控制查询的响应
     *
     * @param address 设备地址
     * @param data    响应数据
     */
    private void handleControlPoint(String address, byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }
        // The first byte echoes the command code: 1 for the block size reply, 18 for a block
        // request or transfer status, 4 for the enable-image reply; any other code is ignored.
        switch (data[0]) {
            case 1: {
                if (data.length < 3) {
                    Log.e("LargeMtuOADProxy", "Invalid block size response length: " + data.length);
                    break;
                }
                // Bytes 1 and 2 are combined by DataUtil.buildUint16 and masked to the range 0 to
                // 65535.
                int newBlockSize = DataUtil.buildUint16(data[2], data[1]) & 0xffff;
                // A size of 4 or less would leave no payload after the 4-byte block number, and
                // ProgInfo.reset divides by blockSize - 4, so such replies are rejected.
                if (newBlockSize <= 4) {
                    Log.e("LargeMtuOADProxy", "Invalid block size: " + newBlockSize);
                    break;
                }
                blockSize = newBlockSize;
                // The 22-byte condensed header is written only once the block size is known; the
                // identify notification it triggers continues the sequence.
                imageIdentifyChar.setValue(imageHeader.rawHeader);
                boolean success = gatt.writeCharacteristic(imageIdentifyChar);
                Log.e("LargeMtuOADProxy", "mBlockSize=" + blockSize + " Write Image Header: " + success);
                break;
            }
            case 18: {
                if (data.length < 6) {
                    Log.e("LargeMtuOADProxy", "Invalid block request length: " + data.length);
                    break;
                }
                // Bytes 2 to 5 hold the requested block number, little-endian; for example 05 00
                // 00 00 gives 5, and a set top bit makes the value negative.
                int requestBlock = bytesToInt(Arrays.copyOfRange(data, 2, 6));
                Log.e("LargeMtuOADProxy", "Request Block Number: " + requestBlock + ", mProgInfo.nBlocks=" + progInfo.blockCount);

                // Byte 1 is a status: 0 means a block request, and any other value reports the
                // transfer's outcome.
                if (data[1] == 0) {
                    // Block 0 acts as the device's readiness signal; it changes state only during
                    // preparation and is otherwise ignored.
                    if (requestBlock == 0) {
                        if (state == State.waitingImgInfo) {
                            state = State.prepared;
                            //回调通知，升级准备工作完成
                            listener.onPrepared(address);
                        }
                    } else if (requestBlock < 0 || requestBlock > progInfo.blockCount) {
                        Log.e("LargeMtuOADProxy", "Invalid requested block number: " + requestBlock);
                    } else {
                        progInfo.blockNumber = requestBlock;
                        sendNextBlock();
                    }
                } else {
                    // Status 14 is treated as the end of the payload download and is followed by
                    // control command 4 to enable the image; every non-zero status also reaches
                    // the listener.
                    if (data[1] == 14) {
                        Log.i("LargeMtuOADProxy", "OAD image payload download complete. Enable image...");
                        writeControlPoint((byte) 4);
                    } else {
                        Log.e("LargeMtuOADProxy", "Image Block Write Response(" + data[1] + "): " + OADStatus.getMessage(data[1]));
                    }
                    listener.onStatusChange(address, data[1]);
                }
                break;
            }
            case 4: {
                if (data.length < 2) {
                    Log.e("LargeMtuOADProxy", "Invalid enable image response length: " + data.length);
                    break;
                }
                // The listener receives the enable result whether it succeeded or failed.
                byte status = data[1];
                if (status == 0) {
                    Log.i("LargeMtuOADProxy", "Enable OAD image succeeded");
                } else {
                    Log.e("LargeMtuOADProxy", "Enable OAD image error(" + status + "): " + OADStatus.getMessage(status));
                }
                listener.onStatusChange(address, status);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 初始化特征值UUID服务
     *
     * @param address OAD 设备地址
     */
    private boolean initCharacteristics(String address) {
        gatt = service.getBluetoothGatt(address);
        if (gatt != null) {
            BluetoothGattService oadService = gatt.getService(GattAttributes.TI_OAD_Service);
            if (oadService != null) {
                imageIdentifyChar = oadService.getCharacteristic(GattAttributes.TI_OAD_Image_Identify);
                imageBlockChar = oadService.getCharacteristic(GattAttributes.TI_OAD_Image_Block);
                controlPointChar = oadService.getCharacteristic(GattAttributes.TI_OAD_Control_Point);
                // All three characteristics are written without response, so a true result from
                // writeCharacteristic only means the write was started, and onCharacteristicWrite
                // just logs.
                imageIdentifyChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                imageBlockChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                controlPointChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return true;
            } else {
                Log.e("LargeMtuOADProxy", "OAD not supported: " + gatt.getDevice().getAddress());
            }
        } else {
            Log.e("LargeMtuOADProxy", "设备未连接，无法升级：" + address);
        }
        return false;
    }

    /**
     * 写入控制请求
     *
     * @param cmd 控制命令码
     */
    private void writeControlPoint(byte cmd) {
        // Does nothing until initCharacteristics has succeeded.
        if (gatt != null && controlPointChar != null) {
            controlPointChar.setValue(new byte[]{cmd});
            gatt.writeCharacteristic(controlPointChar);
        }
    }

    /**
     * 开启动态开启特征值Notify的任务：{@link NotifyTask}
     */
    private void startNotifyTimer(String address) {
        // The null check stops a second prepare() from starting a parallel NotifyTask while one is
        // still stepping.
        if (notifyTimer == null) {
            notifyTimer = new Timer();
            // The first step runs after 100 ms, then one step every 200 ms, spacing the descriptor
            // writes and the MTU request apart.
            notifyTimer.schedule(new NotifyTask(address), 100, 200);
        }
    }

    /**
     * 停止开启特征值Notify的任务
     */
    private void stopNotifyTimer() {
        if (notifyTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and
            // startNotifyTimer creates a new one.
            notifyTimer.cancel();
            notifyTimer = null;
        }
    }

    /**
     * 加载镜像文件，包括头文件及镜像有效负载
     *
     * @param path    镜像文件路径
     * @param isAsset 镜像文件如果存放在asset下，为true。否则为false
     * @return 有效的镜像文件长度。文件加载失败则返回-1。
     */
    private int loadImageFile(String path, boolean isAsset) {
        InputStream inputStream;
        if (isAsset) {
            try {
                inputStream = service.getAssets().open(path);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            try {
                File file = new File(path);
                inputStream = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        // try-with-resources closes the stream on both the success and the failure path.
        try (InputStream in = inputStream) {
            // A single read fills imageBuffer, inherited from OADProxy, and its count is returned;
            // an empty file makes read return -1, which prepare treats as a load failure.
            int readLen = in.read(imageBuffer, 0, imageBuffer.length);
            // The header comes from the first 44 bytes of the buffer; ImageHeader.parse reads
            // bytes 0 to 41.
            byte[] header = Arrays.copyOfRange(imageBuffer, 0, 44);
            imageHeader.parse(header);
            Log.e("LargeMtuOADProxy", "### readLen=" + readLen);
            return readLen;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 向设备发送下一个镜像数据块
     */
    private void sendNextBlock() {
        // Returns at once when isProgramming() is false, so block requests that arrive outside a
        // transfer send nothing.
        if (!isProgramming())
            return;

        // A blockNumber at or past blockCount skips sending and goes straight to stopProgramming.
        if (progInfo.blockNumber < progInfo.blockCount) {
            int len = blockSize;
            // The final block is cut to the bytes left: with blockSize 244 (240 payload) and
            // imageLength 1000, block 4 at offset 960 gets len 1000 - 960 + 4 = 44.
            if (progInfo.imageOffset + len - 4 > imageHeader.imageLength) {
                len = imageHeader.imageLength - progInfo.imageOffset + 4;
            }
            // Keeps the copy below inside imageBuffer; a block outside it ends the transfer
            // through stopProgramming.
            if (len < 4 || progInfo.imageOffset < 0
                    || progInfo.imageOffset > imageBuffer.length - (len - 4)) {
                Log.e("LargeMtuOADProxy", "Block out of image range: offset=" + progInfo.imageOffset + ", len=" + len);
                stopProgramming();
                return;
            }

            byte[] blockData = new byte[len];
            // A 4-byte little-endian block number prefix, followed by len - 4 image bytes.
            blockData[0] = (byte) (progInfo.blockNumber & 0xFF);
            blockData[1] = (byte) ((progInfo.blockNumber >> 8) & 0xFF);
            blockData[2] = (byte) ((progInfo.blockNumber >> 16) & 0xFF);
            blockData[3] = (byte) ((progInfo.blockNumber >> 24) & 0xFF);
            System.arraycopy(imageBuffer, progInfo.imageOffset, blockData, 4, len - 4);
            imageBlockChar.setValue(blockData);
            boolean success = gatt.writeCharacteristic(imageBlockChar);
            // A failed write leaves blockNumber and imageOffset unchanged; on the 101st
            // consecutive failure the count is reset and the transfer stops.
            if (!success) {
                failCount++;
                if (failCount > 100) {
                    failCount = 0;
                    Log.e("LargeMtuOADProxy", "已连续100次发送失败，终止升级！");
                    stopProgramming();
                }
                return;
            } else {
                failCount = 0;
            }

            progInfo.blockNumber++;
            progInfo.imageOffset += blockSize - 4;

            // The listener gets the raw block bytes plus the offset after this block, the total
            // image length and the elapsed milliseconds.
            if (listener != null) {
                listener.onBlockWrite(blockData);
                listener.onProgressChanged(gatt.getDevice().getAddress(), progInfo.imageOffset, imageHeader.imageLength, progInfo.elapsedMs);
            }
            // Returns while blocks remain; only the write of the last block falls through to
            // stopProgramming, which reports finished. For example, with blockCount 5, sending
            // block 4 leaves blockNumber at 5.
            if (progInfo.blockNumber == 0 || progInfo.blockNumber != progInfo.blockCount) {
                return;
            }
        }
        stopProgramming();
    }

    /**
     * 取消定时器
     */
    private void cancelTimers() {
        // progressTimer is cancelled but its reference is kept; startProgramming always assigns a
        // new Timer, so the cancelled one is never scheduled again.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer.purge();
        }
        stopNotifyTimer();
    }

    /**
     * Decodes up to 4 bytes little-endian: {0x34, 0x12} gives 0x1234 = 4660, and a 4-byte value
     * with the top bit set comes out negative.
     */
    private int bytesToInt(byte[] data) {
        int ret = 0;
        for (int i = 0; i < data.length; i++) {
            ret += ((data[i] & 0xFF) << (i * 8));
        }
        return ret;
    }

    /**
     * Follows the image header's byte layout; each field comment gives its width, and parse reads
     * the fields in that order from offset 0.
     */
    private class ImageHeader {
        String imageId;         // 8 bytes
        int crc;                // 4 bytes
        byte bimVersion;        // 1 byte
        byte headerVersion;     // 1 byte
        String wirelessTech;    // 2 bytes
        ImageInfo imageInfo;    // 4 bytes
        String imageValidation; // 4 bytes
        int imageLength;        // 4 bytes
        int entryAddress;       // 4 bytes
        String softwareVersion; // 4 bytes
        int endAddress;         // 4 bytes
        int headerLength;       // 2 bytes

        /**
         * The condensed header sent to the identify characteristic: image ID (8 bytes), BIM
         * version, header version, image info (4), image length (4) and software version (4).
         */
        byte[] rawHeader = new byte[22];

        void parse(byte[] data) {
            // new String uses the platform default charset; the string forms only feed the log,
            // while rawHeader keeps the raw bytes.
            imageId = new String(Arrays.copyOfRange(data, 0, 8));
            System.arraycopy(data, 0, rawHeader, 0, 8);

            // The CRC, wireless tech, validation, entry address, end address and header length are
            // parsed for the log only and are not part of rawHeader.
            crc = bytesToInt(Arrays.copyOfRange(data, 8, 12));
            bimVersion = data[12];
            System.arraycopy(data, 12, rawHeader, 8, 1);
            headerVersion = data[13];
            System.arraycopy(data, 13, rawHeader, 9, 1);
            // Byte 15 is printed before byte 14, so the two little-endian bytes read as one hex
            // number.
            wirelessTech = String.format("0x%02X%02X", data[15], data[14]);
            imageInfo = new ImageInfo(Arrays.copyOfRange(data, 16, 20));
            System.arraycopy(data, 16, rawHeader, 10, 4);
            imageValidation = DataUtil.byteArrayToHex(Arrays.copyOfRange(data, 20, 24)).replaceAll(" ", "");
            // Drives blockCount in ProgInfo.reset and the length of the last block in
            // sendNextBlock.
            imageLength = bytesToInt(Arrays.copyOfRange(data, 24, 28));
            System.arraycopy(data, 24, rawHeader, 14, 4);
            entryAddress = bytesToInt(Arrays.copyOfRange(data, 28, 32));
            softwareVersion = new String(Arrays.copyOfRange(data, 32, 36));
            System.arraycopy(data, 32, rawHeader, 18, 4);
            endAddress = bytesToInt(Arrays.copyOfRange(data, 36, 40));
            headerLength = bytesToInt(Arrays.copyOfRange(data, 40, 42));
            Log.d("LargeMtuOADProxy", toString());
        }

        @Override
        public String toString() {
            return "OAD Image Identification Value: " + imageId +
                    "\nCRC: " + String.format("%08x", crc) +
                    "\nBIM Version: " + bimVersion +
                    "\nImage Header Version: " + headerVersion +
                    "\nWireless Technology: " + wirelessTech +
                    "\nImage Information: " + imageInfo +
                    "\nImage Validation: " + imageValidation +
                    "\nImage Length: " + imageLength +
                    "\nProgram Entry Address: " + entryAddress +
                    "\nImage Software Version: " + softwareVersion +
                    "\nImage End Address: " + endAddress +
                    "\nHeader Length: " + headerLength;
        }

        /**
         * Decodes header bytes 16 to 19 into readable text; it is used only by toString.
         */
        private class ImageInfo {
            byte copyStatus;    // 1 byte
            byte crcStatus;     // 1 byte
            byte imageType;     // 1 byte
            int imageNumber;    // 1 byte

            ImageInfo(byte[] data) {
                copyStatus = data[0];
                crcStatus = data[1];
                imageType = data[2];
                // Masked to 0 to 255, while the other three fields stay signed bytes.
                imageNumber = data[3] & 0xFF;
            }

            String copyStatusText() {
                // The cases are signed byte values, so -4, -2 and -1 match the raw bytes 0xFC,
                // 0xFE and 0xFF.
                switch (copyStatus) {
                    case -4:
                        return "Image copied";
                    case -2:
                        return "Image to be copied to on-chip flash at location indicated in the image header";
                    case -1:
                        return "Default status, no action needed";
                    default:
                        return "Unknown Copy Status: 0x" + String.format("%02x", copyStatus);
                }
            }

            String crcStatusText() {
                switch (crcStatus) {
                    case -4:
                        return "CRC Invalid";
                    case -2:
                        return "CRC Valid";
                    case -1:
                        return "CRC Not Calculated Yet";
                    default:
                        return "Unknown CRC Status: 0x" + String.format("%02x", crcStatus);
                }
            }

            String imageTypeText() {
                switch (imageType) {
                    case 0:
                        return "Persistent application (for On-chip OAD)";
                    case 1:
                        return "Application";
                    case 2:
                        return "Stack";
                    case 3:
                        return "Application & Stack Merged";
                    case 4:
                        return "Network Processor";
                    case 5:
                        return "Reserved";
                    case 6:
                        return "BIM";
                    case 7:
                        return "App & Stack Combined (App/Stack_Library)";
                    default:
                        return "Unknown Image Type: 0x" + String.format("%02x", imageType);
                }
            }

            @Override
            public String toString() {
                return "ImgInfo [Image Copy Status: " + copyStatusText() +
                        ", CRC Status: " + crcStatusText() +
                        ", Image Type: " + imageTypeText() +
                        ", Image Number: " + imageNumber + "]";
            }
        }
    }

    /**
     * Transfer counters shared by sendNextBlock, handleControlPoint, ElapsedTask and
     * stopProgramming.
     */
    private class ProgInfo {
        int imageOffset = 0;
        int blockNumber = 0;
        int blockCount = 0;
        int elapsedMs = 0;

        /**
         * Must run after blockSize is final. blockCount rounds up: imageLength 1000 with blockSize
         * 244 gives 1000 / 240 = 4 remainder 40, so 5 blocks. An imageLength of 0 gives 0 blocks,
         * so no block is ever sent.
         */
        void reset() {
            imageOffset = 0;
            blockNumber = 0;
            elapsedMs = 0;
            int perLen = blockSize - 4;
            blockCount = imageHeader.imageLength / perLen;
            if (imageHeader.imageLength % perLen > 0)
                blockCount++;
        }
    }

    /**
     * Scheduled at a fixed 100 ms rate by startProgramming, so elapsedMs counts ticks times 100;
     * it is updated on the Timer's own thread.
     */
    private class ElapsedTask extends TimerTask {

        @Override
        public void run() {
            progInfo.elapsedMs += 100;
        }
    }

    private class NotifyTask extends TimerTask {

        String address;
        /**
         * 0 enables identify notifications, 1 enables control point notifications, 2 handles the
         * MTU or the block size query, and any later step ends the task.
         */
        int step;

        NotifyTask(String address) {
            this.address = address;
        }

        /**
         * Reads the descriptor value cached on this side; notifications are only enabled when it
         * differs from ENABLE_NOTIFICATION_VALUE, which avoids repeated descriptor writes.
         */
        boolean isNotifyDisabled(BluetoothGattCharacteristic characteristic) {
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(GattAttributes.Client_Characteristic_Configuration);
            Log.d("LargeMtuOADProxy", "isNotifyDisabled() - [" + DataUtil.byteArrayToHex(cccd.getValue()) + "]");
            return !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    if (isNotifyDisabled(imageIdentifyChar)) {
                        boolean success = service.setCharacteristicNotification(gatt, imageIdentifyChar, true);
                        Log.d("LargeMtuOADProxy", "mCharIdentify Enable Notification: " + success);
                    }
                    break;
                case 1:
                    if (isNotifyDisabled(controlPointChar)) {
                        boolean success = service.setCharacteristicNotification(gatt, controlPointChar, true);
                        Log.d("LargeMtuOADProxy", "mCharControlPoint Enable Notification: " + success);
                    }
                    break;
                case 2:
                    // Below 247 the MTU is requested and onMtuChanged sends command 1 once the
                    // exchange succeeds; otherwise the block size query goes out directly.
                    if (mtu < 247) {
                        service.requestMtu(address, 247);
                    } else {
                        writeControlPoint((byte) 1);
                    }
                    break;
                default:
                    // Step 3 ends the sequence by cancelling both the task and its Timer and
                    // clearing the field, so startNotifyTimer can run again.
                    this.cancel();
                    stopNotifyTimer();
                    break;
            }
            step++;
        }
    }

    @Override
    public void prepare(String address, String path, boolean isAsset) {
        // Refusing while a preparation or transfer is in progress keeps gatt, imageBuffer and the
        // notify sequence from being replaced midway.
        if (state == State.programming || state == State.waitingImgInfo) {
            throw new IllegalStateException("Can't prepare() in " + state + " state.");
        }
        // If the characteristics or the image cannot be loaded, state stays as it was and no
        // listener callback fires.
        boolean prepared = false;
        if (initCharacteristics(address)) {
            int len = loadImageFile(path, isAsset);
            if (len != -1) {
                prepared = true;
            }
        }
        if (prepared) {
            state = State.waitingImgInfo;
            // Completion is reported asynchronously through listener.onPrepared once the device
            // requests block 0.
            startNotifyTimer(address);
        }
    }

    @Override
    public void startProgramming(int preOffset) {
        // Only valid after onPrepared. Resets the counters with the negotiated blockSize, starts
        // the elapsed-time ticker and sends block 0; each later device block request then sends
        // one block.
        if (state == State.prepared) {
            state = State.programming;
            progInfo.reset();
            Log.e("LargeMtuOADProxy", "startProgramming()");
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new ElapsedTask(), 100, 100);
            sendNextBlock();
        } else {
            throw new IllegalStateException("start programming in illegal state: " + state +
                    ", you should start programming in prepared state by call prepare()");
        }
    }

    @Override
    public void stopProgramming() {
        // Also the internal end point for both success and errors, so timers are cancelled before
        // anything else.
        cancelTimers();
        if (gatt == null)
            return;

        // Finished requires every block to have been sent, meaning blockNumber equals a non-zero
        // blockCount; otherwise a running transfer becomes interrupted and any other state returns
        // to idle.
        if (progInfo.blockNumber != 0 && progInfo.blockNumber == progInfo.blockCount) {
            state = State.finished;
            if (listener != null)
                listener.onFinished(gatt.getDevice().getAddress(), imageHeader.imageLength, progInfo.elapsedMs);
        } else {
            if (state == State.programming) {
                state = State.interrupted;
            } else {
                state = State.idle;
            }
            if (listener != null)
                listener.onInterrupted(gatt.getDevice().getAddress(), progInfo.imageOffset, imageHeader.imageLength, progInfo.elapsedMs);
        }
    }

    @Override
    public void release() {
        // Leaves state and the connection untouched; after this the proxy receives no more BLE
        // events.
        cancelTimers();
        service.removeBleCallBack(callBack);
    }
}
