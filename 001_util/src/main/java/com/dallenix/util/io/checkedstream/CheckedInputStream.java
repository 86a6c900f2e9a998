package com.dallenix.util.io.checkedstream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 可用于读取{@link CheckedOutputStream}中写入的数据.
 */
public class CheckedInputStream extends InputStream {

  /**
   * 被解析的底层输入流.
   */
  private final        InputStream                in;

  /**
   * 是否已调用{@link #close()}方法.
   */
  private              boolean                    wasClosed   = false;

  /**
   * 当前正由本对象管理的数据块.
   */
  private              byte[]                     currBlock;

  /**
   * 在管理当前数据块中所维护的字节指针
   */
  private              int                        blockWalker;

  /**
   * 当前的校验和.
   */
  private              long                       checksumVal;

  /**
   * 通过{@link CheckedStreamUtils#readFileHeader}
   * 方法解析校验文件头部标识后构造的对象.
   */
  private final        CheckedStreamHeaderInfo    info;

  /**
   * 记录预先读取的字节信息.
   */
  private final        CheckedStreamPreReadData   preReadData;

  /**
   * 当所解析的文件不是参照本类的规则写入时,
   * 用于按原样读取该文件.
   */
  private              BufferedInputStream        passthrough_in;

  /**
   * 构造一个 <tt>CheckedInputStream</tt> 对象,它将执行该文件写入本类的
   * {@link CheckedOutputStream#write} 方法特征.
   *
   * 如果所指定的 <code>InputStream</code>不是参照本类的规则写入,本类
   * 调用 {@link #read} 方法将按原样输出文件内容.
   *
   * @param      p_in   参照本类解析数据的输入流.
   *
   * @exception  IOException  发生任何 I/O 错误.
   */
  public CheckedInputStream(final InputStream p_in) throws IOException {
    // Passing no pre-read bytes means the header check starts at the first byte of p_in.
    this(p_in, null);
  }

  /**
   * 构造一个 <tt>CheckedInputStream</tt> 对象,
   * 它认为 p_preReadBytes 包含的数据将首位于该输入流中,并执行该文件写入
   * 本类的 {@link CheckedOutputStream#write} 方法特征.
   *
   * 如果所指定的 <code>InputStream</code> 不是参照本类的规则写入,
   * 本类调用 {@link #read} 方法将按原样输出 p_preReadBytes 内容以及
   * 文件内容.
   *
   * @param      p_in   参照本类解析数据的输入流.
   * @param      p_preReadBytes   此输入流中已读取的内容.
   *
   * @exception  IOException  发生任何 I/O 错误.
   */
  public CheckedInputStream(final InputStream p_in,
                            final byte[] p_preReadBytes) throws IOException {
    in             = p_in;
    currBlock      = null;
    blockWalker    = 0;
    checksumVal    = 0;
    preReadData    = new CheckedStreamPreReadData(p_preReadBytes);
    passthrough_in = null;

    // checkFileHeader pushes the bytes it read back into preReadData. On a mismatch, passthrough
    // reads emit them first, so nothing is lost. On a match, readFileHeader below reads them
    // again.
    try {
      CheckedStreamUtils.checkFileHeader(in, preReadData);
    } catch (CheckedStreamException cse) {
      // Only a bad magic switches to passthrough mode; any other check type is rethrown.
      if (cse.getType()==CheckedStreamException.CHECK_TYPE_INVALID_FILE_HEADER) {
        passthrough_in = new BufferedInputStream(in);

      } else {
        throw cse;
      }
    }

    if (passthrough_in==null) {
      // Consumes the whole 32-byte header. An unknown format version throws here.
      info = CheckedStreamUtils.readFileHeader(in, preReadData);
    } else {
      info = null;
    }
  }

  public int available() throws IOException {
    if (passthrough_in!=null) {
      return passthrough_in.available();
    } else if (currBlock==null) {
      // Before the first block is fetched nothing is buffered, so 0 is reported without touching
      // the stream.
      return 0;
    } else {
      return currBlock.length - blockWalker;
    }
  }

  /**
   * 读取下一个字节, 必要时读取新的数据块并更新校验和.
   *
   * @return     下一个字节 (<tt>0</tt> 至 <tt>255</tt>);
   *             如果到达流的末尾,则返回 <code>-1</code>.
   * @throws     CheckedStreamException 所解析的数据或校验和发生不一致情况.
   * @throws     IOException 发生 I/O 错误.
   */
  public int read() throws IOException {
    if (passthrough_in!=null) {
      // Pre-read or pushed-back bytes come out before anything from the stream.
      return preReadData.read(passthrough_in);
    }

    // updateBlock is reached only when the current block is used up. It returns false once a short
    // block has been consumed, which marks the end of data.
    if ((currBlock!=null && blockWalker!=currBlock.length) || updateBlock()) {
      //新读取的数据块可能为空(流的末尾)
      if (blockWalker<currBlock.length) {
        byte tByte = currBlock[blockWalker];
        blockWalker++;

        // Masking returns a stored 0xFF as 255, so -1 stays reserved for end of stream.
        return tByte & 0xff;
      }
    }

    return -1;
  }

