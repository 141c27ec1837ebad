/*
 * Reads the start of a JPEG or PNG stream to learn its format and pixel size and, for JPEG, an
 * EXIF orientation code, and returns them in an Info. getInfo first checks for the two-byte JPEG
 * start marker. It then walks the marker segments, taking height and width from an SOF segment and
 * orientation from an EXIF segment. If that yields no size, it tests the eight-byte PNG signature
 * and reads width and height from the IHDR chunk. Info derives rotation, mirroring and displayed
 * size from the orientation code 1–8. The nested classes hold the constants these steps share.
 */
package com.fendevio.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Only static members; each getInfo call works on its own local buffers, so no state carries over
 * between calls.
 */
public class Bitmaps
{

///////////////////////
// Public Definitions
///////////////////////

  public static class Formats
  {

    /**
     * MIME type strings; Info.setFormat stores these exact constants, so format() returns one of
     * them or null.
     */
    public static final String JPEG = "image/jpeg";

    public static final String PNG = "image/png";

    public static final String TIFF = "image/tiff";

    public static boolean equal(String x, String y)
    {

      // Goes through StringComparer.InvariantCultureIgnoreCase and counts a compare result of 0 as
      // a match; setFormat and Lookup both rely on this rather than String.equals.
      return StringComparer.InvariantCultureIgnoreCase.compare(x, y) == 0;

    }

  }

  public static class FileExtensions
  {

    public static final String JPEG = ".jpg";

    public static final String PNG = ".png";

    /**
     * JPEG gives ".jpg" and PNG gives ".png"; any other type gives an empty string rather than
     * null.
     */
    public static String Lookup(String mimeType)
    {

      if(Formats.equal(mimeType, Formats.JPEG))
        return FileExtensions.JPEG;

      else if(Formats.equal(mimeType, Formats.PNG))
        return FileExtensions.PNG;

      else
        return "";

    }

  }

  /**
   * Inclusive range 1 to 100 with default 85; the class only defines the numbers, so callers clamp
   * on their own.
   */
  public static class Quality
  {

    public static final int MIN_VALUE = 1;

    public static final int DEFAULT = 85;

    public static final int MAX_VALUE = 100;

  }

  /**
   * Codes 1 to 8, with MIN_VALUE and MAX_VALUE as the inclusive bounds Info checks against;
   * several names share a value, e.g. UP and DEFAULT are 1 and RIGHT_TOP is 6.
   */
  public static class Orientations
  {

    public static final int TOP_LEFT = 1;

    public static final int UP = Bitmaps.Orientations.TOP_LEFT;

    public static final int TOP_RIGHT = 2;

    public static final int BOTTOM_LEFT = 4;

    public static final int DOWN = 3;

    public static final int BOTTOM_RIGHT = 3;

    public static final int LEFT_BOTTOM = 8;

    public static final int LEFT_TOP = 5;

    public static final int LEFT = 6;

    public static final int RIGHT_BOTTOM = 7;

    public static final int RIGHT_TOP = Bitmaps.Orientations.LEFT;

    public static final int RIGHT = 8;

    public static final int DEFAULT = Bitmaps.Orientations.TOP_LEFT;

    public static final int MIN_VALUE = Bitmaps.Orientations.TOP_LEFT;

    public static final int MAX_VALUE = Bitmaps.Orientations.RIGHT;

  }

  /**
   * Mutable holder filled through chained setters; a new Info has a null format, zero width and
   * height, and a stored orientation of 0, which orientation() reports as 1.
   */
  public static class Info
  {

    private String m_format;

    private int m_nativeWidth;

    private int m_nativeHeight;

    private int m_orientation;

    public String format()
    {

      // A blank stored value reads as null, so callers see either null or a Formats constant.
      if(Strings.isNullOrWhiteSpace(this.m_format))
      {
        return null;
      }
      else
      {
        return this.m_format;
      }

    }

