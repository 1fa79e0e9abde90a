/*
 * Drives Grid and TileEngine with a four-pixel image painted once in startGame and cut into two 2
 * by 1 cells. Some tests draw frames and sequences straight from the shared grid. Others give the
 * grid to a fresh TileEngine, step it with update calls, and read back the frame index, finished
 * state or pixels through DrawingTest.pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Grid's cells and sequences, and a TileEngine instance playing them. Cell 0 is A B and cell 1 is
 * C D, each two pixels wide and one high; sequence 0 shows cell 1 for 2 units (100 ms), then cell 0
 * for 3 units (150 ms).
 */
public class SpriteTest {

	/**
	 * Each of the four pixels gets its own colour, so every pixel read back shows where it came
	 * from; W is what untouched pixels of a new image are expected to read as.
	 */
	private static final int A = 0x110000;
	private static final int B = 0x220000;
	private static final int C = 0x330000;
	private static final int D = 0x440000;
	private static final int W = 0xFFFFFF;

	/**
	 * Built once in startGame and only read by the tests, so they share it in any order.
	 */
	private static Grid grid;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		Image image = Image.createImage(4, 1);
		EngineCanvas.drawRgb(image.getGraphics(), new int[] { A, B, C, D }, 0, 4, 0, 0, 4, 1, false);
		grid = new Grid(image, 2, 1, new byte[][] { { 1, 2, 0, 3 } });
	}

	@Test
	public void framesDrawAboutTheAnchorMirroredAndTurned() {
		Image image = Image.createImage(4, 4);
		Graphics g = image.getGraphics();
		// Transform 0 lays cell 0 rightward from x 2 as A B. Transform 1 mirrors it to end at x 2,
		// reversed as B A. Transform 4 turns cell 1 upright, with C over D in column 0.
		grid.drawFrame(g, 0, 2, 0, 0);
		grid.drawFrame(g, 0, 2, 1, 1);
		grid.drawFrame(g, 1, 1, 2, 4);
		assertArrayEquals(new int[] { W, W, A, B, B, A, W, W, C, W, W, W, D, W, W, W },
				DrawingTest.pixels(image, 0, 0, 4, 4));
	}

	@Test
	public void sequencesListTheirCellsAndDelays() {
		assertEquals(2, grid.getFrameCount(0));
		assertEquals(1, grid.getFrameProperty(0, 0));
		assertEquals(3, grid.getFrameDelay(0, 1));
		Image image = Image.createImage(2, 1);
		grid.drawSequence(image.getGraphics(), 0, 0, 0, 0, 0, 0, 0);
		assertArrayEquals(new int[] { C, D }, DrawingTest.pixels(image, 0, 0, 2, 1));
	}

	@Test
	public void eachFrameLastsItsDelayAndASinglePlayFinishesOnItsLastFrame() {
		TileEngine sprite = new TileEngine();
		sprite.setTileset(grid);
		sprite.setSequence(0, 1);
		// The test expects each change one update after its time is used up. 100 ms uses up frame
		// 0's two units, yet the frame is still 0. The finish shows only at update(0), after the
		// full 250 ms.
		sprite.update(100);
		assertEquals(0, sprite.getFrame());
		sprite.update(150);
		assertEquals(1, sprite.getFrame());
		assertEquals(0, sprite.getFrameProperty());
		assertFalse(sprite.isFinished());
		sprite.update(0);
		assertTrue(sprite.isFinished());
		assertEquals(1, sprite.getFrame());
	}

	@Test
	public void aLoopCountRepeatsTheSequenceAndZeroLoopsForever() {
		TileEngine sprite = new TileEngine();
		sprite.setTileset(grid);
		sprite.setSequence(0, 2);
		// With a loop count of 2, one 250 ms pass and two empty updates leave frame 0 with no
		// finish, so a second pass has begun; the same steps again end it.
		sprite.update(250);
		sprite.update(0);
		sprite.update(0);
		assertEquals(0, sprite.getFrame());
		assertFalse(sprite.isFinished());
		sprite.update(250);
		sprite.update(0);
		sprite.update(0);
		assertTrue(sprite.isFinished());

		sprite.setSequence(0, 0);
		for (int k = 0; k < 20; k++) {
			sprite.update(250);
		}
		assertFalse(sprite.isFinished());
	}

	@Test
	public void setFrameWrapsToTheSequenceLength() {
		TileEngine sprite = new TileEngine();
		sprite.setTileset(grid);
		sprite.setSequence(0, 0);
		// The sequence has two frames, so 2 wraps to 0 and 3 wraps to 1.
		assertEquals(0, sprite.setFrame(2));
		assertEquals(1, sprite.setFrame(3));
	}

	@Test
	public void paintDrawsTheCurrentFrameAtTheAnchor() {
		Image screen = Image.createImage(4, 1);
		// paint is expected to draw through EngineCanvas.screenGraphics, so this points it at the
		// test's image; anchor x 1 puts C D at pixels 1 and 2.
		EngineCanvas.screenGraphics = screen.getGraphics();
		TileEngine sprite = new TileEngine();
		sprite.setTileset(grid);
		sprite.setSequence(0, 0);
		sprite.setAnchor(1, 0);
		sprite.paint();
		assertArrayEquals(new int[] { W, C, D, W }, DrawingTest.pixels(screen, 0, 0, 4, 1));
	}
}
