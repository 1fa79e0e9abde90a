/*
 * Parses RING, a one-glyph font, and draws its glyph at 1, 1 on 7 by 7 images in red to check
 * plain, dithered and outlined drawing, a character the font lacks, and loading both the shipped
 * font resource and a font from a stream that reports nothing available. The font is parsed once
 * for the class after Emulator.start, and draw gives each test a fresh image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontTest {

	private static final int RED = 0xFF0000;
	private static final int BLUE = 0x0000FF;

	// Version 1, packed, size 3, one glyph 'X': a ring of eight pixels round an empty middle.
	private static final byte[] RING = { 1, 1, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0, 'X', 0, 7, 0, 5, 0, 7 };

	private static BitmapFont2 font;

	@BeforeClass
	public static void parseFont() throws Exception {
		Emulator.start();
		font = new BitmapFont2();
		font.parse(RING);
	}

	private static Image draw(char ch, int dither, int outline) {
		Image image = Image.createImage(7, 7);
		Graphics g = image.getGraphics();
		g.setColor(RED);
		font.drawChar(g, ch, 1, 1, dither, outline);
		return image;
	}

	@Test
	public void theShippedFontLoadsFromItsResource() throws Exception {
		BitmapFont2 shipped = new BitmapFont2();
		shipped.load(EngineCanvas.openResource("/font.bin"));
		assertTrue(shipped.loaded);
		assertEquals(12, shipped.getFontSize());
		assertEquals('A' - ' ', shipped.getCharIndex('A'));
	}

	@Test
	public void aFontLoadsWholeFromAStreamThatReportsNothingAvailable() throws Exception {
		BitmapFont2 loaded = new BitmapFont2();
		loaded.load(new ByteArrayInputStream(RING) {
			// With available returning 0, a loader that sized its read by available would get no
			// bytes; loaded then shows the whole font was still read.
			public synchronized int available() {
				return 0;
			}
		});
		assertTrue(loaded.loaded);
		assertEquals(0, loaded.getCharIndex('X'));
	}

	@Test
	public void aGlyphIsDrawnPlainAndAMissingOneNot() {
		Image image = draw('X', 0, -1);
		assertEquals(RED, DrawingTest.pixel(image, 1, 1));
		assertEquals(RED, DrawingTest.pixel(image, 2, 1));
		// Pixel 2, 2 is the ring's empty middle; 'Y' is not in the font, so drawing it leaves the
		// image identical to a blank one.
		assertNotEquals(RED, DrawingTest.pixel(image, 2, 2));
		assertArrayEquals(DrawingTest.pixels(Image.createImage(7, 7), 0, 0, 7, 7),
				DrawingTest.pixels(draw('Y', 0, -1), 0, 0, 7, 7));
	}

	@Test
	public void aDitheredGlyphKeepsThePixelsOnTheCheckerboard() {
		Image image = draw('X', 1, -1);
		// Glyph pixel 0, 0 sits at image 1, 1; with dither 1 pixels whose glyph x + y is odd are
		// cleared, so 2, 1 (glyph 1, 0) goes and 3, 1 (glyph 2, 0) stays.
		assertEquals(RED, DrawingTest.pixel(image, 1, 1));
		assertNotEquals(RED, DrawingTest.pixel(image, 2, 1));
		assertEquals(RED, DrawingTest.pixel(image, 3, 1));
	}

	@Test
	public void anOutlinedGlyphIsRingedOnePixelOut() {
		Image image = draw('X', 0, BLUE);
		// The outlined glyph is drawn a pixel larger on each side, from x 1 and y 1.
		assertArrayEquals(new int[] { BLUE, BLUE, BLUE, BLUE }, DrawingTest.pixels(image, 1, 1, 4, 1));
		// Image row 3 is glyph row 1: outline, ring pixel, the empty middle filled blue because it
		// touches ring pixels, then ring pixel.
		assertArrayEquals(new int[] { BLUE, RED, BLUE, RED }, DrawingTest.pixels(image, 1, 3, 4, 1));
	}
}