    public Info setFormat(String value)
    {

      // Null or whitespace clears the format, and a match stores the Formats constant rather than
      // the caller's string. Any other value throws IllegalArgumentException and leaves the field
      // as it was.
      if(Strings.isNullOrWhiteSpace(value))
      {
        this.m_format = null;
      }
      else if(Formats.equal(value, Formats.JPEG))
      {
        this.m_format = Formats.JPEG;
      }
      else if(Formats.equal(value, Formats.PNG))
      {
        this.m_format = Formats.PNG;
      }
      else
      {

        throw new IllegalArgumentException(
          String.format(
            Locale.ROOT,
            "Unrecognized bitmap format: \"%s\". Supported formats are \"%s\", \"%s\", and \"%s\".",
            value,
            Formats.JPEG,
            Formats.PNG,
            Formats.TIFF
          )
        );

      }

      return this;

    }

    /**
     * Size as stored in the file before orientation is applied; renderWidth and renderHeight give
     * the displayed size.
     */
    public int nativeWidth()
    {
      return this.m_nativeWidth;
    }

    public Info setNativeWidth(int value)
    {

      this.m_nativeWidth = value;

      return this;

    }

    public int nativeHeight()
    {
      return this.m_nativeHeight;
    }

    public Info setNativeHeight(int value)
    {

      this.m_nativeHeight = value;

      return this;

    }

    public int orientation()
    {

      // Checked again here because a new Info holds 0, which setOrientation never stores; anything
      // outside 1–8 reads as 1.
      if(
        this.m_orientation < Orientations.MIN_VALUE ||
        this.m_orientation > Orientations.MAX_VALUE
      )
        return Orientations.DEFAULT;

      else
        return this.m_orientation;

    }

    public Info setOrientation(int value)
    {

      // Out-of-range input becomes 1 instead of failing; e.g. getInfo passes -1 when no EXIF
      // orientation was found.
      if(value < Orientations.MIN_VALUE || value > Orientations.MAX_VALUE)
        this.m_orientation = Orientations.DEFAULT;

      else
        this.m_orientation = value;

      return this;

    }

    /**
     * Swaps axes for quarter turns: native 4000 by 3000 with orientation 6 gives rotation 90, so
     * renderWidth is 3000 and renderHeight is 4000.
     */
    public int renderWidth()
    {

      final int rotation = this.rotation();

      if(rotation == 90 || rotation == 270)
        return this.m_nativeHeight;

      else
        return this.m_nativeWidth;

    }

    public int renderHeight()
    {

      final int rotation = this.rotation();

      if(rotation == 90 || rotation == 270)
        return this.m_nativeWidth;

      else
        return this.m_nativeHeight;

    }

    public boolean flipX()
    {

      // Mirroring is reported for codes 2, 4, 5 and 7, independently of rotation(); e.g. code 5
      // gives rotation 90 and flipX true.
      final int orientation = this.orientation();

      return (
        orientation == Orientations.TOP_RIGHT ||
        orientation == Orientations.BOTTOM_LEFT ||
        orientation == Orientations.LEFT_TOP ||
        orientation == Orientations.RIGHT_BOTTOM
      );

    }

    public int rotation()
    {

      // Built on orientation(), which stays within 1–8, so codes 1 and 2 give 0, 5 and 6 give 90,
      // 3 and 4 give 180, and 7 and 8 give 270.
      final int orientation = this.orientation();

      if(orientation <= 1 || orientation == 2)
        return 0;

      else if(orientation == 6 || orientation == 5)
        return 90;

      else if(orientation == 3 || orientation == 4)
        return 180;

      else if(orientation == 7 || orientation == 8)
        return 270;

      else
        throw new IllegalStateException("Invalid orientation.");

    }

    public Info()
    {

      return;

    }

  }

///////////////////////////
// Private Implementation
///////////////////////////

  private static void toUnsignedInts(byte[] src, int[] dst, int srcLength)
  {

    // Masks each signed byte to 0–255, e.g. byte -1 becomes 255. A srcLength of -1 from an
    // end-of-stream read runs no iterations and leaves dst as it was.
    for(int i = 0; i < srcLength; ++i)
      dst[i] = ((int)src[i] & 0xFF);

    return;

  }

