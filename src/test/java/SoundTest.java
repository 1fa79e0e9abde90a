import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound through the queue and the audio thread, on the silent ALSA device. The game has loaded its
 * sound pack's entry 0 as sound 0.
 */
public class SoundTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.start();
	}

	private static boolean reaches(int channel, int state) throws Exception {
		return Emulator.waitFor(() -> Emulator.channelState(channel) == state);
	}

	@Test
	public void aQueuedPlayReachesAStartedPlayerAndStopEndsIt() throws Exception {
		assertTrue(TileEngine.hasSound(0));
		TileEngine.playSound(1, 0, 0, 0, 0);
		assertTrue(Emulator.waitFor(() -> Emulator.clipRunning(1)));
		assertTrue(reaches(1, Emulator.PLAYING));
		TileEngine.stopSound(1);
		assertTrue(reaches(1, Emulator.REALIZED));
		assertTrue(Emulator.waitFor(() -> !Emulator.clipRunning(1)));
	}

	/**
	 * The emulator's Player always reports state 0, so the engine would take every sound for
	 * finished before a pause. This one's state follows start and stop.
	 */
	@Test
	public void pauseAndResumeStopAndRestartThePlayingSound() throws Exception {
		int[] state = { Player.PREFETCHED };
		Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					if (method.getName().equals("start")) {
						state[0] = Player.STARTED;
					} else if (method.getName().equals("stop")) {
						state[0] = Player.PREFETCHED;
					} else if (method.getName().equals("getState")) {
						return state[0];
					}
					return method.getReturnType() == long.class ? Long.valueOf(0) : null;
				});
		Emulator.setPlayer(0, player);
		try {
			TileEngine.playSound(0, 0, 0, 0, 0);
			assertTrue(reaches(0, Emulator.PLAYING));
			TileEngine.pauseSound(0);
			assertTrue(reaches(0, Emulator.STOPPED));
			assertEquals(Player.PREFETCHED, state[0]);
			TileEngine.resumeSound(0);
			assertTrue(reaches(0, Emulator.PLAYING));
			assertEquals(Player.STARTED, state[0]);
			TileEngine.stopAllSounds();
			assertEquals(Emulator.REALIZED, Emulator.channelState(0));
		} finally {
			Emulator.setPlayer(0, null);
		}
	}
}
