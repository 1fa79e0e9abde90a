/*
 * Runs a MIDP game canvas. A loop thread, or serial display callbacks, requests repaints at a
 * fixed frame interval, and paint latches key input, measures frame time and calls the subclass's
 * renderFrame, drawing into an off-screen buffer when double buffering is on and layers are dirty.
 * Alongside that it reads resource packs that are split into parts, each with its own offset
 * table. Pack entries may be LZMA-compressed and hold serialized arrays or string tables. It also
 * saves and loads byte data through record stores, optionally split into chunks. Nearly all state
 * is static and shared, so openPack must run before seekEntry, loadObject, readEntry or loadBytes,
 * and the constructor must run before startThread or any display call.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

public abstract class EngineCanvas extends Canvas implements Runnable {

	/**
	 * Length of rangeInput, which includes one spare byte past the compressed data.
	 */
	private static int rangeInputLength;

	/**
	 * Next byte of rangeInput to shift into code; decoding starts it at 13, just past the header.
	 */
	private static int rangeInputPos;

	/**
	 * Number of strings in the unbanked table; stringOffsets holds one more value than this.
	 */
	private static int stringCount;

	/**
	 * Last color given to setFillColor; repeating it skips the rebuild unless the tile or pixel
	 * array it needs is still missing.
	 */
	private static int fillColor;

	/**
	 * dirtyX, dirtyY, dirtyWidth and dirtyHeight are set to the whole screen by initBuffers.
	 */
	private static int dirtyX;

	private static int dirtyY;

	private static int dirtyWidth;

	private static int dirtyHeight;

	/**
	 * Sum of all addTicks calls since initBuffers last reset it.
	 */
	private static int tickCount;

	/**
	 * Milliseconds between the starts of the last two painted frames, clamped to 0..1000, updated
	 * only when trackFrameTime is on.
	 */
	static int frameDelta;

	private static long frameStartTime;

	/**
	 * Stream of the pack part being read; streamPos counts the bytes consumed from it.
	 */
	private static InputStream packStream;

	/**
	 * Name of the open pack; part k above 0 is read from packName + "." + k, and openPack skips
	 * reopening when given the same name.
	 */
	private static String packName;

	/**
	 * Maps number, star, pound and soft key codes to action numbers; mapKey checks it before
	 * specialKeyMap.
	 */
	private static Hashtable keyMap;

	private static Random rng;

	private static Display display;

	static MIDlet midlet;

	private static RecordStore store;

	static EngineCanvas self;

	/**
	 * Number of entries across all parts of the open pack, from its header.
	 */
	private static short totalEntries;

	static boolean hidden;

	/**
	 * Per-action snapshot of keyCounters that paint takes at the start of each frame in counter
	 * mode.
	 */
	static byte[] keyStates;

	/**
	 * Byte positions of the current part's entries within that part's stream, one more than the
	 * entry count so each length is the difference of neighbours.
	 */
	private static int[] entryOffsets;

	private static String[] cachedStrings;

	/**
	 * Global index of the first entry in each part; seekEntry scans it backwards and relies on it
	 * ascending.
	 */
	private static short[] partFirstEntries;

	private static byte[][] rawStrings;

	/**
	 * Per bank, string start offsets into bankData; slot 0 stays 0 and slot k holds the end of
	 * string k-1.
	 */
	private static int[][] bankOffsets;

	static int frameCount;

	private static Hashtable specialKeyMap;

	private static Image fillTile;

	private static short partCount;

	/**
	 * Per-action counters in counter mode: a positive value counts frames held up to 126, and a
	 * negative value marks a release that paint reports for one frame.
	 */
	private static byte[] keyCounters;

	private static int[] stringOffsets;

	/**
	 * Adaptive bit probabilities on an 11-bit scale, all starting at 1024, i.e. even odds.
	 */
	private static short[] probs;

	private static byte[][] bankData;

	/**
	 * Header byte of the entry last sought, with 127 removed when it marked compression.
	 */
	static int entryHeader;

	private static long lastFrameTime;

	static boolean rgbAlpha;

	/**
	 * Pack bytes read when sourceType is 3; closePack drops the reference.
	 */
	private static byte[] memoryPack;

	/**
	 * For each string group, the bank index its strings went into, or -1 while the group is not
	 * loaded.
	 */
	private static int[] groupBanks;

	static int rgbWidth;

	/**
	 * Range coder width; held in a long so its unsigned 32-bit values fit.
	 */
	private static long range;

	/**
	 * Blocks paint while true; it is true from construction until run starts, and true during each
	 * paint so a nested call does nothing.
	 */
	private static boolean painting;

	private static byte[] skipBuffer;

	private static int[] bankSizes;

	static int rgbHeight;

	/**
	 * Range coder value, held in a long for the same reason as range.
	 */
	private static long code;

	private static byte[] rangeInput;

	private static int[] fillPixels;

	/**
	 * Loop state: -1 before startThread or after a failure, 0 while running; run stops once it is
	 * negative.
	 */
	private static int state;

	private static boolean compressed;

	private static byte[] unpacked;

	private static byte[] stringData;

	/**
	 * Running total of frameDelta, so it only grows while trackFrameTime is on.
	 */
	private static int totalTime;

	/**
	 * Bitmask of actions pressed since the previous paint, latched at the start of each paint in
	 * bit mode.
	 */
	static int framePressed;

	/**
	 * Bitmask of actions held at the start of the current paint.
	 */
	static int frameHeld;

	private static int keysHeld;

	private static int pendingPressed;

	private static int pendingReleased;

	/**
	 * While positive, every paint clears input; it counts down by frameDelta unless it equals
	 * Integer.MAX_VALUE.
	 */
	static int inputBlockTime;

	/**
	 * 1 makes openStream open named resources, 3 makes it wrap memoryPack; other values give no
	 * stream.
	 */
	private static int sourceType;

	private static int memoryOffset;

	/**
	 * Bytes consumed from packStream since it was opened; seekEntry compares it with entry offsets
	 * to skip forward or reopen.
	 */
	private static int streamPos;

	private static int currentPart;

	public static Graphics currentGraphics = null;

	static Graphics screenGraphics = null;

	private static Graphics paintGraphics = null;

	private static int screenWidth = GameSpace.width;

	private static int screenHeight = GameSpace.height;

	/**
	 * Minimum milliseconds between loop repaints; e.g. fps 20 gives 50.
	 */
	private static int frameInterval = 1000 / GameSpace.fps;

	private static int lastIndex = -1;

	private static Image backImage = null;

	private static Graphics backGraphics = null;

	private static boolean firstFrame = true;

	private static int lastValue = -9999;

	/**
	 * Size of the key counter arrays; the action numbers from both key tables run up to 19 and
	 * fit.
	 */
	private static int keyCount = 24;

	/**
	 * E.g. tileShiftX 4 gives tiles 16 pixels wide.
	 */
	private static int tileWidth = 1 << GameSpace.tileShiftX;

	private static int tileHeight = 1 << GameSpace.tileShiftY;

	/**
	 * Subtraction binds tighter than the shift, so the shift count is 29 - tileShiftX.
	 */
	private static int scaledConstant = 1686629713 >> 29 - GameSpace.tileShiftX;

	/**
	 * Bytes counted by readByte and readStream; loadObject resets it and adds it to streamPos
	 * after an uncompressed read.
	 */
	private static int bytesRead = 0;

	private static String encoding = "UTF-8";

	/**
	 * When true, paint draws into bufferImage while anything is dirty and then copies it to the
	 * screen.
	 */
	private static boolean doubleBuffered = false;

	static final boolean debug = false;

	/**
	 * Set by initBuffers; paint copies the buffer to the screen only after that.
	 */
	private static boolean bufferReady = false;

	/**
	 * One bit per layer, set by markDirty and cleared by clearDirty or clearDirtyLayers.
	 */
	private static int dirtyFlags = 0;

	private static int[][] dirtyRects = null;

	private static Image bufferImage = null;

	private static Graphics bufferGraphics = null;

	/**
	 * Dirty bits of layers 0 to 4 only; hasDirty reads it to decide on buffered drawing.
	 */
	private static int dirtyLayers = 0;

	/**
	 * Nonzero means the buffer still has to be copied; paint sets it to 0 after the copy.
	 */
	private static int pendingFlush = 0;

	private long nextRepaintTime;

	/**
	 * Registers this canvas as self, shows it full screen and builds both key tables. state -1 and
	 * painting true keep run's loop and paint idle until startThread and run change them.
	 */
	public EngineCanvas(Object midletObject, Object displayObject) {
		self = this;
		state = -1;
		painting = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		showCanvas();
		specialKeyMap = new Hashtable();
		keyMap = new Hashtable();
		// Keys 2, 4, 6, 8 and 5 share actions 1, 3, 4, 2 and 5 with up, left, right, down and fire.
		keyMap.put(Integer.valueOf(KEY_NUM0), Integer.valueOf(6));
		keyMap.put(Integer.valueOf(KEY_NUM1), Integer.valueOf(7));
		keyMap.put(Integer.valueOf(KEY_NUM2), Integer.valueOf(1));
		keyMap.put(Integer.valueOf(KEY_NUM3), Integer.valueOf(9));
		keyMap.put(Integer.valueOf(KEY_NUM4), Integer.valueOf(3));
		keyMap.put(Integer.valueOf(KEY_NUM5), Integer.valueOf(5));
		keyMap.put(Integer.valueOf(KEY_NUM6), Integer.valueOf(4));
		keyMap.put(Integer.valueOf(KEY_NUM7), Integer.valueOf(13));
		keyMap.put(Integer.valueOf(KEY_NUM8), Integer.valueOf(2));
		keyMap.put(Integer.valueOf(KEY_NUM9), Integer.valueOf(15));
		keyMap.put(Integer.valueOf(KEY_POUND), Integer.valueOf(17));
		keyMap.put(Integer.valueOf(KEY_STAR), Integer.valueOf(16));
		// When standardSoftKeys is off, the two soft keys swap actions 18 and 19.
		if (GameSpace.standardSoftKeys) {
			keyMap.put(Integer.valueOf(GameSpace.leftSoftKey), Integer.valueOf(18));
			keyMap.put(Integer.valueOf(GameSpace.rightSoftKey), Integer.valueOf(19));
		} else {
			keyMap.put(Integer.valueOf(GameSpace.leftSoftKey), Integer.valueOf(19));
			keyMap.put(Integer.valueOf(GameSpace.rightSoftKey), Integer.valueOf(18));
		}

		// Game-action keys go into a separate table that mapKey consults only when keyMap has no
		// entry, so a code present in both keeps its keyMap action.
		specialKeyMap.put(Integer.valueOf(GameSpace.keyFire), Integer.valueOf(5));
		specialKeyMap.put(Integer.valueOf(GameSpace.keyUp), Integer.valueOf(1));
		specialKeyMap.put(Integer.valueOf(GameSpace.keyDown), Integer.valueOf(2));
		specialKeyMap.put(Integer.valueOf(GameSpace.keyLeft), Integer.valueOf(3));
		specialKeyMap.put(Integer.valueOf(GameSpace.keyRight), Integer.valueOf(4));
		lastFrameTime = System.currentTimeMillis();
		this.nextRepaintTime = lastFrameTime;
	}

	/**
	 * Unmapped codes, and any call before the tables exist, give action 0, so such keys still set
	 * bit 0 or counter 0.
	 */
	private static byte mapKey(int keyCode) {
		Integer key = Integer.valueOf(keyCode);
		byte action;
		if (keyMap == null) {
			action = 0;
		} else {
			Integer mapped = (Integer) keyMap.get(key);
			if (mapped != null) {
				action = mapped.byteValue();
			} else {
				mapped = (Integer) specialKeyMap.get(key);
				action = mapped != null ? mapped.byteValue() : (byte) 0;
			}
		}

		return action;
	}

	static byte byteAt(byte[] data, int index) {
		return data[index];
	}

	static final int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Floor of the base-2 logarithm, found by counting shifts until the value is at most 1; e.g.
	 * 40 gives 5, since 40 >> 5 is 1. Values below 2 give 0.
	 */
	static final int log2(int value) {
		int bits;
		for (bits = 0; value >> bits > 1; bits++) {
		}

		return bits;
	}

	/**
	 * Returns a value from min up to max - 1, using the absolute value of nextInt modulo the span;
	 * e.g. min 3 and max 7 give 3 to 6. Equal bounds return min without touching rng, which
	 * startThread creates.
	 */
	static int random(int min, int max) {
		if (max != min) {
			int value = rng.nextInt();
			max = min + (value < 0 ? -value : value) % (max - min);
		}

		return max;
	}

	/**
	 * Only bytes actually read are counted, so end of stream (-1) leaves bytesRead unchanged.
	 */
	private static int readByte(InputStream stream) throws IOException {
		int value = stream.read();
		if (value >= 0) {
			bytesRead++;
		}

		return value;
	}

	/**
	 * Loops because read may deliver fewer bytes than asked; an exception ends the loop. The
	 * requested length is added to bytesRead and returned.
	 */
	private static int readStream(InputStream stream, byte[] buffer, int offset, int length) {
		int pos = 0;
		int remaining = length;
		while (remaining > 0) {
			try {
				int read = stream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
				continue;
			} catch (Exception e) {
			}
			break;
		}

		bytesRead += length;
		return length;
	}

	static final int getClipX(Graphics graphics) {
		return graphics.getClipX();
	}

	/**
	 * Same loop as readStream but on packStream, adding the requested length to streamPos instead
	 * of bytesRead.
	 */
	private static int readPack(byte[] buffer, int offset, int length) {
		int pos = 0;
		int remaining = length;
		while (remaining > 0) {
			try {
				int read = packStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
				continue;
			} catch (Exception e) {
			}
			break;
		}

		streamPos += length;
		return length;
	}

	public static InputStream openResource(String name) {
		return ContextHolder.getResourceAsStream(String.class, name);
	}

	/**
	 * Seeks to the entry and decodes one serialized array from it. Compressed entries are first
	 * unpacked whole by readEntry, which advances streamPos itself; uncompressed ones are parsed
	 * straight off packStream, and bytesRead, reset just before, brings streamPos up to date so
	 * later seeks start from the right position.
	 */
	static final Object loadObject(int index) {
		seekEntry(index);
		bytesRead = 0;
		Object result;
		if (GameSpace.packCompression && compressed) {
			byte[] data = readEntry(index);
			result = readObject(new ByteArrayInputStream(data));
		} else {
			result = readObject(packStream);
			streamPos += bytesRead;
		}

		return result;
	}

	// Header byte: low 3 bits element type, bit 3 wide count, high nibble element width or nesting.
	private static Object readObject(InputStream stream) {
		Object result = null;

		try {
			int header = readByte(stream);
			int width = header >> 4;
			int type = header & 7;
			int count;
			// Bit 3 selects a 16-bit little-endian count instead of a single byte, allowing counts
			// up to 65535.
			if ((header & 8) != 0) {
				count = readShort(stream);
			} else {
				count = readByte(stream);
			}

			switch (type) {
				case 0: {
					byte[] bytes = new byte[count];
					for (int k = 0; k < count; k++) {
						bytes[k] = (byte) readByte(stream);
					}

					result = bytes;
					break;
				}
				case 1: {
					short[] shorts = new short[count];
					// Width 0 stores each element as one signed byte widened with its sign, so
					// 0xFF reads as -1.
					if (width == 0) {
						for (int k = 0; k < count; k++) {
							shorts[k] = (byte) readByte(stream);
						}
					} else {
						for (int k = 0; k < count; k++) {
							shorts[k] = (short) readShort(stream);
						}
					}

					result = shorts;
					break;
				}
				case 2: {
					int[] ints = new int[count];
					// Int arrays store elements as signed bytes (width 0), signed shorts (width 1)
					// or 4-byte little-endian ints (other widths).
					if (width == 0) {
						for (int k = 0; k < count; k++) {
							ints[k] = (byte) readByte(stream);
						}
					} else if (width == 1) {
						for (int k = 0; k < count; k++) {
							ints[k] = (short) readShort(stream);
						}
					} else {
						for (int k = 0; k < count; k++) {
							ints[k] = readInt(stream);
						}
					}

					result = ints;
					break;
				}
				// Types 3 to 7 are arrays of arrays: the low two bits choose byte, short or int
				// elements, with 2 and 3 both meaning int; width 2 gives one nesting level and
				// other widths two. Each element is read recursively with its own header.
				default: {
					Object[] items;
					switch (type & 3) {
						case 0:
							if (width == 2) {
								items = new byte[count][];
								break;
							}
							items = new byte[count][][];
							break;
						case 1:
							if (width == 2) {
								items = new short[count][];
								break;
							}
							items = new short[count][][];
							break;
						default:
							if (width == 2) {
								items = new int[count][];
								break;
							}
							items = new int[count][][];
							break;
					}

					for (int k = 0; k < count; k++) {
						items[k] = readObject(stream);
					}

					result = items;
					break;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Indexes past the table, or a failed decode, give an empty string; rawStrings must already
	 * have been filled by loadRawStrings.
	 */
	static String getRawString(int index) {
		String result;
		if (index >= rawStrings.length) {
			result = "";
		} else {
			result = "";
			try {
				result = new String(rawStrings[index], "UTF-8");
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Groups digits in threes with a separator chosen by locale code; some codes group only from
	 * five digits up, and unknown codes return the plain number. E.g. 1234567 with locale 0 gives
	 * "1,234,567", while 5000 with locale 2 gives "5000" because the separator stays empty below
	 * 10000.
	 */
	static String formatNumber(int value, int locale) {
		String result;
		if (value >= 1000) {
			String separator = "";
			switch (locale) {
				case 0:
				case 7:
				case 8:
				case 9:
					separator = ",";
					break;
				case 1:
				case 5:
					separator = ".";
					break;
				case 2:
				case 4:
				case 6:
				case 10:
					if (value >= 10000) {
						separator = " ";
					}
					break;
				case 3:
				case 12:
				case 13:
					separator = " ";
					break;
				case 11:
				case 14:
					if (value >= 10000) {
						separator = ".";
					}
					break;
				default:
					return String.valueOf(value);
			}

			result = "";
			int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
			int rest = value / 1000;
			// Each pass prepends the current group zero-padded to three digits and moves on; once
			// rest reaches 0 the leading group goes in front unpadded. Trace for 1234567: "567",
			// then ",567", then "234,567", then "1,234,567".
			while (group != 0 || rest != 0) {
				if (group < 10) {
					result = "00" + (group < 0 ? -group : group) + result;
				} else if (group < 100) {
					result = "0" + (group < 0 ? -group : group) + result;
				} else {
					result = (group < 0 ? -group : group) + result;
				}

				group = rest % 1000;
				rest /= 1000;
				if (rest != 0) {
					result = separator + result;
					continue;
				}

				if (group != 0) {
					result = group + separator + result;
					group = 0;
				}
			}

			return result;
		}

		return String.valueOf(value);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars, e.g. C3 A9 gives U+00E9. A
	 * byte that starts neither an ASCII char nor a complete sequence empties the whole result
	 * instead of returning part of it.
	 */
	private static String decodeUtf8(byte[] data, int offset, int length) {
		char[] chars = new char[length];
		int count = 0;
		int end = offset + length;
		while (offset < end) {
			if ((data[offset] & 0x80) == 0) {
				chars[count++] = (char) data[offset++];
				continue;
			}

			if ((data[offset] & 0xe0) == 0xe0 && offset + 2 < end && (data[offset + 1] & 0xc0) == 0x80
					&& (data[offset + 2] & 0xc0) == 0x80) {
				chars[count++] = (char) ((data[offset] & 0xf) << 12 | (data[offset + 1] & 0x3f) << 6
						| data[offset + 2] & 0x3f);
				offset += 3;
				continue;
			}

			if ((data[offset] & 0xc0) != 0xc0 || offset + 1 >= end || (data[offset + 1] & 0xc0) != 0x80) {
				return "";
			}

			chars[count++] = (char) ((data[offset] & 0x1f) << 6 | data[offset + 1] & 0x3f);
			offset += 2;
		}

		return new String(chars, 0, count);
	}

	static final Image getBufferImage() {
		return bufferImage;
	}

	static final Image createRgbImage(int[] pixels, int width, int height, boolean alpha) {
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	/**
	 * Signed little-endian 16-bit value; e.g. bytes 0x34, 0x12 give 0x1234.
	 */
	static short readShortLE(byte[] data, int offset) {
		return (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
	}

	static final void setColor(int color) {
		currentGraphics.setColor(color);
	}

	/**
	 * Each component must be 0 to 255; they are packed with full alpha.
	 */
	private static void setRgb(int red, int green, int blue) {
		currentGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
	}

	static final void clipArea(int x, int y, int width, int height) {
		setClip(currentGraphics, x, y, width, height);
	}

	static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		currentGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * Draws a gradient one line at a time, stepping each channel in 16.16 fixed point from
	 * fromColor toward toColor. Direction 4 sweeps columns right to left, 8 left to right, 16 rows
	 * bottom to top and 32 top to bottom; any other value draws nothing. E.g. width 11 with red
	 * going from 0 to 200 steps by 20 per column and reaches 200 on the last one.
	 */
	public static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
		int fromRed = fromColor >> 16 & 0xff;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int deltaRed = (toColor >> 16 & 0xff) - fromRed;
		int deltaGreen = (toColor >> 8 & 0xff) - fromGreen;
		int deltaBlue = (toColor & 0xff) - fromBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		int red = fromRed << 16;
		int green = fromGreen << 16;
		int blue = fromBlue << 16;
		if (direction == 4) {
			int steps = right - x;
			int stepRed = (deltaRed << 16) / steps;
			int stepGreen = (deltaGreen << 16) / steps;
			int stepBlue = (deltaBlue << 16) / steps;
			for (; right >= x; right--) {
				setRgb(red >> 16, green >> 16, blue >> 16);
				line(right, y, right, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		} else if (direction == 8) {
			int steps = right - x;
			int stepRed = (deltaRed << 16) / steps;
			int stepGreen = (deltaGreen << 16) / steps;
			int stepBlue = (deltaBlue << 16) / steps;
			for (; x <= right; x++) {
				setRgb(red >> 16, green >> 16, blue >> 16);
				line(x, y, x, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		} else if (direction == 16) {
			int steps = bottom - y;
			int stepRed = (deltaRed << 16) / steps;
			int stepGreen = (deltaGreen << 16) / steps;
			int stepBlue = (deltaBlue << 16) / steps;
			for (; bottom >= y; bottom--) {
				setRgb(red >> 16, green >> 16, blue >> 16);
				line(x, bottom, right, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		} else if (direction == 32) {
			int steps = bottom - y;
			int stepRed = (deltaRed << 16) / steps;
			int stepGreen = (deltaGreen << 16) / steps;
			int stepBlue = (deltaBlue << 16) / steps;
			for (; y <= bottom; y++) {
				setRgb(red >> 16, green >> 16, blue >> 16);
				line(x, y, right, y);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
	}

	// Opens a pack: entry count, part count, first entry of each part, then the offset table of part 0.
	static final void openPack(String name) {
		// Packs opened by name read from resources.
		sourceType = 1;
		// Reopening happens only for a different name; seekEntry clears packName first when it
		// needs part 0 reopened.
		if (packName == null || name == null || name.compareTo(packName) != 0) {
			closePack();
			packName = name;
			memoryPack = null;
			memoryOffset = 0;
			packStream = openStream(packName);
			totalEntries = (short) readPackShort();
			partCount = (short) readPackShort();
			partFirstEntries = new short[partCount];
			for (int k = 0; k < partCount; k++) {
				partFirstEntries[k] = (short) readPackShort();
			}

			// Part 0's offset table follows the header directly; the tables of other parts are
			// read when seekEntry opens them.
			currentPart = 0;
			readEntryTable();
		}
	}

	/**
	 * Loads one string group from entry group of the pack, then closes the pack. In banked mode
	 * only that group's previous bank is freed, and groupBanks records the bank index the entry
	 * itself names; otherwise the single table is replaced. Compressed entries are unpacked to
	 * memory before parsing.
	 */
	static void loadStrings(String name, int group) {
		if (GameSpace.bankedStrings) {
			unloadStrings(group);
		} else {
			unloadAllStrings();
		}

		openPack(name);
		seekEntry(group);
		if (GameSpace.bankedStrings) {
			// Bank tables are created on first use, with every group marked unloaded.
			if (groupBanks == null) {
				groupBanks = new int[GameSpace.bankCount];
				for (int k = 0; k < GameSpace.bankCount; k++) {
					groupBanks[k] = -1;
				}

				bankData = new byte[GameSpace.bankCount][];
				bankOffsets = new int[GameSpace.bankCount][];
				bankSizes = new int[GameSpace.bankCount];
			}

			if (GameSpace.packCompression && compressed) {
				byte[] data = readEntry(group);
				groupBanks[group] = readStrings(new ByteArrayInputStream(data));
			} else {
				groupBanks[group] = readStrings(packStream);
			}

			closePack();
		} else {
			if (GameSpace.packCompression && compressed) {
				byte[] data = readEntry(group);
				readStrings(new ByteArrayInputStream(data));
			} else {
				readStrings(packStream);
			}

			closePack();
		}
	}

	/**
	 * Opens the pack, reads and decodes two entries, then closes it; the decoded objects are not
	 * kept.
	 */
	static void preloadPack(String name, int first, int second) {
		openPack(name);
		loadObject(first);
		loadObject(second);
		closePack();
	}

	/**
	 * With a chunk size set, spreads data over stores named name+0, name+1 and so on, each holding
	 * one record; e.g. 2500 bytes with chunk size 1000 gives stores of 1000, 1000 and 500 bytes.
	 * In chunk mode empty data writes nothing, while the unchunked path writes an empty record.
	 */
	static void saveRecord(String name, byte[] data) {
		if (GameSpace.recordChunkSize > 0) {
			int offset = 0;
			int remaining = data.length;
			int chunk = 0;
			while (remaining > 0) {
				writeRecord(name + chunk, data, offset,
						GameSpace.recordChunkSize < remaining ? GameSpace.recordChunkSize : remaining);
				offset += GameSpace.recordChunkSize;
				remaining -= GameSpace.recordChunkSize;
				chunk++;
			}
		} else {
			writeRecord(name, data, 0, data.length);
		}
	}

	/**
	 * Each store keeps its data in record 1, which is overwritten if the store has any records and
	 * added otherwise. The store is closed even when writing fails.
	 */
	private static void writeRecord(String name, byte[] data, int offset, int length) {
		try {
			openStore(name);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, offset, length);
			} else {
				store.addRecord(data, offset, length);
			}
		} catch (RecordStoreException e) {
		}

		closeStore();
	}

	/**
	 * Null selects the screen graphics captured by paint.
	 */
	static final void setGraphics(Graphics graphics) {
		if (graphics == null) {
			currentGraphics = screenGraphics;
		} else {
			currentGraphics = graphics;
		}
	}

	static final void beginPass(Graphics graphics, int value) {
	}

	static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}

	/**
	 * Clips an RGB block to 0..limitX and 0..limitY by moving the source offset and shrinking the
	 * size, then draws it. With rgbIgnoresTranslate, the translation is removed and folded into
	 * the coordinates, and it is restored on every return path.
	 */
	private static void drawRgbClipped(Graphics graphics, int limitX, int limitY, int[] pixels, int scanLength,
			int srcX, int srcY, int x, int y, int width, int height, boolean alpha) {
		int translateX = 0;
		int translateY = 0;
		if (GameSpace.rgbIgnoresTranslate) {
			translateX = graphics.getTranslateX();
			translateY = graphics.getTranslateY();
			graphics.translate(-translateX, -translateY);
			x += translateX;
			y += translateY;
		}

		int offset = srcX + srcY * scanLength;
		// Clipping applies only to the screen graphics unless clipToCurrent is on, and a block
		// lying wholly outside the limits is not drawn.
		if (graphics == screenGraphics || GameSpace.clipToCurrent) {
			if (x >= limitX || x + width <= 0 || y >= limitY || y + height <= 0) {
				if (GameSpace.rgbIgnoresTranslate) {
					graphics.translate(translateX, translateY);
				}
				return;
			}

			// With clipToCurrent, a current clip lying wholly outside the limits also skips the
			// draw.
			if (GameSpace.clipToCurrent) {
				int clipX = currentGraphics.getClipX();
				int clipY = currentGraphics.getClipY();
				int clipWidth = currentGraphics.getClipWidth();
				int clipHeight = currentGraphics.getClipHeight();
				if (clipX >= limitX || clipX + clipWidth <= 0 || clipY >= limitY || clipY + clipHeight <= 0) {
					if (GameSpace.rgbIgnoresTranslate) {
						graphics.translate(translateX, translateY);
					}
					return;
				}
			}

			// E.g. x -5 with width 20 moves the offset 5 pixels right, leaves width 15 and draws
			// at x 0.
			if (x <= 0) {
				offset -= x;
				width += x;
				x = 0;
			}

			if (x + width >= limitX) {
				width = limitX - x;
			}

			if (y + height >= limitY) {
				height = limitY - y;
			}

			// A negative y skips whole source rows, moving the offset down by -y scan lines.
			if (y <= 0) {
				offset -= y * scanLength;
				height += y;
				y = 0;
			}
		}

		// Some devices ignore the offset argument, so the pixels are moved to the start of the array.
		if (GameSpace.rgbZeroOffset && offset > 0) {
			// The shift copies everything from offset to the array end down to index 0,
			// overwriting the caller's pixel array.
			int length = pixels.length;
			int target = 0;
			for (; offset < length; offset++) {
				pixels[target++] = pixels[offset];
			}

			offset = 0;
		}

		graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, alpha);
		if (GameSpace.rgbIgnoresTranslate) {
			graphics.translate(translateX, translateY);
		}
	}

	static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
		try {
			// The anchor argument is ignored: images are drawn at TOP | LEFT. Draw failures are swallowed.
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

	/**
	 * Plain draw with no transform and processAlpha true.
	 */
	static final void drawRgb(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width,
			int height, boolean alpha) {
		drawRgbTransformed(graphics, pixels, offset, scanLength, x, y, width, height, alpha, true, 0);
	}

	/**
	 * A nonzero transform replaces the source with PixelOps.transform's result; bit 4 swaps width
	 * and height and sets the scan length to the new width, so offset then refers to the
	 * transformed array. With clipRgb the offset is split into source column and row and the block
	 * is clipped, to the screen for screen graphics or otherwise to the right and bottom edges of
	 * the graphics' clip.
	 */
	static final void drawRgbTransformed(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y,
			int width, int height, boolean alpha, boolean processAlpha, int transform) {
		int[] source = pixels;
		if (transform != 0) {
			if ((transform & 4) != 0) {
				int swap = width;
				width = height;
				height = swap;
				scanLength = width;
			}

			source = PixelOps.transform(pixels, width, height, transform);
		}

		if (GameSpace.clipRgb) {
			if (graphics == screenGraphics) {
				int srcX = offset % scanLength;
				int srcY = offset / scanLength;
				drawRgbClipped(graphics, screenWidth, screenHeight, source, scanLength, srcX, srcY, x, y, width, height,
						alpha);
			} else {
				drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(),
						graphics.getClipY() + graphics.getClipHeight(), source, scanLength, offset % scanLength,
						offset / scanLength, x, y, width, height, alpha);
			}
		} else if (GameSpace.rgbIgnoresTranslate) {
			int translateX = graphics.getTranslateX();
			int translateY = graphics.getTranslateY();
			graphics.translate(-translateX, -translateY);
			graphics.drawRGB(source, offset, scanLength, x + translateX, y + translateY, width, height, alpha);
			graphics.translate(translateX, translateY);
		} else {
			graphics.drawRGB(source, offset, scanLength, x, y, width, height, alpha);
		}
	}

	public static final void getRgb(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width,
			int height) {
		image.getRGB(pixels, offset, scanLength, x, y, width, height);
	}

	/**
	 * True while a flush is pending or any of layers 0 to 4 is dirty; paint and addTicks use it to
	 * choose the off-screen buffer.
	 */
	private static boolean hasDirty() {
		return pendingFlush != 0 || dirtyLayers != 0;
	}

	public static boolean isGroupLoaded(int group) {
		return GameSpace.bankedStrings && groupBanks != null && group < GameSpace.bankCount && groupBanks[group] >= 0;
	}

	static final boolean isValid(Graphics graphics) {
		return graphics != null;
	}

	/**
	 * Raw bytes of an entry, decompressed when flagged; the pack must be open.
	 */
	static final byte[] loadBytes(int index) {
		return readEntry(index);
	}

	/**
	 * In chunk mode, first counts consecutive stores name+0, name+1 and so on until one has no
	 * records, summing their sizes, then reads and concatenates them; no data gives null. Counting
	 * opens stores with create set, so the first missing chunk is created empty. An exception
	 * while counting stops at the chunks found so far.
	 */
	static byte[] loadRecord(String name) {
		if (GameSpace.recordChunkSize > 0) {
			boolean done = false;
			int chunks = 0;
			int total = 0;
			while (!done) {
				try {
					openStore(name + chunks);
					if (store.getNumRecords() > 0) {
						total += store.getRecordSize(1);
						chunks++;
					} else {
						done = true;
					}

					closeStore();
					continue;
				} catch (Exception e) {
				}
				break;
			}

			if (total > 0) {
				byte[] data = new byte[total];
				int pos = 0;
				for (int k = 0; k < chunks; k++) {
					byte[] chunk = readRecord(name + k);
					System.arraycopy(chunk, 0, data, pos, chunk.length);
					pos += chunk.length;
				}

				return data;
			}

			return null;
		}

		return readRecord(name);
	}

	/**
	 * Reads the image's pixels into PixelOps' buffer with scan length width, then passes them to
	 * preparePixels.
	 */
	static final int[] prepareImage(Graphics graphics, Image image, int x, int y, int width, int height, int transform,
			boolean alpha, boolean processAlpha) {
		int[] pixels = PixelOps.getPixels(null);
		getRgb(image, pixels, 0, width, 0, 0, width, height);
		return preparePixels(graphics, pixels, x, y, width, height, transform, alpha, processAlpha);
	}

	/**
	 * Records alpha and size in rgbAlpha, rgbWidth and rgbHeight, transforms the pixels only when
	 * a dirtyFlags bit in mask 0x1d80 is set, and submits them to PixelOps. Transform bit 4 swaps
	 * the recorded width and height.
	 */
	static final int[] preparePixels(Graphics graphics, int[] pixels, int x, int y, int width, int height,
			int transform, boolean alpha, boolean processAlpha) {
		int[] source = pixels;
		rgbAlpha = alpha;
		rgbWidth = width;
		rgbHeight = height;
		if ((dirtyFlags & 0x1d80) != 0) {
			if ((transform & 4) != 0) {
				rgbWidth = height;
				rgbHeight = width;
				width = rgbWidth;
				height = rgbHeight;
			}

			source = PixelOps.transform(pixels, width, height, transform);
		}

		PixelOps.submit(source, width, height);
		return null;
	}

	static final int getScreenHeight() {
		return screenHeight;
	}

	static final int abs(int value) {
		return Math.abs(value);
	}

	static final int max(int first, int second) {
		return Math.max(first, second);
	}

	/**
	 * Unsigned little-endian 16-bit value; callers cast to short when they need it signed.
	 */
	private static int readShort(InputStream stream) throws IOException {
		return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
	}

	static final int getClipY(Graphics graphics) {
		return graphics.getClipY();
	}

	/**
	 * sourceType 3 wraps memoryPack from memoryOffset onward, 1 opens the named resource, and any
	 * other value yields null.
	 */
	private static InputStream openStream(String name) {
		InputStream stream = null;
		if (sourceType == 3) {
			stream = new ByteArrayInputStream(memoryPack, memoryOffset, memoryPack.length - memoryOffset);
		} else if (sourceType == 1) {
			stream = openResource(name);
		}

		return stream;
	}

	/**
	 * In banked mode the high bits of id select the bank and the low bankShift bits the string;
	 * e.g. bankShift 8 and id 0x0305 mean bank 3, string 5. The length is the difference of
	 * neighbouring offsets, so an empty string comes back as null, as does any failure such as an
	 * unloaded bank or an index out of range. The custom decoder is used only when the encoding is
	 * UTF-8.
	 */
	static String getString(int id) {
		String result;
		if (GameSpace.bankedStrings) {
			int bank = id >> GameSpace.bankShift;
			int index = id & (1 << GameSpace.bankShift) - 1;
			result = null;
			try {
				int length = bankOffsets[bank][index + 1] - bankOffsets[bank][index];
				if (length == 0) {
					result = null;
				} else if (GameSpace.customUtf8) {
					if (!encoding.equals("UTF-8")) {
						result = new String(bankData[bank], bankOffsets[bank][index], length, encoding);
					} else {
						result = decodeUtf8(bankData[bank], bankOffsets[bank][index], length);
					}
				} else {
					result = new String(bankData[bank], bankOffsets[bank][index], length, encoding);
				}
			} catch (Exception e) {
			}
		} else {
			result = null;
			try {
				int length = stringOffsets[id + 1] - stringOffsets[id];
				if (length == 0) {
					result = null;
				} else if (GameSpace.customUtf8) {
					if (!encoding.equals("UTF-8")) {
						result = new String(stringData, stringOffsets[id], length, encoding);
					} else {
						result = decodeUtf8(stringData, stringOffsets[id], length);
					}
				} else {
					result = new String(stringData, stringOffsets[id], length, encoding);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Frees the bank the group last filled and marks the group unloaded; groups that are not
	 * loaded are left alone.
	 */
	static void unloadStrings(int group) {
		if (GameSpace.bankedStrings && groupBanks != null) {
			int bank = groupBanks[group];
			if (bank != -1) {
				bankOffsets[bank] = null;
				bankData[bank] = null;
				bankSizes[bank] = 0;
				groupBanks[group] = -1;
			}
		}
	}

	static final void fillArea(int x, int y, int width, int height) {
		fillRect(currentGraphics, x, y, width, height);
	}

	static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		currentGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static void loadRawStrings(String name) {
		if (rawStrings == null) {
			// The current pack stream and its position are set aside and restored afterwards. The
			// count and each length are single bytes, so there are at most 255 strings of up to 255
			// bytes, loaded only once.
			InputStream previous = packStream;
			int previousPos = streamPos;
			packStream = openStream(name);
			int count = readPackByte();
			rawStrings = new byte[count][];
			for (int k = 0; k < count; k++) {
				int length = readPackByte();
				rawStrings[k] = new byte[length];
				readPack(rawStrings[k], 0, length);
			}

			try {
				packStream.close();
			} catch (Exception e) {
			}

			packStream = previous;
			streamPos = previousPos;
		}
	}

	/**
	 * Unlike loadStrings, frees nothing first and acts only once banks have been set up;
	 * readStrings overwrites the bank the entry names.
	 */
	static void reloadStrings(String name, int group) {
		if (GameSpace.bankedStrings && (groupBanks != null && bankData != null)) {
			openPack(name);
			seekEntry(group);
			if (GameSpace.packCompression && compressed) {
				byte[] data = readEntry(group);
				groupBanks[group] = readStrings(new ByteArrayInputStream(data));
			} else {
				groupBanks[group] = readStrings(packStream);
			}

			closePack();
		}
	}

	static final void endPass(Graphics graphics, int value) {
	}

	/**
	 * With doubleClip, the clip is also intersected with the same rectangle, which leaves the area
	 * unchanged.
	 */
	static final void setClip(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		if (GameSpace.doubleClip) {
			graphics.clipRect(x, y, width, height);
		}
	}

	// Reads an entry; compressed entries carry an LZMA stream (13-byte header) that is decoded here.
	private static byte[] readEntry(int index) {
		// seekEntry has already read the header byte and set compressed; size is the remaining
		// payload.
		int size = seekEntry(index);
		byte[] data = null;
		if (GameSpace.packCompression && compressed) {
			try {
				if (GameSpace.packCompression) {
					// The spare last byte is set to 0xFF below, so a normalization step that reads
					// one byte past the data gets a fixed value.
					byte[] input = new byte[size + 1];
					readStream(packStream, input, 0, size);
					int outSize = 0;
					// Bytes 5 to 8 of the 13-byte header hold the output size in little-endian
					// order; the upper four bytes of the 8-byte size field are not used.
					for (int k = 0; k < 4; k++) {
						outSize += (input[k + 5] & 0xff) << (k << 3);
					}

					// The properties byte packs pb, lp and lc as (pb * 5 + lp) * 9 + lc; e.g. 93
					// gives pb 2, lp 0, lc 3.
					int props = input[0] & 0xff;
					int posBits = props / 45;
					int rest = props % 45;
					int literalPosBits = rest / 9;
					int literalContextBits = rest % 9;
					// 1846 fixed slots plus 768 literal slots for each of the 2^(lc+lp) literal
					// contexts; lc 3 and lp 0 give 1846 + 6144 = 7990.
					int probCount = 1846 + (768 << literalContextBits + literalPosBits);
					unpacked = new byte[outSize];
					probs = new short[probCount];
					int probBytes = probCount << 1;
					int usedProbs = 1846 + (768 << literalContextBits + literalPosBits);
					int lzState = 0;
					int afterMatch = 0;
					int prevByte = 0;
					int rep0 = 1;
					int rep1 = 1;
					int rep2 = 1;
					int rep3 = 1;
					int outPos = 0;
					int posMask = (1 << posBits) - 1;
					int literalPosMask = (1 << literalPosBits) - 1;
					if (probBytes >= usedProbs << 1) {
						for (int k = 0; k < usedProbs; k++) {
							probs[k] = 1024;
						}

						rangeInput = input;
						rangeInputLength = input.length;
						// Range decoding starts right after the 13-byte header, and the first five
						// bytes prime code.
						rangeInputPos = 13;
						code = 0L;
						range = 4294967295L;
						input[rangeInputLength - 1] = -1;
						for (int k = 0; k < 5; k++) {
							code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
						}

						// Each pass writes one literal or one match into unpacked until outSize
						// bytes exist.
						while (outPos < outSize) {
							int posState = outPos & posMask;
							// The first bit, in a context made of state and position, chooses a
							// literal (0) or a match (1).
							if (decodeBit((lzState << 4) + posState) == 0) {
								// The literal context comes from the low lp bits of the position
								// and the top lc bits of the previous byte.
								int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits)
										+ ((prevByte & 0xff) >> 8 - literalContextBits));
								// After a literal the state moves back toward the literal states:
								// 0 to 3 become 0, 4 to 9 drop by 3, 10 and 11 drop by 6.
								if (lzState < 4) {
									lzState = 0;
								} else if (lzState < 10) {
									lzState -= 3;
								} else {
									lzState -= 6;
								}

								// Right after a match, the literal is decoded against the byte at
								// distance rep0 bit by bit, switching to the plain tree at the
								// first bit that differs.
								if (afterMatch != 0) {
									byte matchByte = unpacked[outPos - rep0];
									int symbol = 1;
									do {
										int matchBit = matchByte >> 7 & 1;
										matchByte <<= 1;
										int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
										symbol = symbol << 1 | bit;
										if (matchBit != bit) {
											for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {
											}
											break;
										}
									} while (symbol < 256);
									prevByte = symbol & 0xff;
									afterMatch = 0;
								} else {
									int symbol = 1;
									do {
										symbol = symbol << 1 | decodeBit(literalBase + symbol);
									} while (symbol < 256);
									prevByte = symbol & 0xff;
								}

								unpacked[outPos++] = (byte) prevByte;
								continue;
							}

							afterMatch = 1;
							int matchLength;
							// A set bit means a repeated distance. Inside, a zero second bit
							// followed by a zero third bit copies a single byte from rep0;
							// otherwise one of rep1 to rep3 is moved to the front of the four
							// saved distances.
							if (decodeBit(lzState + 192) == 1) {
								if (decodeBit(lzState + 204) == 0) {
									if (decodeBit(240 + (lzState << 4) + posState) == 0) {
										lzState = lzState < 7 ? 9 : 11;
										prevByte = unpacked[outPos - rep0] & 0xff;
										unpacked[outPos++] = (byte) prevByte;
										continue;
									}
								} else {
									int distance;
									if (decodeBit(lzState + 216) == 0) {
										distance = rep1;
									} else {
										if (decodeBit(lzState + 228) == 0) {
											distance = rep2;
										} else {
											distance = rep3;
											rep3 = rep2;
										}
										rep2 = rep1;
									}
									rep1 = rep0;
									rep0 = distance;
								}

								// Repeated-distance matches take their length from a separate
								// length table.
								matchLength = decodeLength(1332, posState);
								lzState = lzState < 7 ? 8 : 11;
							} else {
								// A new match shifts the distance history, decodes its length,
								// then a 6-bit distance slot whose context is the length capped at
								// 3.
								rep3 = rep2;
								rep2 = rep1;
								rep1 = rep0;
								lzState = lzState < 7 ? 7 : 10;
								matchLength = decodeLength(818, posState);
								int slot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
								rep0 = slot;
								// Slots 0 to 3 are the distance itself; higher slots give a base
								// of 2 or 3 shifted left by slot/2 - 1, plus extra bits. E.g. slot
								// 9 gives 3 extra bits and base 3 << 3 = 24, so distances 24 to 31
								// before the final increment.
								if (slot >= 4) {
									int directBits = (rep0 >> 1) - 1;
									int base = (2 | rep0 & 1) << directBits;
									if (rep0 < 14) {
										rep0 = base + decodeReverseBits(base + 688 - rep0 - 1, directBits);
									} else {
										// Large slots take all but the low four extra bits
										// straight from the range coder without probabilities,
										// working on local copies of range and code, and then the
										// low four bits from the align tree.
										long localRange = range;
										long localCode = code;
										int direct = 0;
										for (int k = directBits - 4; k > 0; k--) {
											localRange >>= 1;
											direct <<= 1;
											if (localCode >= localRange) {
												localCode -= localRange;
												direct |= 1;
											}

											if (localRange < 16777216L) {
												localRange <<= 8;
												localCode = localCode << 8 | rangeInput[rangeInputPos++] & 0xff;
											}
										}

										range = localRange;
										code = localCode;
										rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
									}
								}

								// Distances are coded minus one, so this turns rep0 into the real
								// backward distance.
								rep0++;
							}

							// Lengths are coded minus 2; the copy stops early once outSize bytes
							// exist.
							matchLength += 2;
							do {
								prevByte = unpacked[outPos - rep0] & 0xff;
								unpacked[outPos++] = (byte) prevByte;
								matchLength--;
							} while (matchLength > 0 && outPos < outSize);
						}
					}

					// Drops the probability table and input once the entry is decoded.
					probs = null;
					rangeInput = null;
				}

				// The packed bytes were read with readStream, which leaves streamPos alone, so it
				// is advanced here.
				streamPos += size;
				data = unpacked;
				unpacked = null;
			} catch (Exception e) {
			}
		} else {
			// Uncompressed entries are read directly, and readPack advances streamPos.
			data = new byte[size];
			readPack(data, 0, size);
		}

		return data;
	}

	/**
	 * Record 1 of the store, or null when the store is empty or cannot be opened.
	 */
	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			openStore(name);
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
		} catch (RecordStoreException e) {
		}

		closeStore();
		return data;
	}

	/**
	 * The dirtyFlags bits in the same mask that clearDirtyLayers clears.
	 */
	static final int getPendingFlags() {
		return dirtyFlags & 0x1de0;
	}

	/**
	 * Number of strings in the bank that the group was loaded into.
	 */
	static final int getBankSize(int group) {
		return GameSpace.bankedStrings && bankSizes != null && groupBanks != null ? bankSizes[groupBanks[group]] : 0;
	}

	static final int min(int first, int second) {
		return Math.min(first, second);
	}

	/**
	 * Little-endian 32-bit value.
	 */
	private static int readInt(InputStream stream) throws IOException {
		return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
				| ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
	}

	static final int getClipWidth(Graphics graphics) {
		return graphics.getClipWidth();
	}

	/**
	 * Rebuilds the fill pixels only when the color changes or the tile or array it needs is
	 * missing. In image mode the shared PixelOps array is borrowed when the tile fits within
	 * sharedPixelsSize, and the filled pixels become a tile image with alpha.
	 */
	public static void setFillColor(int color) {
		if (color != fillColor || GameSpace.fillWithImage && fillTile == null
				|| !GameSpace.fillWithImage && fillPixels == null) {
			fillColor = color;
			if (GameSpace.fillWithImage
					&& GameSpace.fillTileSize * GameSpace.fillTileSize < GameSpace.sharedPixelsSize) {
				fillPixels = PixelOps.sharedPixels;
			}

			if (fillPixels == null) {
				fillPixels = new int[GameSpace.fillTileSize * GameSpace.fillTileSize];
			}

			int count = GameSpace.fillTileSize * GameSpace.fillTileSize;
			while (count > 0) {
				count--;
				fillPixels[count] = color;
			}

			if (GameSpace.fillWithImage) {
				fillTile = createRgbImage(fillPixels, GameSpace.fillTileSize, GameSpace.fillTileSize, true);
			}
		}
	}

	static final void outlineRect(int x, int y, int width, int height) {
		drawRect(currentGraphics, x, y, width, height);
	}

	private static void openStore(String name) throws RecordStoreException {
		store = RecordStore.openRecordStore(name, true);
	}

	static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * streamPos advances by one on every call; a failed read returns 0.
	 */
	private static int readPackByte() {
		int value = 0;
		try {
			value = packStream.read();
		} catch (Exception e) {
		}

		streamPos++;
		return value;
	}

	// Moves the pack stream to the given entry and returns its payload length after the header byte.
	private static int seekEntry(int index) {
		int part;
		// Finds the last part whose first entry is at or below index.
		for (part = partCount - 1; part >= 0 && partFirstEntries[part] > index; part--) {
		}

		// Changing parts closes the stream. Part 0 is reopened through openPack, with packName
		// cleared so the call is not skipped, which rereads the pack header and its table; part k
		// opens packName.k and reads its own table.
		if (currentPart != part) {
			currentPart = part;
			closePack();
			if (currentPart == 0) {
				String name = packName;
				packName = null;
				openPack(name);
			} else {
				packStream = openStream(packName + "." + currentPart);
				readEntryTable();
			}
		} else if (packStream == null) {
			if (currentPart == 0) {
				String name = packName;
				packName = null;
				openPack(name);
			} else {
				packStream = openStream(packName + "." + currentPart);
			}
		}

		int entry = index - partFirstEntries[currentPart];
		int offset = entryOffsets[entry];
		int length = entryOffsets[entry + 1] - entryOffsets[entry];
		// Streams only move forward, so a target behind streamPos reopens the part and skips the
		// full offset, while a target ahead skips the difference; e.g. streamPos 100 and offset
		// 160 skip 60 bytes.
		if (streamPos != offset) {
			if (streamPos > offset) {
				closeStream();
				if (currentPart == 0) {
					packStream = openStream(packName);
				} else {
					packStream = openStream(packName + "." + currentPart);
				}
			} else {
				offset -= streamPos;
			}

			skip(offset);
		}

		// The first payload byte is the entry header, which may flag compression; empty entries
		// have no header to read.
		compressed = false;
		if (length > 0) {
			setEntryHeader(readPackByte() & 0xff);
			length--;
		}

		return length;
	}

	/**
	 * Reads bits most significant first, walking a tree of probabilities from node 1; the leading
	 * 1 is removed at the end, so 3 bits give 0 to 7.
	 */
	private static int decodeBitTree(int base, int bits) {
		int symbol = 1;
		for (int k = bits; k > 0; k--) {
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}

		return symbol - (1 << bits);
	}

	/**
	 * Banked format: a bank index byte, a 32-bit count capped at 1 << bankShift, that many end
	 * offsets, then the bytes; slot 0 keeps start offset 0. Returns the bank index. Unbanked:
	 * count, offsets and bytes go into the single table, and the result is data length plus 4 per
	 * offset, e.g. 10 strings in 300 bytes give 344.
	 */
	private static int readStrings(InputStream stream) {
		int result;
		if (GameSpace.bankedStrings) {
			result = 0;
			try {
				result = readByte(stream);
				bankSizes[result] = readInt(stream);
				if (bankSizes[result] > 1 << GameSpace.bankShift) {
					bankSizes[result] = 1 << GameSpace.bankShift;
				}

				bankOffsets[result] = new int[bankSizes[result] + 1];
				for (int k = 1; k < bankSizes[result] + 1; k++) {
					bankOffsets[result][k] = readInt(stream);
				}

				bankData[result] = new byte[bankOffsets[result][bankSizes[result]]];
				readStream(stream, bankData[result], 0, bankData[result].length);
			} catch (Exception e) {
			}
		} else {
			try {
				stringCount = readInt(stream);
				stringOffsets = new int[stringCount + 1];
				for (int k = 1; k < stringCount + 1; k++) {
					stringOffsets[k] = readInt(stream);
				}

				stringData = new byte[stringOffsets[stringCount]];
				readStream(stream, stringData, 0, stringData.length);
			} catch (Exception e) {
			}

			result = stringData.length + (stringCount + 1 << 2);
		}

		return result;
	}

	static final int getClipHeight(Graphics graphics) {
		return graphics.getClipHeight();
	}

	/**
	 * Sets the layer's bit. Without double buffering, a layer inside mask 0x27f clears every bit
	 * of that mask, its own included. Layers 0 to 4 are also recorded in dirtyLayers, which
	 * hasDirty checks.
	 */
	static final void markDirty(int layer) {
		dirtyFlags |= 1 << layer;
		if (!doubleBuffered && (1 << layer & 0x27f) != 0) {
			dirtyFlags &= ~0x27f;
		}

		if ((1 << layer & 0x1f) != 0) {
			dirtyLayers |= 1 << layer;
		}
	}

	private static void line(int x1, int y1, int x2, int y2) {
		drawLine(currentGraphics, x1, y1, x2, y2);
	}

	static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Unsigned little-endian 16-bit value from the pack.
	 */
	private static int readPackShort() {
		return readPackByte() & 0xff | (readPackByte() & 0xff) << 8;
	}

	// Range decoder: decodes one bit with the adaptive probability at the given index.
	private static int decodeBit(int index) {
		// Probabilities are out of 2048; a 0 bit moves the probability 1/32 of the way toward 2048
		// and a 1 bit 1/32 toward 0, e.g. 1024 becomes 1056 after a 0.
		long bound = (range >> 11) * probs[index];
		int bit;
		if (code < bound) {
			range = bound;
			probs[index] = (short) (probs[index] + (2048 - probs[index] >> 5));
			// Keeps range at or above 2^24 by shifting in another input byte.
			if (range < 16777216L) {
				code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
				range <<= 8;
			}

			bit = 0;
		} else {
			range -= bound;
			code -= bound;
			probs[index] = (short) (probs[index] - (probs[index] >> 5));
			if (range < 16777216L) {
				code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
				range <<= 8;
			}

			bit = 1;
		}

		return bit;
	}

	/**
	 * Lengths 0 to 7 come from a 3-bit tree per position state, 8 to 15 from a second 3-bit tree,
	 * and 16 to 271 from a shared 8-bit tree; the caller adds 2.
	 */
	private static int decodeLength(int base, int posState) {
		return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
				: decodeBit(base + 1) == 0 ? 8 + decodeBitTree(base + 130 + (posState << 3), 3)
						: 16 + decodeBitTree(base + 258, 8);
	}

	/**
	 * Clears every key state for the active input mode; in counter mode nothing happens before
	 * startThread creates the arrays.
	 */
	public static void resetInput() {
		if (GameSpace.keyCounterMode) {
			if (keyStates != null && keyCounters != null) {
				for (int k = 0; k < keyCount; k++) {
					keyStates[k] = 0;
					keyCounters[k] = 0;
				}
			}
		} else {
			framePressed = 0;
			frameHeld = 0;
			keysHeld = 0;
			pendingPressed = 0;
			pendingReleased = 0;
		}
	}

	static final void clearDirty(int layer) {
		dirtyFlags &= ~(1 << layer);
		if ((1 << layer & 0x1f) != 0) {
			dirtyLayers &= ~(1 << layer);
		}
	}

	static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Like decodeBitTree, but the bits fill the result from the least significant end; e.g. bits
	 * 1, 0, 1 give 5.
	 */
	private static int decodeReverseBits(int base, int bits) {
		int index = 1;
		int result = 0;
		for (int k = 0; k < bits; k++) {
			int bit = decodeBit(base + index);
			index = (index << 1) + bit;
			result |= bit << k;
		}

		return result;
	}

	static final void closePack() {
		closeStream();
		if (sourceType == 3) {
			memoryPack = null;
		}
	}

	/**
	 * With double buffering and something dirty, drawing is redirected to the buffer before ticks
	 * are added.
	 */
	static final void addTicks(int ticks) {
		if (hasDirty() && doubleBuffered) {
			screenGraphics = bufferGraphics;
			currentGraphics = bufferGraphics;
		}

		tickCount += ticks;
	}

	/**
	 * Intersects the area with the current clip, clips to it and fills it with the fill color,
	 * then restores the old clip. In pixel mode an area smaller than one tile is a single drawRGB
	 * using the area width as scan length, which the size check keeps inside the
	 * fillTileSize-squared array; otherwise tiles are laid in fillTileSize steps and cut by the
	 * clip. setFillColor must have run first.
	 */
	public static void fillBackground(Graphics graphics, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = x > clipX ? x : clipX;
		int top = y > clipY ? y : clipY;
		int areaWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
		int areaHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
		if (areaWidth > 0 && areaHeight > 0) {
			setClip(graphics, left, top, areaWidth, areaHeight);
			if (!GameSpace.fillWithImage && areaWidth * areaHeight < GameSpace.fillTileSize * GameSpace.fillTileSize) {
				drawRgb(graphics, fillPixels, 0, areaWidth, left, top, areaWidth, areaHeight, true);
			} else {
				int right = areaWidth + left;
				int bottom = areaHeight + top;
				for (; left < right; left += GameSpace.fillTileSize) {
					for (int tileY = top; tileY < bottom; tileY += GameSpace.fillTileSize) {
						if (GameSpace.fillWithImage) {
							drawImage(graphics, fillTile, left, tileY, Graphics.TOP | Graphics.LEFT);
						} else {
							drawRgb(graphics, fillPixels, 0, GameSpace.fillTileSize, left, tileY,
									GameSpace.fillTileSize, GameSpace.fillTileSize, true);
						}
					}
				}
			}

			setClip(graphics, clipX, clipY, clipWidth, clipHeight);
		}
	}

	static final void idle() {
	}

	// The MIME type of a sound entry's format code, which its header byte carries.
	static final String getContentType(int format) {
		switch (format) {
			case 1:
				return "audio/midi";
			case 2:
				return "audio/mpeg";
			case 3:
				return "audio/basic";
			default:
				return "audio/x-wav";
		}
	}

	static final void collectGarbage() {
		System.gc();
	}

	/**
	 * With compression enabled, headers of 127 and up mark a compressed entry and keep the value
	 * minus 127; e.g. 130 becomes 3, compressed.
	 */
	private static void setEntryHeader(int header) {
		entryHeader = header;
		if (GameSpace.packCompression && entryHeader >= 127) {
			entryHeader -= 127;
			compressed = true;
		}
	}

	/**
	 * Resets dirty tracking to the full screen and, when double buffered, creates a screen-sized
	 * off-screen image; paint copies the buffer only after this has run.
	 */
	static final void initBuffers() {
		dirtyFlags = 0;
		tickCount = 0;
		dirtyX = 0;
		dirtyY = 0;
		dirtyWidth = screenWidth;
		dirtyHeight = screenHeight;
		dirtyRects = new int[13][];
		if (doubleBuffered) {
			bufferImage = Image.createImage(dirtyWidth, dirtyHeight);
			bufferGraphics = bufferImage.getGraphics();
		}

		dirtyLayers = 0;
		bufferReady = true;
	}

	/**
	 * Without a skip buffer, or for memory packs, uses InputStream.skip, looping over short skips
	 * and adding the full count to streamPos up front; otherwise reads and discards data in
	 * skipBuffer-sized blocks through readPack, which advances streamPos itself.
	 */
	private static void skip(int count) {
		if (count != 0) {
			if (GameSpace.skipBufferSize == 0 || sourceType == 3) {
				streamPos += count;
				while (count > 0) {
					try {
						count -= (int) packStream.skip(count);
					} catch (Exception e) {
						return;
					}
				}

				return;
			}

			if (skipBuffer == null) {
				skipBuffer = new byte[GameSpace.skipBufferSize];
			}

			for (; count > GameSpace.skipBufferSize; count -= GameSpace.skipBufferSize) {
				readPack(skipBuffer, 0, GameSpace.skipBufferSize);
			}

			if (count > 0) {
				readPack(skipBuffer, 0, count);
			}
		}
	}

	static final void clearDirtyLayers() {
		dirtyFlags &= ~0x1de0;
	}

	private void showCanvas() {
		this.setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	/**
	 * Reads count + 1 little-endian 32-bit offsets, where count runs to the next part's first
	 * entry or, for the last part, to totalEntries; the extra offset closes the last entry.
	 */
	private static void readEntryTable() {
		int count;
		if (currentPart == partCount - 1) {
			count = totalEntries - partFirstEntries[currentPart];
		} else {
			count = partFirstEntries[currentPart + 1] - partFirstEntries[currentPart];
		}

		entryOffsets = new int[count + 1];
		for (int k = 0; k < count + 1; k++) {
			entryOffsets[k] = readPackByte() & 0xff | (readPackByte() & 0xff) << 8
					| ((readPackByte() & 0xff) << 16 | (readPackByte() & 0xff) << 24);
		}
	}

	/**
	 * streamPos returns to 0 because the next stream opened starts at its first byte.
	 */
	private static final void closeStream() {
		if (packStream != null) {
			try {
				packStream.close();
			} catch (Exception e) {
			}

			packStream = null;
		}

		streamPos = 0;
	}

	private static void unloadAllStrings() {
		if (GameSpace.bankedStrings) {
			for (int k = 0; k < GameSpace.bankCount; k++) {
				unloadStrings(k);
			}
		} else {
			if (cachedStrings != null) {
				for (int k = 0; k < stringCount; k++) {
					cachedStrings[k] = null;
				}

				cachedStrings = null;
			}

			stringOffsets = null;
			stringData = null;
			stringCount = 0;
		}
	}

	private static void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}

			store = null;
		}
	}

	/**
	 * Drawing hook called from paint with currentGraphics and screenGraphics set; an exception
	 * from it sets state to -1, which ends the loop.
	 */
	abstract void renderFrame();

	public void update() {
	}

	/**
	 * Runs only while state is negative: it sets the screen size, creates the key counters and
	 * seeds rng with the time, then starts a loop thread or, with serialCallbacks, queues run on
	 * the display.
	 */
	protected final void startThread() {
		if (state < 0) {
			screenWidth = GameSpace.width;
			screenHeight = GameSpace.height;
			if (GameSpace.keyCounterMode) {
				keyStates = new byte[keyCount];
				keyCounters = new byte[keyCount];
			}

			long now = System.currentTimeMillis();
			if (rng == null) {
				rng = new Random(now);
			} else {
				rng.setSeed(now);
			}

			state = 0;
			if (GameSpace.serialCallbacks) {
				if (display != null) {
					display.callSerially(this);
				}
			} else {
				new Thread(this).start();
			}
		}
	}

	/**
	 * Acts only after hideNotify. Frame times are reset to now so the first frame after showing
	 * does not count the hidden period, and stale input is cleared.
	 */
	protected final void resume() {
		if (hidden) {
			long now = System.currentTimeMillis();
			frameStartTime = now;
			lastFrameTime = now;
			nextRepaintTime = now;
			hidden = false;
			showCanvas();
			if (GameSpace.repaintOnShow && !painting) {
				repaint();
			}

			resetInput();
		}
	}

	public void hideNotify() {
		if (!hidden) {
			hidden = true;
			Lifecycle.onHide();
		}
	}

	/**
	 * In counter mode a counter starts at 1 only if it is not already counting, so a pending
	 * release turns back into a fresh press. In bit mode the action bit is set in the pending and
	 * held masks; e.g. KEY_NUM2 maps to action 1 and sets bit value 2.
	 */
	protected void keyPressed(int keyCode) {
		if (GameSpace.keyCounterMode) {
			byte action = mapKey(keyCode);
			if (keyCounters != null && keyCounters[action] <= 0) {
				if (keyCounters[action] < 0) {
					keyCounters[action] = 0;
				}

				if (keyCounters[action] < 126) {
					keyCounters[action]++;
				}
			}
		} else {
			int bit = 1 << mapKey(keyCode);
			pendingPressed |= bit;
			keysHeld |= bit;
		}
	}

	/**
	 * In counter mode a positive count is negated, so paint reports the release with the final
	 * hold length for one frame before clearing it; bit mode records the release and drops the
	 * held bit.
	 */
	protected void keyReleased(int keyCode) {
		if (GameSpace.keyCounterMode) {
			byte action = mapKey(keyCode);
			if (keyCounters != null && keyCounters[action] > 0) {
				keyCounters[action] = (byte) -keyCounters[action];
			}
		} else {
			int bit = 1 << mapKey(keyCode);
			pendingReleased |= bit;
			keysHeld &= ~bit;
		}
	}

	/**
	 * Does nothing while hidden or when re-entered. It latches input into the frame fields,
	 * applies any input block, updates frame timing and renders, into the off-screen buffer when
	 * double buffering with something dirty, and then copies that buffer to the screen.
	 */
	public void paint(Graphics graphics) {
		paintGraphics = graphics;
		if (!hidden && !painting) {
			painting = true;
			if (GameSpace.keyCounterMode) {
				// Each counter is copied to keyStates, negative ones are cleared and positive ones
				// grow up to 126. Actions 18 and up are negated at once, so even while held they
				// report a press for one frame and a release on the next.
				for (int k = 0; k < keyCount; k++) {
					keyStates[k] = keyCounters[k];
					if (keyCounters[k] != 0) {
						if (keyCounters[k] < 0) {
							keyCounters[k] = 0;
						} else if (keyCounters[k] < 126) {
							keyCounters[k]++;
							if (k >= 18) {
								keyCounters[k] = (byte) -keyCounters[k];
							}
						}
					}
				}
			} else {
				framePressed = pendingPressed;
				frameHeld = keysHeld;
				pendingPressed = 0;
				pendingReleased = 0;
			}

			// The countdown uses the previous frame's delta, since frameDelta is updated further
			// down; Integer.MAX_VALUE never counts down.
			if (inputBlockTime > 0) {
				if (GameSpace.trackFrameTime && inputBlockTime != Integer.MAX_VALUE) {
					inputBlockTime -= frameDelta;
				}

				resetInput();
			}

			frameStartTime = System.currentTimeMillis();
			if (GameSpace.trackFrameTime) {
				// The delta is clamped to 0..1000 ms, so a 3-second stall counts as 1000.
				frameDelta = (int) (frameStartTime - lastFrameTime);
				if (frameDelta < 0) {
					frameDelta = 0;
				}

				if (frameDelta > 1000) {
					frameDelta = 1000;
				}

				lastFrameTime = frameStartTime;
				totalTime += frameDelta;
			}

			frameCount++;
			try {
				if (doubleBuffered && hasDirty()) {
					screenGraphics = bufferGraphics;
					currentGraphics = bufferGraphics;
				} else {
					screenGraphics = graphics;
					currentGraphics = graphics;
				}

				renderFrame();
				if (doubleBuffered && bufferReady && hasDirty()) {
					screenGraphics = graphics;
					currentGraphics = graphics;
					drawImage(graphics, bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					pendingFlush = 0;
				}
			} catch (Exception e) {
				// Any exception while rendering stops the game loop.
				state = -1;
			}

			painting = false;
			paintGraphics = null;
		}
	}

	/**
	 * Loop body: requests a repaint, calls update, then yields until frameInterval ms have passed
	 * since the previous repaint, pulling nextRepaintTime back to now if the clock went backwards.
	 * While hidden it only yields. With serialCallbacks each call makes one pass and queues itself
	 * again on the display. Once state is negative or an exception occurs, the key arrays and raw
	 * strings are released and the MIDlet is notified that it is destroyed.
	 */
	@Override
	public void run() {
		stop: {
			try {
				if (!GameSpace.serialCallbacks) {
					showCanvas();
				}

				// From here on paint is allowed to run.
				painting = false;
				do {
					if (state < 0) {
						break stop;
					}

					if (!hidden) {
						repaint();
						update();
						long now = System.currentTimeMillis();
						nextRepaintTime = Math.min(nextRepaintTime, now);
						while (now - nextRepaintTime < frameInterval) {
							Thread.yield();
							now = System.currentTimeMillis();
							nextRepaintTime = Math.min(nextRepaintTime, now);
						}

						nextRepaintTime = System.currentTimeMillis();
					} else {
						nextRepaintTime = Math.min(nextRepaintTime, System.currentTimeMillis());
						Thread.yield();
					}
				} while (!GameSpace.serialCallbacks);

				display.callSerially(this);
				return;
			} catch (Exception e) {
				state = -1;
			}
		}

		if (GameSpace.keyCounterMode) {
			keyStates = null;
			keyCounters = null;
		}

		rawStrings = null;
		midlet.notifyDestroyed();
	}

	public void showNotify() {
		resume();
	}

	/**
	 * Later frames use the new size; startThread resets both values to the GameSpace values.
	 */
	public void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}
}
