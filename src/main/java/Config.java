/**
 * TileEngine's build constants.
 */
final class Config {
	static final int ANIM_FPS = 20;
	static final int AUDIO_FPS = 20;
	static final int PLAYER_COUNT = 2;
	// The engine loads and draws layer 0 only.
	static final int LAYER_COUNT = 1;
	// Two drawTiles calls of up to four rects each.
	static final int DIRTY_RECTS_MAX = 8;
	static final int QUEUE_LENGTH = 8;
	static final boolean WIDE_TILES = false;
	static final boolean POW2_TILES = true;
	static final boolean USE_DIRTY_RECTS = true;
	static final boolean SOUND_ENABLED = true;
	static final boolean FLIP_OFFSET = true;
	static final boolean SOUND_STOP_ALL = true;
	static final boolean RESET_MEDIA_TIME = true;
	static final boolean DRAW_WHEN_STOPPED = true;
	// Without it a zero-delay frame would spin update forever.
	static final boolean STOP_ON_ZERO_DELAY = true;
}
