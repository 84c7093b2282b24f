/*
 * Wraps a RandomAccessFile as an OutputStream, so stream writers can fill a file while the caller
 * can still read and move the file pointer. Each write advances both the file pointer and a byte
 * counter.
 */
package com.selnelor.hiloader.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream that writes to a file opened for random access.
 */
public class RandomFileOutputStream extends OutputStream {

    private RandomAccessFile out;

    /**
     * Counts only bytes passed to write; setPostion and skip leave it unchanged, so getPosition
     * reads the file pointer instead.
     */
    private int offset;

    public RandomFileOutputStream(String filename) throws IOException {
        // Mode "rw" creates a missing file and does not truncate an existing one, so old bytes
        // past the last write remain.
        out = new RandomAccessFile(filename, "rw"); //$NON-NLS-1$
        out.seek(0);
        offset = 0;
    }

    /*
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
        out.write(b);
        ++offset;
        outputChanged();
    }

    private void outputChanged() {
    }

    /*
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException {
        out.write(b);
        offset += b.length;
        outputChanged();
    }

    /*
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        offset += len;
        outputChanged();
    }

    /*
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        out.close();
    }

    public long getPosition() throws IOException {
        return out.getFilePointer();
    }

    public void setPostion(long pos) throws IOException {
        out.seek(pos);
    }

    /**
     * Writes n zero bytes one at a time instead of seeking, which can extend the file.
     */
    public void skip(int n) throws IOException {
        for (int i = 0; i < n; i++)
            out.write(0x00);
    }

}
