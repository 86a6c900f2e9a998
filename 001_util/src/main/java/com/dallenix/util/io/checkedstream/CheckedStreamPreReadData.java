/*
 * Replays bytes read ahead before falling back to the underlying stream, and lets header probing
 * push bytes back so they are read again in their original order. A null array counts as empty.
 */
package com.dallenix.util.io.checkedstream;

import java.io.IOException;
import java.io.InputStream;

/*
 * 维护 {@link #preReadBytes} 缓冲数据.
 */
class CheckedStreamPreReadData {

  private byte[] preReadBytes;

  private int preReadBytesWalker;

  public CheckedStreamPreReadData(final byte[] p_preReadBytes) {
    preReadBytes = p_preReadBytes;
    preReadBytesWalker = 0;
  }

  /**
   * 检测当前对象内所维护的字节缓冲是否还存在可读取的字节.
   */
  public boolean hasData() {
    return (preReadBytes != null && preReadBytesWalker<preReadBytes.length);
  }

  /**
   * Builds a new array holding the pushed byte followed by the unread tail, so bytes already
   * consumed are dropped; for example, with [a,b,c] and walker 1, pushing x gives [x,b,c] with
   * walker 0.
   */
  public void pushBack(final byte aByte) {
    byte[] tNewPreReadBytes;

    if (preReadBytes!=null) {
      tNewPreReadBytes = new byte[(preReadBytes.length - preReadBytesWalker) + 1];
    } else {
      tNewPreReadBytes = new byte[1];
    }

    tNewPreReadBytes[0] = aByte;

    if (preReadBytes != null) {
      for (int t1 = preReadBytesWalker; t1 < preReadBytes.length; t1++) {
        tNewPreReadBytes[(t1 - preReadBytesWalker + 1)] = preReadBytes[t1];
      }
    }

    preReadBytes        = tNewPreReadBytes;
    preReadBytesWalker  = 0;
  }

  /**
   * Once the buffer is exhausted this simply delegates to p_in.read(), so -1 means end of p_in.
   */
  public int read(final InputStream p_in) throws IOException {
    //若还存在尚未读取的字节先读取这些字节
    if (preReadBytes!=null && preReadBytesWalker<preReadBytes.length) {
      byte tByte = preReadBytes[preReadBytesWalker];
      preReadBytesWalker++;

      return ((int)tByte) & 0xff;
    } else {
      return p_in.read();
    }
  }

}
