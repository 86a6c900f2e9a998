/*
 * Defines the byte layout shared by CheckedOutputStream and CheckedInputStream: a 32-byte header
 * (magic, version, checksum type, block size, 16 reserved bytes), a series of blocks each prefixed
 * by a magic and a 4-byte length, and a 24-byte footer holding the running checksum between two
 * magics. Writers take ready-made arrays from the get* methods. Readers call checkFileHeader, then
 * readFileHeader, then readBlock repeatedly, then readFileFooter, all through one
 * CheckedStreamPreReadData, so bytes pushed back during probing are consumed first. All multi-byte
 * integers are little-endian.
 */
package com.dallenix.util.io.checkedstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 用于读写与 {@link CheckedOutputStream} 写入相关内容相关的字节信息.
 */
class CheckedStreamUtils {

  /**
   * 校验文件头部中正确的字节值.
   */
  private static byte[] headerMagicNumber       = new byte[]{
    0x7f,'e','P','k'
  };

  /**
   * 校验文件尾部中正确的字节值.
   */
  private static byte[] footerMagicNumber      = new byte[]{
    0x7f,'e','f','k'
  };

  /**
   * 校验文件尾部防护段中正确的字节值.
   */
  private static byte[] footerGuardMagicNumber = new byte[] {
    0x7f,'e','f','g'
  };

  /**
   * 校验文件块头部中正确的字节值.
   */
  private static byte[] blockMagicNumber        = new byte[]{
    0x7f,'e','B','l',
  };

  /**
   * 文件格式规约的版本编号 1.
   */
  private static final int fileFormatVersion_1    = 1;

  /**
   * 当前所支持的文件格式规约的版本编号标识.
   */
  private static final int currFileFormatVersion  = fileFormatVersion_1;

  /**
   * 支持的校验类型 1
   *
   * 此校验类型基于 <code>byte</code> 类型的
   * 字节求和,从第一个字节一直到最后一个字节.
   */
  private static final int checksumType_1 = 1;

  /**
   * 当前所支持的校验类型
   *
   * 此校验类型基于 <code>byte</code> 类型的
   * 字节求和,从第一个字节一直到最后一个字节.
   */
  private static final int currChecksumType = checksumType_1;

  /**
   * 读取数据块时缓冲区的初始容量, 缓冲区随实际读取的数据逐步扩大.
   */
  private static final int initialBlockCapacity = 8192;

