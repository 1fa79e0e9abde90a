/*
 * Checks EngineCanvas's drawing helpers on off-screen images in the emulator: gradients,
 * background fill under a clip, clip and fill areas, RGB blits cut at the screen edges or mirrored
 * and turned by the transform bits, and prepareImage passing turned pixels on to
 * PixelOps.prepared. The helpers pixel and pixels read colors back through getRGB with the alpha
 * byte masked off, so each assertion compares RGB alone. Emulator.start runs first so the device
 * and display are set up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

	/**
	 * A new mutable image reads back white, so WHITE marks pixels that no call drew.
	 */
	private static final int WHITE = 0xFFFFFF;
	/**
	 * The four colors are named for their place in the 2 by 2 sources below, {A, B, C, D} with
	 * scan length 2: A top left, B top right, C bottom left, D bottom right.
	 */
	private static final int A = 0x110000;
	private static final int B = 0x002200;
	private static final int C = 0x000033;
	private static final int D = 0x444444;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB; dropping the alpha byte keeps the check independent of what alpha
		// the image reports.
		return rgb[0] & 0xFFFFFF;
	}

	// The pixels of a w by h area, row by row.
	static int[] pixels(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		for (int k = 0; k < rgb.length; k++) {
			rgb[k] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	public void gradientsRunEachWayBetweenTheTwoColors() {
		Image image = Image.createImage(256, 2);
		EngineCanvas.setGraphics(image.getGraphics());
		// Row 0 runs black to red over 256 pixels, so x 128 reads 0x800000; row 1, drawn with 4
		// instead of 8 as the last argument, starts at the second color and ends at the first.
		EngineCanvas.fillGradient(0, 0, 256, 1, 0x000000, 0xFF0000, 8);
		EngineCanvas.fillGradient(0, 1, 256, 1, 0x000000, 0x0000FF, 4);
		assertEquals(0x000000, pixel(image, 0, 0));
		assertEquals(0x800000, pixel(image, 128, 0));
		assertEquals(0xFF0000, pixel(image, 255, 0));
		assertEquals(0x0000FF, pixel(image, 0, 1));
		assertEquals(0x000000, pixel(image, 255, 1));
	}

	@Test
	public void theBackgroundFillsOnlyInsideTheClipAndRestoresIt() {
		Image image = Image.createImage(40, 40);
		Graphics g = image.getGraphics();
		// The fill covers x 10 to 39 and y 10 to 29, but the clip ends at x 20, so x 19 is filled
		// and x 20 stays white; y 30 lies below the fill, and the clip width is still 20
		// afterwards.
		EngineCanvas.setFillColor(0xFF00FF00);
		g.setClip(0, 0, 20, 40);
		EngineCanvas.fillBackground(g, 10, 10, 30, 20);
		assertEquals(0x00FF00, pixel(image, 10, 10));
		assertEquals(0x00FF00, pixel(image, 19, 29));
		assertEquals(WHITE, pixel(image, 20, 10));
		assertEquals(WHITE, pixel(image, 10, 30));
		assertEquals(20, g.getClipWidth());
	}

	@Test
	public void clipAreaAndFillAreaTakeTheirPosition() {
		Image image = Image.createImage(10, 10);
		Graphics g = image.getGraphics();
		EngineCanvas.setGraphics(g);
		EngineCanvas.clipArea(2, 3, 4, 5);
		assertEquals(2, g.getClipX());
		assertEquals(3, g.getClipY());
		// The clip is reset so that fillArea is not cut by the clip clipArea just set.
		g.setClip(0, 0, 10, 10);
		g.setColor(0);
		EngineCanvas.fillArea(5, 5, 2, 2);
		assertEquals(0, pixel(image, 5, 5));
		assertEquals(WHITE, pixel(image, 0, 0));
	}

	@Test
	public void rgbDrawingIsClippedAtTheScreenEdges() {
		Image screen = Image.createImage(240, 320);
		EngineCanvas.screenGraphics = screen.getGraphics();
		int[] source = { A, B, C, D };
		// Drawn from x -1 the left column falls off, so B and D land in column 0 and column 1
		// stays white; drawn at 239, 319 only A fits on the 240 by 320 screen.
		EngineCanvas.drawRgb(EngineCanvas.screenGraphics, source, 0, 2, -1, 0, 2, 2, false);
		EngineCanvas.drawRgb(EngineCanvas.screenGraphics, source, 0, 2, 239, 319, 2, 2, false);
		assertArrayEquals(new int[] { B, WHITE, D, WHITE }, pixels(screen, 0, 0, 2, 2));
		assertEquals(A, pixel(screen, 239, 319));
	}

	@Test
	public void rgbDrawingMirrorsAndTurnsByTheTransformBits() {
		Image image = Image.createImage(2, 2);
		Graphics g = image.getGraphics();
		int[] source = { A, B, C, D };
		// Bit 1 swaps the columns, bit 2 the rows, bit 4 turns a quarter clockwise so the left
		// column C, A becomes the top row, and 5 mirrors first, then turns, giving D, B over C, A.
		EngineCanvas.drawRgbTransformed(g, source, 0, 2, 0, 0, 2, 2, false, true, 1);
		assertArrayEquals(new int[] { B, A, D, C }, pixels(image, 0, 0, 2, 2));
		EngineCanvas.drawRgbTransformed(g, source, 0, 2, 0, 0, 2, 2, false, true, 2);
		assertArrayEquals(new int[] { C, D, A, B }, pixels(image, 0, 0, 2, 2));
		EngineCanvas.drawRgbTransformed(g, source, 0, 2, 0, 0, 2, 2, false, true, 4);
		assertArrayEquals(new int[] { C, A, D, B }, pixels(image, 0, 0, 2, 2));
		EngineCanvas.drawRgbTransformed(g, source, 0, 2, 0, 0, 2, 2, false, true, 5);
		assertArrayEquals(new int[] { D, B, C, A }, pixels(image, 0, 0, 2, 2));

		Image row = Image.createImage(1, 3);
		// A 3 by 1 source turned a quarter lands as a column 1 wide and 3 high, A on top.
		EngineCanvas.drawRgbTransformed(row.getGraphics(), new int[] { A, B, C }, 0, 3, 0, 0, 3, 1, false, true, 4);
		assertArrayEquals(new int[] { A, B, C }, pixels(row, 0, 0, 1, 3));
	}

	@Test
	public void prepareImageHandsOnTheTurnedPixels() {
		Image image = Image.createImage(2, 1);
		Graphics g = image.getGraphics();
		EngineCanvas.drawRgb(g, new int[] { A, B }, 0, 2, 0, 0, 2, 1, false);
		// The dirty mark is cleared in finally, so a failing prepareImage leaves no mark for later
		// tests.
		EngineCanvas.markDirty(7);
		try {
			EngineCanvas.prepareImage(g, image, 0, 0, 2, 1, 4, true, true);
		} finally {
			EngineCanvas.clearDirty(7);
		}
		// Turning the 2 by 1 area gives a 1 by 2 result, A above B.
		assertEquals(1, EngineCanvas.rgbWidth);
		assertEquals(2, EngineCanvas.rgbHeight);
		assertEquals(A, PixelOps.prepared[0] & 0xFFFFFF);
		assertEquals(B, PixelOps.prepared[1] & 0xFFFFFF);
	}
}
