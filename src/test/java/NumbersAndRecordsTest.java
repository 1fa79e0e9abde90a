/*
 * Checks number formatting and record storage on a started emulator. Formatting is chosen by a
 * numeric second argument and checked as text. Records are saved under a name and read back,
 * either whole or split by GameSpace.recordChunkSize.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class NumbersAndRecordsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	@Test
	public void numbersAreGroupedPerLocale() {
		assertEquals("1,000,000", EngineCanvas.formatNumber(1000000, 0));
		assertEquals("1.234", EngineCanvas.formatNumber(1234, 1));
		assertEquals("1234", EngineCanvas.formatNumber(1234, 2));
		// Style 2 leaves four digits ungrouped but groups five digits with a space, and style 99
		// groups nothing.
		assertEquals("12 345", EngineCanvas.formatNumber(12345, 2));
		assertEquals("12.345", EngineCanvas.formatNumber(12345, 11));
		assertEquals("-5000", EngineCanvas.formatNumber(-5000, 0));
		assertEquals("1234", EngineCanvas.formatNumber(1234, 99));
	}

	@Test
	public void aRecordIsSavedWholeAndOverwritten() {
		EngineCanvas.saveRecord("whole", new byte[] { 1, 2, 3 });
		EngineCanvas.saveRecord("whole", new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 }, EngineCanvas.loadRecord("whole"));
	}

	@Test
	public void aRecordIsSavedInChunksAndJoinedOnLoad() {
		// With four-byte chunks, the ten bytes below span more than one chunk; the finally block
		// puts 0 back for the other tests.
		GameSpace.recordChunkSize = 4;
		try {
			byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
			EngineCanvas.saveRecord("chunked", data);
			assertArrayEquals(data, EngineCanvas.loadRecord("chunked"));
			assertNull(EngineCanvas.loadRecord("missing"));
		} finally {
			GameSpace.recordChunkSize = 0;
		}
	}
}
