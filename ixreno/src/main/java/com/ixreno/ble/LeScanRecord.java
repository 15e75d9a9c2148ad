package com.ixreno.ble;

import com.ixreno.api.DataUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Advertising data parsed from its raw bytes: a run of [length, type, data] structures.
 */
public class LeScanRecord {
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    private final byte[] bytes;
    private String localName;
    /**
     * Null when the record lists no service.
     */
    private List<UUID> serviceUuids;

    public LeScanRecord(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
        int i = 0;
        // A zero length ends the significant part; a structure past the end is dropped.
        while (i < this.bytes.length && this.bytes[i] != 0 && i + 1 + (this.bytes[i] & 0xFF) <= this.bytes.length) {
            int len = this.bytes[i] & 0xFF;
            int type = this.bytes[i + 1] & 0xFF;
            int start = i + 2;
            int dataLen = len - 1;
            switch (type) {
                case 0x02: // incomplete and complete lists of 16-bit, 32-bit and 128-bit UUIDs
                case 0x03:
                    addUuids(start, dataLen, 2);
                    break;
                case 0x04:
                case 0x05:
                    addUuids(start, dataLen, 4);
                    break;
                case 0x06:
                case 0x07:
                    addUuids(start, dataLen, 16);
                    break;
                case 0x08: // shortened and complete local name
                case 0x09:
                    localName = new String(this.bytes, start, dataLen, StandardCharsets.UTF_8);
                    break;
                default:
                    break;
            }
            i += len + 1;
        }
    }

    private void addUuids(int start, int dataLen, int size) {
        if (serviceUuids == null) {
            serviceUuids = new ArrayList<>();
        }
        for (int p = start; p + size <= start + dataLen; p += size) {
            StringBuilder hex = new StringBuilder();
            // UUIDs are sent least significant byte first
            for (int k = size - 1; k >= 0; k--) {
                hex.append(String.format("%02x", bytes[p + k] & 0xFF));
            }
            String s = hex.toString();
            if (size == 16) {
                s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20);
            } else {
                s = String.format("%8s", s).replace(' ', '0') + BASE_UUID_TAIL;
            }
            serviceUuids.add(UUID.fromString(s));
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getLocalName() {
        return localName;
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public String toString() {
        return "LeScanRecord [localName=" + localName + ", serviceUuids=" + serviceUuids
                + ", bytes=" + DataUtil.byteArrayToHex(bytes) + "]";
    }
}
