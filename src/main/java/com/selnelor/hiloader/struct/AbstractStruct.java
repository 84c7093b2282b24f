/*
 * Base for the package's binary records, built on javolution's Struct, which lays member fields
 * out in a byte buffer in the order they are created. It sets little-endian byte order for every
 * subclass. It also adds an unsigned 64-bit member type. That type presents the raw long in the
 * buffer as a non-negative BigInteger, converts back when setting, and can write its eight bytes
 * to a stream in either byte order.
 */
package com.selnelor.hiloader.struct;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class AbstractStruct extends Struct {
    /**
     * Returns default byte order for all struct instances. Big-endian is used
     * by network protocols, file formats and Sun/IBM OS. Most hardwares are
     * using little-endian (Intel, DEC).
     */
    public ByteOrder byteOrder() {
        // No subclass in this package overrides this, so every record here stores its multi-byte
        // members little-endian.
        return ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * {@link Unsigned64} represents unsigned 64 bits integer able to represent
     * the full range of a native <code>long</code>.
     */
    public class Unsigned64 extends Member {
        /**
         * Full 64-bit member on an 8-byte word; this is the only width for which set() stores a
         * value.
         */
        public Unsigned64() {
            super(64, 8);
        }

        /**
         * With a narrower width, get() and write() still read all eight bytes starting at the
         * member's offset, and set() stores nothing.
         */
        public Unsigned64(int nbrOfBits) {
            super(nbrOfBits, 8);
        }

        public void write(OutputStream out, ByteOrder o) throws IOException {
            // Absolute byte index: the struct's start in the shared buffer plus this member's
            // offset within the struct.
            int index = getByteBufferPosition() + offset();
            // getLong decodes using the buffer's own byte order, so val is the numeric value,
            // which is then re-serialized below in the order requested.
            long val = getByteBuffer().getLong(index);
            // Null or any order other than big-endian takes the little-endian branch. Example: val
            // 0x0102030405060708 is written 01 02 ... 08 for BIG_ENDIAN and 08 07 ... 01
            // otherwise.
            if (o != null && ByteOrder.BIG_ENDIAN.equals(o)) {
                out.write((int) ((val >>> 56) & 0xFF));
                out.write((int) ((val >>> 48) & 0xFF));
                out.write((int) ((val >>> 40) & 0xFF));
                out.write((int) ((val >>> 32) & 0xFF));
                out.write((int) ((val >>> 24) & 0xFF));
                out.write((int) ((val >>> 16) & 0xFF));
                out.write((int) ((val >>> 8) & 0xFF));
                out.write((int) ((val) & 0xFF));
            } else {
                out.write((int) ((val) & 0xFF));
                out.write((int) ((val >>> 8) & 0xFF));
                out.write((int) ((val >>> 16) & 0xFF));
                out.write((int) ((val >>> 24) & 0xFF));
                out.write((int) ((val >>> 32) & 0xFF));
                out.write((int) ((val >>> 40) & 0xFF));
                out.write((int) ((val >>> 48) & 0xFF));
                out.write((int) ((val >>> 56) & 0xFF));
            }
        }

        public BigInteger get() {
            int index = getByteBufferPosition() + offset();
            long word = getByteBuffer().getLong(index);
            return toBigInt(word);
        }

        /**
         * Fills a big-endian magnitude array, with the lowest byte going into bytes[7]; signum 1
         * then makes BigInteger treat it as non-negative, so -1L becomes 18446744073709551615
         * (2^64 - 1), not -1.
         */
        public BigInteger toBigInt(long word) {
            byte[] bytes = new byte[8];
            for (int i = 0; i < bytes.length; i++) {
                bytes[bytes.length - 1 - i] = (byte) (word & 0x00FF);
                word >>>= 8;
            }

            return new BigInteger(1, bytes);
        }

        public void set(BigInteger big) {
            long l = 0;
            // toByteArray is two's complement, big-endian and minimal, so 2^64 - 1 comes back as
            // nine bytes: a leading 00, then eight FF.
            byte[] bytes = big.toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                // Each step shifts earlier bytes out of the top of the long, so only the last
                // eight survive; the nine-byte example ends as -1L, the same 64 bits as the
                // unsigned value.
                l = (l << 8) | (bytes[i] & 0xFF);
            }

            int index = getByteBufferPosition() + offset();
            // Members built with fewer than 64 bits leave the buffer unchanged.
            if (bitLength() == 64) {
                getByteBuffer().putLong(index, l);
            }
        }

        @Override
        public String toString() {
            // Decimal form of the unsigned value, e.g. 18446744073709551615 for an all-ones word.
            return String.valueOf(get());
        }
    }

}
