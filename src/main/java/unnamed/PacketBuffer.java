/*
 * Reads and writes little-endian integers and raw bytes at fixed offsets in a frame's array.
 */
package unnamed;

/** A frame's bytes, little-endian. */
public final class PacketBuffer {

    public byte[] data;

    public PacketBuffer(int size) {
        data = new byte[size];
    }

    public final int getInt(int offset) {
        // The low half is masked so its sign does not spread into the high half; for example,
        // bytes 01 02 00 00 give 0x0201 = 513.
        return (getShort(offset) & 0xFFFF) | (getShort(offset + 2) << 16);
    }

    public final short getShort(int offset) {
        // The second byte is not masked, so its sign carries into the result, which ranges over
        // -32768..32767.
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    public final byte getByte(int offset) {
        return data[offset];
    }

    public final void getBytes(int offset, byte[] dst, int len) {
        System.arraycopy(data, offset, dst, 0, len);
    }

    public final void putInt(int offset, int v) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (v >> (8 * i));
        }
    }

    public final void putBytes(int offset, byte[] src, int len) {
        System.arraycopy(src, 0, data, offset, len);
    }

    public final String getString(int offset, int len) {
        byte[] tmp = new byte[len];
        getBytes(offset, tmp, len);
        // Decodes up to the first zero byte and at most 20 bytes, whatever len is.
        return GameUtils.decodeName(tmp);
    }
}
