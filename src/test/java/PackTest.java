/*
 * Builds two packs with PackWriter and places them where the tests load resources, then reads them
 * through EngineCanvas. t_pack is one file that mixes raw and LZMA entries, and t_parts is split
 * over two files. Each test opens a pack, reads entries by index in no fixed order, checks bytes,
 * typed arrays or the entryHeader left by the last read, and closes the pack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {

	private static final byte[] RAW = "raw entry".getBytes();
	/**
	 * Filled in writePacks with k % 7 * k cut to a byte, so entry 1's payload is 3000 bytes that
	 * are not all alike.
	 */
	private static final byte[] LONG = new byte[3000];

	@BeforeClass
	public static void writePacks() throws Exception {
		Emulator.start();
		for (int k = 0; k < LONG.length; k++) {
			LONG[k] = (byte) (k % 7 * k);
		}
		PackWriter.resource("t_pack", PackWriter.pack(
				PackWriter.raw(5, RAW),
				PackWriter.lzma(3, LONG),
				// short[] of 16-bit values with a 16-bit count: -2, 300.
				PackWriter.raw(6, new byte[] { 0x19, 2, 0, (byte) 0xFE, (byte) 0xFF, 44, 1 }),
				// int[] stored as sign-extended bytes: -1, 5.
				PackWriter.raw(7, new byte[] { 0x02, 2, (byte) 0xFF, 5 }),
				PackWriter.lzma(0, PackWriter.bytesObject(new byte[][] { { 1, 2 }, { 3 } })),
				new byte[0]));
		// Part 0 (t_parts) holds entries 0 and 1 after the 8-byte pack header and 12 bytes of
		// offsets, so the entries start at 20 and 22 and end at 24. Part 1 (t_parts.1) has only
		// its offsets before entries 2 and 3, which start at 12 and 14.
		byte[][] parts = PackWriter.parts(new int[] { 0, 2 }, new byte[][] { PackWriter.raw(0, new byte[] { 10 }),
				PackWriter.raw(0, new byte[] { 11 }), PackWriter.raw(0, new byte[] { 12 }),
				PackWriter.lzma(0, new byte[] { 13, 13 }) });
		PackWriter.resource("t_parts", parts[0]);
		PackWriter.resource("t_parts.1", parts[1]);
	}

	@Test
	public void rawAndCompressedEntriesReadInAnyOrderWithTheirFormat() {
		EngineCanvas.openPack("/t_pack");
		assertArrayEquals(LONG, EngineCanvas.loadBytes(1));
		// lzma stored 127 + 3 = 130 as the header byte, and the reader is expected to give back
		// the format 3.
		assertEquals(3, EngineCanvas.entryHeader);
		assertArrayEquals(RAW, EngineCanvas.loadBytes(0));
		assertEquals(5, EngineCanvas.entryHeader);
		// Entry 5 was given as an empty array, so its start and end offsets are equal and it reads
		// as zero bytes.
		assertEquals(0, EngineCanvas.loadBytes(5).length);
		EngineCanvas.closePack();
	}

	@Test
	public void typedArraysReadFromRawAndCompressedEntries() {
		EngineCanvas.openPack("/t_pack");
		assertArrayEquals(new short[] { -2, 300 }, (short[]) EngineCanvas.loadObject(2));
		assertArrayEquals(new int[] { -1, 5 }, (int[]) EngineCanvas.loadObject(3));
		assertArrayEquals(new byte[][] { { 1, 2 }, { 3 } }, (byte[][]) EngineCanvas.loadObject(4));
		EngineCanvas.closePack();
	}

	@Test
	public void entriesOfALaterPartComeFromItsOwnFile() {
		EngineCanvas.openPack("/t_parts");
		assertArrayEquals(new byte[] { 13, 13 }, EngineCanvas.loadBytes(3));
		assertArrayEquals(new byte[] { 10 }, EngineCanvas.loadBytes(0));
		assertArrayEquals(new byte[] { 12 }, EngineCanvas.loadBytes(2));
		assertArrayEquals(new byte[] { 11 }, EngineCanvas.loadBytes(1));
		EngineCanvas.closePack();
	}

	@Test
	public void preloadPackReadsTheTwoEntriesItIsGiven() {
		// 6 is entry 2's header, so the entry read last here is entry 2.
		EngineCanvas.preloadPack("/t_pack", 3, 2);
		assertEquals(6, EngineCanvas.entryHeader);
	}
}
