/*
 * Presses and releases keys on the running MainCanvas, calls frame to paint once onto an
 * off-screen 240 by 320 graphics, then reads framePressed, frameHeld or keyStates. Tests that
 * change shared statics, inputBlockTime, keyCounterMode or the hidden state, set them back before
 * they end, and most release the keys they pressed so later tests start with none held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key input and hide/show on the game's own canvas, its frames driven by calling paint as the
 * emulator does.
 */
public class InputTest {

	private static MainCanvas canvas;
	private static Graphics graphics;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
		// The canvas Emulator.start left shown after its session.
		canvas = (MainCanvas) EngineCanvas.self;
		graphics = Image.createImage(240, 320).getGraphics();
	}

	private static void frame() {
		canvas.paint(graphics);
	}

	private static boolean pressed(int action) {
		// framePressed and frameHeld hold one bit per action, bit number equal to the action.
		return (EngineCanvas.framePressed & 1 << action) != 0;
	}

	private static boolean held(int action) {
		return (EngineCanvas.frameHeld & 1 << action) != 0;
	}

	@Test
	public void aKeyIsPressedForOneFrameAndHeldUntilReleased() {
		canvas.keyPressed(GameConfig.leftKeyCode);
		frame();
		// A press shows in framePressed for its first frame only; frameHeld stays set until the
		// release is seen in a frame.
		assertTrue(pressed(MainCanvas.LEFT) && held(MainCanvas.LEFT));
		frame();
		assertTrue(!pressed(MainCanvas.LEFT) && held(MainCanvas.LEFT));
		canvas.keyReleased(GameConfig.leftKeyCode);
		frame();
		assertFalse(held(MainCanvas.LEFT));
	}

	@Test
	public void digitsAndSoftKeysMapToGameActions() {
		canvas.keyPressed(Canvas.KEY_NUM8);
		canvas.keyPressed(GameConfig.softkeyRightCode);
		frame();
		// The digit 8 maps to DOWN and the right soft key to action 19.
		assertTrue(held(MainCanvas.DOWN) && held(19));
		canvas.keyReleased(Canvas.KEY_NUM8);
		canvas.keyReleased(GameConfig.softkeyRightCode);
		frame();
	}

	@Test
	public void inputIsDiscardedWhileBlocked() {
		// Integer.MAX_VALUE keeps the block from running out during the frame; the fire key, still
		// down afterwards, does not come back as held in the next frame.
		EngineCanvas.inputBlockTime = Integer.MAX_VALUE;
		canvas.keyPressed(GameConfig.fireKeyCode);
		frame();
		EngineCanvas.inputBlockTime = 0;
		assertFalse(pressed(MainCanvas.FIRE) || held(MainCanvas.FIRE));
		frame();
		assertFalse(held(MainCanvas.FIRE));
		canvas.keyReleased(GameConfig.fireKeyCode);
	}

	@Test
	public void inCounterModeAKeyCountsItsFramesAndReportsItsReleaseOnce() throws Exception {
		// keyCounters is private, so it is reached by reflection; both arrays are replaced with 24
		// zeros so counts start fresh, and keyCounterMode is set back in finally.
		Field counters = EngineCanvas.class.getDeclaredField("keyCounters");
		counters.setAccessible(true);
		GameSpace.keyCounterMode = true;
		EngineCanvas.keyStates = new byte[24];
		counters.set(null, new byte[24]);
		try {
			canvas.keyPressed(GameConfig.fireKeyCode);
			canvas.keyPressed(GameConfig.softkeyLeftCode);
			frame();
			// In counter mode keyStates counts the frames a key is down, 1 then 2; the frame after
			// release holds minus the count, -3, and the next frame 0.
			assertEquals(1, EngineCanvas.keyStates[MainCanvas.FIRE]);
			assertEquals(1, EngineCanvas.keyStates[18]);
			frame();
			assertEquals(2, EngineCanvas.keyStates[MainCanvas.FIRE]);
			// A soft key reports its release after one frame, though still held.
			assertEquals(-2, EngineCanvas.keyStates[18]);
			canvas.keyReleased(GameConfig.fireKeyCode);
			frame();
			assertEquals(-3, EngineCanvas.keyStates[MainCanvas.FIRE]);
			frame();
			assertEquals(0, EngineCanvas.keyStates[MainCanvas.FIRE]);
		} finally {
			GameSpace.keyCounterMode = false;
		}
	}

	@Test
	public void hidingStopsTheSoundAndShowingRestartsTimingAndInput() throws Exception {
		// Hiding must bring channel 0 from PLAYING back to REALIZED and stop its clip, which
		// clipRunning checks directly.
		TileEngine.playSound(0, 0, 0, 0, 0);
		assertTrue(Emulator.waitFor(() -> Emulator.channelState(0) == Emulator.PLAYING));
		canvas.hideNotify();
		long shown = 0;
		try {
			assertEquals(Emulator.REALIZED, Emulator.channelState(0));
			assertTrue(Emulator.waitFor(() -> !Emulator.clipRunning(0)));

			int frames = EngineCanvas.frameCount;
			canvas.keyPressed(GameConfig.upKeyCode);
			frame();
			// While hidden, a paint does not advance frameCount.
			assertEquals(frames, EngineCanvas.frameCount);
			// The sleep makes the hidden time long enough that a frameDelta counting it would fail
			// the check after showing.
			Thread.sleep(300);
		} finally {
			shown = System.currentTimeMillis();
			// showNotify runs in finally so a failed check does not leave the canvas hidden for
			// other tests.
			canvas.showNotify();
		}
		frame();
		// The first frame measures the time since showing, not the hidden time.
		assertTrue(EngineCanvas.frameDelta <= System.currentTimeMillis() - shown);
		// UP, pressed while hidden, is not held after showing.
		assertFalse(held(MainCanvas.UP));
		canvas.keyReleased(GameConfig.upKeyCode);
	}
}
