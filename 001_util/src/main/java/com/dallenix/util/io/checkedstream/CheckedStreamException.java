/*
 * Carries a numeric failure type taken from the CHECK_TYPE constants, plus zero, one or two string
 * parameters describing a checked-stream parse or checksum failure. Because it is an IOException,
 * it passes through stream methods without wrapping.
 */
package com.dallenix.util.io.checkedstream;

import java.io.IOException;

public class CheckedStreamException extends IOException {

  public static int CHECK_TYPE_UNKNOWN                     = 0;
  public static int CHECK_TYPE_CHECKSUM_FAILED             = 1;
  public static int CHECK_TYPE_INVALID_FILE_HEADER         = 2;
  public static int CHECK_TYPE_UNKNOWN_FILE_VERSION_NUMBER = 3;
  public static int CHECK_TYPE_INVALID_BLOCK_HEADER        = 4;
  public static int CHECK_TYPE_INVALID_FILE_FOOTER         = 5;
  public static int CHECK_TYPE_UNKNOWN_CHECKSUM_TYPE       = 6;

  private final int type;
  private final String[] parameters;

  public CheckedStreamException(final int p_type) {
    super();

    type = p_type;
    parameters = new String[0];
  }

  public CheckedStreamException(final int p_type,
                                final String p_msg) {
    super(p_msg);

    type = p_type;
    // The message doubles as the first parameter, so getParameters and toString both see it.
    parameters = new String[]{p_msg};
  }

  public CheckedStreamException(final int p_type,
                                final String p_msg,
                                final String p_extraMsg) {
    super(p_msg);

    type = p_type;
    parameters = new String[]{p_msg, p_extraMsg};
  }

  public String[] getParameters() {
    return parameters;
  }

  public int getType() {
    return type;
  }

  /**
   * Yields, for example, "[1] parameter[0]=10 parameter[1]=12" for a two-parameter checksum
   * failure; the superclass message is not repeated separately.
   */
  public String toString() {
    String totalMsg = "[" + type + "]";

    for (int t1 = 0; t1 < parameters.length; t1++) {
      totalMsg += " parameter["+t1+"]="+parameters[t1];
    }

    return totalMsg;
  }

}
