import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the formats the engine reads: packs (raw and LZMA entries, several parts), strings
 * entries, loadObject arrays, the bitmap font, flat colour images and a WAV sound. Its main writes
 * the game's data into the folder it is given (src/main/resources); the tests write theirs with it.
 */
public class PackWriter {

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		byte[] header = { 32, 0, 24, 0 };
		byte[] cells = new byte[32 * 24];
		byte[] plane = new byte[cells.length];
		for (int k = 0; k < cells.length; k++) {
			cells[k] = (byte) ((k % 32 / 4 + k / 32 / 4) % 4);
			plane[k] = (byte) (k % 7 == 0 ? 1 : 0);
		}
		byte[] sequences = bytesObject(new byte[][] { { 0, 4, 1, 4, 2, 4, 3, 4 } });
		write(new File(dir, "data"), pack(lzma(0, strings(-1, "ARROWS SCROLL")), raw(0, header),
				raw(0, cells), raw(0, plane), raw(0, sequences)));
		write(new File(dir, "sounds"), pack(raw(0, wav(8000, 1600))));
		write(new File(dir, "font.bin"), font(12));
		write(new File(dir, "tiles.png"), png(16, 16, 0x336633, 0x669933, 0x996633, 0x3366CC));
		write(new File(dir, "sprite.png"), png(32, 32, 0xCC3333, 0xCC9933, 0xCCCC33, 0x33CCCC));
	}

	// Writes a file that the tests open as a resource: the test classes' folder is on the class path.
	static void resource(String name, byte[] data) throws IOException {
		write(new File(new File(PackWriter.class.getResource("/PackWriter.class").getPath()).getParentFile(), name), data);
	}

	static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	// An entry stored as it is: its header byte, then the payload.
	static byte[] raw(int header, byte[] payload) {
		if (payload.length == 0) {
			return payload;
		}
		byte[] entry = new byte[payload.length + 1];
		entry[0] = (byte) header;
		System.arraycopy(payload, 0, entry, 1, payload.length);
		return entry;
	}

	// An entry stored LZMA-compressed: 127 + format, then the LZMA "alone" stream.
	static byte[] lzma(int format, byte[] payload) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(127 + format);
		LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), payload.length);
		lzma.write(payload);
		lzma.close();
		return out.toByteArray();
	}

	// A pack of one part.
	static byte[] pack(byte[]... entries) {
		return parts(new int[] { 0 }, entries)[0];
	}

	// A pack whose part k starts at entry firstEntries[k]: file 0 is the pack, file k is "name.k".
	static byte[][] parts(int[] firstEntries, byte[][] entries) {
		byte[][] files = new byte[firstEntries.length][];
		for (int part = 0; part < firstEntries.length; part++) {
			int first = firstEntries[part];
			int end = part + 1 < firstEntries.length ? firstEntries[part + 1] : entries.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (part == 0) {
				u16(out, entries.length);
				u16(out, firstEntries.length);
				for (int k : firstEntries) {
					u16(out, k);
				}
			}
			int offset = out.size() + 4 * (end - first + 1);
			for (int k = first; k <= end; k++) {
				u32(out, offset);
				offset += k < end ? entries[k].length : 0;
			}
			for (int k = first; k < end; k++) {
				out.write(entries[k], 0, entries[k].length);
			}
			files[part] = out.toByteArray();
		}
		return files;
	}

	// A strings entry: count, end offsets, UTF-8 bytes; a bank of 0 or more comes first.
	static byte[] strings(int bank, String... texts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (bank >= 0) {
			out.write(bank);
		}
		u32(out, texts.length);
		for (String text : texts) {
			data.write(text.getBytes("UTF-8"));
			u32(out, data.size());
		}
		out.write(data.toByteArray());
		return out.toByteArray();
	}

	// The raw strings file: a count, then each string's length and bytes.
	static byte[] rawStrings(String... texts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(texts.length);
		for (String text : texts) {
			byte[] bytes = text.getBytes("UTF-8");
			out.write(bytes.length);
			out.write(bytes);
		}
		return out.toByteArray();
	}

	// A loadObject byte[][]: type 4 of width 2, then each item as a byte array object.
	static byte[] bytesObject(byte[][] items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x24);
		out.write(items.length);
		for (byte[] item : items) {
			out.write(0);
			out.write(item.length);
			out.write(item, 0, item.length);
		}
		return out.toByteArray();
	}

	// A packed font of the printable ASCII characters, drawn from a monospaced font.
	static byte[] font(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(1);
		u32be(out, size);
		out.write(0);
		u32be(out, 126 - 32 + 1);
		for (int ch = 32; ch <= 126; ch++) {
			out.write(0);
			out.write(ch);
		}
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
		for (int ch = 32; ch <= 126; ch++) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, size, size);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf((char) ch), 1, size - 2);
			for (int y = 0; y < size; y++) {
				int bits = 0;
				for (int x = 0; x < size; x++) {
					bits |= (image.getRGB(x, y) & 0x800000) != 0 ? 1 << x : 0;
				}
				out.write(bits >> 8);
				out.write(bits);
			}
		}
		return out.toByteArray();
	}

	// One row of square cells, each a flat colour.
	static byte[] png(int cellWidth, int cellHeight, int... colors) throws IOException {
		BufferedImage image = new BufferedImage(cellWidth * colors.length, cellHeight, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < cellHeight; y++) {
				image.setRGB(x, y, colors[x / cellWidth]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// A mono 8-bit WAV of a square tone.
	static byte[] wav(int rate, int samples) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ascii(out, "RIFF");
		u32(out, 36 + samples);
		ascii(out, "WAVEfmt ");
		u32(out, 16);
		u16(out, 1);
		u16(out, 1);
		u32(out, rate);
		u32(out, rate);
		u16(out, 1);
		u16(out, 8);
		ascii(out, "data");
		u32(out, samples);
		for (int k = 0; k < samples; k++) {
			out.write(k / 10 % 2 == 0 ? 0x40 : 0xC0);
		}
		return out.toByteArray();
	}

	static void ascii(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes();
		out.write(bytes, 0, bytes.length);
	}

	static void u16(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	static void u32(ByteArrayOutputStream out, int value) {
		u16(out, value);
		u16(out, value >> 16);
	}

	static void u32be(ByteArrayOutputStream out, int value) {
		out.write(value >> 24);
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}
}
