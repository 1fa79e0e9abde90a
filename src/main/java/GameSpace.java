/**
 * The engine's build settings, read by EngineCanvas. Screen size and key codes take GameConfig's
 * values; like GameConfig's, every field is static and not final.
 */
final class GameSpace {
	public static int width = GameConfig.defaultScreenWidth;
	public static int height = GameConfig.defaultScreenHeight;
	public static int fps = 20;
	// 16-pixel tiles.
	public static int tileShiftX = 4;
	public static int tileShiftY = 4;
	public static boolean packCompression = true;
	public static int skipBufferSize = 256;
	public static boolean bankedStrings = false;
	public static int bankCount = 16;
	public static int bankShift = 8;
	public static boolean customUtf8 = true;
	public static int recordChunkSize = 0;
	public static boolean standardSoftKeys = true;
	public static int leftSoftKey = GameConfig.softkeyLeftCode;
	public static int rightSoftKey = GameConfig.softkeyRightCode;
	public static int keyFire = GameConfig.fireKeyCode;
	public static int keyUp = GameConfig.upKeyCode;
	public static int keyDown = GameConfig.downKeyCode;
	public static int keyLeft = GameConfig.leftKeyCode;
	public static int keyRight = GameConfig.rightKeyCode;
	public static boolean keyCounterMode = false;
	public static boolean trackFrameTime = true;
	// Frames run through Display.callSerially. A frame thread's first showCanvas can set the canvas
	// current a second time before the first call is done, and the emulator then leaves it hidden.
	public static boolean serialCallbacks = true;
	public static boolean repaintOnShow = true;
	public static boolean clipRgb = true;
	public static boolean clipToCurrent = false;
	public static boolean rgbIgnoresTranslate = false;
	public static boolean rgbZeroOffset = false;
	public static boolean doubleClip = false;
	public static boolean fillWithImage = false;
	public static int fillTileSize = 16;
	public static int sharedPixelsSize = 4096;
}
