import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal cells; cell i is frame i, counted row by row. Sequences are animations:
 * each one lists a cell and a delay, in TileEngine frame units, for every frame.
 */
class Grid {

	// Sprite transform for each value of the bits 1 (mirror in x), 2 (mirror in y) and 4 (turn a
	// quarter clockwise after mirroring).
	private static final int[] REGION_TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };

	private Image image;
	private int cellWidth;
	private int cellHeight;
	private byte[][] sequences;
	private int mode;

	Grid(Image image, int cellWidth, int cellHeight, byte[][] sequences) {
		this.image = image;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.sequences = sequences;
	}

	int getFrameX(int frame) {
		return 0;
	}

	int getFrameY(int frame) {
		return 0;
	}

	int getFrameWidth(int frame) {
		return cellWidth;
	}

	int getFrameHeight(int frame) {
		return cellHeight;
	}

	// 0 draws tiles untransformed.
	int getTransformMode() {
		return mode;
	}

	int getMode() {
		return mode;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Draws the cell about the anchor x, y: mirrored in x it covers x - width to x, mirrored in y
	 * y - height to y, and turned it lies left of x.
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int transform) {
		int left = (transform & 1) != 0 ? -cellWidth : 0;
		int top = (transform & 2) != 0 ? -cellHeight : 0;
		if ((transform & 4) != 0) {
			int turned = -top - cellHeight;
			top = left;
			left = turned;
		}

		drawCell(g, frame, x + left, y + top, REGION_TRANSFORMS[transform & 7]);
	}

	void drawFrameDirect(Graphics g, int frame, int x, int y, int transform) {
		drawCell(g, frame, x, y, 0);
	}

	private void drawCell(Graphics g, int frame, int x, int y, int regionTransform) {
		int columns = image.getWidth() / cellWidth;
		g.drawRegion(image, frame % columns * cellWidth, frame / columns * cellHeight, cellWidth, cellHeight,
				regionTransform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	int getFrameCount(int sequence) {
		return sequences[sequence].length / 2;
	}

	int getFrameDelay(int sequence, int index) {
		return sequences[sequence][index * 2 + 1];
	}

	// The cell shown by a sequence's frame.
	int getFrameProperty(int sequence, int index) {
		return sequences[sequence][index * 2] & 0xFF;
	}

	void drawSequence(Graphics g, int sequence, int index, int x, int y, int transform, int dx, int dy) {
		drawFrame(g, getFrameProperty(sequence, index), x + dx, y + dy, transform);
	}
}
