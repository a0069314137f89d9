/*
 * Wraps another Reader and counts the characters consumed through it, so callers can ask for the
 * current offset. Each read and skip is passed to the wrapped reader, and the count it returns is
 * added. mark saves the count and reset restores it, which keeps the offset in step with the
 * wrapped reader after a rewind.
 */
package org.apache.java.io;

import java.io.IOException;
import java.io.Reader;

/*
 * PositionReader - Wrapper reader to keep position information
 */
public class PositionReader extends Reader {

    private Reader reader;

    private long position;

    /**
     * A value of -1 means mark has not been called yet, and reset throws in that case.
     */
    private long savePosition = -1;

    public PositionReader(Reader reader) {
        this.reader = reader;
        this.position = 0;
    }

    public long getPosition() {
        return position;
    }

    public int read()
            throws IOException {
        int c = reader.read();
        if (c != -1)
            position++;
        return c;
    }

    public int read(char cbuf[])
            throws IOException {
        int r = reader.read(cbuf);
        // Only positive results are added, so the -1 returned at end of input leaves the position
        // unchanged.
        if (r > 0)
            position += r;
        return r;
    }

    public int read(char cbuf[], int off, int len)
            throws IOException {
        int r = reader.read(cbuf, off, len);
        if (r > 0)
            position += r;
        return r;
    }

    public long skip(long n)
            throws IOException {
        // The amount the wrapped reader actually skipped is added, which may be less than n.
        long r = reader.skip(n);
        position += r;
        return r;
    }

    public boolean ready()
            throws IOException {
        return reader.ready();
    }

    public boolean markSupported() {
        return reader.markSupported();
    }

    public void mark(int readAheadLimit)
            throws IOException {
        savePosition = position;
        reader.mark(readAheadLimit);
    }

    public void reset()
            throws IOException {
        reader.reset();
        if (savePosition < 0)
            throw new IOException("mark() not set before");
        position = savePosition;
    }

    public void close()
            throws IOException {
        reader.close();
    }
}