  /*
   * 处理认定所输入的流等同于 {@link CheckedOutputStream} 写入的数据.
   * 否则,本方法将抛出异常. 已读取的字节会被退回到 p_preReadData 中.
   *
   * @param      p_in   读取 <tt>CheckedOutputStream</tt> 写入的流.
   *
   * @throws     CheckedStreamException 所解析的数据或校验和发生不一致情况.
   * @throws     IOException 发生 I/O 错误.
   */
  public static void checkFileHeader(final InputStream p_in,
                                     final CheckedStreamPreReadData p_preReadData)
  throws IOException {
    int b           = 0;

    byte[] preReadBytes = new byte[headerMagicNumber.length];

    // Passing true pushes every byte consumed during the comparison back into p_preReadData, so a
    // following readFileHeader, or a pass-through reader, sees the stream from its first byte
    // again.
    int t1 = expectByteArray(p_in, headerMagicNumber, p_preReadData, true);

    // A short stream or any mismatched byte gives a count below 4 and the INVALID_FILE_HEADER
    // type, which CheckedInputStream catches and treats as a plain, unformatted stream.
    if (t1!=headerMagicNumber.length) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER, String.valueOf(b));
    }

    b += t1;
  }

  /**
   * 预期本类所指定的字节数组存在于当前输入流中.
   * 若出现不一致,则返回错误发生前
   * 已比对成功的字节数量.
   *
   * @return    字节数组中所比对成功的字节数.
   */
  private static int expectByteArray(final InputStream p_in,
                                     final byte[] p_byteArray,
                                     final CheckedStreamPreReadData p_preReadData,
                                     final boolean p_preserveRead)
  throws IOException {
    boolean failed     = false;
    int     t2         = 0;
    byte[]  preBytes   = new byte[p_byteArray.length];
    int     preBytesCount = 0;

    // Stops at the first end of stream or mismatch, but the mismatching byte is still recorded.
    // For example, two matches then a wrong byte returns 2 with three bytes recorded, all three of
    // which are pushed back when preserving.
    for (int t1 = 0; t1 < p_byteArray.length && !failed; t1++) {
      int r = (p_preReadData==null ? p_in.read() : p_preReadData.read(p_in));

      if (r==-1) {
        failed = true;

      } else {
        byte tByte = (byte)r;

        preBytes[t2] = tByte;
        preBytesCount++;

        if (p_byteArray[t1]!=tByte) {
          failed = true;

        } else {
          t2++;
        }
      }
    }

    // Pushes back in reverse because pushBack prepends, which leaves the bytes in read order.
    // p_preReadData must be non-null whenever p_preserveRead is true.
    if (p_preserveRead) {
      for (int t1 = preBytesCount-1; t1 >= 0; t1--) {
        p_preReadData.pushBack(preBytes[t1]);
      }
    }

    return t2;
  }

  /**
   * 根据指定参数生成校验和.
   *
   * @return 返回新的校验和.
   */
  public static long genChecksum(final CheckedStreamHeaderInfo p_hdrInfo,
                                 final long p_checksum,
                                 final byte[] p_data,
                                 final int p_dataLength) throws CheckedStreamException {
    // Sums bytes as signed values, so 0xFF adds -1; for example, bytes 0x01,0xFF starting from 10
    // give 10. The writer passes null and gets the current type; the reader passes the type parsed
    // from the header, and an unknown type throws on the first block.
    long ret  = p_checksum;

    int checksumType = currChecksumType;
    if (p_hdrInfo!=null) {
      checksumType = p_hdrInfo.checksumType;
    }

    switch (checksumType) {
    case checksumType_1:
      for (int t1 = 0; t1 < p_dataLength; t1++) {
        ret += ((long)p_data[t1]);
      }
      break;

    default:
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_UNKNOWN_CHECKSUM_TYPE, String.valueOf(checksumType));
    }

    return ret;
  }

  /**
   * 根据本类所指定的原则生成校验文件块的头部.
   *
   * @param   p_blockSize   校验文件块中所存归集数据数量.
   * @return  已生成的校验文件块头部数据.
   */
  public static byte[] getBlockHeader(final int p_blockSize) {
    // Eight bytes: the block magic, then the payload length little-endian, so a length of 300
    // follows the magic as 2C 01 00 00. A length of 0 is written at close and marks the last
    // block.
    byte[] ret = new byte[blockMagicNumber.length + 4];
    int t1 = 0;

    t1 += writeByteArray(ret, t1, blockMagicNumber);
    t1 += writeInt(ret, t1, p_blockSize);

    return ret;
  }

  /**
   * 根据本类所指定的原则生成校验文件的尾部.
   *
   * @return  已生成的校验文件尾部数据.
   */
  public static byte[] getFileFooter(final long p_checksum) {
    // Five fields: magic, 4 zero reserved bytes, the 8-byte checksum, the guard magic and 4 more
    // zero bytes; readFileFooter skips both reserved fields without checking their values.
    byte[] ret    = new byte[
      footerMagicNumber.length + 4 +
      8 +
      footerGuardMagicNumber.length + 4
    ];

    int    t1 = 0;
    t1 += writeByteArray(ret, t1, footerMagicNumber);
    t1 += writeInt      (ret, t1, 0);
    t1 += writeLong     (ret, t1, p_checksum);
    t1 += writeByteArray(ret, t1, footerGuardMagicNumber);
    t1 += writeInt      (ret, t1, 0);

    return ret;
  }

  /**
   * 根据本类所指定的原则生成校验文件的头部.
   *
   * @param   p_blockSize   块的大小.
   * @return  已生成的校验文件头部数据.
   */
  public static byte[] getFileHeader(final int p_blockSize) {
    //generate header
    int currSize = 32;
    // The two zero longs written at the end are what readFileHeader skips as 16 reserved bytes.
    byte[] ret = new byte[currSize];

    int    t1 = 0;

    t1 += writeByteArray(ret, t1, headerMagicNumber);
    t1 += writeInt      (ret, t1, currFileFormatVersion);
    t1 += writeInt      (ret, t1, currChecksumType);
    t1 += writeInt      (ret, t1, p_blockSize);
    t1 += writeLong     (ret, t1, 0);
    t1 += writeLong     (ret, t1, 0);

    return ret;
  }

  /**
   * 读取流{@link InputStream} p_in 中的下一个数据块.
   *
   * @return  读取到的数据块.
   *
   * @throws     IOException 发生 I/O 错误.
   */
  public static byte[] readBlock(final InputStream p_in,
                                 final byte[] p_bufSet,
                                 final CheckedStreamPreReadData p_preReadData)
  throws IOException {
    //read block header
    byte[] ret   = null;
    int    b     = 0;

    // The block magic is consumed without pushback, so on a mismatch the bytes read are lost and
    // the caller gets INVALID_BLOCK_HEADER.
    int t1 = expectByteArray(p_in, blockMagicNumber, p_preReadData, false);

    if (t1!=headerMagicNumber.length) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_BLOCK_HEADER, String.valueOf(b));
    }

    b += t1;

    //read size of block
    t1 = readInteger(p_in, p_preReadData);
    // -1 signals a short read of the length; the check below additionally rejects any other
    // negative length.
    if (t1==-1) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_BLOCK_HEADER, String.valueOf(b));
    }

    b += 4;

    int blockSize = t1;
    if (blockSize < 0) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_BLOCK_HEADER, String.valueOf(b));
    }

    // The caller's previous array is reused only when its length equals the declared size.
    // Otherwise allocation starts at no more than initialBlockCapacity and grows only as bytes
    // arrive, so a large declared length allocates in step with data actually received. On success
    // the returned length always equals the declared length, which the reader uses as the block's
    // byte count; a length of 0 gives an empty array.
    ret = (p_bufSet!=null && p_bufSet.length==blockSize)
          ? p_bufSet : new byte[Math.min(blockSize, initialBlockCapacity)];

    //read data
    boolean handledException = false;
    int totByteRead = 0;

    // Pre-read bytes are drained one at a time before any bulk read from p_in.
    if (p_preReadData!=null) {
      while (p_preReadData.hasData() && totByteRead<blockSize
             &&!handledException)
      {
        int r = (p_preReadData==null ? p_in.read() : p_preReadData.read(p_in));
        if (r==-1) {
          handledException = true;

        } else {
          ret = growBuffer(ret, totByteRead, blockSize);
          ret[totByteRead++] = (byte)r;
        }
      }
    }

    while (totByteRead<blockSize && !handledException) {
      ret = growBuffer(ret, totByteRead, blockSize);
      // Requests only the free space in the current array; growBuffer guarantees at least one free
      // slot because totByteRead is below blockSize.
      int byteRead = p_in.read(ret, totByteRead, (ret.length-totByteRead));

      if (byteRead<0) {
        handledException = true;

      } else {
        totByteRead += byteRead;
      }
    }

    // End of stream inside the payload is reported with the same type, its parameter being the
    // bytes consumed, including the 8 header bytes.
    if (handledException) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_BLOCK_HEADER,
       String.valueOf(b+totByteRead));
    }

    return ret;
  }

  /**
   * 读取流{@link InputStream} p_in 中的校验文件尾部.
   *
   * @return     尾部中记录的校验和.
   * @throws     IOException 发生 I/O 错误.
   */
  public static long readFileFooter(final InputStream p_in,
                                    final CheckedStreamPreReadData p_preReadData)
  throws IOException {
    // b counts footer bytes accepted so far and becomes the exception parameter; for example, it
    // is 4 when the reserved field after the magic is cut short.
    int b               = 0;
    int t1              = 0;
    long checksum       = 0;

    if ((t1=expectByteArray(p_in, footerMagicNumber, p_preReadData, false))!=
        footerMagicNumber.length) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_FOOTER, String.valueOf(b));
    }

    b += t1;

    //skip 4 bytes from file format reserved bytes
    if (skipByteCount(p_in, 4, p_preReadData)!=4) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_FOOTER, String.valueOf(b));
    }

    b += 4;

    checksum = readLong(p_in, p_preReadData);

    b += 8;

    if ((t1=expectByteArray(p_in, footerGuardMagicNumber, p_preReadData, false))!=
        footerGuardMagicNumber.length) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_FOOTER, String.valueOf(b));
    }

    b += t1;

    //footer guard reserved 4 bytes
    if (skipByteCount(p_in, 4, p_preReadData)!=4) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_FOOTER, String.valueOf(b));
    }

    b += 4;

    return checksum;
  }

  /**
   * 读取并校验头部类型.
   */
  public static CheckedStreamHeaderInfo readFileHeader(final InputStream p_in,
      final CheckedStreamPreReadData p_preReadData) throws IOException {
    int b         = 0;
    int t1        = 0;
    int pivotByte = 0;

    // Re-reads the magic that checkFileHeader pushed back into p_preReadData.
    if ((t1=expectByteArray(p_in, headerMagicNumber, p_preReadData, false))!=
        headerMagicNumber.length) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER, String.valueOf(b));
    }

    b += t1;

    //read file format version number
    t1 = readInteger(p_in, p_preReadData);
    if (t1==-1) {
      throw new CheckedStreamException
      (CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER, String.valueOf(b));
    }

    pivotByte = t1;

    // Only version 1 is understood; any other value falls through to UNKNOWN_FILE_VERSION_NUMBER
    // with b still 4.
    switch (pivotByte) {
    case fileFormatVersion_1:
      b += 4;

      //read checksum type
      t1 = readInteger(p_in, p_preReadData);
      if (t1==-1) {
        throw new CheckedStreamException
        (CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER, String.valueOf(b));
      }

      int checksumType = t1;
      b += 4;

      //read block size
      t1 = readInteger(p_in, p_preReadData);
      if (t1==-1) {
        throw new CheckedStreamException
        (CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER, String.valueOf(b));
      }

      int blockSize = t1;
      b += 4;

      //read reserved v1
      if (skipByteCount(p_in, 16, p_preReadData)!=16) {
        throw new CheckedStreamException
        (CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER, String.valueOf(b));
      }

      b += 16;

      // Checksum type and block size are stored without validation; an unknown checksum type
      // surfaces only when genChecksum first runs on a block.
      return new CheckedStreamHeaderInfo
      (pivotByte, checksumType, blockSize);

    default:
    }

    throw new CheckedStreamException
    (CheckedStreamException.CHECK_TYPE_UNKNOWN_FILE_VERSION_NUMBER,
     String.valueOf(b));
  }

  private static byte[] growBuffer(final byte[] p_buf,
                                   final int p_count,
                                   final int p_max) {
    // Capacity doubles once full, capped at p_max; for example, 8192 with a max of 20000 becomes
    // 16384, then 20000. Math.max keeps a zero-length array from doubling to zero.
    if (p_count < p_buf.length) {
      return p_buf;
    }

    long newLen = Math.min((long)p_max, Math.max(1L, (long)p_buf.length * 2));
    return Arrays.copyOf(p_buf, (int)newLen);
  }

  private static int readInteger(final InputStream p_in,
                                 final CheckedStreamPreReadData p_preReadData)
  throws IOException {
    boolean handledException = false;
    int pivotI         = 0;

    // Bytes are assembled low first, so 2C 01 00 00 gives 300. Because -1 marks a short read, a
    // stored FF FF FF FF is reported the same way.
    for (int t2 = 0; t2 < 4 && !handledException; t2++) {
      int r = (p_preReadData==null ? p_in.read() : p_preReadData.read(p_in));

      if (r==-1) {
        handledException = true;

      } else {
        byte b = (byte)r;
        pivotI |= (((int)b & 0xff) << (8 * t2));
      }
    }

    return handledException ? -1 : pivotI;
  }

  private static long readLong(final InputStream p_in,
                               final CheckedStreamPreReadData p_preReadData) throws IOException {
    boolean handledException = false;
    long pivotL             = 0;

    // Masking each byte to 0xff before shifting keeps its sign from spreading into higher bits; a
    // short read returns -1L.
    for (int t2 = 0; t2 < 8 && !handledException; t2++) {
      int r = (p_preReadData==null ? p_in.read() : p_preReadData.read(p_in));

      if (r==-1) {
        handledException = true;

      } else {
        byte b = ((byte)r);
        pivotL |= (((long)b & 0xffL) << (8 * t2));
      }
    }

    return handledException ? -1L : pivotL;
  }

  private static int skipByteCount(final InputStream p_in,
                                   final int count,
                                   final CheckedStreamPreReadData p_preReadData) throws IOException {
    boolean handledException = false;
    int     totSkipped       = 0;

    // Reads one byte at a time through p_preReadData when present, so pushed-back bytes are
    // skipped before p_in; the result falls below count at end of stream.
    for (int t1 = 0; t1 < count && !handledException; t1++) {
      if ((p_preReadData==null ? p_in.read() : p_preReadData.read(p_in))==-1) {
        handledException = true;

      } else {
        totSkipped++;
      }
    }

    return totSkipped;
  }

  private static int writeByteArray(final byte[] p_dest,
                                    final int p_offset,
                                    final byte[] p_byteSet) {
    // Returns 0 and writes nothing when the bytes do not fit; the get* methods size their arrays
    // exactly, so every write there fits.
    if ((p_offset + p_byteSet.length) <= p_dest.length) {
      for (int t2 = 0; t2 < p_byteSet.length; t2++) {
        p_dest[(p_offset + t2)] = p_byteSet[t2];
      }

      return p_byteSet.length;

    } else {
      return 0;
    }
  }

  private static int writeInt(final byte[] p_dest,
                              final int p_offset,
                              final int p_val) {
    if ((p_offset + 4) <= p_dest.length) {
      int leftShift = p_val;

      // Emits the low byte first; the arithmetic shift does not matter because only four bytes are
      // kept, so -1 writes FF FF FF FF.
      for (int t1 = 0; t1 < 4; t1++) {
        p_dest[(p_offset + t1)] = (byte)(leftShift & 0xff);
        leftShift >>= 8;
      }

      return 4;

    } else {
      return 0;
    }
  }

  private static int writeLong(final byte[] p_dest,
                               final int p_offset,
                               final long p_val) {
    if ((p_offset + 8) <= p_dest.length) {
      long leftShift = p_val;

      // The same low-byte-first order is used over eight bytes, matching readLong.
      for (int t1 = 0; t1 < 8; t1++) {
        p_dest[(p_offset + t1)] = (byte)(leftShift & 0xffL);
        leftShift >>= 8;
      }

      return 8;

    } else {
      return 0;
    }
  }

}