  /**
   * 调用缓冲数组的 {@link #read(byte[], int, int)}
   * 方法,其偏移位置为 <tt>0</tt>,长度为 <tt>p_buffer</tt> 的总长度.
   *
   * @param      p_buffer   用于读取数据的缓冲区.
   * @return     如果到达流的末尾,则返回 <code>-1</code>;
   *             否则,返回一个正整数.
   * @throws     CheckedStreamException 所解析的数据或校验和发生不一致情况.
   * @throws     IOException 发生 I/O 错误.
   * @see        #read(byte[],int,int)
   */
  public int read(final byte[] p_buffer) throws IOException {
    return read(p_buffer, 0, p_buffer.length);
  }

  /**
   * 读取从当前偏移位置 <tt>p_offset</tt> 开始长度至多为
   * <tt>p_len</tt> 的字节数据,包括参照
   * {@link #read()} 的数据校验以及流内数据
   * 的结构类型判别.
   *
   * 即便流内文件头部与参照本类解析规则不符合,本类所携带
   * 的用于判别文件头部的任何字节也会被输出.
   *
   * @param      p_buffer   用于读取数据的缓冲区.
   * @param      p_offset   数据偏移位置.
   * @param      p_len      要读取的最大字节数.
   *
   * @return     如果到达流的末尾,则返回 <code>-1</code>;
   *             否则,返回一个正整数.
   * @throws     CheckedStreamException 所解析的数据或校验和发生不一致情况.
   * @throws     IOException 发生 I/O 错误.
   */
  public int read(final byte[] p_buffer, int p_offset, int p_len)
  throws IOException {
    if (passthrough_in!=null) {
      int total = 0;

      // Pre-read bytes are drained first, so header bytes taken by the check appear before the
      // stream's own data.
      while (p_len > 0 && preReadData.hasData()) {
        int r        = preReadData.read(passthrough_in);
        p_buffer[p_offset++] = (byte)r;

        total++;

        p_len--;
      }

      int r = ((p_len>0) ? passthrough_in.read(p_buffer, p_offset, p_len) : 0);

      // At end of stream the pre-read bytes copied above are still returned.
      if (r==-1) {
        return (total > 0) ? total : r;
      } else {
        return r + total;
      }

    } else {
      boolean eofFlag  = false;
      int     total    = 0;

      // t1 only allows one pass per blockSize of p_len. A pass that starts mid-block copies less
      // than a block, so fewer than p_len bytes may come back before end of stream, as InputStream
      // allows.
      for (int t1 = 0; t1 < p_len && !eofFlag; t1 += info.blockSize) {
        //下1字节若超出现管理的字节缓冲数量则事重新生成缓冲区
        if ((currBlock==null || blockWalker==currBlock.length)) {
          if (!updateBlock()) { eofFlag = true; }
        }

        // updateBlock returns false only when currBlock is already set, so currBlock is never null
        // here.
        int tArrCount = currBlock.length - blockWalker;
        int tRemaining = p_len - total;
        int tNumBytes = tRemaining < tArrCount ? tRemaining : tArrCount;

        if (!eofFlag) {
          for (int t = 0; t < tNumBytes; t++) {
            p_buffer[p_offset+total+t] = currBlock[blockWalker+t];
          }

          total += tNumBytes;
          blockWalker += tNumBytes;
        }
      }

      // Returns -1 only when nothing was copied in this call; bytes copied before reaching the end
      // are returned first.
      return (total==0 && eofFlag) ? -1 : total;
    }
  }

  public void close() throws IOException {
    if (!wasClosed) {
      // The flag is set before any work, so a second close does nothing even if the first one
      // threw.
      wasClosed = true;

      if (passthrough_in!=null) {
        passthrough_in.close();
      } else {
        boolean handledException = false;

        try {
          // The footer must directly follow the last block, so this matches only after reading has
          // reached end of stream. Closing earlier fails the footer magic check.
          long footerChecksum = CheckedStreamUtils.readFileFooter(in, preReadData);

          if (checksumVal!=footerChecksum) {
            handledException = true;

            // Parameters are the checksum stored in the footer, then the one computed from the
            // blocks read.
            throw new CheckedStreamException
              (CheckedStreamException.CHECK_TYPE_CHECKSUM_FAILED,
               String.valueOf(footerChecksum), String.valueOf(checksumVal));
          }
        } catch (CheckedStreamException cse) {
          handledException = true;
          throw cse;

        } finally {
          try {
            in.close();
          } catch (IOException ioe) {
            // A close failure is rethrown only if no CheckedStreamException is already
            // propagating, so the check failure is the one reported.
            if (!handledException) { throw ioe; }
          }
        }
      }
    }
  }

  /**
   * 如有必要,将一个新数据块添加到{@link #currBlock}对象中
   * 并生成校验和信息.
   *
   * @return    如果保持有可读取字节数据则返回<tt>true</tt>.
   *
   * @throws     CheckedStreamException 所解析的数据或校验和发生不一致情况.
   * @throws     IOException 发生 I/O 错误.
   */
  private boolean updateBlock() throws IOException {
    // A block shorter than info.blockSize is the last one the writer emits, so reading stops here
    // instead of running into the footer.
    if (currBlock!=null && currBlock.length!=info.blockSize) {
      return false;
    }

    // readBlock may reuse currBlock's array for a block of the same length, overwriting the
    // previous contents.
    currBlock   =CheckedStreamUtils.readBlock(in, currBlock, preReadData);
    blockWalker = 0;
    // The whole block is added to the checksum as soon as it is read, before its bytes are handed
    // out; the total is compared only in close().
    checksumVal = CheckedStreamUtils.genChecksum(info, checksumVal, currBlock, currBlock.length);

    return true;
  }

}
