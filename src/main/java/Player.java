/*
 * Moves a sprite one tile at a time on a grid, sliding it over several frames, and asks the
 * TileViewport to scroll when the move nears the visible edge. update picks a direction from the
 * game action, startMove records it and sets the viewport target, stepMove advances the pixel
 * offset, and draw places the sprite at its tile position plus that offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player {
	public int col, row;
	private int maxCol, maxRow;
	private int dirX, dirY;
	private int offsetX, offsetY;
	private boolean moving;
	public Animation sprite;
	private TileViewport map;

	private int speed=8;

	public static final int KIND_PLAYER = 1;

	public Player(int spriteId, SpriteBank bank, TileViewport map, int maxCol,
			int maxRow) {
		this.sprite = new Animation(spriteId, bank);
		this.map = map;
		this.maxCol = maxCol;
		this.maxRow = maxRow;
	}

	/**
	 * When active is false only the animation advances. A held key moves at most one tile along one
	 * axis.
	 */
	public void update(int keys, int lastKey, int action, boolean active) {
		if (!active) {
			sprite.advance();
		} else {
			sprite.advance();

			if (!isMoving()) {
				int right = 0;
				int down = 0;

				// Bounds keep col in 0..maxCol-1 and row in 0..maxRow-1; a blocked or missing
				// direction stays zero, and stepMove ends such a zero move in the same call.
				if (action == Canvas.LEFT) {
					if (col > 0)
						right = -1;
				} else if (action == Canvas.RIGHT) {
					if (col < maxCol - 1)
						right = 1;

				}

				if (action == Canvas.UP) {
					if (row > 0)
						down = -1;
				} else if (action == Canvas.DOWN) {
					if (row < maxRow - 1)
						down = 1;

				}

				startMove(right, down);

			}

			stepMove();

		}

	}

	public void draw(SpriteBank bank, Graphics surface) {
		sprite.draw(bank, surface, map.tileToScreenX(col) + offsetX, 
				map.tileToScreenY(row) + offsetY);
	}

	public boolean isMoving() {
		return this.moving;
	}

	private void startMove(int right, int down) {
		if (!isMoving()) {
			moving=true;
			dirX=right;
			dirY=down;

			int left=0;
			int top=0;

			// Tests the tile one past the destination; moving right from col 6 tests col 8, and if
			// it is out of view the viewport scrolls one tile right.
			if(right<0){
				if(!map.containsTile(col+right-1, row)){
					left=-1;
				}
			}
			else if (right>0){
				if(!map.containsTile(col+right+1, row)){
					left=1;
				}
			}

			if(down<0){
				if(!map.containsTile(col, row+down-1)){
					top=-1;
				}
			}
			else if (down>0){
				if(!map.containsTile(col, row+down+1)){
					top=1;
				}
			}

			map.setTarget(left, top);

		}

	}

	private void stepMove() {
		if (!isMoving())
			return;

		//move sprite left
		if (dirX < 0) {
			offsetX -= speed;
			// With speed 8 and 16-pixel tiles a step takes two calls: the offset goes to -8, then
			// -16, which meets dirX*16, so it resets to zero and col drops by one.
			if (offsetX <= dirX * 16) {
				offsetX = 0;
				col += dirX;
				dirX = 0;

			} 
		}
		
		//move sprite right
		else if (dirX > 0) {
			offsetX += speed;
			if (offsetX >= dirX * 16) {
				offsetX = 0;
				col += dirX;
				dirX = 0;

			} 
		}

		//move sprite up
		if (dirY < 0) {
			offsetY -= speed;
			if (offsetY <= dirY * 16) {
				offsetY = 0;
				row += dirY;
				dirY = 0;

			} 
		}
		
		//move sprite down
		else if (dirY > 0) {
			offsetY += speed;
			if (offsetY >= dirY * 16) {
				offsetY = 0;
				row += dirY;
				dirY = 0;

			} 
		}

		if (dirX == 0 && dirY == 0) {
			moving = false;

		}
	}

}
