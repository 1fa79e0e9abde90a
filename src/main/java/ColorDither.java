class ColorDither {

	/**
	 * Checkerboard dither: of the pixels holding color, those whose x + y is not a multiple of
	 * level + 1 turn transparent. Level 1 keeps every other pixel.
	 */
	static void applyDither(int[] buffer, int width, int height, int color, int level) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (buffer[y * width + x] == color && (x + y) % (level + 1) != 0) {
					buffer[y * width + x] = 0;
				}
			}
		}
	}
}
