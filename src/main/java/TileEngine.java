import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class TileEngine implements Runnable {

	// ----------------------
	// PRIVATE VARIABLES
	// ----------------------

	/** Audio thread, processAudio runs while it is set */
	private static Thread				thread;

	/** Content format of each loaded sound */
	private static int[]				playFormats;
	private static Player[]				players;
	private static Grid[]				mTiles;
	private static byte[][] 			sounds;

	// Layer related variables
	private static int[][]				mLayerInfo;
	private static Graphics[][]			mGraphics;
	private static Image[][]			mBuffer;
	private static byte[][][] 			mMap_2D;
	private static int[][][] 			mDirty_2D;

	private static boolean				active			= false;

	/** Player Data */
	private static int[] 				plyrid;
	private static Player[]				cachedPlayers;
	private static int[]				plyrlevel;
	private static int[]				plyrposition;
	private static int[] 				plyrvolume;
	private static int[] 				plyrnLoops;

	/** Queue Data */
	private static int[]				Qdata;
	private static int[]				Qhead;
	private static int[]				Qcount;
	private static int[]				Qtemp;

	/** View size and tile size information */
	private static int[]				mInfo;
	private static int					volume;
	private static int					numSounds;
	private static int 					mRegionsCount;

	//== TIMING:
	private static int					PROCESS_DELAY	= 1000 / Config.ANIM_FPS;

	private static int					NO_SEQUENCE		= -1;

	//== AUDIO:
	private final static int			MAX_PLAYERS		= Config.PLAYER_COUNT;

	private static boolean				disabled		= false;

	// Compression tables
	private static short[] indexTab = {
		 -1, -1, -1, -1, 2, 4, 6, 8,
		 -1, -1, -1, -1, 2, 4, 6, 8
	};

	private static short[] stepsizeTab = {
		 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
		 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
		 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
		 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
		 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428,
		 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
		 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
		 29794, 32767
	};

	private static boolean 				layersReady		= false;
	private static int					mLayers			= Config.LAYER_COUNT;
	private static int					LAST_FRAME		= -1;
	private static int					AUDIO_LOOP		= -1;
	private static int					counter			= 0;
	private final static int			mDirtyTypes		= Config.DIRTY_RECTS_MAX;

	// ----------------------
	// PRIVATE CONSTANTS
	// ----------------------
	// DIRTY RECTANGLES
	private final static int			DIRTY_REGIONS	= 4;
	private final static int			DIRTYX			= 0;
	private final static int			DIRTYY			= 1;
	private final static int			DIRTYW			= 2;
	private final static int			DIRTYH			= 3;

	// LAYER STATUS FLAGS
	private final static int 			WRAP_X		= 0x0001;
	private final static int 			WRAP_Y		= 0x0002;
	private final static int 			BUFFERED	= 0x0004;
	private final static int 			FLIP_Y		= 0x0008;
	private final static int 			CLAMP_X		= 0x0010;
	private final static int 			CLAMP_Y		= 0x0020;
	private final static int 			BUFFER_NEW	= 0x0040;
	private final static int 			DIRTY		= 0x0080;
	/**
	 * ANY_WRAP_X also contains CLAMP_X (0x0010) and bit 0x0100, so a test against it is true for
	 * clamped layers as well as wrapped ones. ANY_WRAP_Y works the same with CLAMP_Y.
	 */
	private final static int 			ANY_WRAP_X	= 0x0111;
	private final static int 			ANY_WRAP_Y	= 0x0122;

	// VIEW / TILE INFO (mInfo)
	private final static int			VIEWWIDTH		= 0;
	private final static int			VIEWHEIGHT		= 1;
	private final static int			TILEWIDTH		= 2;
	private final static int			TILESHIFTX		= 3;
	private final static int			TILEMASKX		= 4;
	private final static int			TILEHEIGHT		= 5;
	private final static int			TILESHIFTY		= 6;
	private final static int			TILEMASKY		= 7;

	// LAYER VARIABLES (mLayerInfo)
	private final static int			LAYERON			= 0;
	private final static int			LAYERLOADED		= 1;
	private final static int			LAYERWIDTH		= 2;
	private final static int			LAYERHEIGHT		= 3;
	private final static int			TOTALWIDTH		= 5;
	private final static int			TOTALHEIGHT		= 6;
	private final static int			BUFFERWIDTH		= 7;
	private final static int			BUFFERHEIGHT	= 8;
	private final static int			TILELEFT		= 9;
	private final static int			TILEUP			= 10;
	private final static int			TILERIGHT		= 11;
	private final static int			TILEDOWN		= 12;
	private final static int			VIEWX			= 13;
	private final static int			VIEWY			= 14;
	private final static int			STATUS			= 15;

	// MAP VARIABLES
	private final static int			BACK_8		= 0;

	// PLYRID FLAGS
	private final static int			UNKNOWN		= -1;

	// QUEUE FLAGS
	private final static int			SNDLOAD		= 1;
	private final static int			SNDUNLOAD	= 2;
	private final static int			PLAYSND		= 3;
	private final static int			STOPSND		= 4;
	private final static int			PAUSESND	= 5;
	private final static int			RESUMESND	= 6;

	// QUEUE INFO
	private final static int			FLAG		= 0;
	/**
	 * FILEID carries the request level, not a file id; DATA1 holds the volume and DATA2 the loop
	 * count.
	 */
	private final static int			GAMEID		= 1;
	private final static int			FILEID		= 2;
	private final static int			DATA1		= 3;
	private final static int			DATA2		= 4;
	private final static int			QINFOSIZE	= 5;

	// PLAYER STATE VARIABLES
	private final static int			UNUSED		= 0;
	private final static int			REALIZED	= 1;
	private final static int			PLAYING		= 2;
	private final static int			STOPPED		= 3;

	// ----------------------
	// INSTANCE VARIABLES
	// ----------------------
	private int				sequenceId;			// Currently playing sequence
	Grid					tileset;
	private boolean			stopped;			// Sequence status stopped or playing
	int						anchorX;			// X anchoring point
	int						anchorY;			// Y anchoring point
	int						transform;			// Passed to the tileset when painting
	public int				frameTicks;			// Internal Tick Counter
	private int				currentFrame;		// Current frame of animation
	private int				repeatsLeft;		// Loop counter
	private int				paintMode;			// Tileset mode used while painting, -1 for none

	// ----------------------
	// CONSTRUCTOR
	// ----------------------
	TileEngine() {
		// Reset everything to unused
		reset();
	}


	// ----------------------
	// PRIVATE FUNCTIONS
	// ----------------------

	private static final int qOffset(int channel, int slot) {
		// Each channel owns QUEUE_LENGTH slots of QINFOSIZE ints. With a queue length of 8,
		// channel 2 slot 3 starts at 2*8*5 + 3*5 = 95.
		return channel*Config.QUEUE_LENGTH*QINFOSIZE + slot*QINFOSIZE;
	} // qOffset

	// 
	// Read the tile at the x/y tile position
	// 
	static final int getTileValue (int layer, int x, int y) {
		int row = mirrorViewY (layer, y);

		if (Config.WIDE_TILES) {
			return readTileAt (layer, 0, x, row, true);
		} else {
			return readTileAt (layer, 0, x, row, false);
		}
	} // getTileValue


	private static int readTileAt (int layer, int plane, int x, int y, boolean wide) {
		// Cells are stored row-major: cell (x, y) is at y * LAYERWIDTH + x.
		return readTileValue (layer, plane, y * mLayerInfo[layer][LAYERWIDTH] + x, wide);
	}


	private static int readTileValue (int layer, int plane, int pos, boolean wide) {
		if (wide) {
			// 16-bit cells take two bytes each, so cell 5 is at byte 10. The masks give 0..65535
			// here and 0..255 below, since Java bytes are signed.
			return EngineCanvas.readShortLE (mMap_2D[layer][plane], pos << 1) & 0xFFFF;
		} else {
			return mMap_2D[layer][plane][pos] & 0xFF;
		}
	}


	static final void clampViewport (int layer, int viewX, int viewY) {
		// Always acts on layer 0; the layer argument is not read.
		mLayerInfo[0][VIEWX] = viewX;
		mLayerInfo[0][VIEWY] = mirrorViewY (0, viewY);

		// If clamping is on, keep the view inside the map
		if (hasDrawFlag (0, CLAMP_X)) {
			if (mLayerInfo[0][VIEWX] < 0) {
				mLayerInfo[0][VIEWX] = 0;
			} else
			if (mLayerInfo[0][VIEWX] + mInfo[VIEWWIDTH] >= mLayerInfo[0][TOTALWIDTH]) {
				mLayerInfo[0][VIEWX] = mLayerInfo[0][TOTALWIDTH] - mInfo[VIEWWIDTH];
			}
		}

		if (hasDrawFlag (0, CLAMP_Y)) {
			if (mLayerInfo[0][VIEWY] < 0) {
				mLayerInfo[0][VIEWY] = 0;
			} else
			if (mLayerInfo[0][VIEWY] + mInfo[VIEWHEIGHT] >= mLayerInfo[0][TOTALHEIGHT]) {
				mLayerInfo[0][VIEWY] = mLayerInfo[0][TOTALHEIGHT] - mInfo[VIEWHEIGHT];
			}
		}
	} // clampViewport ()


	// 
	// Initialize layers here
	// 
	static void initialize (int viewWidth, int viewHeight,
						    int logicalWidth, int logicalHeight) {

		mInfo = new int[8];
		mLayerInfo = new int[mLayers][16];
		mBuffer = new Image[mLayers][1];
		mGraphics = new Graphics[mLayers][1];
		mMap_2D = new byte[mLayers][2][];
		mTiles = new Grid[mLayers];

		if (Config.POW2_TILES) {
			// Bitshift based tile width and height math
			int wb = EngineCanvas.log2 (16);
			int hb = EngineCanvas.log2 (16);

			mInfo[TILESHIFTX] = wb;
			mInfo[TILEWIDTH] = (1 << wb);
			mInfo[TILEMASKX] = (mInfo[TILEWIDTH] - 1);

			mInfo[TILESHIFTY] = hb;
			mInfo[TILEHEIGHT] = (1 << hb);
			mInfo[TILEMASKY] = (mInfo[TILEHEIGHT] - 1);
		} else {
			// Mask 0 and no shift are set here; only the POW2_TILES paths read them.
			mInfo[TILEWIDTH] = 16;
			mInfo[TILEMASKX] = 0;

			mInfo[TILEHEIGHT] = 16;
			mInfo[TILEMASKY] = 0;
		}

		if (Config.USE_DIRTY_RECTS) {
			// Create object for use with dirty rects
			mDirty_2D = new int [mLayers][mDirtyTypes][DIRTY_REGIONS];
		}

		// Now setup view dimensions
		mInfo[VIEWWIDTH] = viewWidth;
		mInfo[VIEWHEIGHT] = viewHeight;

		layersReady = true;
	} // initialize ()


	// Queue a sound to be played on a channel
	static void playSound (int channel, int sndid, int nLoops, int extra1, int extra2) {
		// Volume 100 and level 0 are fixed; extra1 and extra2 are not used.
		if (Config.SOUND_ENABLED && sndid >= 0) {
			queueSound (channel, PLAYSND, sndid, 0, 100, nLoops);
		}
	} // playSound ()


	// Queue routine for sound requests
	private static void enqueue (int channel, int flag, int sndid, int level,
							     int vol, int nLoops)
	{
		if (active) {
			int head = Qhead[channel];
			int count = Qcount[channel];
			// tail is the first free slot after the count entries starting at head.
			int tail = wrapQueue (head + count);

			//== PURGES "redundant" REQUESTS
			for (int k = 0; k < count; k++)
			{
				int temp = qOffset(channel, wrapQueue (tail - k - 1));

				// Flag 0 matches no case in processAudio, so a purged entry keeps its slot and
				// count and is later dequeued as a no-op. Play and load requests are purged only
				// when their stored level is at least the new one; other commands always are.
				// Since playSound passes level 0, earlier queued plays with a level of 0 or more
				// are dropped.
				if (Qdata[temp] == flag && (flag != PLAYSND && flag != SNDLOAD || Qdata[temp + FILEID] >= level))
				{
					Qdata[temp] = 0;
				}
			}
			//== ADDS TO END
			int temp = qOffset(channel, tail);
			Qdata[temp + FLAG] = flag;
			Qdata[temp + GAMEID] = sndid;
			Qdata[temp + FILEID] = level;
			Qdata[temp + DATA1] = vol;
			Qdata[temp + DATA2] = nLoops;
			Qcount[channel]++;
		}
	} // enqueue ()


	private static final void addDrawFlag (int layer, int flag, boolean set) {
		if (set) {
			mLayerInfo[layer][STATUS] |= flag;
		} else {
			mLayerInfo[layer][STATUS] &= ~flag;
		}
	} // addDrawFlag ()


	//
	// Draw a sprite frame into the buffer of layer 0, wrapping around the buffer edges
	// and limited to the dirty rectangles when those are in use
	//   
	static void drawSprite (int layer, Grid sprite, int frame, int x, int y, int transform, boolean save) {
		// With dirty rects in use the sprite is clipped to them, so with none recorded nothing
		// would be drawn.
		if (Config.USE_DIRTY_RECTS && mRegionsCount == 0) {
			return;
		}

		int[] info = mLayerInfo[0];

		int dirtyx = sprite.getFrameX (frame);
		int dirtyy = sprite.getFrameY (frame);
		int dirtyw = sprite.getFrameWidth (frame);
		int dirtyh = sprite.getFrameHeight (frame);

		// Horizontal flip
		if ((transform & 1) != 0) {
			dirtyx = -dirtyx-dirtyw;
		}

		// Vertical flip
		if ((transform & 2) != 0) {
			dirtyy = -dirtyy-dirtyh;
		}

		// 90 deg rotation
		if ((transform & 4) != 0) {
			int t = dirtyx;
			dirtyx = -dirtyy-dirtyh;
			dirtyy = t;
			t = dirtyw;
			dirtyw = dirtyh;
			dirtyh = t;
		}

		int posY = mirrorViewY(0, y);
		int scrollX = info[VIEWX];
		int scrollY = info[VIEWY];
		int tileW = mInfo[TILEWIDTH];
		int tileH = mInfo[TILEHEIGHT];

		// Left and top of first tile in view
		int modX = scrollX % tileW;
		int modY = scrollY % tileH;
		int ax = scrollX - (modX < 0 ? tileW + modX : modX);
		int ay = scrollY - (modY < 0 ? tileH + modY : modY);

		// Position relative to that tile
		int relX = x - ax;
		int relY = posY - ay;

		// Moves a negative start into the buffer: buffer 256 and ax -16 give 240. An exact
		// multiple gives 256, which the % below turns into 0.
		int wrapX = hasDrawFlag (0, ANY_WRAP_X) && ax < 0 ? info[BUFFERWIDTH] + ax % info[BUFFERWIDTH] : ax;
		int wrapY = hasDrawFlag (0, ANY_WRAP_Y) && ay < 0 ? info[BUFFERHEIGHT] + ay % info[BUFFERHEIGHT] : ay;

		// Left and top edge of the view inside the buffer
		int edge = wrapX % info[BUFFERWIDTH];
		int edgeY = wrapY % info[BUFFERHEIGHT];

		// Space left in the buffer to the right and below
		int windowWidth = info[BUFFERWIDTH] - edge;
		int windowHeight = info[BUFFERHEIGHT] - edgeY;

		// Setup graphics
		Graphics mapGraphics = mGraphics[0][BACK_8];
		int clipx = EngineCanvas.getClipX(mapGraphics);
		int clipy = EngineCanvas.getClipY(mapGraphics);
		int clipw = EngineCanvas.getClipWidth(mapGraphics);
		int cliph = EngineCanvas.getClipHeight(mapGraphics);

		int region = 1;

		if (Config.USE_DIRTY_RECTS) { region = mRegionsCount; }

		for (region--; region >= 0; region--) {
			int[] dirtyRect = null;
			if (Config.USE_DIRTY_RECTS) {
				// Skip dirty rects the sprite does not touch
				dirtyRect = mDirty_2D[0][region];
				// rectStart is the dirty rect's x relative to the view's edge in the buffer. The
				// buffer width is added for rects lying in the wrapped part left of the edge.
				int rectStart = dirtyRect[DIRTYX] - edge;
				if (dirtyRect[DIRTYX] < edge) {
					rectStart += info[BUFFERWIDTH];
				}
				if (relX + dirtyx >= rectStart + dirtyRect[DIRTYW] ||
						relX + dirtyx + dirtyw < rectStart) {
					continue;
				}

				rectStart = dirtyRect[DIRTYY] - edgeY;
				if (dirtyRect[DIRTYY] < edgeY) {
					rectStart += info[BUFFERHEIGHT];
				}
				if (relY + dirtyy >= rectStart + dirtyRect[DIRTYH] ||
						relY + dirtyy + dirtyh < rectStart) {
					continue;
				}
			}

			// Left part
			if (relX + dirtyx < windowWidth) {
				// Upper left
				if (relY + dirtyy < windowHeight) {
					// The clip is reset to the saved one first, so each part is clipped from the
					// original area rather than the previous part's.
					EngineCanvas.setClip (mapGraphics, clipx, clipy, clipw, cliph);
					EngineCanvas.clipRect (mapGraphics, edge, edgeY, windowWidth, windowHeight);

					if (Config.USE_DIRTY_RECTS) {
						EngineCanvas.clipRect (mapGraphics, dirtyRect[DIRTYX], dirtyRect[DIRTYY], dirtyRect[DIRTYW], dirtyRect[DIRTYH]);
					}

					sprite.drawFrame (mapGraphics, frame, edge + relX, edgeY + relY, transform);
				}

				// Lower left
				if (relY + dirtyy + dirtyh >= windowHeight &&
					edgeY != 0) {
					EngineCanvas.setClip (mapGraphics, clipx, clipy, clipw, cliph);
					EngineCanvas.clipRect (mapGraphics, edge, 0, windowWidth, edgeY);

					if (Config.USE_DIRTY_RECTS) {
						EngineCanvas.clipRect (mapGraphics, dirtyRect[DIRTYX], dirtyRect[DIRTYY], dirtyRect[DIRTYW], dirtyRect[DIRTYH]);
					}

					sprite.drawFrame (mapGraphics, frame, edge + relX, relY - windowHeight, transform);
				}
			}

			// Right part
			if (relX + dirtyx + dirtyw >= windowWidth &&
				edge != 0) {
				// Upper right
				if (relY + dirtyy < windowHeight) {
					EngineCanvas.setClip (mapGraphics, clipx, clipy, clipw, cliph);
					EngineCanvas.clipRect (mapGraphics, 0, edgeY, edge, windowHeight);

					if (Config.USE_DIRTY_RECTS) {
						EngineCanvas.clipRect (mapGraphics, dirtyRect[DIRTYX], dirtyRect[DIRTYY], dirtyRect[DIRTYW], dirtyRect[DIRTYH]);
					}

					sprite.drawFrame (mapGraphics, frame, relX - windowWidth, edgeY + relY, transform);
				}

				// Lower right
				if (relY + dirtyy + dirtyh >= windowHeight &&
					edgeY != 0) {
					EngineCanvas.setClip (mapGraphics, clipx, clipy, clipw, cliph);
					EngineCanvas.clipRect (mapGraphics, 0, 0, edge, edgeY);

					if (Config.USE_DIRTY_RECTS) {
						EngineCanvas.clipRect (mapGraphics, dirtyRect[DIRTYX], dirtyRect[DIRTYY], dirtyRect[DIRTYW], dirtyRect[DIRTYH]);
					}

					sprite.drawFrame (mapGraphics, frame, relX - windowWidth, relY - windowHeight, transform);
				}
			}
		}

		// Reset before drawing the next sprite...
		EngineCanvas.setClip (mapGraphics, clipx, clipy, clipw, cliph);
	} // drawSprite


	// Clear a layer's info, optionally creating new buffer holders
	private static void initLayer (int layer, boolean createBuffer) {
		if (layersReady) {
			mLayerInfo[layer] = new int[16];
			if (createBuffer) {
				mBuffer[layer] = new Image[1];
				mGraphics[layer] = new Graphics[1];
			}
			mMap_2D[layer] = new byte[2][];
			mTiles[layer] = null;
		}
	} // initLayer ()


	// Load map data into layer 0 and prepare its buffer
	static void loadLayer (int layer, byte[] header, byte[] map, byte[] extraData, Grid tiles,
						   int ignoredX, int ignoredY, int modeX, int modeY, boolean flag) {
		if (layersReady) {
			initLayer (0, false);
			mMap_2D[0][0] = map;
			mMap_2D[0][1] = extraData;
			mLayerInfo[0][LAYERWIDTH] = EngineCanvas.readShortLE (header, 0);
			mLayerInfo[0][LAYERHEIGHT] = EngineCanvas.readShortLE (header, 2);
			mLayerInfo[0][TOTALWIDTH] = mLayerInfo[0][LAYERWIDTH] * mInfo[TILEWIDTH];
			mLayerInfo[0][TOTALHEIGHT] = mLayerInfo[0][LAYERHEIGHT] * mInfo[TILEHEIGHT];
			mTiles[0] = tiles;

			try {
				// Buffer size: view size rounded to tiles plus a spare tile
				if (Config.POW2_TILES) {
					// The buffer holds every tile the view can touch at any sub-tile offset. With
					// 16-pixel tiles, a 240-wide view gives 240 + 16 = 256. A 250-wide view also
					// gives 240 + 16 = 256, but its slack of 6 is under a tile, so it grows to
					// 272.
					mLayerInfo[0][BUFFERWIDTH] = (mInfo[VIEWWIDTH] & ~mInfo[TILEMASKX]) + mInfo[TILEWIDTH];
					mLayerInfo[0][BUFFERHEIGHT] = (mInfo[VIEWHEIGHT] & ~mInfo[TILEMASKY]) + mInfo[TILEHEIGHT];
					if (mLayerInfo[0][BUFFERWIDTH] - mInfo[VIEWWIDTH] < mInfo[TILEWIDTH]) {
						mLayerInfo[0][BUFFERWIDTH] += mInfo[TILEWIDTH];
					}
					if (mLayerInfo[0][BUFFERHEIGHT] - mInfo[VIEWHEIGHT] < mInfo[TILEHEIGHT]) {
						mLayerInfo[0][BUFFERHEIGHT] += mInfo[TILEHEIGHT];
					}
				} else {
					// Gives the same sizes as the shift path: 240 gives 240 + 16 = 256, and 250
					// gives 240 + 2*16 = 272.
					int remX = mInfo[VIEWWIDTH] % mInfo[TILEWIDTH];
					int colsX = 1 + (remX != 0 ? 1 : 0);
					mLayerInfo[0][BUFFERWIDTH] = mInfo[VIEWWIDTH] - remX + colsX * mInfo[TILEWIDTH];
					int remY = mInfo[VIEWHEIGHT] % mInfo[TILEHEIGHT];
					int rowsY = 1 + (remY != 0 ? 1 : 0);
					mLayerInfo[0][BUFFERHEIGHT] = mInfo[VIEWHEIGHT] - remY + rowsY * mInfo[TILEHEIGHT];
				}

				// An existing buffer of matching size is reused; BUFFER_NEW marks only a freshly
				// created image.
				if (mBuffer[0][0] == null || mBuffer[0][0].getWidth() != mLayerInfo[0][BUFFERWIDTH]
						|| mBuffer[0][0].getHeight() != mLayerInfo[0][BUFFERHEIGHT]) {
					mBuffer[0][0] = Image.createImage (mLayerInfo[0][BUFFERWIDTH], mLayerInfo[0][BUFFERHEIGHT]);
					mGraphics[0][0] = mBuffer[0][0].getGraphics ();
					if (Config.USE_DIRTY_RECTS) {
						addDrawFlag (0, BUFFER_NEW, true);
					}
				}

				// Reached only when the buffer exists. If image creation throws, STATUS stays as
				// cleared by initLayer and drawLayer draws the layer unbuffered.
				addDrawFlag (0, BUFFERED, true);
				if (Config.USE_DIRTY_RECTS) {
					addDrawFlag (0, DIRTY, true);
				}
			} catch (Exception e) {}

			// Marks the cached tile range invalid so the next drawLayer redraws the buffer.
			mLayerInfo[0][TILELEFT] = -1;
			mLayerInfo[0][TILEUP] = -1;
			mLayerInfo[0][TILERIGHT] = -1;
			mLayerInfo[0][TILEDOWN] = -1;
			mLayerInfo[0][LAYERON] = 1;
			mLayerInfo[0][LAYERLOADED] = 1;
			mLayerInfo[0][VIEWX] = 0;
			mLayerInfo[0][VIEWY] = 0;
			// modeX 1 wraps and 0 clamps; any other value sets neither, and drawTiles then trims
			// tiles outside the map.
			addDrawFlag (0, WRAP_X, modeX == 1);
			addDrawFlag (0, CLAMP_X, modeX == 0);
			addDrawFlag (0, WRAP_Y, modeY == 1);
			addDrawFlag (0, CLAMP_Y, modeY == 0);
			addDrawFlag (0, FLIP_Y, false);
		}
	} // loadLayer ()


	// 
	// Use for top level dequeue control
	// 
	private static void dequeueSound (int channel, int[] pool) {
		// pool[QINFOSIZE] gets the count before removal; nonzero means pool[0..QINFOSIZE-1] now
		// holds the oldest entry. processAudio loops on this value.
		pool[QINFOSIZE] = Qcount[channel];
		if (Qcount[channel] > 0) {
			int offset = qOffset(channel, Qhead[channel]);
			System.arraycopy (Qdata, offset, pool, FLAG, QINFOSIZE);
			Qhead[channel] = wrapQueue (Qhead[channel] + 1);
			Qcount[channel]--;
		}
	} // dequeueSound()


	// Load a sound file
	static void loadSound (String name, int soundId, boolean option) {
		if (Config.SOUND_ENABLED && active && soundId >= 0) {
			EngineCanvas.openPack (name);

			// loads sound file into memory
			byte[] sound = EngineCanvas.loadBytes (soundId);
			// The compression mode is stored with the bytes, and loadPlayer later turns it into
			// the player's content type.
			int loadmode = EngineCanvas.entryHeader;

			if (Config.SOUND_ENABLED && active && sound != null && sound.length > 0) {
				sounds[soundId] = sound;
				playFormats[soundId] = loadmode;
			}
		}
	} // loadSound


	// Draw a layer to backbuffer / use -1 to redraw everything
	static void drawLayer (Graphics g, int buffx, int buffy, int nlayer) {
		if (!layersReady) {
			return;
		}

		int viewW = mInfo[VIEWWIDTH];
		int viewH = mInfo[VIEWHEIGHT];

		if (nlayer == -1) {
			// Draw all of them
			for (int level = 0; level < mLayers; level++) {
				drawLayer (g, buffx, buffy, level);
			}
			return;
		}

		int[] mMapInfo = mLayerInfo[nlayer];

		// Only draw layers that are on and loaded
		if (mMapInfo[LAYERON] != 1 || mMapInfo[LAYERLOADED] != 1) {
			return;
		}

		int lscrollx = mMapInfo[VIEWX];
		int lscrolly = mMapInfo[VIEWY];

		if (hasDrawFlag (nlayer, BUFFERED)) {
			// Refresh the parts of the buffer that scrolled in, then copy the buffer to the screen
			int clipx = 0, clipy = 0, clipw = 0, cliph = 0;

			if (EngineCanvas.isValid (g)) {
				clipx = EngineCanvas.getClipX(g);
				clipy = EngineCanvas.getClipY(g);
				clipw = EngineCanvas.getClipWidth(g);
				cliph = EngineCanvas.getClipHeight(g);
			}

			// mRegionsCount restarts here; drawTiles adds the regions repainted during this call,
			// and drawSprite draws only within them.
			if (Config.USE_DIRTY_RECTS && hasDrawFlag (nlayer, DIRTY)) {
				mRegionsCount = 0;
			}

			// Tile range visible in the view
			int x1, y1, x2, y2;
			if (Config.POW2_TILES) {
				x1 = lscrollx >> mInfo[TILESHIFTX];
				y1 = lscrolly >> mInfo[TILESHIFTY];
				x2 = lscrollx + viewW >> mInfo[TILESHIFTX];
				y2 = lscrolly + viewH >> mInfo[TILESHIFTY];
			} else {
				// Adjust so negative positions give the correct tile
				int xswitch = lscrollx < 0 ? lscrollx - mInfo[TILEWIDTH] : lscrollx;
				int yswitch = lscrolly < 0 ? lscrolly - mInfo[TILEHEIGHT] : lscrolly;
				x1 = xswitch / mInfo[TILEWIDTH];
				y1 = yswitch / mInfo[TILEHEIGHT];
				// x2 spans the whole buffer width in tiles, not just the view.
				x2 = x1 + mMapInfo[BUFFERWIDTH] / mInfo[TILEWIDTH] - 1;
				y2 = y1 + mMapInfo[BUFFERHEIGHT] / mInfo[TILEHEIGHT] - 1;
			}

			// Rows that became visible since the last call
			int rowStart = 0;
			int rowEnd = 0;
			if (mMapInfo[TILEUP] != y1 || mMapInfo[TILEDOWN] != y2) {
				// Rows newly in view go to rowStart..rowEnd. Moving up, these are the rows above
				// the old top; moving down, those below the old bottom; a jump with no overlap
				// redraws the whole range.
				if (mMapInfo[TILEUP] >= y1 && mMapInfo[TILEDOWN] >= y2) {
					// Scrolling up
					if (mMapInfo[TILEUP] > y2) {
						rowStart = y1;
						rowEnd = y2;
					} else {
						rowStart = y1;
						rowEnd = mMapInfo[TILEUP] - 1;
					}
				} else if (mMapInfo[TILEDOWN] < y1) {
					// Jumped too far, redraw everything
					rowStart = y1;
					rowEnd = y2;
				} else {
					// Scrolling down
					rowStart = mMapInfo[TILEDOWN] + 1;
					rowEnd = y2;
				}
			}

			// Columns that became visible since the last call
			if (mMapInfo[TILELEFT] != x1 || mMapInfo[TILERIGHT] != x2) {
				int colStart;
				int colEnd;
				if (mMapInfo[TILELEFT] >= x1 && mMapInfo[TILERIGHT] >= x2) {
					// Scrolling to the left
					if (mMapInfo[TILELEFT] > x2) {
						colStart = x1;
						colEnd = x2;
					} else {
						colStart = x1;
						colEnd = mMapInfo[TILELEFT] - 1;
					}
				} else if (mMapInfo[TILERIGHT] < x1) {
					// Jumped too far, redraw everything
					colStart = x1;
					colEnd = x2;
				} else {
					// Scrolling to the right
					colStart = mMapInfo[TILERIGHT] + 1;
					colEnd = x2;
				}

				// Leave out the rows that are redrawn below anyway
				int rowCount = y2 - y1;
				int rowFirst = y1;
				if (mMapInfo[TILEUP] != y1 || mMapInfo[TILEDOWN] != y2) {
					if (mMapInfo[TILEUP] >= y1 && mMapInfo[TILEDOWN] >= y2) {
						rowCount -= rowEnd - rowStart + 1;
						rowFirst += rowEnd - rowStart + 1;
					} else {
						rowCount -= rowEnd - rowStart + 1;
					}
				}

				if (rowCount >= 0) {
					drawTiles (mGraphics[nlayer][BACK_8], nlayer, colStart, rowFirst, colEnd - colStart, rowCount, 0, 0);
				}

				mMapInfo[TILELEFT] = x1;
				mMapInfo[TILERIGHT] = x2;
			}

			if (mMapInfo[TILEUP] != y1 || mMapInfo[TILEDOWN] != y2) {
				drawTiles (mGraphics[nlayer][BACK_8], nlayer, x1, rowStart, x2 - x1, rowEnd - rowStart, 0, 0);
				mMapInfo[TILEUP] = y1;
				mMapInfo[TILEDOWN] = y2;
			}

			// With g null only the buffer is refreshed, as drawDefault does.
			if (g != null) {
				boolean inClip = false;

				// Without wrapping, the scroll is held inside the map and the screen position is
				// shifted by the same amount. inClip then makes drawBuffer skip parts that are off
				// screen.
				if (!hasDrawFlag (nlayer, ANY_WRAP_X)) {
					if (lscrollx < 0) {
						buffx -= lscrollx;
						lscrollx = 0;
						inClip = true;
					} else if (lscrollx > mMapInfo[TOTALWIDTH] - viewW) {
						buffx -= lscrollx - (mMapInfo[TOTALWIDTH] - viewW);
						lscrollx = mMapInfo[TOTALWIDTH] - viewW;
						inClip = true;
					}
				} else {
					// With wrapping, the scroll is lifted by whole buffer widths so the % below is
					// not negative.
					while (lscrollx < 0) {
						lscrollx += mMapInfo[BUFFERWIDTH];
					}
				}

				if (!hasDrawFlag (nlayer, ANY_WRAP_Y)) {
					if (lscrolly < 0) {
						buffy -= lscrolly;
						lscrolly = 0;
						inClip = true;
					} else if (lscrolly > mMapInfo[TOTALHEIGHT] - viewH) {
						buffy -= lscrolly - (mMapInfo[TOTALHEIGHT] - viewH);
						lscrolly = mMapInfo[TOTALHEIGHT] - viewH;
						inClip = true;
					}
				} else {
					while (lscrolly < 0) {
						lscrolly += mMapInfo[BUFFERHEIGHT];
					}
				}

				// Start and end of the view inside the wrapping buffer
				int offsetx = lscrollx % mMapInfo[BUFFERWIDTH];
				int offsety = lscrolly % mMapInfo[BUFFERHEIGHT];
				int endx = (lscrollx + viewW) % mMapInfo[BUFFERWIDTH];
				int endy = (lscrolly + viewH) % mMapInfo[BUFFERHEIGHT];

				EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);

				// endx > offsetx means the view does not cross the buffer's right edge. With
				// buffer 256 and view 240, scroll 10 gives 10..250 in one piece. Scroll 20 ends at
				// 4, so 236 columns come from 20..256 and 4 from 0..4, drawn at screen x 236.
				if (endx > offsetx) {
					if (endy > offsety) {
						// One rectangle of buffer data
						drawBuffer (g, nlayer, offsetx, offsety, viewW, viewH, buffx, buffy, inClip);
					} else {
						// Two rectangles (upper, lower)
						drawBuffer (g, nlayer, offsetx, offsety, viewW, viewH - endy,
											buffx, buffy, inClip);
						EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);
						drawBuffer (g, nlayer, offsetx, 0, viewW, endy,
											buffx, viewH - endy + buffy, inClip);
					}
				} else if (endy > offsety) {
					// Two rectangles (left, right)
					drawBuffer (g, nlayer, offsetx, offsety, viewW - endx, viewH,
										buffx, buffy, inClip);
					EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);
					drawBuffer (g, nlayer, 0, offsety, endx, viewH,
										viewW - endx + buffx, buffy, inClip);
				} else {
					// Four rectangles
					drawBuffer (g, nlayer, offsetx, offsety, viewW - endx, viewH - endy,	// upper left
										buffx, buffy, inClip);
					EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);
					drawBuffer (g, nlayer, offsetx, 0, viewW - endx, endy,				// lower left
										buffx, viewH - endy + buffy, inClip);
					EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);
					drawBuffer (g, nlayer, 0, offsety, endx, viewH - endy,				// upper right
										viewW - endx + buffx, buffy, inClip);
					EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);
					drawBuffer (g, nlayer, 0, 0, endx, endy,								// lower right
										viewW - endx + buffx, viewH - endy + buffy, inClip);
				}

				// Restore clipping rect
				EngineCanvas.setClip (g, clipx, clipy, clipw, cliph);
			} // if (g != null)
		} else if (g != null) {
			//
			// Normal (non-double buffered) drawing
			//
			int x1, y1, x2, y2;
			int offx, offy;

			if (Config.POW2_TILES) {
				x1 = lscrollx >> mInfo[TILESHIFTX];
				y1 = lscrolly >> mInfo[TILESHIFTY];
				// x2 and y2 are the view size in tiles rounded up; drawTiles draws one more to
				// cover the partial tile left by the sub-tile offset. A 250-wide view with
				// 16-pixel tiles gives x2 16, so 17 columns.
				x2 = viewW >> mInfo[TILESHIFTX];
				if ((x2 << mInfo[TILESHIFTX]) < viewW) { x2++; }
				y2 = viewH >> mInfo[TILESHIFTY];
				if ((y2 << mInfo[TILESHIFTY]) < viewH) { y2++; }

				// offx is minus the sub-tile scroll: scroll 37 gives x1 2 and offx 32 - 37 = -5.
				offx = (x1 << mInfo[TILESHIFTX]) - lscrollx;
				offy = (y1 << mInfo[TILESHIFTY]) - lscrolly;
			} else {
				// Adjust so negative positions give the correct tile
				int xswitch = lscrollx < 0 ? lscrollx - mInfo[TILEWIDTH] : lscrollx;
				int yswitch = lscrolly < 0 ? lscrolly - mInfo[TILEHEIGHT] : lscrolly;
				x1 = xswitch / mInfo[TILEWIDTH];
				y1 = yswitch / mInfo[TILEHEIGHT];
				x2 = viewW / mInfo[TILEWIDTH];
				if ((x2 * mInfo[TILEWIDTH]) < viewW) { x2++; }
				y2 = viewH / mInfo[TILEHEIGHT];
				if ((y2 * mInfo[TILEHEIGHT]) < viewH) { y2++; }

				offx = (x1 * mInfo[TILEWIDTH]) - lscrollx;
				offy = (y1 * mInfo[TILEHEIGHT]) - lscrolly;
			}

			drawTiles (g, nlayer, x1, y1, x2, y2, offx + buffx, offy + buffy);
		}
	} // drawLayer ()


	// 
	// Draws a block of map tiles, into the layer buffer when the layer is buffered
	// 
	private static void drawTiles (Graphics graphics, int nLayer, int tileStartX, int tileStartY, 
								   int tileW, int tileH, int boundx, int boundy) {
		boolean buffered = hasDrawFlag (nLayer, BUFFERED);
		boolean wrapx = hasDrawFlag (nLayer, WRAP_X);
		boolean wrapy = hasDrawFlag (nLayer, WRAP_Y);
		int mapWidth = mLayerInfo[nLayer][LAYERWIDTH];
		int mapHeight = mLayerInfo[nLayer][LAYERHEIGHT];
		int tilewidth = mInfo[TILEWIDTH];
		int tileheight = mInfo[TILEHEIGHT];

		// Position inside the wrapping buffer
		if (buffered) {
			if (Config.POW2_TILES) {
				// Buffered tiles go to their pixel position modulo the buffer size, and negative
				// results are moved up: tile -1 with 16-pixel tiles and buffer 256 gives 240.
				boundx = (tileStartX << mInfo[TILESHIFTX]) % mLayerInfo[nLayer][BUFFERWIDTH] + boundx;
				boundy = (tileStartY << mInfo[TILESHIFTY]) % mLayerInfo[nLayer][BUFFERHEIGHT] + boundy;
			} else {
				boundx = tileStartX * mInfo[TILEWIDTH] % mLayerInfo[nLayer][BUFFERWIDTH] + boundx;
				boundy = tileStartY * mInfo[TILEHEIGHT] % mLayerInfo[nLayer][BUFFERHEIGHT] + boundy;
			}

			if (boundx < 0) { boundx += mLayerInfo[nLayer][BUFFERWIDTH]; }
			if (boundy < 0) { boundy += mLayerInfo[nLayer][BUFFERHEIGHT]; }
		}

		// Wrapped layers bring the start tile into [0, mapWidth). Clamped layers are drawn as
		// given, and all others are trimmed to the map below.
		if (wrapx) {
			while (tileStartX < 0) { tileStartX += mapWidth; }
			while (tileStartX >= mapWidth) { tileStartX -= mapWidth; }
		} else if (!hasDrawFlag (nLayer, CLAMP_X)) {
			// Cut off the part outside the map
			if (tileStartX < 0) {
				boundx -= tileStartX * tilewidth;
				tileW += tileStartX;
				tileStartX = 0;
				if (buffered && boundx >= mLayerInfo[nLayer][BUFFERWIDTH]) {
					boundx = 0;
				}
			}

			// tileW is a span, so mapWidth - tileStartX - 1 stops at the last column.
			if ((tileStartX + tileW) >= mapWidth) {
				tileW = (mapWidth - tileStartX - 1);
			}

			if (tileW < 0) {
				return;
			}
		}

		if (wrapy) {
			while (tileStartY < 0) { tileStartY += mapHeight; }
			while (tileStartY >= mapHeight) { tileStartY -= mapHeight; }
		} else if (!hasDrawFlag (nLayer, CLAMP_Y)) {
			// Cut off the part outside the map
			if (tileStartY < 0) {
				boundy -= tileStartY * tileheight;
				tileH += tileStartY;
				tileStartY = 0;
				if (buffered && boundy >= mLayerInfo[nLayer][BUFFERHEIGHT]) {
					boundy = 0;
				}
			}

			if ((tileStartY + tileH) >= mapHeight) {
				tileH = (mapHeight - tileStartY - 1);
			}

			if (tileH < 0) {
				return;
			}
		}

		int drawx = boundx;
		int drawy = boundy;

		// Go through each tile row by row
		while (tileH-- >= 0) {
			drawx = boundx;
			int cols = tileW;
			int col = tileStartX;

			while (cols-- >= 0) {
				int index = col + tileStartY * mapWidth;

				// Guards against cells past the end of the map for layers that are not trimmed.
				if (index < (mapWidth * mapHeight)) {
					int type;
					boolean empty;
					// All-ones values mark empty cells; they are not drawn, but the position still
					// advances.
					if (Config.WIDE_TILES) {
						type = readTileValue (nLayer, 0, index, true);
						empty = type == 0xFFFF;
					} else {
						type = readTileValue (nLayer, 0, index, false);
						empty = type == 0xFF;
					}

					if (!empty) {
						int layerCols = mLayerInfo[nLayer][LAYERWIDTH];
						int tileCol = index % layerCols;
						int tileRow = index / layerCols;
						int attr;
						// The second map plane, when present, holds per-tile attributes passed as
						// the transform; without it tiles draw untransformed.
						if (mMap_2D[nLayer][1] == null) {
							attr = 0;
						} else {
							attr = readTileValue (nLayer, 1, index, false);
						}

						if (mTiles[nLayer].getTransformMode () == 0) {
							mTiles[nLayer].drawFrameDirect (graphics, type, drawx, drawy, attr);
						} else {
							int px = drawx;
							int py = drawy;
							if (Config.FLIP_OFFSET) {
								// If flipping tiles in x, add tile width
								if ((attr & 1) != 0) { px += tilewidth; }
								// If flipping tiles in y, add tile height
								if ((attr & 2) != 0) { py += tileheight; }
							}
							mTiles[nLayer].drawFrame (graphics, type, px, py, attr);
						}
					}
				}

				drawx += tilewidth;
				col++;

				// Past the last column a non-wrapping row stops, while a wrapping one continues
				// from column 0.
				if (col >= mapWidth) {
					if (!wrapx) {
						break;
					}
					col = 0;
				}

				// Buffer positions wrap at the buffer size, matching the ring that drawLayer
				// copies from.
				if (buffered && drawx >= mLayerInfo[nLayer][BUFFERWIDTH]) {
					drawx = 0;
				}
			} // while (cols)

			drawy += tileheight;
			tileStartY++;

			if (tileStartY >= mapHeight) {
				if (!wrapy) {
					break;
				}
				tileStartY = 0;
			}

			if (buffered && drawy >= mLayerInfo[nLayer][BUFFERHEIGHT]) {
				drawy = 0;
			}
		} // while (tileH)

		// Push the drawn area as dirty rects, split where it wraps around the buffer
		if (Config.USE_DIRTY_RECTS && hasDrawFlag (nLayer, DIRTY)) {
			int rightEdge;
			// After the loops, drawx and drawy are end positions already wrapped to 0 at the
			// buffer edge. An end past the start means no wrap, and zeroing it then makes the
			// wrapped parts below skip.
			if (drawx > boundx) {
				rightEdge = drawx;
				drawx = 0;
			} else {
				rightEdge = mLayerInfo[nLayer][BUFFERWIDTH];
			}

			int bottomEdge;
			if (drawy > boundy) {
				bottomEdge = drawy;
				drawy = 0;
			} else {
				bottomEdge = mLayerInfo[nLayer][BUFFERHEIGHT];
			}

			// The drawn block may wrap past the buffer's right and bottom edges, so it is pushed
			// as up to four rects. Part 0 starts at (boundx, boundy), part 1 holds the columns
			// wrapped to x 0, part 2 the rows wrapped to y 0, and part 3 both. With buffer 256,
			// boundx 224 and four 16-pixel columns, drawx ends at 32, giving 224..256 and 0..32.
			for (int part = 0; part < 4; part++) {
				if ((part != 1 && part != 3 || drawx != 0) && (part != 2 && part != 3 || drawy != 0)) {
					addRegion (nLayer,
							part != 0 && part != 2 ? 0 : boundx,
							part != 0 && part != 1 ? 0 : boundy,
							part != 0 && part != 2 ? drawx : rightEdge - boundx,
							part != 0 && part != 1 ? drawy : bottomEdge - boundy);
				}
			}
		}
	} // drawTiles ()


	// 
	// Copy part of the layer buffer to the screen
	// 
	private static void drawBuffer (Graphics graphics, int layer,
								    int bufferX, int bufferY, int width, int height,
								    int screenX, int screenY,
								    boolean inClip
	) {
		int screenW = EngineCanvas.getScreenWidth();
		int screenH = EngineCanvas.getScreenHeight();

		// Only with inClip are parts wholly off screen skipped.
		if (inClip) {
			// Only draw when on screen
			if (screenX <= screenW && screenY <= screenH &&
				screenX + width >= 0 && screenY + height >= 0)
				{
					EngineCanvas.clipRect (graphics, screenX, screenY, width, height);
					// The second clip limits drawing to the screen.
					EngineCanvas.clipRect (graphics, 0, 0, EngineCanvas.getScreenWidth(), EngineCanvas.getScreenHeight());
					EngineCanvas.drawImage (graphics, mBuffer[layer][BACK_8], screenX - bufferX, screenY - bufferY, Graphics.LEFT | Graphics.TOP);
				}
		} else {
			EngineCanvas.clipRect (graphics, screenX, screenY, width, height);
			EngineCanvas.drawImage (graphics, mBuffer[layer][BACK_8], screenX - bufferX, screenY - bufferY, Graphics.LEFT | Graphics.TOP);
		}
	}


	// Determine whether a sound is available
	static boolean hasSound(int soundId) {
		// True when bytes are loaded or a cached player exists for that index.
		if (sounds != null && soundId < sounds.length && sounds[soundId] != null) {
			return true;
		}
		return cachedPlayers != null && soundId < cachedPlayers.length && cachedPlayers[soundId] != null;
	} // hasSound ()


	private final static boolean hasDrawFlag (int layer, int flag) {
		return ((mLayerInfo[layer][STATUS] & flag) != 0);
	} // hasDrawFlag ()


	static final int getViewX(int layer) {
		return mLayerInfo[0][VIEWX];
	}


	// Mirror a y position when the layer is flipped vertically
	private final static int mirrorViewY(int nLayer, int buffy) {
		// FLIP_Y measures y from the bottom: total 480, view 160 and y 0 give 320. Applying it
		// twice returns the input, which getViewY relies on.
		return hasDrawFlag(nLayer, FLIP_Y) ?
			mLayerInfo[nLayer][TOTALHEIGHT] - mInfo[VIEWHEIGHT] - buffy : buffy;
	}


	// update audio playback
	static void updateAudio () {
		processAudio ();
	} // updateAudio ()


	// Create and prefetch the player for a sound
	private static void loadPlayer (int channel, int sndid, int level) throws Exception {
		// A playing channel is taken only by a request whose level is not above the playing one's.
		// A sound already loaded on the channel is not reloaded unless the channel is UNUSED.
		if (Config.SOUND_ENABLED
				&& (plyrposition [channel] != PLAYING || plyrlevel [channel] >= level)
				&& (plyrid [channel] != sndid || plyrposition [channel] == UNUSED)) {
			// When active, releasePlayer nulls the channel's player, so a new one is built from the
			// stored bytes and the format recorded by loadSound.
			releasePlayer (channel);

			if (players [channel] == null) {
				if (sounds [sndid] == null) {
					return;
				}
				players [channel] = Manager.createPlayer (new ByteArrayInputStream (sounds [sndid]),
						EngineCanvas.getContentType (playFormats [sndid]));
			}

			if (players [channel] != null) {
				players [channel].realize ();
				players [channel].prefetch ();

				// Player is ready to go
				plyrposition [channel] = REALIZED;
				plyrid [channel] = sndid;
			}
		}
	} // loadPlayer ()


	private final static void addRegion (int layer, int x, int y, int width, int height) {
		if (Config.USE_DIRTY_RECTS) {
			int[] region = mDirty_2D[layer][mRegionsCount];
			region[DIRTYX]	= x;
			region[DIRTYY]	= y;
			region[DIRTYW]	= width;
			region[DIRTYH]	= height;
			// mRegionsCount is shared by all layers and is restarted by drawLayer.
			mRegionsCount++;
		}
	} // addRegion ()


	private static void queueSound (int channel, int flag, int sndid, int level,
							   		int vol, int nLoops) {
		enqueue (channel, flag, sndid, level, vol, nLoops);
	} // queueSound ()


	// Determines if the player of a channel is playing
	protected static boolean isPlaying (int channel) {
		if (!Config.SOUND_ENABLED || !active)
			return false;

		// Channels at or past MAX_PLAYERS report not playing.
		if (channel >= MAX_PLAYERS)
			return false;

		if (players[channel] == null)
			return false;
		return players[channel].getState () == Player.STARTED;
	}


	static final int getViewY (int layer) {
		return mirrorViewY (0, mLayerInfo[0][VIEWY]);
	}

	// Stop all sounds
	static void stopAllSounds () {
		if (!Config.SOUND_STOP_ALL) { return; }

		try {
			// Stops are queued per channel and then processed right away instead of waiting for
			// the audio thread.
			for (int i = 0; i < MAX_PLAYERS; i++) {
				stopSound (i);
			}

			// Process the audio stuff
			processAudio ();
		} catch (Exception e) {
		}
	} // stopAllSounds ()


	// Allocate player and queue memory
	static void initSounds (int countSound) {
		if (!Config.SOUND_ENABLED) {
			return;
		}

		// Allocate room for player instances
		players			= new Player[MAX_PLAYERS];
		plyrid			= new int[MAX_PLAYERS];
		plyrlevel		= new int[MAX_PLAYERS];
		plyrposition	= new int[MAX_PLAYERS];
		plyrvolume		= new int[MAX_PLAYERS];
		plyrnLoops		= new int[MAX_PLAYERS];
		Qdata			= new int[MAX_PLAYERS * Config.QUEUE_LENGTH * QINFOSIZE];
		Qhead			= new int[MAX_PLAYERS];
		Qcount			= new int[MAX_PLAYERS];
		// One slot past an entry holds the queue count written by dequeueSound.
		Qtemp			= new int[QINFOSIZE + 1];

		for (int i = 0; i < MAX_PLAYERS; i++) {
			plyrid[i] = UNKNOWN;
			Qhead[i] = 0;
			Qcount[i] = 0;
		}

		numSounds = countSound;

		// Allocate room for sound data
		sounds = new byte[countSound][];
		playFormats = new int[numSounds];

		volume = 100;
		// Until active is set, enqueue and loadSound ignore requests.
		active = true;
		if (thread == null) {
			thread = new Thread (new TileEngine ());
			thread.start ();
		}
	} // initSounds ()


	// Add a sound control to the queue
	private static final void queueCommand (int channel, int flag) {
		TileEngine.queueSound (channel, flag, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);
	}


	// Return pixel width of layer 0
	static final int getPixelWidth (int layer) {
		return mLayerInfo[0][TOTALWIDTH];
	} // getPixelWidth ()


	private void reset () {
		anchorX			= 0;
		anchorY			= 0;
		sequenceId		= NO_SEQUENCE;
		currentFrame	= 0;
		tileset			= null;
		transform		= 0;
		frameTicks		= 0;
		repeatsLeft		= 1;
		paintMode		= -1;
		stopped			= true;
	}

	// Stop playback of current sound
	static final void stopSound (int channel) {
		if (Config.SOUND_ENABLED) {
			TileEngine.queueCommand (channel, STOPSND);
		}
	} // stopSound ()


	// Frame delay of the current frame in milliseconds
	private int getFrameDelay () {
		return (sequenceId >= 0) ? 
				tileset.getFrameDelay (sequenceId, currentFrame) * PROCESS_DELAY : 0;
	}


	// Return pixel height of layer 0
	static final int getPixelHeight (int layer) {
		return mLayerInfo[0][TOTALHEIGHT];
	}


	// Process all sound states
	private static void processAudio () {
		if (Config.SOUND_ENABLED && active) {
			for (int i = 0; i < MAX_PLAYERS; i++) {
				dequeueSound (i, Qtemp);

				if (Qtemp[QINFOSIZE] > 0) {
					// A finished sound is demoted to REALIZED so loadPlayer's level check no
					// longer holds the channel for it.
					if (plyrposition[i] == PLAYING) {
						boolean playing = false;
						try {
							playing = isPlaying (i);
						} catch (Exception e) {}
						if (!playing) {
							plyrposition[i] = REALIZED;
						}
					}

					while (Qtemp[QINFOSIZE] > 0) {
						try {
							switch (Qtemp[FLAG]) {
								case SNDLOAD:
									loadPlayer (i, Qtemp[GAMEID], Qtemp[FILEID]);
									break;

								case SNDUNLOAD:
									releasePlayer (i);
									break;

								case PLAYSND:
								{
									int sndid = Qtemp[GAMEID];
									int level = Qtemp[FILEID];
									int nLoops = Qtemp[DATA2];
									int vol = Qtemp[DATA1];

									if (Config.SOUND_ENABLED && !EngineCanvas.hidden) {
										loadPlayer (i, sndid, level);

										if (!EngineCanvas.hidden && plyrposition[i] == REALIZED && players[i] != null) {
											// 0 loops means loop forever
											if (nLoops == 0) {
												players[i].setLoopCount (-1);
											} else {
												players[i].setLoopCount (nLoops);
											}

											if (Config.RESET_MEDIA_TIME) {
												players[i].setMediaTime (0L);
											}
											players[i].start ();

											plyrposition[i] = PLAYING;
											plyrvolume[i] = vol;
											plyrnLoops[i] = nLoops;
											plyrlevel[i] = level;
											plyrid[i] = sndid;
										}
									}
									break;
								}

								// STOPSND leaves the channel REALIZED, not STOPPED, so a later
								// RESUMESND does nothing for it.
								case STOPSND:
									if (players[i] != null) {
										players[i].stop ();
										plyrposition[i] = REALIZED;
									}
									break;

								case PAUSESND:
									if (plyrposition[i] == PLAYING && players[i] != null) {
										players[i].stop ();
										plyrposition[i] = STOPPED;
									}
									break;

								case RESUMESND:
									if (plyrposition[i] == STOPPED && players[i] != null) {
										players[i].start ();
										plyrposition[i] = PLAYING;
									}
									break;

								default:
									break;
							}
						} catch (Exception e) {}

						dequeueSound (i, Qtemp);
					} // while(Qtemp[QINFOSIZE])
				} // if(Qtemp[QINFOSIZE])
			}
		}
	} // processAudio ()


	// Pause the sound of channel 0
	static final void pauseSound (int channel) {
		if (Config.SOUND_ENABLED) {
			// Always acts on channel 0; the channel argument is not used.
			TileEngine.queueCommand (0, PAUSESND);
		}
	} // pauseSound ()


	// Returns the number of tile cols a layer has
	static final int getTileCols (int layer) {
		return mLayerInfo[layer][LAYERWIDTH];
	} // getTileCols ()


	// Continue the sound of channel 0 from its previous position
	static final void resumeSound (int channel) {
		if (Config.SOUND_ENABLED) {
			// Always acts on channel 0; the channel argument is not used.
			TileEngine.queueCommand (0, RESUMESND);
		}
	} // resumeSound ()


	// Returns the number of tile rows a layer has
	static final int getTileRows (int layer) {
		return mLayerInfo[layer][LAYERHEIGHT];
	}


	// Sets the stored volume to 80, the argument is not used
	static void setVolume (int vol) {
		if (Config.SOUND_ENABLED && active) {
			volume = 80;
		}
	} // setVolume ()


	/**
	 * Loops rather than % so that head + count or tail - k - 1 still land in [0, QUEUE_LENGTH),
	 * even when negative or a full length out.
	 */
	private final static int wrapQueue (int slot) {
		while (slot >= Config.QUEUE_LENGTH) {
			slot -= Config.QUEUE_LENGTH;
		}

		while (slot < 0) {
			slot += Config.QUEUE_LENGTH;
		}

		return slot;
	} // wrapQueue ()


	// Resets layer 0 including its buffer holders
	static void resetLayer (int layer) {
		initLayer (0, true);
	} // resetLayer ()


	// Refresh layer 0 without drawing to the screen
	static final void drawDefault (int buffer) {
		drawLayer (null, 0, 0, 0);
	} // drawDefault ()

	// Force the buffer of layer 0 to be fully redrawn
	static void resetDirty (int layer) {
		if (layersReady) {
			mLayerInfo[0][TILELEFT] = -1;
			mLayerInfo[0][TILEUP] = -1;
			mLayerInfo[0][TILERIGHT] = -1;
			mLayerInfo[0][TILEDOWN] = -1;
		}
	}


	private static void releasePlayer (int channel) throws Exception {
		if (Config.SOUND_ENABLED && active) {
			if (players[channel] != null) {
				players[channel].stop ();
				players[channel].deallocate ();
				players[channel].close ();
				players[channel] = null;
				EngineCanvas.collectGarbage ();
			}

			// The channel is left UNUSED whether or not it had a player, so loadPlayer will load
			// into it.
			plyrposition[channel] = UNUSED;
			plyrid[channel] = UNKNOWN;
		}
	} // releasePlayer ()

	final int getSequence () {
		return sequenceId;
	}

	// Set the current frame, wrapped to the sequence length
	final int setFrame (int frame) {
		if (sequenceId < 0) {
			frame = -1;
		} else {
			int length = getSequenceLength ();
			while (frame >= length)
				frame -= length;
			currentFrame = frame;
			// A new frame starts with its full delay.
			frameTicks = 0;
		}

		return frame;
	} // setFrame ()

	/** Paint the sprite without advancing animation */
	void paint () {
		if (sequenceId >= 0 && (Config.DRAW_WHEN_STOPPED || !stopped)) {
			if (paintMode != -1) {
				// paintMode replaces the tileset's mode only for this draw, and the old mode is
				// restored after.
				int tempMode = tileset.getMode ();
				tileset.setMode (paintMode);
				tileset.drawSequence (
						EngineCanvas.screenGraphics, sequenceId, currentFrame,
						anchorX, anchorY, transform,
						0, 0
				);
				tileset.setMode (tempMode);
			} else {
				tileset.drawSequence (
						EngineCanvas.screenGraphics, sequenceId, currentFrame,
						anchorX, anchorY, transform,
						0, 0
				);
			}
		}
	} // paint ()

	// Method to advance animation
	void update (int elapsed) {
		if (!stopped && sequenceId >= 0) {
			// Elapsed time is added after stepping, so it advances frames on the next call. A
			// delay is frame units times PROCESS_DELAY: ANIM_FPS 20 with 3 units gives 150 ms.
			int delay = getFrameDelay ();
			// With STOP_ON_ZERO_DELAY, a zero-delay frame holds the animation.
			if (!Config.STOP_ON_ZERO_DELAY || delay != 0) {
				// forward the animation
				while (frameTicks >= delay) {
					frameTicks -= delay;
					if (currentFrame < tileset.getFrameCount (sequenceId) - 1) 
						currentFrame++;
					else {
						// A negative repeatsLeft never reaches 0, so such a sequence loops until
						// it is changed.
						if (repeatsLeft != 0) {
							if (repeatsLeft > 0)
								repeatsLeft--;
							currentFrame = 0;
						} else {
							stopped = true;
							break;
						}
					}

					// get next frame delay
					delay = getFrameDelay ();
					if (Config.STOP_ON_ZERO_DELAY && delay == 0)
						break;
				}

				frameTicks += elapsed;
			}
		}
	} // update ()


	// Start a sequence with the given number of plays
	void setSequence (int sequence, int nLoops) {
		// A sequence that is already running is not restarted.
		if (stopped || sequence != sequenceId) {
			sequenceId = sequence;
			setFrame (0);
			// nLoops 1 plays once (repeatsLeft 0); 0 or less gives a negative count and loops
			// endlessly.
			repeatsLeft = nLoops - 1;
			stopped = false;
		}
	} // setSequence ()


	void setTileset (Grid grid) {
		tileset	= grid;

		if (grid != null) {
			// With no sequence, paint and update do nothing.
			setSequence (NO_SEQUENCE, -1);
		} else {
			sequenceId = NO_SEQUENCE;
		}
	} // setTileset ()


	// Get current frame
	final int getFrame () {
		return currentFrame;
	}

	// Speed is not used
	final void setSpeed (int speed) {
	}

	// Set the anchor offset
	final void setAnchor (int x, int y) {
		anchorX = x;
		anchorY = y;
	} // setAnchor ()


	// Did the sprite stop animating
	final boolean isFinished () {
		if (sequenceId < 0) return true;
		// Endless sequences never report finished.
		if (repeatsLeft < 0) return false;
		return stopped;
	}


	// Tileset value of the current frame, -1 without a sequence
	final int getFrameProperty () {
		return tileset != null && sequenceId != NO_SEQUENCE ?
				tileset.getFrameProperty (sequenceId, currentFrame) : -1;
	} // getFrameProperty ()

	// Return number of frames in the current sequence
	final int getSequenceLength () {
		return (sequenceId >= 0) ? tileset.getFrameCount (sequenceId) : -1;
	} // getSequenceLength ()


	// Processes the sound queue while the thread is set
	@Override
	public void run () {
		// Clearing thread ends the loop after the current sleep; AUDIO_FPS 20 sleeps 50 ms.
		while(thread != null) {
			processAudio();
			try
			{
				Thread.sleep (1000 / Config.AUDIO_FPS);
			}
			catch(Exception e)
			{
			}
		}
	} // run()

} //  END TileEngine CLASS
