/*
 * Loads a bitmap font of square glyphs from a stream and draws single characters with it. load
 * buffers the whole stream and hands the bytes to parse. parse reads a big-endian header, a table
 * of character codes (which the binary search needs in ascending order) and one bit row per glyph
 * line, and sets loaded only after every read succeeds. drawChar finds the character's slot
 * through a one-entry cache and a binary search. drawGlyph then expands that glyph's rows into
 * ARGB pixels in a reused buffer, can pass them through ColorDither and OutlineBuffer, and draws
 * them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class BitmapFont2 {
   byte version;
   char lastChar;
   int fontSize;
   boolean isPacked;
   byte[] rawData;
   char[] charCodes;
   int[] pixelRows;
   short[] shortPixelRows;
   byte reserved;
   int lastIndex;
   boolean useShortPixels;
   int[] drawBuffer;
   boolean loaded = false;

   /**
    * Returns the slot of target, or -(insertion point + 1) when it is absent, so every miss is
    * negative; "low + high >> 1" parses as (low + high) >> 1.
    */
   static int binarySearch(char[] array, char target) {
      int low = 0;
      int high = array.length - 1;

      while (low <= high) {
         int mid = low + high >> 1;
         char midVal = array[mid];
         if (midVal < target) {
            low = mid + 1;
         } else {
            if (midVal <= target) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return -(low + 1);
   }

   // Expands the glyph's bit rows into ARGB pixels and draws them.
   private void drawGlyph(Graphics g, int firstRow, int x, int y, int dither, int outline) {
      // Alpha is forced to 0xFF so set bits draw opaque; unset bits stay 0, which drawRGB with
      // processAlpha true treats as transparent.
      int color = g.getColor() | 0xFF000000;
      int offset = 0;

      for (int row = firstRow; row < firstRow + this.fontSize; row++) {
         int bits = this.useShortPixels ? this.shortPixelRows[row] : this.pixelRows[row];

         for (int col = 0; col < this.fontSize; col++) {
            // Bit col of a row is column col, so bit 0 is the leftmost pixel. Sign extension of a
            // short row never matters, because only bits below fontSize (at most 16 there) are
            // tested.
            this.drawBuffer[offset + col] = (bits & 1 << col) != 0 ? color : 0;
         }

         offset += this.fontSize;
      }

      int[] pixels = this.drawBuffer;
      int size = this.fontSize;

      if (dither > 0) {
         ColorDither.applyDither(this.drawBuffer, this.fontSize, this.fontSize, color, dither);
      }

      if (outline > -1) {
         OutlineBuffer.drawOutline(this.drawBuffer, this.fontSize, outline);
         // drawOutline leaves its result in OutlineBuffer's static fields, so size and pixels are
         // read only after that call.
         size = OutlineBuffer.size;
         pixels = OutlineBuffer.buffer;
      }

      g.drawRGB(pixels, 0, size, x, y, size, size, true);
   }

   public int getFontSize() {
      return this.fontSize;
   }

   public void drawChar(Graphics g, char ch, int x, int y, int dither, int outline) {
      if (this.loaded) {
         int index = this.getCharIndex(ch);
         if (index >= 0) {
            int firstRow = index * this.fontSize;

            try {
               this.drawGlyph(g, firstRow, x, y, dither, outline);
            } catch (Exception e) {
            }
         }
      }
   }

   public void load(InputStream stream) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b = stream.read(); b != -1; b = stream.read()) {
         bytes.write(b);
      }
      this.parse(bytes.toByteArray());
   }

   int getCharIndex(char ch) {
      int index = ch == this.lastChar ? this.lastIndex : binarySearch(this.charCodes, ch);
      this.lastChar = ch;
      this.lastIndex = index;
      return index;
   }

   public void parse(byte[] data) {
      BitReader reader = null;

      try {
         reader = new BitReader(data);
         this.version = (byte)reader.readUnsignedByte();
         this.isPacked = (reader.readUnsignedByte() & 1) != 0;
         this.fontSize = reader.readInt();
         // Rows fit in 16 bits up to fontSize 16, so each is stored as two bytes; larger fonts use
         // four-byte ints.
         this.useShortPixels = this.fontSize <= 16;
         this.reserved = (byte)reader.readUnsignedByte();
         int charCount = reader.readInt();
         if (!this.isPacked) {
            this.rawData = new byte[charCount];

            for (int i = 0; i < charCount; i++) {
               this.rawData[i] = (byte)reader.readUnsignedByte();
            }
         }

         System.out.println("version=0x" + Integer.toHexString(this.version) + ",fontSize=" + this.fontSize + ",charCount=" + charCount);
         this.charCodes = new char[charCount];

         for (int i = 0; i < charCount; i++) {
            this.charCodes[i] = (char)reader.readShort();
         }

         // For example, 100 characters at fontSize 12 give 1200 rows, read as 2400 bytes.
         int rowCount = charCount * this.fontSize;
         if (this.useShortPixels) {
            this.shortPixelRows = new short[rowCount];
         } else {
            this.pixelRows = new int[rowCount];
         }

         for (int i = 0; i < rowCount; i++) {
            if (this.useShortPixels) {
               this.shortPixelRows[i] = reader.readShort();
            } else {
               this.pixelRows[i] = reader.readInt();
            }
         }

         this.drawBuffer = new int[this.fontSize * this.fontSize];
         this.loaded = true;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         reader.release();
      }
   }
}
