import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game screen: the map, scrolled by the direction keys, an animated sprite, a line of text in
 * the bitmap font, and a sound when fire is pressed.
 */
class MainCanvas extends EngineCanvas {

	// Entries of the data pack.
	static final int STRINGS = 0;
	static final int MAP_HEADER = 1;
	static final int MAP_CELLS = 2;
	static final int MAP_PLANE = 3;
	static final int SEQUENCES = 4;

	// Key actions, as EngineCanvas maps them.
	static final int UP = 1;
	static final int DOWN = 2;
	static final int LEFT = 3;
	static final int RIGHT = 4;
	static final int FIRE = 5;

	// Pixels the view moves a frame while a direction is held.
	static final int SCROLL_STEP = 4;

	BitmapFont2 font;
	TileEngine sprite;
	int viewX;
	int viewY;

	MainCanvas(Object midlet, Object display) {
		super(midlet, display);
	}

	void renderFrame() {
		if (sprite == null) {
			try {
				load();
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}

		viewX += (isHeld(RIGHT) - isHeld(LEFT)) * SCROLL_STEP;
		viewY += (isHeld(DOWN) - isHeld(UP)) * SCROLL_STEP;
		TileEngine.clampViewport(0, viewX, viewY);
		viewX = TileEngine.getViewX(0);
		viewY = TileEngine.getViewY(0);
		TileEngine.drawLayer(screenGraphics, 0, 0, 0);

		sprite.update(frameDelta);
		sprite.paint();

		String text = getString(0);
		screenGraphics.setColor(0xFFFFFF);
		for (int k = 0; k < text.length(); k++) {
			font.drawChar(screenGraphics, text.charAt(k), 8 + k * font.getFontSize(), 8, 0, 0x000000);
		}

		if ((framePressed & 1 << FIRE) != 0) {
			TileEngine.playSound(0, 0, 1, 0, 0);
		}
	}

	private static int isHeld(int action) {
		return (frameHeld & 1 << action) != 0 ? 1 : 0;
	}

	private void load() throws IOException {
		loadStrings("/data", STRINGS);
		font = new BitmapFont2();
		font.load(openResource("/font.bin"));

		TileEngine.initialize(getScreenWidth(), getScreenHeight(), getScreenWidth(), getScreenHeight());
		openPack("/data");
		byte[] header = loadBytes(MAP_HEADER);
		byte[] cells = loadBytes(MAP_CELLS);
		byte[] plane = loadBytes(MAP_PLANE);
		byte[][] sequences = (byte[][]) loadObject(SEQUENCES);
		closePack();
		Grid tiles = new Grid(Image.createImage("/tiles.png"), 16, 16, null);
		// Tiles take their transform from the map's second plane.
		tiles.setMode(1);
		// Wraps across, clamps up and down.
		TileEngine.loadLayer(0, header, cells, plane, tiles, 0, 0, 1, 0, false);

		sprite = new TileEngine();
		sprite.setTileset(new Grid(Image.createImage("/sprite.png"), 32, 32, sequences));
		sprite.setSequence(0, 0);
		sprite.setAnchor(getScreenWidth() / 2 - 16, getScreenHeight() / 2 - 16);

		TileEngine.initSounds(1);
		TileEngine.loadSound("/sounds", 0, false);
	}
}
