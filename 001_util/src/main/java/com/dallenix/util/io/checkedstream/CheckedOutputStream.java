package com.dallenix.util.io.checkedstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 用于写入一组字节以及基于这些字节产生的校验和.
 * 生成的输出流可由 <tt>CheckedInputStream</tt> 对象读取.
 */
public class CheckedOutputStream extends OutputStream {

  /**
   * 流的缺省块大小.
   */
  private static final int      defaultBlockSize = 65536 >> 2;

  /**
   * 已写入数据的当前校验和.
   */
  private long                  checksumVal;

  /**
   * 用于暂存待写入数据块的字节缓冲.
   */
  private byte[]                buffer;

  /**
   * 缓冲区中已存放的字节数量.
   */
  private int                   bufferCount;

  /**
   * 块大小
   */
  private final int             blockSize;

  /**
   * 校验文件成品的输出流
   */
  private final OutputStream    out;

  /**
   * 是否已调用 {@link #close()} 方法.
   */
  private boolean wasClosed      = false;

  /**
   * 在指定 {@link OutputStream} 数据 <i>p_out</i>
   * 中写入与本类规约相符合的数据,整个过程批量处理的块大小设置为
   * {@link #defaultBlockSize},并写入校验文件头部.
   *
   * @param  p_out         任何类型的输出流.
   * @exception  IOException  发生任何 I/O 错误.
   */
  public CheckedOutputStream(final OutputStream p_out) throws IOException {
    out       = p_out;
    // 65536 >> 2 gives 16384 bytes per block.
    blockSize = defaultBlockSize;
    buffer    = new byte[blockSize];
    clearBuffer();

    // The header is written at construction, so a stream closed without writes still yields
    // header, one empty block and footer.
    writeFileHeader();
  }

  /**
   * 在指定 {@link OutputStream} 数据 <i>p_out</i>
   * 中写入与本类规约相符合的数据,整个过程批量处理的块大小设置为
   * p_blockSize,并写入校验文件头部.
   *
   * @param  p_out         任何类型的输出流.
   * @param  p_blockSize   批量处理的块大小.
   * @exception  IOException  发生任何 I/O 错误.
   */
  public CheckedOutputStream(final OutputStream p_out,
                             final int p_blockSize) throws IOException {
    out       = p_out;
    // p_blockSize must be at least 1, because write stores into buffer before checking whether it
    // is full.
    blockSize = p_blockSize;
    buffer    = new byte[blockSize];
    clearBuffer();

    writeFileHeader();
  }

  /**
   * 检查 {@link #buffer} 数组中的字节计数的大小,并在缓冲区已满时,
   * 将其所存储的数据写入输出流 {@link #out} 中.
   *
   * @param  p_force   若为<tt>true</tt>,则无论缓冲区对象大小如何都写入.
   */
  private void checkBuffer(final boolean p_force) throws IOException {
    // Full blocks are flushed as soon as they fill. The forced block from close() is therefore
    // always shorter than blockSize, possibly 0 bytes, and the reader takes that short block as
    // end of data.
    if (bufferCount>=blockSize || p_force) {
      byte[] tBlockHeader = CheckedStreamUtils.getBlockHeader(bufferCount);
      out.write(tBlockHeader, 0, tBlockHeader.length);

      if (bufferCount>0) {
        // A null header selects the current checksum type, the same one getFileHeader writes.
        checksumVal = CheckedStreamUtils.genChecksum(null, checksumVal, buffer, bufferCount);
        out.write(buffer, 0, bufferCount);
        clearBuffer();
      }
    }
  }

  /**
   * 清空缓冲区引用的数据.
   */
  private void clearBuffer() {
    // Old bytes stay in the array; later writes overwrite them.
    bufferCount = 0;
  }

  /**
   * 写入剩余的数据块与文件尾部,并关闭 {@link #out}.
   */
  public void close() throws IOException {
    if (!wasClosed) {
      wasClosed = true;

      boolean handledException = false;

      try {
        // The final short block must precede the footer, since the reader expects the footer right
        // after it.
        checkBuffer(true);
        writeFileFooter();

      } catch (IOException ioe) {
        handledException = true;
        throw ioe;

      } finally {
        try {
          out.close();
        } catch (IOException ioe) {
          // The first failure is kept: a close error is dropped when the flush or footer write
          // already threw.
          if (!handledException) { throw ioe; }
        }
      }
    }
  }

  /**
   * 将指定字节写入本类引用的{@link #out}对象.
   *
   * 本方法将服从特定的规约,并<strong>并非</strong>
   * 将字节数据原样输出本类,但可以<strong>通过
   * {@link CheckedInputStream#read}
   * 方法进行数据同步验证</strong>.
   *
   * 此方法覆盖 {@link OutputStream#write} 方法.
   *
   * @param      p_byteValue   要写入的字节数据.
   * @exception  IOException  如果发生 I/O 错误.
   */
  public void write(final int p_byteValue) throws IOException {
    // Only the low 8 bits are kept, as OutputStream.write(int) specifies.
    byte tByte = (byte)p_byteValue;

    buffer[bufferCount] = tByte;
    bufferCount++;

    checkBuffer(false);
  }

  /**
   * 类似于 {@link #write(int)} 方法,但是该处理涉及从任
   * 意字节数组中写入字节数据.
   */
  public void write(final byte[] p_b) throws IOException  {
    write(p_b, 0, p_b.length);
  }

  /**
   * 类似于 {@link #write(int)} 方法,但是该处理涉及从任
   * 意字节数组中写入字节数据.
   */
  public void write(final byte[] p_b, final int p_off, final int p_len)
  throws IOException {
    for (int t1 = 0; t1 < p_len; t1++) {
      byte tByte = p_b[t1 + p_off];

      buffer[bufferCount] = tByte;
      bufferCount++;

      checkBuffer(false);
    }
  }

  /**
   * 写入当前已生成的校验文件尾部.
   */
  private void writeFileFooter() throws IOException {
    byte[] tFooter = CheckedStreamUtils.getFileFooter(checksumVal);
    out.write(tFooter, 0, tFooter.length);
  }

  /**
   * 生成当前流的文件格式头部并写入输出流.
   * 由构造方法调用.
   */
  private void writeFileHeader() throws IOException {
    byte[] tHeader = CheckedStreamUtils.getFileHeader(blockSize);
    out.write(tHeader, 0, tHeader.length);
  }

}
