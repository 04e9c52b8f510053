package oracle.communications.ordermanagement.util.io;

import org.apache.commons.io.input.CharSequenceReader;

/**
 * Reader over the characters of a StringBuffer, read in place without copying the buffer into a
 * String first.
 */
public class StringBufferReader extends CharSequenceReader {

  /**
   * A fixed id, as CharSequenceReader is Serializable and this subclass adds no fields.
   */
  private static final long serialVersionUID = 1L;

  public StringBufferReader(final StringBuffer buffer) {
    super(buffer);
  }
}
