// Part of the stand-in for the card in the reader (see SimCard): the memory of a 1K Mifare Classic
// or Mifare Plus card (16 sectors of 4 16-byte blocks) and the reader's raw Mifare commands on it.
package com.sunmi.stub.device;

import static com.sunmi.api.exception.CardException.PHILIPS_MIFARE_ERR_AUTHEN;
import static com.sunmi.api.exception.CardException.PHILIPS_MIFARE_ERR_AUTHE_FAIL;
import static com.sunmi.api.exception.CardException.PHILIPS_MIFARE_ERR_INVAILD_PARAM;
import static com.sunmi.api.exception.CardException.PHILIPS_MIFARE_ERR_NACK;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class SimMifare {
    private static final int BLOCKS = 64;
    private final byte[][] blocks = new byte[BLOCKS][16];
    /** Mifare Plus: one key per sector, checked by every command. */
    private final byte[][] plusKeys;
    private final byte[] uid4;
    private int authSector = -1;
    private Integer buffer;

    SimMifare(byte[] uid, int sak, byte[] atqa, byte[] key, boolean plus) {
        uid4 = Arrays.copyOfRange(uid, uid.length - 4, uid.length);
        byte[] b0 = blocks[0];
        System.arraycopy(uid, 0, b0, 0, uid.length);
        for (byte u : uid) {
            b0[uid.length] ^= u;
        }
        b0[uid.length + 1] = (byte) sak;
        b0[uid.length + 2] = atqa[1];
        b0[uid.length + 3] = atqa[0];
        byte[] trailerKey = plus ? new byte[]{-1, -1, -1, -1, -1, -1} : key;
        for (int s = 0; s < BLOCKS / 4; s++) {
            byte[] t = blocks[s * 4 + 3];
            System.arraycopy(trailerKey, 0, t, 0, 6);
            // The access bytes are stored but never checked: once a sector is authenticated, every
            // command below is allowed on it in this stub, while a real Mifare Classic card
            // enforces its access conditions.
            System.arraycopy(new byte[]{-1, 0x07, (byte) 0x80, 0x69}, 0, t, 6, 4);
            System.arraycopy(trailerKey, 0, t, 10, 6);
        }
        // A real Mifare Plus card keeps separate AES keys A and B for each sector. This stub keeps
        // one key per sector and checks it on every frame instead of holding an authentication
        // state.
        plusKeys = plus ? new byte[BLOCKS / 4][] : null;
        for (int s = 0; plus && s < BLOCKS / 4; s++) {
            plusKeys[s] = key.clone();
        }
    }

    /** A new activation drops the authentication and the value buffer. */
    void reset() {
        authSector = -1;
        buffer = null;
    }

    /** Runs one raw frame; returns 0 with the answer in out, or a negative CardException code. */
    int command(boolean plusCommand, byte[] f, ByteArrayOutputStream out) {
        if (plusCommand != (plusKeys != null) || f.length < 2) {
            return PHILIPS_MIFARE_ERR_NACK;
        }
        return plusCommand ? plus(f, out) : classic(f, out);
    }

    private int classic(byte[] f, ByteArrayOutputStream out) {
        // Authentication is the only frame without an opcode: UID(4) 'A'|'B' block key(6).
        if (f.length == 12 && (f[4] == 'A' || f[4] == 'B')) {
            int block = f[5] & 0xFF;
            if (block >= BLOCKS) {
                return PHILIPS_MIFARE_ERR_INVAILD_PARAM;
            }
            byte[] t = blocks[block / 4 * 4 + 3];
            int k = f[4] == 'A' ? 0 : 10;
            boolean ok = Arrays.equals(Arrays.copyOf(f, 4), uid4)
                    && Arrays.equals(Arrays.copyOfRange(f, 6, 12), Arrays.copyOfRange(t, k, k + 6));
            authSector = ok ? block / 4 : -1;
            return ok ? 0 : PHILIPS_MIFARE_ERR_AUTHE_FAIL;
        }
        int block = f[1] & 0xFF;
        if (block >= BLOCKS) {
            return PHILIPS_MIFARE_ERR_INVAILD_PARAM;
        }
        if (block / 4 != authSector) {
            return PHILIPS_MIFARE_ERR_AUTHEN;
        }
        switch (f[0]) {
            case 0x72: // read; key A never leaves the card
                byte[] b = blocks[block].clone();
                if (block % 4 == 3) {
                    Arrays.fill(b, 0, 6, (byte) 0);
                }
                out.writeBytes(b);
                return 0;
            case 0x77: // write
                return write(block, Arrays.copyOfRange(f, 2, f.length));
            case 0x2B: // increment into the buffer
            case 0x2D: // decrement into the buffer
            case 0x3E: // restore into the buffer
                Integer v = value(block);
                if (v == null || f.length < 6) {
                    return PHILIPS_MIFARE_ERR_NACK;
                }
                int d = (f[2] & 0xFF) | (f[3] & 0xFF) << 8 | (f[4] & 0xFF) << 16 | (f[5] & 0xFF) << 24;
                buffer = f[0] == 0x2B ? v + d : f[0] == 0x2D ? v - d : v;
                return 0;
            case 0x3C: // transfer the buffer
                if (buffer == null || block == 0 || block % 4 == 3) {
                    return PHILIPS_MIFARE_ERR_NACK;
                }
                int w = buffer;
                buffer = null;
                byte[] vb = blocks[block];
                for (int i = 0; i < 4; i++) {
                    vb[i] = vb[8 + i] = (byte) (w >> (8 * i));
                    vb[4 + i] = (byte) ~vb[i];
                }
                vb[12] = vb[14] = (byte) block;
                vb[13] = vb[15] = (byte) ~block;
                return 0;
            default:
                return PHILIPS_MIFARE_ERR_NACK;
        }
    }

    /** Frames: 72 key block / 77 key block data(16) / 63 oldKey block newKey. */
    private int plus(byte[] f, ByteArrayOutputStream out) {
        if (f[0] != 0x72 && f[0] != 0x77 && f[0] != 0x63) {
            return PHILIPS_MIFARE_ERR_NACK;
        }
        int n = f[0] == 0x72 ? f.length - 2 : f[0] == 0x77 ? f.length - 18 : (f.length - 2) / 2;
        if (n <= 0 || (f[0] == 0x63 && f.length != 2 * n + 2)) {
            return PHILIPS_MIFARE_ERR_INVAILD_PARAM;
        }
        int block = f[1 + n] & 0xFF;
        if (block >= BLOCKS) {
            return PHILIPS_MIFARE_ERR_INVAILD_PARAM;
        }
        if (!Arrays.equals(Arrays.copyOfRange(f, 1, 1 + n), plusKeys[block / 4])) {
            return PHILIPS_MIFARE_ERR_AUTHE_FAIL;
        }
        switch (f[0]) {
            case 0x72:
                out.writeBytes(blocks[block]);
                return 0;
            case 0x77:
                return write(block, Arrays.copyOfRange(f, 2 + n, f.length));
            default: // 0x63: change the sector's key
                plusKeys[block / 4] = Arrays.copyOfRange(f, 2 + n, f.length);
                return 0;
        }
    }

    private int write(int block, byte[] data) {
        if (data.length != 16) {
            return PHILIPS_MIFARE_ERR_INVAILD_PARAM;
        }
        if (block == 0) { // the manufacturer block is read-only
            return PHILIPS_MIFARE_ERR_NACK;
        }
        blocks[block] = data;
        return 0;
    }

    /** The value of a value block (value, ~value, value, address bytes), or null for another block. */
    private Integer value(int block) {
        byte[] b = blocks[block];
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[8 + i] || b[i] != (byte) ~b[4 + i]) {
                return null;
            }
        }
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
}
