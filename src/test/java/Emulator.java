import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in the emulator, headless, as the README's start does, and
 * plays one short session of it: a held arrow key, fire, then an exception in a frame. What it saw
 * is kept for GameStartTest; the other tests then find the emulator's device set up and the game's
 * frame loop ended, so that they drive the engine alone.
 */
class Emulator {

	static final int REALIZED = 1;
	static final int PLAYING = 2;
	static final int STOPPED = 3;

	static int framesCounted;
	static long frameWindowMillis;
	static int viewXBeforeRight;
	static int viewXAfterRight;
	static boolean firePlayedSound;
	static boolean loopEnded;
	static boolean destroyed;

	private static Common common;

	static synchronized void start() throws Exception {
		if (common != null) {
			return;
		}
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--propertiesjad", "src/main/resources/GloftZOM2.jad", "GloftZOM2" });
		common = (Common) field(Common.class, "instance").get(null);
		waitFor(() -> EngineCanvas.frameCount > 2);
		MainCanvas canvas = (MainCanvas) EngineCanvas.self;

		long begin = System.currentTimeMillis();
		int frames = EngineCanvas.frameCount;
		Thread.sleep(1000);
		framesCounted = EngineCanvas.frameCount - frames;
		frameWindowMillis = System.currentTimeMillis() - begin;

		viewXBeforeRight = TileEngine.getViewX(0);
		canvas.keyPressed(GameConfig.rightKeyCode);
		waitFor(() -> TileEngine.getViewX(0) != viewXBeforeRight);
		canvas.keyReleased(GameConfig.rightKeyCode);
		viewXAfterRight = TileEngine.getViewX(0);

		canvas.keyPressed(GameConfig.fireKeyCode);
		canvas.keyReleased(GameConfig.fireKeyCode);
		firePlayedSound = waitFor(() -> channelState(0) == PLAYING);

		// The next frame throws on the missing font.
		canvas.font = null;
		Object launcher = launcherOf();
		destroyed = waitFor(() -> launcherOf() != launcher);
		frames = EngineCanvas.frameCount;
		Thread.sleep(300);
		loopEnded = EngineCanvas.frameCount == frames;
		TileEngine.stopAllSounds();
		// The launcher that follows hid the canvas; the tests draw on it shown.
		canvas.showNotify();
		Thread.sleep(200);
	}

	/**
	 * Whether the Java Sound clip behind a channel's Player runs. The emulator's Player always
	 * reports state 0, so TileEngine.isPlaying cannot tell on this host.
	 */
	static boolean clipRunning(int channel) throws Exception {
		Object player = ((Object[]) field(TileEngine.class, "players").get(null))[channel];
		if (player == null) {
			return false;
		}
		Object clip = field(player.getClass(), "clip").get(player);
		return clip != null && ((javax.sound.sampled.Clip) clip).isRunning();
	}

	// The engine's state of a channel: 0 unused, 1 realized, 2 playing, 3 stopped.
	static int channelState(int channel) throws Exception {
		return ((int[]) field(TileEngine.class, "plyrposition").get(null))[channel];
	}

	// Puts a loaded player of sound 0 on a channel, as a play leaves it; null leaves it unused.
	static void setPlayer(int channel, Object player) throws Exception {
		((Object[]) field(TileEngine.class, "players").get(null))[channel] = player;
		((int[]) field(TileEngine.class, "plyrid").get(null))[channel] = 0;
		((int[]) field(TileEngine.class, "plyrposition").get(null))[channel] = player == null ? 0 : REALIZED;
	}

	// Sets an attribute of the running JAD; null removes it.
	static void setJad(String name, String value) throws Exception {
		Attributes attributes = ((java.util.jar.Manifest) field(Common.class, "jad").get(common)).getMainAttributes();
		if (value == null) {
			attributes.remove(new Attributes.Name(name));
		} else {
			attributes.putValue(name, value);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	// Tries for about ten seconds, so that a loaded machine does not reach the bound.
	static boolean waitFor(Condition condition) throws Exception {
		for (int k = 0; k < 500; k++) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static Object launcherOf() throws Exception {
		return field(Common.class, "launcher").get(null);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
