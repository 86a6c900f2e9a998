/*
 * Holds the three integers parsed from a version-1 header: format version, the checksum type
 * selector used by genChecksum, and block size.
 */
package com.dallenix.util.io.checkedstream;

class CheckedStreamHeaderInfo {

  public final int fileFormatVersionNumber;

  public final int checksumType;

  public final int blockSize;

  public CheckedStreamHeaderInfo(final int p_fileFormatVerNum,
                                 final int p_checksumType,
                                 final int p_blockSize) {
    fileFormatVersionNumber = p_fileFormatVerNum;
    checksumType = p_checksumType;
    blockSize = p_blockSize;
  }
}
