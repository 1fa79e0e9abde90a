/*
 * Asserts what Emulator.start recorded in its one session of the running game: the canvas the
 * MIDlet started, how many frames ran in a measured window, the view moving right under a held
 * arrow, a sound on fire, the loop stopping and the MIDlet destroyed after a frame throws, and the
 * settings read from the shipped JAD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	@Test
	public void theMidletStartsTheCanvasWhoseFramesRunAtTheConfiguredRate() {
		assertTrue(EngineCanvas.self instanceof MainCanvas);
		// Frames run, and no more of them than fps allows in the time measured.
		assertTrue(Emulator.framesCounted + " in " + Emulator.frameWindowMillis + " ms", Emulator.framesCounted > 0
				&& Emulator.framesCounted <= Emulator.frameWindowMillis * GameSpace.fps / 1000 + 2);
	}

	@Test
	public void aHeldArrowScrollsTheMapAndFirePlaysASound() {
		assertTrue(Emulator.viewXBeforeRight + " " + Emulator.viewXAfterRight, Emulator.viewXAfterRight > Emulator.viewXBeforeRight);
		assertTrue(Emulator.firePlayedSound);
	}

	@Test
	public void anExceptionInAFrameEndsTheLoopAndDestroysTheMidlet() {
		assertTrue(Emulator.loopEnded);
		assertTrue(Emulator.destroyed);
	}

	@Test
	public void theStartReadsTheShippedJad() {
		// Both values come from src/main/resources/GloftZOM2.jad, which Emulator.start passes to
		// the emulator.
		assertEquals(2, Settings.softkeyXOffset);
		assertEquals("options", Settings.rmsNames[1]);
	}
}
