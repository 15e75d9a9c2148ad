package com.ixreno.ble.oad.phy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A PHY6202 OTA image: the file's bytes, sent as a header command and then block by block.
 *
 * <p>The exchange: the start command {1, block count, 0} is answered with ACK_HEADER or
 * SEND_HEADER, the header command with ACK_BLOCK or NEXT_BLOCK, after which the blocks are
 * written one after another; once every byte has arrived and matches the header's CRC the device
 * answers FINISHED, and the reboot command {4} ends the update.
 */
final class OadImage {
    /**
     * Image bytes in one block: what one write carries at the default MTU of 23.
     */
    static final int BLOCK_SIZE = 20;

    static final byte[] ACK_HEADER = {(byte) 0x81};
    static final byte[] SEND_HEADER = {(byte) 0x82};
    static final byte[] ACK_BLOCK = {(byte) 0x83};
    static final byte[] NEXT_BLOCK = {(byte) 0x84};
    static final byte[] FINISHED = {(byte) 0x85};

    private final byte[] data;
    private final Header header;
    private int offset;

    private OadImage(byte[] data) {
        this.data = data;
        this.header = new Header(data);
    }

    /**
     * Null when the file can't be read or is empty. A new image starts at its first block.
     */
    static OadImage create(Context context, String path, boolean forceReset) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            if (n == 0) {
                return null;
            }
            return new OadImage(Arrays.copyOf(data, n));
        } catch (IOException e) {
            Log.e("OadImage", "Can't read " + file + ": " + e);
            return null;
        }
    }

    Header getHeader() {
        return header;
    }

    /**
     * The next block, or null once every block has been handed out.
     */
    byte[] nextBlock() {
        if (offset >= data.length) {
            return null;
        }
        int end = Math.min(offset + BLOCK_SIZE, data.length);
        byte[] block = Arrays.copyOfRange(data, offset, end);
        offset = end;
        return block;
    }

    int getSize() {
        return data.length;
    }

    int getBlockCount() {
        return (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    /**
     * The header command: 2, then the image size and its CRC-32, both least significant byte
     * first.
     */
    static final class Header {
        private final int size;
        private final int crc;

        Header(byte[] data) {
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            this.size = data.length;
            this.crc = (int) crc32.getValue();
        }

        byte[] toBytes() {
            return new byte[]{2,
                    (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24),
                    (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >> 24)};
        }
    }
}
