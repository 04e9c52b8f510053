package oracle.communications.ordermanagement.util.io;

import org.apache.commons.io.input.CharSequenceReader;

/**
 * Reader over the characters of a StringBuilder, read in place without copying the buffer into a
 * String first.
 */
public class StringBuilderReader extends CharSequenceReader {

  /**
   * A fixed id, because CharSequenceReader is Serializable and no fields are added here.
   */
  private static final long serialVersionUID = 1L;

  public StringBuilderReader(final StringBuilder buffer) {
    super(buffer);
  }
}
