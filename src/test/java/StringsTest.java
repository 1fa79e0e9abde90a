/*
 * Writes three string files with PackWriter and loads them through EngineCanvas: a pack of two
 * flat groups, a pack whose third entry is a banked group, and a raw strings file. Tests check
 * which strings each load leaves reachable, and turn GameSpace.bankedStrings on only for the
 * banked case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StringsTest {

	@BeforeClass
	public static void writePacks() throws Exception {
		Emulator.start();
		PackWriter.resource("t_flat", PackWriter.pack(PackWriter.raw(0, PackWriter.strings(-1, "zero", "d\u00e9j\u00e0 \u20ac", "")),
				PackWriter.lzma(0, PackWriter.strings(-1, "a", "b"))));
		PackWriter.resource("t_banked", PackWriter.pack(new byte[0], new byte[0],
				PackWriter.lzma(0, PackWriter.strings(3, "x", "y"))));
		PackWriter.resource("t_raw", PackWriter.rawStrings("first", "second"));
	}

	@Test
	public void aFlatGroupReplacesTheStringsLoadedBefore() {
		EngineCanvas.loadStrings("/t_flat", 0);
		assertEquals("zero", EngineCanvas.getString(0));
		assertEquals("d\u00e9j\u00e0 \u20ac", EngineCanvas.getString(1));
		// The third string was written empty and is expected to read as null.
		assertNull(EngineCanvas.getString(2));
		EngineCanvas.loadStrings("/t_flat", 1);
		// Group 1 replaces group 0: index 1 is now "b", and index 2, past its two strings, is
		// null.
		assertEquals("b", EngineCanvas.getString(1));
		assertNull(EngineCanvas.getString(2));
	}

	@Test
	public void aBankedGroupLoadsIntoItsBankUnloadsAndReloads() {
		GameSpace.bankedStrings = true;
		try {
			// The id puts the bank written into the entry, 3, above bankShift and the string
			// index, 1, below it, so it names "y".
			int id = 3 << GameSpace.bankShift | 1;
			EngineCanvas.loadStrings("/t_banked", 2);
			assertTrue(EngineCanvas.isGroupLoaded(2));
			assertEquals(2, EngineCanvas.getBankSize(2));
			assertEquals("y", EngineCanvas.getString(id));

			EngineCanvas.unloadStrings(2);
			assertFalse(EngineCanvas.isGroupLoaded(2));
			assertNull(EngineCanvas.getString(id));

			EngineCanvas.reloadStrings("/t_banked", 2);
			assertEquals("y", EngineCanvas.getString(id));
		} finally {
			GameSpace.bankedStrings = false;
		}
	}

	@Test
	public void theRawStringsFileGivesItsStringsAndEmptyPastTheEnd() throws Exception {
		// Loaded while a pack is open, the raw strings leave the pack's next read in place.
		EngineCanvas.openPack("/t_flat");
		EngineCanvas.loadRawStrings("/t_raw");
		// Entry 1 comes back decompressed, as the bytes strings wrote before lzma added its
		// header.
		assertArrayEquals(PackWriter.strings(-1, "a", "b"), EngineCanvas.loadBytes(1));
		EngineCanvas.closePack();
		assertEquals("second", EngineCanvas.getRawString(1));
		assertEquals("", EngineCanvas.getRawString(2));
	}
}
