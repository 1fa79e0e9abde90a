/**
 * Reads unsigned bytes and multi-byte integers from a byte array, moving one cursor forward in
 * big- or little-endian order; release drops the array, so no read may follow it.
 */
class BitReader {
    byte[] data;
    int position;
    boolean bigEndian;

    public BitReader(byte[] data) {
        this(data, true);
    }

    public BitReader(byte[] data, boolean bigEndian) {
        this.data = data;
        position = 0;
        this.bigEndian = bigEndian;
    }

    public int readUnsignedByte() {
        return data[position++] & 255;
    }

    // Combines numBytes bytes into one value in the configured byte order.
    public int readUnsigned(int numBytes) {
        int index = numBytes;
        int result = 0;
        while (index-- > 0) {
            // Bytes 0x12, 0x34 give 0x1234 in big-endian order (shifts 8, then 0) or 0x3412 in
            // little-endian order.
            result |= readUnsignedByte() << ((bigEndian ? index : numBytes - 1 - index) << 3);
        }
        return result;
    }

    public short readShort() {
        return (short) readUnsigned(2);
    }

    public void release() {
        data = null;
    }

    public int readInt() {
        return readUnsigned(4);
    }
}
