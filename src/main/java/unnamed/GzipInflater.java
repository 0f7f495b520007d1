/*
 * Decompresses a complete gzip byte array into a new byte array in one call. inflate checks and
 * skips the gzip header, then sizes the output from the uncompressed length stored in the last
 * four bytes. It then decodes DEFLATE blocks until the final one, dispatching each to the stored,
 * fixed or dynamic Huffman handler. All decoder state lives in static fields shared by every
 * method: the input cursor, bit buffer, output cursor and code tables. The helpers therefore work
 * only while inflate runs, and inflate clears that state in its finally block.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {

  private static byte[] input;
  private static int inputPos;
  /**
   * bitBuffer holds the current input byte and bitCount is the offset of the next unread bit in
   * it; 0 means the next read must fetch a fresh byte.
   */
  private static int bitBuffer, bitCount;
  private static byte output[];
  private static int outputPos;

  private static byte[] lengthExtraBits;
  private static short[] lengthBase;
  private static byte[] distExtraBits;
  private static short[] distBase;
  private static byte[] codeLengthOrder;

  public static byte[] inflate(final byte[] data) throws IOException {

    try {
      input = data;
      int flags;
      // Both ID bytes are read least significant first into one 16-bit value; l is the compression
      // method byte, where 8 means DEFLATE.
      int read = readBits(16); //gzip magic
      int l = readBits(8);
      if (read != 35615 || l != 8) {
        throw new IOException("Invalid GZIP format");
      }
      flags = readBits(8);
      
      // After three whole bytes bitCount is 0 again, so the header can be skipped by moving
      // inputPos directly; these 6 bytes are the modification time, extra flags and OS fields.
      inputPos += 6;
      // Flag 4 marks a length-prefixed extra field, 8 and 16 a zero-terminated name and comment,
      // and 2 a two-byte header CRC.
      if ((flags & 4) != 0) {
        inputPos += readBits(16);
      }
      if ((flags & 8) != 0) {
        do {
        } while (input[inputPos++] != 0);
      }
      if ((flags & 16) != 0) {
        do {
        } while (input[inputPos++] != 0);
      }
      if ((flags & 2) != 0) {
        inputPos += 2;
      }

      int savePos = inputPos;

      // The gzip trailer ends with the uncompressed size as four little-endian bytes; trailing
      // bytes 0x10 0x27 0x00 0x00 give 10000.
      inputPos = input.length - 4;

      int size = readBits(16) | readBits(16) << 16;
      // A size with the top bit set reads as negative and is rejected; the output array is never
      // grown, so data longer than this size ends in an out-of-bounds write that becomes an
      // IOException.
      if (size < 0) {
        throw new IOException("Invalid GZIP size");
      }
      output = new byte[size];

      inputPos = savePos;

      // Length symbols index these two tables by symbol minus 257: symbol 265 gives base 11 plus 1
      // extra bit, so length 11 or 12.
      lengthExtraBits = new byte[]{
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3,
        3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
      lengthBase = new short[]{
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43,
        51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
      // Distance symbol 4 gives base 5 plus 1 extra bit, so distance 5 or 6.
      distExtraBits = new byte[]{
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
      distBase = new short[]{
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
        8193, 12289, 16385, 24577};
      // Order in which a dynamic block sends the 3-bit lengths of the code-length alphabet.
      codeLengthOrder = new byte[]{
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

      boolean isFinal = false;
      do {
        // Each block header is a final-block bit followed by a 2-bit block type.
        isFinal = readBits(1) != 0;
        int type = readBits(2);
        if (type == 0) {
          storedBlock();
        } else if (type == 1) {
          fixedHuffmanBlock();
        } else if (type == 2) {
          dynamicHuffmanBlock();
        } else {
          throw new IOException("Invalid GZIP block");
        }
      } while (!isFinal);
      return output;
    } catch (IndexOutOfBoundsException e) {
      throw new IOException("Invalid GZIP data");
    } finally {
      // Shared state is reset even on failure, so the next call starts at input offset 0 with an
      // empty bit buffer.
      outputPos = 0;
      bitCount = 0;
      bitBuffer = 0;
      inputPos = 0;
      codeLengthOrder = null;
      distExtraBits = null;
      lengthExtraBits = null;
      output = null;
      input = null;
      distBase = null;
      lengthBase = null;
    }
  }

  private static void storedBlock() {
    // Dropping the remaining bits aligns reading to the next byte; the stored length and its
    // complement follow, and the complement is read only to skip it.
    bitCount = 0;
    int len = readBits(16);
    readBits(16);
    System.arraycopy(input, inputPos, output, outputPos, len);
    inputPos += len;
    outputPos += len;
  }

  private static void fixedHuffmanBlock() {
    // Fixed code lengths from DEFLATE: 8 bits for 0-143, 9 for 144-255, 7 for 256-279, 8 for
    // 280-287.
    byte[] litLengths = new byte[288];
    for (int i = 0; i < 144; i++) {
      litLengths[i] = 8;
    }
    for (int i = 144; i < 256; i++) {
      litLengths[i] = 9;
    }
    for (int i = 256; i < 280; i++) {
      litLengths[i] = 7;
    }
    for (int i = 280; i < 288; i++) {
      litLengths[i] = 8;
    }
    int[] literalTable = buildHuffmanTable(litLengths, 287);
    byte[] distLengths = new byte[32];
    for (int i = 0; i < distLengths.length; i++) {
      distLengths[i] = 5;
    }
    decodeBlock(literalTable, buildHuffmanTable(distLengths, 31));
  }

  private static void dynamicHuffmanBlock() {
    // Header counts: literal/length codes, distance codes and code-length codes, each sent minus
    // its minimum.
    int numLit = readBits(5) + 257;
    int numDist = readBits(5) + 1;
    int numCodeLen = readBits(4) + 4;
    byte[] codeLengths = new byte[19];
    for (int i = 0; i < numCodeLen; i++) {
      // Lengths that are not sent stay 0, so those symbols get no code.
      codeLengths[codeLengthOrder[i]] = (byte) readBits(3);
    }
    int[] codeLenTable = buildHuffmanTable(codeLengths, 18);
    // The literal and distance code lengths are one sequence, so a repeat run may cross from one
    // to the other.
    byte[] lengths = readCodeLengths(codeLenTable, numLit + numDist);
    byte[] litLengths = new byte[numLit];
    byte[] distLengths = new byte[numDist];
    System.arraycopy(lengths, 0, litLengths, 0, numLit);
    System.arraycopy(lengths, numLit, distLengths, 0, numDist);
    // maxCode is count minus one because buildHuffmanTable's loop includes maxCode.
    decodeBlock(buildHuffmanTable(litLengths, numLit - 1), buildHuffmanTable(distLengths, numDist - 1));
  }

  private static void decodeBlock(final int[] table, final int[] distTable) {
    int symbol, i, k, len, distSym, dist, start;
    // Symbol 256 ends the block, lower symbols are literal bytes and higher ones start a
    // length/distance pair.
    while ((symbol = decodeSymbol(table)) != 256) {
      if (symbol > 256) {
        symbol -= 257;
        len = lengthBase[symbol];
        if ((i = lengthExtraBits[symbol]) > 0) {
          len += readBits(i);
        }
        distSym = decodeSymbol(distTable);
        dist = distBase[distSym];
        if ((i = distExtraBits[distSym]) > 0) {
          dist += readBits(i);
        }
        start = outputPos - dist;
        // Copying one byte at a time lets the source overlap the bytes being written: distance 1
        // with length 4 repeats the last byte four times.
        for (k = 0; k < len; k++) // copy 'len' bytes from 'dist'
        {
          output[outputPos++] = output[start + k];
        }
      } else {
        output[outputPos++] = (byte) symbol;
      }
    }
  }

  private static int readBits(final int len) {
    // Bits are taken least significant first across bytes: with bitCount 3 and len 7, five bits
    // come from the current byte and two from the next, leaving bitCount 2.
    int value = (bitCount == 0) ? (bitBuffer = input[inputPos++] & 255) : (bitBuffer >> bitCount);
    for (int i = 8 - bitCount; i < len; i += 8) {
      value |= ((bitBuffer = input[inputPos++] & 255) << i);
    }
    // Precedence makes this (bitCount + len) & 7.
    bitCount = bitCount + len & 7;
    return value & ((1 << len) - 1);
  }

  /**
   * Walks the flat tree from the root at index 0, consuming one input bit per step until it
   * reaches a leaf, and returns that leaf's symbol.
   */
  private static int decodeSymbol(final int[] table) {
    int code = table[0];
    while (code >= 0) {
      if (bitCount == 0) {
        bitBuffer = input[inputPos++] & 255;
      }
      // A 0 bit follows the child index in the high 16 bits and a 1 bit the index in the low 16
      // bits; leaves are negative, which ends the loop.
      code = (bitBuffer & 1 << bitCount) == 0 ? table[code >> 16] : table[code & 65535];
      bitCount = bitCount + 1 & 7;
    }
    return code & 65535;
  }

  private static int[] buildHuffmanTable(final byte codes[], final int maxCode) {
    int code = 0, bits, n, len;
    int bitlengthCounts[] = new int[17];
    for (n = 0; n < codes.length; n++) {
      bitlengthCounts[codes[n]]++;
    }
    // Unused symbols (length 0) must not shift the first codes of real lengths.
    bitlengthCounts[0] = 0;
    int nextCode[] = new int[17];
    for (bits = 1; bits <= 16; bits++) {
      // Precedence makes this ((code + count of previous length) << 1); lengths {2,1,3,3} give
      // first codes 0 for length 1, 2 for length 2 and 6 for length 3.
      nextCode[bits] = code = code + bitlengthCounts[bits - 1] << 1;
    }
    // Index 0 is the root node; nextFreePosition hands out later slots for the internal and leaf
    // nodes as codes are inserted.
    int codesTable[] = new int[16 + (maxCode << 1)];
    int nextFreePosition = 1;
    int tempPosition;
    for (int codeIndex = 0; codeIndex <= maxCode; codeIndex++) {
      tempPosition = 0;
      if ((len = codes[codeIndex]) != 0) {
        code = nextCode[len]++;
        // Code bits are inserted most significant first, the order in which decodeSymbol meets
        // Huffman code bits in the stream.
        for (bits = len - 1; bits >= 0; bits--) {
          if ((code & (1 << bits)) == 0) {
            if ((n = (codesTable[tempPosition] >> 16)) == 0) {
              codesTable[tempPosition] |= (nextFreePosition << 16);
              tempPosition = nextFreePosition++;
            } else {
              tempPosition = n;
            }
          } else {
            if ((n = (codesTable[tempPosition] & 65535)) == 0) {
              codesTable[tempPosition] |= nextFreePosition;
              tempPosition = nextFreePosition++;
            } else {
              tempPosition = n;
            }
          }
        }
        // A leaf stores its symbol with bit 31 set, making the entry negative.
        codesTable[tempPosition] = codeIndex | (1 << 31);
      }
    }
    return codesTable;
  }

  private static byte[] readCodeLengths(final int[] table, final int count) {
    byte[] lengths = new byte[count];
    int idx = 0, i = 0, symbol;
    int repeatSymbol = 0, repeatCount, value, j;
    do {
      // Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes
      // 11 to 138 zeros; length 8 followed by 16 with extra bits 2 yields five more 8s.
      if ((symbol = decodeSymbol(table)) >= 16) {
        if (symbol == 16) {
          repeatCount = (3 + readBits(2));
          value = repeatSymbol;
        } else {
          if (symbol == 17) {
            repeatCount = (3 + readBits(3));
          } else {
            repeatCount = (11 + readBits(7));
          }
          value = 0;
        }
        // the repeated value becomes the previous length
        i = value;
        for (j = repeatCount; j > 0; j--) {
          lengths[idx++] = (byte) value;
        }
      } else {
        if ((i = symbol) != 0) {
          lengths[idx++] = (byte) i;
        } else {
          // The array already holds 0, so a zero length only advances the index.
          idx++;
        }
      }
      repeatSymbol = i;
    } while (idx < count);
    return lengths;
  }
}