  /**
   * Assembles srcLength bytes (at most 4 fit an int) starting at srcOffset; big-endian 00 00 00 08
   * and little-endian 08 00 00 00 both yield 8. Four bytes with the top bit set give a negative
   * result.
   */
  private static int readIntWithByteOrder(
    byte[] src,
    int srcOffset,
    int srcLength,
    boolean bigEndian
  )
  {

    int ret = 0;
    int shift = 0;

    if(bigEndian)
    {

      for(int i = srcLength, j = srcOffset; i > 0; --i, ++j)
      {

        // Each earlier byte moves up one byte position before the next is appended.
        ret = ret << 8;
        ret = ret | ((int)src[j] & 0xFF);

      }

    }
    else
    {

      // Byte k lands at bit 8k, so the first byte is the least significant.
      for(int i = srcLength, j = srcOffset; i > 0; --i, ++j, shift += 8)
        ret = ret | (((int)src[j] & 0xFF) << shift);

    }

    return ret;

  }

//////////////////
// Public Methods
//////////////////

  /**
   * Extracts metadata information from the header of a bitmap.
   */
  public static Info getInfo(InputStream bitmap) throws IOException
  {

    // headerConvert16 takes the raw JPEG bytes and the PNG signature, headerConvert8 takes PNG
    // chunk headers, and header holds unsigned copies. header is reused across reads, so only the
    // entries just filled are current.
    final byte[] headerConvert8 = new byte[8];

    final byte[] headerConvert16 = new byte[16];

    final int[] header = new int[headerConvert16.length];

    int read = 0;

    // -1 marks "not found"; the JPEG result is returned only when both width and height end up at
    // least 1.
    int exifWidth = -1;

    int exifHeight = -1;

    int exifOrientation = -1;

    // Holds the length of the current JPEG segment or PNG chunk; in the EXIF branch it is
    // decremented to count the segment bytes still unread.
    int secondHeaderSize = 0;

    // Attempt to get EXIF information first.
    read = bitmap.read(headerConvert16, 0, 2);

    // header[0] and header[1] are current only when read is 2, which the JPEG test below requires.
    toUnsignedInts(headerConvert16, header, read);

    // JPG / JPEG
    if(read == 2 && header[0] == 0xFF && header[1] == 0xD8)
    {

      // Walks the segments in stream order and leaves only through a break; any SOF or EXIF values
      // captured before the exit are kept.
      while(true)
      {

        // Read section header.
        read = bitmap.read(headerConvert16, 0, 4);

        toUnsignedInts(headerConvert16, header, read);

        // There are no more section headers to parse, so quit this loop. We
        // will make sure we gathered enough information after reading out.
        if(read != 4 || header[0] != 0xFF)
          break;

        // Determine the length of the current section (big endian).
        secondHeaderSize = (header[2] << 8) | header[3];

        // The segment length counts its own two bytes but not the 0xFF and marker bytes, which is
        // why later skips subtract 2 plus what was read; e.g. a length of 17 after five data bytes
        // skips 10.
        if(header[1] == 0xE0)
        {

          // JFIF section. Skip over section data.
          read = bitmap.read(headerConvert16, 0, 5);

          if(read == 5 && headerConvert16[0] == 0x4A &&
             headerConvert16[1] == 0x46 && headerConvert16[2] == 0x49 &&
             headerConvert16[3] == 0x46 && headerConvert16[4] == 0x00)
          {

            // Removing 2 + 5 for the length field and the five compared bytes leaves the stream at
            // the next marker.
            bitmap.skip(secondHeaderSize - (2 + 5));

          }
          else
          {

            // Not JFIF. This is unexpected as we already read in MAGIC.
            // It simply means we have no EXIF information.
            break;

          }

        }
        else if(header[1] == 0xC0 || header[1] == 0xC2)
        {

          // SOF Section. Extract height and width information.
          read = bitmap.read(headerConvert16, 0, 5);

          if(read == 5)
          {

            // Skip over data to the next section.
            bitmap.skip(secondHeaderSize - (2 + 5));

            // Skipping leaves headerConvert16 untouched, so converting after the skip is fine.
            // header[1..2] then give the height and header[3..4] the width, big-endian; e.g. bytes
            // 01 E0 give 480.
            toUnsignedInts(headerConvert16, header, 5);

            // Capture height and width information.
            exifHeight = (header[1] << 8) | header[2];

            exifWidth = (header[3] << 8) | header[4];

          }
          else
          {

            break;

          }

        }
        else if(header[1] == 0xE1 && secondHeaderSize > 14)
        {

          // EXIF section. Extract orientation information.
          secondHeaderSize -= 2;

          // The 14 bytes hold six bytes compared against MAGIC, two byte-order bytes, two check
          // bytes and a four-byte offset of the first IFD.
          read = bitmap.read(headerConvert16, 0, 14);

          if(read == 14)
          {

            // From here secondHeaderSize counts the segment bytes not yet consumed; e.g. a length
            // of 100 leaves 84.
            secondHeaderSize -= 14;

            final int MAGIC_LENGTH = 6;

            final byte[] MAGIC = {0x45, 0x78, 0x69, 0x66, 0x00, 0x00};

            boolean expectedHeader = true;

            // Any mismatch with MAGIC makes the code skip the rest of the segment instead of
            // parsing it.
            for(int i = 0; i < MAGIC_LENGTH; ++i)
            {

              if(headerConvert16[i] != MAGIC[i])
              {

                expectedHeader = false;

                break;

              }

            }

            // Check the expected header in the TIFF.
            if(
              expectedHeader &&
              headerConvert16[6] == headerConvert16[7] &&
              (
                headerConvert16[6] == 0x49 ||
                headerConvert16[6] == 0x4D
              )
            )
            {

              // Identical byte-order bytes of 0x4D select big-endian and 0x49 little-endian; the
              // check bytes that follow must hold 0x2A in that same order.
              final boolean BIG_ENDIAN = headerConvert16[6] == 0x4D;

              if(
                (BIG_ENDIAN && headerConvert16[8] == 0x00 && headerConvert16[9] == 0x2A) ||
                (!BIG_ENDIAN && headerConvert16[8] == 0x2A && headerConvert16[9] == 0x00)
              )
              {

                // Read the IFD offset relative to the TIFF header.
                final int IFD_OFFSET = readIntWithByteOrder(headerConvert16, 10, 4, BIG_ENDIAN);

                // Skip ahead to the first IFD.
                bitmap.skip(IFD_OFFSET - 8);

                // The offset counts from the first byte-order byte, and the eight bytes up to the
                // end of the offset field are already read. An offset of 8 therefore skips
                // nothing, and the same amount comes off the remaining count.
                secondHeaderSize -= IFD_OFFSET - 8;

                // Read the number of entries in the IFD.
                read = bitmap.read(headerConvert16, 0, 2);

                if(read == 2)
                {

                  boolean truncated = false;

                  secondHeaderSize -= 2;

                  // Each entry is 12 bytes: tag, type, count and a four-byte value field, of which
                  // only the first two bytes are read into value.
                  final int IFD_ENTRY_COUNT = readIntWithByteOrder(headerConvert16, 0, 2, BIG_ENDIAN);

                  int tag = 0;

                  int type = 0;

                  int typeCount = 0;

                  int value = 0;

                  for(int i = 0; i < IFD_ENTRY_COUNT; ++i)
                  {

                    read = bitmap.read(headerConvert16, 0, 12);

                    if(read != 12)
                    {

                      truncated = true;

                      break;

                    }

                    secondHeaderSize -= 12;

                    tag = readIntWithByteOrder(headerConvert16, 0, 2, BIG_ENDIAN);

                    type = readIntWithByteOrder(headerConvert16, 2, 2, BIG_ENDIAN);

                    typeCount = readIntWithByteOrder(headerConvert16, 4, 4, BIG_ENDIAN);

                    value = readIntWithByteOrder(headerConvert16, 8, 2, BIG_ENDIAN);

                    // Only an entry with tag 0x0112, type 3, count 1 and a value in 1–8 is taken
                    // as the orientation. The loop stops at that entry, and the final skip covers
                    // the entries left unread.
                    if(tag == 0x0112 && type == 0x0003 && typeCount == 1 && value >= 1 && value <= 8)
                    {

                      exifOrientation = value;

                      break;

                    }

                  }

                  // An incomplete IFD entry means the stream ended early.
                  if(truncated)
                    break;

                  // Lands on the segment end: with length 100, offset 8 and a match in the first
                  // entry, the count goes 84, 82, then 70 left to skip, totalling 2 + 14 + 2 + 12
                  // + 70 = 100.
                  bitmap.skip(secondHeaderSize);

                }
                else
                {

                  // A short read of the entry count ends the segment walk.
                  break;

                }

              }
              else
              {

                // TIFF header not what we expect. Try EXIF next.
                bitmap.skip(secondHeaderSize);

              }

            }
            else
            {

              // TIFF header not found. Try EXIF next.
              bitmap.skip(secondHeaderSize);

            }

          }
          else
          {

            // A short 14-byte read means the stream ended inside the segment, so the walk stops.
            break;

          }

        }
        else
        {

          // Skip this section.
          bitmap.skip(secondHeaderSize - 2);

        }

      } // END while(true)

      // Orientation stays -1 when no EXIF entry matched, and setOrientation turns that into 1;
      // without a size the code goes on to the PNG test.
      if(exifWidth >= 1 && exifHeight >= 1)
      {

        return new Info()
          .setFormat(Formats.JPEG)
          .setNativeWidth(exifWidth)
          .setNativeHeight(exifHeight)
          .setOrientation(exifOrientation)
        ;

      }

    } // END if(read == 2 && header[0] == 0xFF && header[1] == 0xD8)

    // PNG
    read = bitmap.read(headerConvert16, 2, 6) + 2;

    // For non-JPEG input the first two bytes are still in headerConvert16, so only six more are
    // read into positions 2–7, and the +2 counts the two already held.
    toUnsignedInts(headerConvert16, header, read);

    if(
      read == 8 &&
      header[0] == 0x89 &&
      header[1] == 0x50 &&
      header[2] == 0x4E &&
      header[3] == 0x47 &&
      header[4] == 0x0D &&
      header[5] == 0x0A &&
      header[6] == 0x1A &&
      header[7] == 0x0A
    )
    {

      // A PNG chunk starts with a four-byte big-endian data length and a four-byte type;
      // IHDR_CHUNK packs four type bytes the same way, so one int comparison identifies the chunk.
      final int CHUNK_SIZE = 8;

      final int IHDR_CHUNK = 0x49 << 24 | 0x48 << 16 | 0x44 << 8 | 0x52;

      while((read = bitmap.read(headerConvert8, 0, CHUNK_SIZE)) == CHUNK_SIZE)
      {

        toUnsignedInts(headerConvert8, header, read);

        secondHeaderSize = (header[0] << 24) | (header[1] << 16) | (header[2] << 8) | header[3];

        if(((header[4] << 24) | (header[5] << 16) | (header[6] << 8) | header[7]) == IHDR_CHUNK)
        {

          read = bitmap.read(headerConvert8, 0, 8);

          if(read == CHUNK_SIZE)
          {

            toUnsignedInts(headerConvert8, header, read);

            // The first eight data bytes hold width and then height, four bytes each, big-endian.
            // No orientation is set, so orientation() reports 1.
            return new Info()
              .setFormat(Formats.PNG)
              .setNativeWidth((header[0] << 24) | (header[1] << 16) | (header[2] << 8) | header[3])
              .setNativeHeight((header[4] << 24) | (header[5] << 16) | (header[6] << 8) | header[7])
            ;

          }
          else
          {

            break;

          }

        }

        // Skips the data plus the four-byte CRC that ends every PNG chunk, landing on the next
        // chunk header.
        bitmap.skip(secondHeaderSize + 4);

      }

    }

    // Reached when there is neither a JPEG with a size nor a PNG IHDR chunk; the stream is left
    // wherever reading stopped and is not closed here.
    throw new IllegalArgumentException("Unrecognized bitmap format.");

  }

}
