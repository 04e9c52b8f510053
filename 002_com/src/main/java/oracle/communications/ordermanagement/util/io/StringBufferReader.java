package oracle.communications.ordermanagement.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader over the characters of a StringBuffer, read in place without copying the buffer into a
 * String first.
 */
public class StringBufferReader extends Reader {

  private StringBuffer buffer;
  private int next = 0;

  public StringBufferReader(final StringBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public int read(final char[] cbuf, final int off, final int len) throws IOException {
    ensureOpen();
    if (off < 0 || len < 0 || off + len > cbuf.length) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    final int length = buffer.length();
    if (next >= length) {
      return -1;
    }
    final int count = Math.min(length - next, len);
    buffer.getChars(next, next + count, cbuf, off);
    next += count;
    return count;
  }

  @Override
  public void close() {
    buffer = null;
  }

  private void ensureOpen() throws IOException {
    if (buffer == null) {
      throw new IOException("Stream closed");
    }
  }
}
