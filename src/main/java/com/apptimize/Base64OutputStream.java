/*
 * Streams bytes through a Base64 encoder or decoder chosen by the constructor flags and writes the
 * results to the wrapped stream. Each write collects input into a fixed-size block, and a full
 * block is passed to StringCodec, whose output is written at once. flushBuffer emits a partial
 * encoding block, and close flushes before closing the underlying stream.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
  private int options;
  private boolean breakLines, encode;
  private int lineLength;

  private boolean passthrough;
  private int position;

  private byte[] buffer;
  private int bufferLength;

  private byte[] decodingTable;
  private byte[] tempBuffer = new byte[4];

  public Base64OutputStream(OutputStream stream, int flags) {
    super(stream);
    // Bit 8 turns on line breaks and bit 1 selects encoding; without bit 1 the stream decodes.
    breakLines = (flags & 8) != 0;
    encode = (flags & 1) != 0;
    // Encoding takes 3 raw bytes per block, and decoding takes 4 Base64 characters per block.
    bufferLength = encode ? 3 : 4;
    buffer = new byte[bufferLength];
    position = 0;
    lineLength = 0;
    passthrough = false;
    options = flags;
    decodingTable = StringCodec.decodingTableFor(options);
  }

  @Override public void write(int oneByte) throws IOException {
    if (passthrough) {
      out.write(oneByte);
      return;
    }

    if (encode) {
      buffer[position++] = (byte)oneByte;

      if(position < bufferLength)
        return;

      out.write(StringCodec.encodeChunk(tempBuffer, buffer, bufferLength, options));
      // Each full chunk adds 4 output characters, so with breaking on, a newline follows every 19
      // chunks: 76 characters from 57 input bytes.
      lineLength += 4;
    
      if (breakLines && lineLength >= 76) {
        out.write('\n');
        lineLength = 0;
      }

      position = 0;
      return;
    }
    // Only the low 7 bits index the table, so any byte value stays in range. Entries above -5 are
    // data characters, -5 marks a byte to skip, and any lower entry is rejected with an
    // IOException.
    if (decodingTable[oneByte & 0x7f] > -5) {
      buffer[position++] = (byte)oneByte;

      if(position < bufferLength)
        return;

      // decodeBlock returns how many bytes it put in tempBuffer, and only that many are forwarded.
      int decoded = StringCodec.decodeBlock(buffer, 0, tempBuffer, 0, options);
      out.write(tempBuffer, 0, decoded);

      position = 0;
    }

    else if (decodingTable[oneByte & 0x7f] == -5)
      return;
    else throw new IOException(messages[1]);
  }

  @Override public void write(byte[] buffer, int offset, int count) 
      throws IOException {
    if (passthrough) {
      out.write(buffer, offset, count);
      return;
    }
    // Each byte goes through the single-byte write, so block position and line length carry over
    // correctly between calls.
    for (int i = 0; i < count; ++i) write((int)buffer[offset + i]);
  }

  public void flushBuffer() throws IOException {
    // Decoding input that ends partway through a block cannot be completed and raises an error,
    // while the encoder emits the 1 or 2 bytes that remain.
    if (position > 0) {
      
      if (encode) {
        out.write(StringCodec.encodeChunk(tempBuffer, buffer, position, options));
        position = 0;
        return;
      }
        
      else throw new IOException(messages[0]);
    }
  }

  @Override public void close() throws IOException {
    try {
      // The finally block closes the wrapped stream even when flushing a leftover decode block
      // throws.
      flushBuffer();
    } finally {
      super.close();
    }
    buffer = null;
    out = null;
  }

  private static final String[] messages = {decode(""), decode("")};

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ keyAt(i));
    }
    return new String(chars).intern();
  }

  private static int keyAt(int index) {
    switch (index % 5) {
      case 0: return 74;
      case 1: return 111;
      case 2: return 52;
      case 3: return 81;
      default: return 71;
    }
  }

}
