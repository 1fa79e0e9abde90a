class OutlineBuffer {

	static int[] buffer;

	// Side of buffer: the glyph's size plus one pixel on each side.
	static int size;

	/**
	 * Copies the glyph one pixel in and paints every transparent pixel that touches a glyph pixel,
	 * diagonals included, in the opaque outline color.
	 */
	static void drawOutline(int[] glyph, int glyphSize, int color) {
		size = glyphSize + 2;
		buffer = new int[size * size];
		for (int y = 0; y < glyphSize; y++) {
			System.arraycopy(glyph, y * glyphSize, buffer, (y + 1) * size + 1, glyphSize);
		}

		int outline = 0xFF000000 | color;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				if (buffer[y * size + x] == 0 && touchesGlyph(glyph, glyphSize, x - 1, y - 1)) {
					buffer[y * size + x] = outline;
				}
			}
		}
	}

	// Whether a glyph pixel lies next to (x, y), in glyph coordinates.
	private static boolean touchesGlyph(int[] glyph, int glyphSize, int x, int y) {
		for (int gy = y - 1; gy <= y + 1; gy++) {
			for (int gx = x - 1; gx <= x + 1; gx++) {
				if (gx >= 0 && gy >= 0 && gx < glyphSize && gy < glyphSize && glyph[gy * glyphSize + gx] != 0) {
					return true;
				}
			}
		}

		return false;
	}
}
