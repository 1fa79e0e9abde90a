/*
 * Each test writes one attribute into the running emulator's JAD through Emulator.setJad and
 * reruns JadConfigLoader.initializeFromJad, then reads the result from Settings. Nothing sets the
 * attributes back, so later tests in the run see the values left here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class JadSettingsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	private static void read(String name, String value) throws Exception {
		Emulator.setJad(name, value);
		// The whole loader runs again, so every attribute is re-read, not just the one set.
		JadConfigLoader.initializeFromJad();
	}

	@Test
	public void anAbsentOrMalformedAttributeKeepsThePriorValue() throws Exception {
		// A known value is set first so the next two reads can show it kept.
		read("SMS-SplashTime", "1500");
		assertEquals(1500, Settings.splashTime);
		read("SMS-SplashTime", null);
		assertEquals(1500, Settings.splashTime);
		read("SMS-SplashTime", "12x");
		assertEquals(1500, Settings.splashTime);
	}

	@Test
	public void onlyAValueStartingWithZeroIsFalse() throws Exception {
		// Only a value starting with 0 is false; an empty value keeps it true.
		read("SMS-HasGLClub", "");
		assertTrue(Settings.hasGlClub);
		read("SMS-HasGLClub", "0abc");
		assertFalse(Settings.hasGlClub);
	}

	@Test
	public void integersAreTrimmedAndSigned() throws Exception {
		read("SMS-SoftkeyXOffsetFromBorders", " -3 ");
		assertEquals(-3, Settings.softkeyXOffset);
	}

	@Test
	public void listsSplitOnSemicolonsAndOneBadEntryRejectsTheList() throws Exception {
		read("SMS-UsePriceTextOnGetButtonForCarriers", "1;22;3");
		assertArrayEquals(new int[] { 1, 22, 3 }, Settings.priceTextGetCarriers);
		// A single integer is trimmed, but one list entry with a space rejects the whole list, so
		// 1, 22, 3 remains; a trailing semicolon adds no entry.
		read("SMS-UsePriceTextOnGetButtonForCarriers", "1; 2");
		assertArrayEquals(new int[] { 1, 22, 3 }, Settings.priceTextGetCarriers);
		read("SMS-UsePriceTextOnGetButtonForCarriers", "4;5;");
		assertArrayEquals(new int[] { 4, 5 }, Settings.priceTextGetCarriers);
		// The literal text null gives an empty array rather than keeping the prior list.
		read("SMS-UsePriceTextOnGetButtonForCarriers", "null");
		assertEquals(0, Settings.priceTextGetCarriers.length);

		read("SMS-RmsNames", "a b;c");
		assertArrayEquals(new String[] { "a b", "c" }, Settings.rmsNames);
		read("SMS-RmsNames", "a;");
		assertArrayEquals(new String[] { "a" }, Settings.rmsNames);
		// A value of two quote characters gives an empty list.
		read("SMS-RmsNames", "\"\"");
		assertEquals(0, Settings.rmsNames.length);
	}

	@Test
	public void outOfRangeModesFallBackEachToItsOwnDefault() throws Exception {
		read("SMS-ScreenMode", "1");
		assertEquals(1, Settings.screenMode);
		read("SMS-ScreenMode", "7");
		// 7 is out of range and gives 2, not the prior 1.
		assertEquals(2, Settings.screenMode);
		read("SMS-PlatformRequestType", "2");
		read("SMS-PlatformRequestType", "9");
		// Type 9 gives 0 and action -1 gives 1, not the prior 2 and 3: each attribute falls back
		// to its own default.
		assertEquals(0, Settings.platformRequestType);
		read("SMS-PlatformRequestAction", "3");
		assertEquals(3, Settings.platformRequestAction);
		read("SMS-PlatformRequestAction", "-1");
		assertEquals(1, Settings.platformRequestAction);
	}
}
