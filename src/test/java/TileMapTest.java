/*
 * Builds one 64 by 16 tile image once. Before each test it makes a fresh 4 by 4 layer 0 with a 32
 * by 32 view, draws that layer into a 32 by 32 screen image, and reads single pixels back. Each
 * draw first sets the scroll position through clampViewport. The mode passed for both directions
 * decides whether the view wraps around the map or is held inside it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A 4 by 4 map of 16-pixel tiles seen through a 32 by 32 view. Column x holds tile x; tile 0 is
 * two colours, left and right, and the cell at column 0, row 1 is mirrored in x by the second plane.
 */
public class TileMapTest {

	private static final int LEFT = 0x100000;
	private static final int RIGHT = 0x200000;
	private static final int[] TILE = { LEFT, 0x300000, 0x400000, 0x500000 };
	private static final int SPRITE = 0x0000AA;
	private static final int WRAP = 1;
	private static final int CLAMP = 0;

	private static Grid tiles;
	private static Image screen;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Image image = Image.createImage(64, 16);
		Graphics g = image.getGraphics();
		for (int k = 0; k < 4; k++) {
			g.setColor(TILE[k]);
			g.fillRect(k * 16, 0, 16, 16);
		}
		g.setColor(RIGHT);
		// Paints over the right half of tile 0, so a mirrored tile 0 shows RIGHT on its left side.
		g.fillRect(8, 0, 8, 16);
		tiles = new Grid(image, 16, 16, null);
		tiles.setMode(1);
	}

	@Before
	public void loadMap() {
		load(WRAP);
	}

	private static void load(int mode) {
		byte[] cells = new byte[16];
		byte[] plane = new byte[16];
		for (int k = 0; k < 16; k++) {
			cells[k] = (byte) (k % 4);
		}
		// Index 4 is column 0 of row 1 in the four-wide map.
		plane[4] = 1;
		TileEngine.initialize(32, 32, 32, 32);
		TileEngine.loadLayer(0, new byte[] { 4, 0, 4, 0 }, cells, plane, tiles, 0, 0, mode, mode, false);
		screen = Image.createImage(32, 32);
	}

	private static int draw(int viewX, int viewY, int x, int y) {
		TileEngine.clampViewport(0, viewX, viewY);
		TileEngine.drawLayer(screen.getGraphics(), 0, 0, 0);
		return DrawingTest.pixel(screen, x, y);
	}

	@Test
	public void theLayerDrawsItsTilesAndTheirTransformFromTheSecondPlane() {
		assertEquals(LEFT, draw(0, 0, 0, 0));
		assertEquals(RIGHT, DrawingTest.pixel(screen, 8, 0));
		assertEquals(TILE[1], DrawingTest.pixel(screen, 16, 0));
		assertEquals(RIGHT, DrawingTest.pixel(screen, 0, 16));
		assertEquals(LEFT, DrawingTest.pixel(screen, 8, 16));
	}

	@Test
	public void scrollingByATileShowsTheNextColumnAndWrapsPastTheEdge() {
		draw(0, 0, 0, 0);
		assertEquals(TILE[1], draw(16, 0, 0, 0));
		// -16 wraps to x 48 of the 64-pixel map, which is the start of column 3.
		assertEquals(TILE[3], draw(-16, 0, 0, 0));
		assertEquals(TILE[3], draw(48, 16, 0, 0));
		// View (48, 16) plus 16 in each direction gives x 64, which wraps to column 0, and y 32,
		// which is row 2, where tile 0 is not mirrored.
		assertEquals(TILE[0], DrawingTest.pixel(screen, 16, 16));
	}

	@Test
	public void aClampedViewStaysInsideTheMap() {
		load(CLAMP);
		TileEngine.clampViewport(0, 1000, -5);
		// The view is held at 64 - 32 = 32 so its right edge meets the map's, and -5 is raised to
		// 0.
		assertEquals(64 - 32, TileEngine.getViewX(0));
		assertEquals(0, TileEngine.getViewY(0));
	}

	@Test
	public void tileQueriesReadTheMap() {
		// Column 2, row 3 is cells[3 * 4 + 2] = 14 % 4 = 2.
		assertEquals(2, TileEngine.getTileValue(0, 2, 3));
		assertEquals(4, TileEngine.getTileCols(0));
		assertEquals(4, TileEngine.getTileRows(0));
		assertEquals(64, TileEngine.getPixelWidth(0));
	}

	@Test
	public void aSpriteDrawnIntoTheBufferShowsWithTheLayer() {
		Image image = Image.createImage(4, 4);
		Graphics g = image.getGraphics();
		g.setColor(SPRITE);
		g.fillRect(0, 0, 4, 4);
		draw(0, 0, 0, 0);
		// The 4 by 4 sprite lands at x 20 to 23 and y 4 to 7, inside column 1, so pixel (24, 8)
		// still shows tile 1.
		TileEngine.drawSprite(0, new Grid(image, 4, 4, null), 0, 20, 4, 0, false);
		assertEquals(SPRITE, draw(0, 0, 20, 4));
		assertEquals(SPRITE, DrawingTest.pixel(screen, 23, 7));
		assertEquals(TILE[1], DrawingTest.pixel(screen, 24, 8));
	}
}
