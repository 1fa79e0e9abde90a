class PixelOps {

	static int[] sharedPixels = new int[GameSpace.sharedPixelsSize];

	// The pixels last prepared by EngineCanvas.preparePixels, sized rgbWidth by rgbHeight.
	static int[] prepared;

	static int[] getPixels(int[] pixels) {
		return pixels != null ? pixels : sharedPixels;
	}

	/**
	 * Returns the pixels flipped and turned by the transform bits: 1 mirrors in x, 2 in y, then 4
	 * turns them a quarter clockwise. width and height are the result's; with bit 4 the source is
	 * height wide and width high.
	 */
	static int[] transform(int[] pixels, int width, int height, int transform) {
		int[] result = new int[width * height];
		boolean turn = (transform & 4) != 0;
		int sourceWidth = turn ? height : width;
		int sourceHeight = turn ? width : height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = turn ? y : x;
				int sy = turn ? sourceHeight - 1 - x : y;
				if ((transform & 1) != 0) {
					sx = sourceWidth - 1 - sx;
				}
				if ((transform & 2) != 0) {
					sy = sourceHeight - 1 - sy;
				}
				result[y * width + x] = pixels[sy * sourceWidth + sx];
			}
		}

		return result;
	}

	static void submit(int[] pixels, int width, int height) {
		prepared = pixels;
	}
}
