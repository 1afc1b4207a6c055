/**
 * Scrolls a 128x128 pixel view over a map of 16-pixel tiles, either directly or in 8-pixel steps
 * toward a queued target.
 */
public class TileViewport {
	public int tileCols, tileRows;

	// offset -- where the upper left corner of the screen is in pixels
	private int offsetX, offsetY;

	// view size -- how much of the map is visible
	private int viewWidth, viewHeight;

	// tile bounds -- extent of the view in tiles
	private int firstCol, firstRow, lastCol, lastRow;

	private boolean moving;
	/**
	 * Remaining scroll distance in pixels, not a position. Positive values scroll right or down,
	 * and each counts toward zero.
	 */
	private int targetX, targetY;
	private int speed;

	public TileViewport(int tileCols, int tileRows) {
		this.tileCols = tileCols;
		this.tileRows = tileRows;

		this.offsetX = 0;
		this.offsetY = 0;

		this.viewWidth = 128;
		this.viewHeight = 128;

		updateTileBounds();

		speed = 8;
	}

	public void update() {
		if (isMoving()) {

			int dx = 0;
			int dy = 0;

			// Moves a full speed step each tick. With speed 8, a one-tile target of 16 takes
			// exactly two updates.
			if (targetX > 0) {
				targetX -= speed;
				dx = speed;
				if (targetX <= 0)
					targetX = 0;

			} else if (targetX < 0) {
				targetX += speed;
				dx = -speed;
				if (targetX >= 0)
					targetX = 0;

			}

			if (targetY > 0) {
				targetY -= speed;
				dy = speed;
				if (targetY <= 0)
					targetY = 0;

			} else if (targetY < 0) {
				targetY += speed;
				dy = -speed;
				if (targetY >= 0)
					targetY = 0;

			}

			// Scrolling is clamped, so a target past the map edge still runs to zero without
			// moving the view further.
			scroll(dx, dy);

			if (targetX == 0 && targetY == 0)
				moving = false;

		}
	}

	// return the column for the left-most visible tile column
	public int getFirstCol() {
		return firstCol;
	}

	// return the row for the top-most visible tile row
	public int getFirstRow() {
		return firstRow;
	}

	// return the column for the right-most visible tile column
	public int getLastCol() {
		return lastCol;
	}

	// return the rown for the bottom-most visible tile row
	public int getLastRow() {
		return lastRow;
	}

	/**
	 * Ignored while a scroll is in progress. left and top are tile counts, so (1, 0) queues 16
	 * pixels to the right.
	 */
	public void setTarget(int left, int top) {
		if (!isMoving()) {
			moving = true;
			targetX = left * 16;
			targetY = top * 16;

		}
	}

	// scroll the viewport by some amount so as to bring certain tiles in view
	public void scroll(int dx, int dy) {
		// scroll horizontally
		offsetX += dx;
		// The lower clamp is checked first, keeping offsets within 0 to map size minus view size.
		if (offsetX < 0)
			offsetX = 0;
		else if (offsetX > tileCols * 16 - viewWidth)
			offsetX = tileCols * 16 - viewWidth;

		// scroll vertically
		offsetY += dy;
		if (offsetY < 0)
			offsetY = 0;
		else if (offsetY > tileRows * 16 - viewHeight)
			offsetY = tileRows * 16 - viewHeight;

		// Must follow every offset change so containsTile sees the new view.
		updateTileBounds();
	}

	public boolean isMoving() {
		return moving;
	}

	// return a view location adjusted for smooth scrolling
	public int toScreenX(int x) {
		return x - offsetX + 0;
	}

	public int toScreenY(int y) {
		return y - offsetY + 0;
	}

	public int tileToScreenX(int tile) {
		return toScreenX(tile * 16);
	}

	public int tileToScreenY(int tile) {
		return toScreenY(tile * 16);
	}

	// center this viewport on a pixel location
	public void centerOn(int x, int y) {
		// Scrolls by the difference so the offset becomes x minus half the view. For x = 200 that
		// gives 136 before clamping.
		scroll(x - offsetX - viewWidth / 2, y - offsetY - viewHeight / 2);
	}

	public void centerOnTile(int col, int row) {
		centerOn(col * 16, row * 16);
	}

	public boolean containsTile(int col, int row) {
		if (col < firstCol || col > lastCol || row < firstRow || row > lastRow)
			return false;

		return true;
	}

	// determine if any part of a rectangle lies within the viewport
	public boolean intersects(int x, int y, int w, int h) {
		int right = offsetX + viewWidth;
		int bottom = offsetY + viewHeight;

		// Uses strict comparisons, so a rectangle touching the view's edge counts as intersecting.
		if (bottom < y || y + h < offsetY || right < x || x + w < offsetX)
			return false;

		return true;
	}

	// recalculate the range of tiles that are visible
	private void updateTileBounds() {
		firstCol = offsetX / 16;
		firstRow = offsetY / 16;

		// Takes the last pixel's tile, so partly visible tiles count. At offset 8 the columns are
		// 0 to 8, since 135 / 16 = 8.
		lastCol = (offsetX + viewWidth - 1) / 16;
		if (lastCol >= tileCols)
			lastCol = tileCols - 1;

		lastRow = (offsetY + viewHeight - 1) / 16;
		if (lastRow >= tileRows)
			lastRow = tileRows - 1;

	}

}
