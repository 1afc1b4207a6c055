/*
 * Represents one map unit: its tile position, team, type bits, health and animation, plus
 * per-frame movement, drawing, pathfinding and combat arithmetic. Pathfinding uses one static
 * 20x20 distance map that all units share. computeDistances (or findPath) fills it from this
 * unit's tile with remaining movement points, and buildPath, planPath, chooseMove and trimPath
 * read it afterwards, so another unit's call in between replaces the values they use. Those
 * methods give a Vector of Points to setPath, and update calls advance each frame, which takes the
 * next point, starts a tile step and slides the pixel offset toward it. The combat methods turn
 * CellData, Level and TerrainMatrix values into damage, experience and AI scores.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// unit data: position, status, sprite etc.
public class Unit {
		/**
		 * readFrom fills each coordinate from 5 bits (0 to 31); pathfinding uses them as [x][y]
		 * indices into the static distance map.
		 */
		public byte tileX, tileY; // position in tiles	
		/**
		 * readFrom takes 3 bits (0 to 7); draw, capture and repair act on 1 and 2, and draw also
		 * renders the sprite for 0.
		 */
		public byte team; // turn belonging
		/**
		 * readFrom takes the low 3 bits; value 0 allows capture and repair, and computeDistances
		 * gives value 8 a flat cost of 1 per tile.
		 */
		public byte moveType; // type of movement or unit
		public byte level; // promotion level
    public byte range; // range

		public Animation sprite; // animated sprite
		public short health; // health
		public short experience; // experience
		
		// Moving
		public int pixelX, pixelY; // position in pixels
		/**
		 * Tile offset of the step in progress; advance moves pixelX/pixelY toward stepX*16 and
		 * stepY*16, then adds the offset to tileX/tileY.
		 */
		public int stepX, stepY; // movement in tiles given movement reached
		public boolean moving;
		
		/**
		 * Pixels added per frame; 16 finishes a one-tile step in one frame, and 2 takes 8 frames.
		 */
		public int speed; // speed in pixels/frame of movement
		/**
		 * Queue of Points that advance uses from the front, one step each time the unit is idle.
		 */
		public Vector path;
		
		// Combat
		public boolean acted;
		/**
		 * Single digit from 0 to 9 set by update and drawn under the sprite.
		 */
		public int healthBar;
		public boolean attacking;
		public boolean visible;
		
		/**
		 * While attacking is set, visibility flips on every frame after frameCounter passes
		 * frameLimit.
		 */
		public int frameCounter; // blinking
		public int frameLimit; // blinking limit

		// distance map used by the pathfinding functions
		private static short[][] distance = new short[20][20];
		
		/**
		 * Tile fields stay 0 until readFrom fills them; speed 16 makes each tile step take one
		 * frame.
		 */
		public Unit() {
			this.speed = 16;
			
     	this.path = new Vector<Point>();
     	
     	this.attacking = false;
     	this.visible = true;
     	
     	this.frameCounter = 0;
     	this.frameLimit = 1;
     	
     	this.acted = false;
		}
		
		public Unit(byte tileX, byte tileY, byte team, byte moveType, byte level) {
			this.tileX = tileX;
			this.tileY = tileY;
			this.team = team;
			this.moveType = moveType;
			this.level = level;
			
			// With 16-pixel tiles, speed 2 makes each tile step take 8 frames.
			this.speed = 2;
			
     	this.path = new Vector<Point>();
     	
     	this.attacking = false;
     	this.visible = true;
     	
     	this.frameCounter = 0;
     	this.frameLimit = 1;
     	
     	this.acted = false;
		}		

		/**
		 * Two units are equal when they stand on the same tile, whatever their team, type or
		 * health, so Vector lookups of units match by position.
		 */
		public boolean equals(Object other) {
			if (!(other instanceof Unit)) return false;
			Unit cast = (Unit) other;
			
			if ((this.tileX == cast.tileX)
					&& (this.tileY == cast.tileY))
				return true;
			
			return false;
		}
		
		public void readFrom(LeTextReader source, SpriteBank bank, CellData data) throws IOException {
			// Little-endian short packing x (bits 0-4), y (bits 5-9) and team (bits 10-12); 1091
			// gives tileX 3, tileY 2, team 1.
			short temp = source.readLeShort();

			this.tileX = (byte) ((temp) & 0x1F);
			this.tileY = (byte) ((temp >> 5) & 0x1F);
			this.team = (byte) ((temp >> 10) & 0x7);
			
			// Bits 0-2 are moveType, 3-4 level and 5-7 range; 43 gives moveType 3, level 1, range
			// 1. The masks remove sign extension from a negative byte.
			byte type = source.readSignedByte();
			
			this.moveType = (byte) ((type) & 0x7);
			this.level = (byte) ((type >> 3) & 0x3);
			this.range = (byte) ((type >> 5) & 0x7);

			this.createSprite(bank, data);
		}
		
		/**
		 * Builds the animation for the current moveType and level and resets health to the
		 * maximum, so readFrom and promote both leave the unit at full health.
		 */
		public void createSprite(SpriteBank bank, CellData data) {
			this.sprite = new Animation(data.getSpriteGroup(this.moveType, this.level), bank);
			this.health = data.getMaxHealth(this);
		}
		
		public boolean hasActed() {
			return this.acted;
		}
		
		// update animation, movement and health bar
		public void update(CellData data, TileViewport viewport) {
			if (this.attacking) {
				// frameCounter is not reset here, so once it passes frameLimit visibility changes
				// on every later frame.
				this.frameCounter++;
			
				if (this.frameCounter > this.frameLimit) {
					this.visible = !this.visible;	
				}
			}
			
			this.sprite.advance();
			// advance may take a point from the path and move the viewport before the pixel offset
			// changes.
			this.advance(viewport);
			
			// Integer scale of health to tenths of the maximum; health 7 of 10 gives 7, and full
			// health gives 10, which is clamped to 9 to stay one digit.
			this.healthBar = this.health * 10 / data.getMaxHealth(this);
			
			if (this.healthBar > 9) {
				this.healthBar = 9;				
			}
			
		}
		
		// draw unit with health bar, at relative viewport coordinates
		public void draw(SpriteBank bank, Graphics g, TileViewport viewport) {
			// A hidden unit skips the sprite, health digit and acted marker together, which makes
			// the unit blink while attacking is set.
			if (!this.visible) return;
			
			// Tiles are 16 pixels; the pixel offset places the unit partway through a step.
			int visualX = this.tileX * 16 + this.pixelX;
			int visualY = this.tileY * 16 + this.pixelY;
			
			// culling unviewable unis
			if (!viewport.intersects(visualX, visualY, this.sprite.getWidth(), this.sprite.getHeight()))
				return;
			
			// trnasform visuals to screen coordinates
			visualX = viewport.toScreenX(visualX);
			visualY = viewport.toScreenY(visualY);
			
			// All three teams draw the same sprite; any other team value draws no sprite but still
			// reaches the text below.
			switch (this.team) {
				case 0:
					this.sprite.draw(bank, g, visualX, visualY);
					break;
				case 1:
					this.sprite.draw(bank, g, visualX, visualY);

					break;
				case 2:
					this.sprite.draw(bank, g, visualX, visualY); // draw the unit
					break;
			}	
			
			// Resets the clip to the full 128x128 area before the text is drawn.
			g.setClip(0, 0, 128, 128); // define clip
			
			if (!this.isHealthDepleted()) { // if health is above 0
				// draw health bar
				if (this.team == 2) {
					// The digit sits 9 pixels below the sprite; the last argument is 0 for team 2
					// and 1 for team 1, and team 0 gets no digit.
					bank.drawText(Integer.toString(this.healthBar), g, visualX, visualY + 9, 0);
				}
				else if (this.team == 1) {
					bank.drawText(Integer.toString(this.healthBar), g, visualX, visualY + 9, 1);
				}
			}
			
			// The "e" marker goes at offset (9, 9) for units of teams 1 and 2 that have acted.
			if ((this.hasActed())) {
				if (this.team == 2) {
					bank.drawText("e", g, visualX + 9, visualY + 9, 0);
				}
				else if (this.team == 1) {
					bank.drawText("e", g, visualX + 9, visualY + 9, 1);
				}				
			}
		}
		
		/**
		 * Draws only the sprite at the given screen position, with no viewport, visibility or
		 * health checks.
		 */
		public void drawAt(SpriteBank bank, Graphics g, int x, int y) {
			this.sprite.draw(bank, g, x, y);
		}
		
		// interface for setting movement
		public void setMove(int x, int y) {
			// A running step is never replaced, and a zero offset would set moving with nothing to
			// move.
			if (this.moving) return;
			if ((x == 0) && (y == 0)) return;

			this.moving = true;
			this.stepX = x;
			this.stepY = y;
		}

		/**
		 * Turns an absolute tile into an offset; at (3,4), moveTo(4,4) sets a step of (1,0).
		 */
		public void moveTo(int x, int y) {
			this.setMove(x - this.tileX, y - this.tileY);
		}
				
		/**
		 * Copies the points into the existing Vector, replacing whatever was queued.
		 */
		public void setPathArray(Point[] points) {
			this.path.removeAllElements();
			
			for (int i = 0; i < points.length; i++) {
   			this.path.addElement(points[i]);
   		}
		}
		
		/**
		 * Keeps the caller's Vector itself, so advance removes elements from that same object.
		 */
		public void setPath(Vector points) {
			this.path = points;
		}
		
		/**
		 * Reads the distance map, so computeDistances must first run for this unit; when no path
		 * exists, the current path is kept.
		 */
		public void planPath(int targetX, int targetY, Level bitmap, byte[][] data) {
			Vector path_plot = this.buildPath(targetX, targetY, bitmap, data);
			
			if (path_plot == null) return;

			this.setPath(path_plot);
		}

		// choosing the next move depending on the target type
		public static final int MODE_ADJACENT = 0, MODE_AREA = 1, MODE_RANGED = 2;
		/**
		 * MODE_ADJACENT picks the free side neighbour of the target with the most movement left,
		 * and MODE_AREA goes to the target or, when it is unreached, to the best free tile in the
		 * 3x3 box around it. Any other mode, MODE_RANGED included, leaves path_plot null, so
		 * trimPath returns null and the path is unchanged. The result is then trimmed to the
		 * movement budget.
		 */
		public void chooseMove(int tagetX, int targetY, Level bitmap, CellData data, int targetMode, byte[][] units) {
			// depending on target type, selecting the best move first
			Vector path_plot = null;
			
			if (targetMode == Unit.MODE_ADJACENT) { // on adjacent units
				// Starting at -1 with strict comparisons excludes unreached tiles, and on equal
				// values the first side checked (top, bottom, left, right) wins.
				short high_value = -1;
				int g_x = -1, g_y = -1;
				
				// top unit
				if ((targetY > 0) && (Unit.distance[tagetX][targetY - 1] > high_value)
						&& (units[tagetX][targetY - 1] == -1)) {
					high_value = Unit.distance[tagetX][targetY - 1];
					g_x = tagetX; g_y = targetY - 1;
				}
				
				// bottom
				if ((targetY < 19) && (Unit.distance[tagetX][targetY + 1] > high_value)
						&& (units[tagetX][targetY + 1] == -1)) {
					high_value = Unit.distance[tagetX][targetY + 1];
					g_x = tagetX; g_y = targetY + 1;
				}
				
				if ((tagetX > 0) && (Unit.distance[tagetX - 1][targetY] > high_value)
						&& (units[tagetX - 1][targetY] == -1)) {
					high_value = Unit.distance[tagetX - 1][targetY];
					g_x = tagetX - 1; g_y = targetY; 
				}
			
				if ((tagetX < 19) && (Unit.distance[tagetX + 1][targetY] > high_value)
						&& (units[tagetX + 1][targetY] == -1)) {
					high_value = Unit.distance[tagetX + 1][targetY];
					g_x = tagetX + 1; g_y = targetY;
				}
					
				// When no neighbour is both reached and empty, path_plot stays null and the unit
				// does not move.
				if ((g_x != -1) && (g_y != -1))
					path_plot = this.buildPath(g_x, g_y, bitmap, units); 
			}
			else if (targetMode == Unit.MODE_AREA) { // on single tile target
				// target tile reached by the distance map: go straight there
				if (Unit.distance[tagetX][targetY] != -1) {	
					// buildPath returns null when the target tile is occupied, which also leaves
					// the unit in place.
					path_plot = this.buildPath(tagetX, targetY, bitmap, units);
				}
				else {				
  				// The box reaches one tile each way and is clamped to 0..19; a target at (0,5)
  				// scans x 0..1 and y 4..6.
  				int length = 1;
  				int start_x = tagetX - length,
  						start_y = targetY - length,
  						end_x = tagetX + length, end_y = targetY + length;
  				
  				if (start_x < 0) start_x = 0;
  				if (start_y < 0) start_y = 0;
  				
  				if (end_x > 19) end_x = 19;
  				if (end_y > 19) end_y = 19;

  				// iterating and choosing a suitable path
  				int g_x = -1, g_y = -1;
  				short high_value = -1;
  				
  				// Scans row by row with strict comparison, so the first tile found with the
  				// highest value wins; the target itself is -1 here and cannot win.
  				for (int j = start_y; j <= end_y; j++) {
  					for (int i = start_x; i <= end_x; i++) {
  						if ((Unit.distance[i][j] > high_value)
  								&& (units[i][j] == -1)) {
  							
  							high_value = Unit.distance[i][j];
  							g_x = i; g_y = j;
  						}
  					}			
   			 }
					
					if ((g_x != -1) && (g_y != -1))
						path_plot = this.buildPath(g_x, g_y, bitmap, units);
				}
			}
			
			// following the path given attack range
			Vector small_path = this.trimPath(path_plot, data, units);
			
			if (small_path == null) return;
			
			this.setPath(small_path);
		}
		
		/**
		 * The last queued point, not the step now running; null once the queue is empty.
		 */
		public Point getDestination() {
			if (this.path.isEmpty()) return null;
			
			return (Point) this.path.lastElement();
		}

		/**
		 * Each frame: when idle, takes the next path point and starts a step toward it, then moves
		 * the pixel offset by speed on each axis. The step starts in the same frame it is taken.
		 */
		public void advance(TileViewport viewport) {
			int speed = this.speed;
			
			if (!this.moving) {
				if (path.isEmpty()) return;  
				
				Point point = (Point) this.path.firstElement(); // the next point
  			// tileX/tileY still hold the current tile here; setMove only records the offset.
  			this.moveTo(point.x, point.y);
  			this.path.removeElementAt(0); // removing the element
  			
  			// move viewport
  			if (!viewport.containsTile(this.tileX, this.tileY))
  				viewport.centerOnTile(this.tileX, this.tileY);
  			else {
  				int g_x = 0, g_y = 0;
  				
  				if (point.x < this.tileX) {
  					if (!viewport.containsTile(point.x - 1, this.tileY)) g_x = -1;
  				}
  				else if (point.x > this.tileX) {
  					if (!viewport.containsTile(point.x + 1, this.tileY)) g_x = 1;
  				}
  				
  				if (point.y < this.tileY) {
  					if (!viewport.containsTile(this.tileX, point.y - 1)) g_y = -1;
  				}
  				else if (point.y > this.tileY) {
  					if (!viewport.containsTile(this.tileX, point.y + 1)) g_y = 1;
  				}
  				
  				viewport.setTarget(g_x, g_y);
  			}
  			
  		}
  		
  	  // incrementing and updating coordinates	
  		if (this.stepX < 0) {
  			// The offset grows until it reaches the whole step in pixels, then snaps to 0 and
  			// moves tileX; speed 2 and stepX 1 take 8 frames, and any overshoot is dropped.
  			this.pixelX -= speed;
  			
  			if (this.pixelX <= (this.stepX * 16)) {
  				this.pixelX = 0;
  				this.tileX += this.stepX;
  				this.stepX = 0;
  			}
   	 	}
  		else if (this.stepX > 0) {
  			this.pixelX += speed;
  			
  			if (this.pixelX >= (this.stepX * 16)) {
  				this.pixelX = 0;
  				this.tileX += this.stepX;
  				this.stepX = 0;
  			}
  	 	}
  		
  		// Both axes advance in the same frame, so a step with x and y offsets moves diagonally.
  		if (this.stepY < 0) {
  			this.pixelY -= speed;
  			
  			if (this.pixelY <= (this.stepY * 16)) {
  				this.pixelY = 0;
  				this.tileY += this.stepY;
  				this.stepY = 0;
  			}  			
   	 	}
  		else if (this.stepY > 0) {
  			this.pixelY += speed;
  			
  			if (this.pixelY >= (this.stepY * 16)) {
  				this.pixelY = 0;
  				this.tileY += this.stepY;
  				this.stepY = 0;
  			}  			
   	 	}
  		
  		// The unit is idle again only when both axes are done; the next call then takes the next
  		// point.
  		if ((this.stepX == 0) && (this.stepY == 0))
  			this.moving = false;
		}
		
		/**
		 * -1 marks a tile that has not been reached; every stored reach value is 0 or more.
		 */
		public static void resetDistances() {
			for (int j = 0; j < Unit.distance.length; j++) {
				for (int i = 0; i < Unit.distance[j].length; i++) {
					Unit.distance[j][i] = -1;
				}
			}
		}
		
		// draws the distance values of the visible tiles
		public static void drawDistances(Graphics g, TileViewport viewport) {
			// Prints each reached tile's value at its screen position, indexing the map as
			// [column][row], matching the [x][y] use elsewhere.
			g.setClip(0, 0, 128, 128); // define clip
			g.setColor(0xFFFF);
			
			for (int j = viewport.getFirstCol(); j <= viewport.getLastCol(); j++) {
				for (int i = viewport.getFirstRow(); i <= viewport.getLastRow(); i++) {
					if (Unit.distance[j][i] != -1) {
						g.drawString(Unit.distance[j][i] + "", 
								viewport.tileToScreenX(j), viewport.tileToScreenY(i), Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
		
		/**
		 * Fills the map with the movement left on arrival at each tile, starting from the budget
		 * given for the unit's own tile. In each round every frontier tile lowers the value by the
		 * neighbour's move cost, or by 1 for moveType 8, and writes it to a neighbour that is
		 * empty (-1) or holds this unit's team, if that value is higher. Rounds repeat until
		 * nothing changes. With budget 3, a plain cost 1 tile gets 2 and a cost 2 forest beyond it
		 * gets 0.
		 */
		public Vector computeDistances(short distance, Level bitmap, CellData data, byte[][] units) {
			Unit.resetDistances(); // clearing array
			
			// Marks tiles already queued for the next round so that each is queued at most once
			// per round.
			byte[][] blankets = new byte[bitmap.width][bitmap.height];
			
			for (int j = 0; j < blankets.length; j++) {
				for (int i = 0; i < blankets[j].length; i++) {
					blankets[j][i] = 0;
				}
			}
	
			// inititated recursion as an iteration
			Vector old_plot = new Vector<Point>();
			Vector path_plot = new Vector<Point>();
			Vector final_plot = new Vector<Point>();
			Point record = null;
			

			// adding the starting point on plots
			record = new Point(this.tileX, this.tileY);
  		old_plot.addElement(record);
  		// The start tile is always the first element of the result.
  		final_plot.addElement(record);
  		
  		// The map holds remaining movement, not distance travelled: higher values are closer to
  		// the start.
  		Unit.distance[this.tileX][this.tileY] = distance;
  	
			// Ends after a round in which no tile improved; the values can only rise and are
			// bounded by the budget.
			while (old_plot.size() != 0) {
				Enumeration emet = old_plot.elements();
	
				// computing the values for each surrounding tile, then storing it in the
				// respective tile in the array and the next plote
				while (emet.hasMoreElements()) { // as an element iteration
					Point coord = (Point) emet.nextElement(); // recording

					// vertical up unit
					if ( (coord.y > 0) && (units[coord.x][coord.y - 1] == -1 || units[coord.x][coord.y - 1] == this.team)) {		
						short value;

						// movement type 8 pays a flat cost of 1 per tile
						if (this.moveType != 8)
  						value = (short) (Unit.distance[coord.x][coord.y]
  				 					- bitmap.getMoveCost(coord.x, coord.y - 1));
						else
							value = (short) (Unit.distance[coord.x][coord.y] - 1);
						
						// A value below 0 is never higher than -1, so tiles beyond the budget stay
						// unreached; a tile reached again by a cheaper route is queued again to
						// pass on the gain.
						if (value > Unit.distance[coord.x][coord.y - 1]) {	
								Unit.distance[coord.x][coord.y - 1] = value;
																
								if (blankets[coord.x][coord.y - 1] == 0) {
									path_plot.addElement(new Point(coord.x, coord.y - 1));
									blankets[coord.x][coord.y - 1] = 1;
								}
						}
					}
					
					if ((coord.y < bitmap.height - 1) && (units[coord.x][coord.y + 1] == -1 || units[coord.x][coord.y + 1] == this.team)) {
						short value;
						
						if (this.moveType != 8)
							value = (short) (Unit.distance[coord.x][coord.y] 
					 					- bitmap.getMoveCost(coord.x, coord.y + 1));
						else
							value = (short) (Unit.distance[coord.x][coord.y] - 1);
						
						if (value > Unit.distance[coord.x][coord.y + 1]) {	
								Unit.distance[coord.x][coord.y + 1] = value;
								
								if (blankets[coord.x][coord.y + 1] == 0) {
									path_plot.addElement(new Point(coord.x, coord.y + 1));
									blankets[coord.x][coord.y + 1] = 1;
								}	
						}
					}
					
					if ((coord.x > 0) && (units[coord.x - 1][coord.y] == -1 || units[coord.x - 1][coord.y] == this.team)) {	
						short value;

						if (this.moveType != 8)
  						value = (short) (Unit.distance[coord.x][coord.y] 
  				 					- bitmap.getMoveCost(coord.x - 1, coord.y));
						else
							value = (short) (Unit.distance[coord.x][coord.y] - 1);
						
						if (value > Unit.distance[coord.x - 1][coord.y]) {
								Unit.distance[coord.x - 1][coord.y] = value;
								
								if (blankets[coord.x - 1][coord.y] == 0) {
									path_plot.addElement(new Point(coord.x - 1, coord.y));
									blankets[coord.x - 1][coord.y] = 1;
								}	
						}
					}
					
					if ((coord.x < bitmap.width - 1) && (units[coord.x + 1][coord.y] == -1 || units[coord.x + 1][coord.y] == this.team) ) {				
						short value;

						if (this.moveType != 8)
  						value = (short) (Unit.distance[coord.x][coord.y] 
  				 					- bitmap.getMoveCost(coord.x + 1, coord.y));
						else
							value = (short) (Unit.distance[coord.x][coord.y] - 1);
						
						if (value > Unit.distance[coord.x + 1][coord.y]) {
								Unit.distance[coord.x + 1][coord.y] = value;
								
								if (blankets[coord.x + 1][coord.y] == 0) {
									path_plot.addElement(new Point(coord.x + 1, coord.y));
									blankets[coord.x + 1][coord.y] = 1;
									
								}	
						}
					}
					
				}
				
				// Clears the marks of the new frontier so that these tiles can be queued again in
				// a later round if they improve.
				for (int j = 0; j < path_plot.size(); j++) {
					final Point location = (Point) path_plot.elementAt(j);
					blankets[location.x][location.y] = 0;
				}
				
				// The new frontier becomes the set to expand, and the old Vector is emptied and
				// used to collect the next round.
				Vector temp = old_plot;
				old_plot = path_plot;
				path_plot = temp;
				path_plot.removeAllElements();				
			}
			
			// adding the resulting coordinates
			for (int j = 0; j < Unit.distance.length; j++) {
				for (int i = 0; i < Unit.distance[j].length; i++) {
					if ((Unit.distance[j][i] != -1) && (units[j][i] == -1))
						final_plot.addElement(new Point(j, i));
				}
			}
			
			return final_plot;
		}
		
		// computes the distance map and returns the reachable free tiles
    public Vector findPath(Level level, CellData data, byte[][] units) {
        // The budget for the unit's own tile is its movement value from CellData.
        return this.computeDistances(data.getMovement(this), level, data, units);
    }
    
    // traces a path from this unit to the target along the distance map; null if the target is unreached or occupied
    public Vector buildPath(int targetX, int targetY, Level bitmap, byte[][] units) {
    	if ((Unit.distance[targetX][targetY] != -1) && (units[targetX][targetY] == -1)) {
	    	// building a movement
	    	Point destination = new Point(targetX, targetY); // destination
	    	Point origin = new Point(this.tileX, this.tileY); // the origin
	    	Point plot_a = new Point(destination.x, destination.y);

	    	// positional values
	    	int value = -1;
	    	short top = -1; // placed here to be shared between branches
	    	int offset = 0; // an offset used to determine branch

	    	Vector path = new Vector<Point>(); // plots from point a to b
	    	Vector temp_path = new Vector<Point>();

	    	temp_path.addElement(plot_a);
	    	
	    	// computing the least expencive path i.e. the greatest value
	    	while (!destination.equals(origin)) {
	    		top = -1;
	    		
	    		// a top value unit
					if (destination.y > 0) {
	    			// The upper neighbour is taken without comparison, so it sets the starting
	    			// value and wins ties; the later sides need a strictly higher value.
	    			value = Unit.distance[destination.x][destination.y - 1];
	    			top = (short) value;
	    			offset = 0;
	    		}

	    		// a bottom value unit
	    		if ((destination.y < bitmap.height - 1) 
	    				&& (Unit.distance[destination.x][destination.y + 1] > top)) {
	    			value = Unit.distance[destination.x][destination.y + 1];
	    			top = (short) value;
	    			offset = 1;
	    		}
	    		
	    		// a left value unit
	    		if ((destination.x > 0) && (Unit.distance[destination.x - 1][destination.y] > top)) {
	    			value = Unit.distance[destination.x - 1][destination.y];
	    			top = (short) value;
	    			offset = 2;
	    		}
	    		
	    		// a right value unit
	    		if ((destination.x < bitmap.width - 1) 
	    				&& (Unit.distance[destination.x + 1][destination.y] > top)) {
	    			value = Unit.distance[destination.x + 1][destination.y];
	    			top = (short) value;
	    			offset = 3;
	    		}
	    		
	    		// Moves destination one tile toward the chosen neighbour and records a new Point,
	    		// since destination itself is changed again on each pass.
	    		switch (offset) {
	    		case 0:
	    			--destination.y;	    			
	    			plot_a = new Point(destination.x, destination.y);
	    			break;
	    		case 1:
		    		++destination.y;	    			
		    		plot_a = new Point(destination.x, destination.y);
	    			break;
	    		case 2:
		    		--destination.x;	    			
		    		plot_a = new Point(destination.x, destination.y);
	    			break;
	    		case 3:
		    		++destination.x;	    			
		    		plot_a = new Point(destination.x, destination.y);
	    			break;
	    		}
	    		
	    		temp_path.addElement(plot_a); // as the list is "reverse" we need to add from the back
	    	}
	    	
	    	// Taking points from the back reverses the list into origin-to-target order; advance
	    	// skips the leading origin point because setMove ignores a zero offset.
	    	while (!temp_path.isEmpty()) {
	    		path.addElement(temp_path.lastElement());
	    		temp_path.removeElementAt(temp_path.size() - 1);
	    	}
	    	
	    	return path;
    	}
    	else return null;
    }
    
    // cuts the path to the part within the movement budget, dropping occupied tiles at its end
    public Vector trimPath(Vector points, CellData data, byte[][] units) {
    	if (points == null) return null;
    	
    	short max_value = data.getMovement(this);
    	int value = 0;
    	
    	for (int j = 0; j < points.size(); j++) {
    		Point location = (Point) points.elementAt(j);
    		
    		if (max_value >= (Unit.distance[this.tileX][this.tileY] - Unit.distance[location.x][location.y])) {
    			++value;
    		}
    			else break;
    	}
    	
    	Vector new_course = new Vector<Point>();
    	
    	for (int j = 0; j < value; j++) {
    		new_course.addElement(points.elementAt(j));
    	}			
    	
    	// removing anybody colliding with us
    	for (int j = 0; j < value; j++) {
    		Point location = (Point) new_course.lastElement();
			
    		if (units[location.x][location.y] == -1) break; 
    		else {
       		new_course.removeElementAt(new_course.size() - 1);
       	}
    	}
    	
    	return new_course;
    }
 
    /**
     * Damage is taken from the defender's health; at 0 or below, attacking is set, which makes
     * update blink it. Experience is gained only below getMaxLevel minus 1: with getMaxLevel 3,
     * only levels 0 and 1 earn it.
     */
    public static void attack(Unit unit, Unit asset, CellData data, Level level, TerrainMatrix combatRules) {
    	asset.health -= Unit.computeDamage(unit, asset, data, level, combatRules);
    	
    	if (asset.health <= 0) {
    		asset.attacking = true;
    		
    		if (unit.level < data.getMaxLevel() - 1)
    			unit.experience += data.getKillExperience(asset);
    	}
    }
    
    public static int computeDamage(Unit unit, Unit asset, CellData data, Level level, TerrainMatrix combatRules) {
  		int matchupBonus = 0;

	 		// Only matchup 2 changes the result; 1, 3, 4 and any other value leave the bonus at 0.
	 		int matchup = combatRules.getTypeAt(unit, asset);
  				
	  		switch (matchup) {
	  		case 1:
	 				break;
	 			case 2:
	 				matchupBonus = 100;
	 				break;
	 			case 3:
	 				break;
	 			case 4:
	 				break;
	  		}
	  				  	
    	// the default damage algorithm - includes the type matchup, terrain and no critical
  		short unit_attack = data.getAttack(unit);
  		short asset_defence = data.getDefence(asset);
  		// The attacker's terrain bonus is added as a percentage, so a bonus of 20 with no matchup
  		// scales the damage by 120/100.
  		byte unit_tbonus = level.getAttackBonus(unit);
    	// Matchup 2 doubles the damage. Attack 12, defence 5, tile defence 2, no terrain
    	// bonus and matchup 2 gives (12-5-2)*200/100 = 10. A negative result is clamped to 0.
    	int damage = 
    			(unit_attack 
  					- asset_defence - level.getDefence(asset.tileX, asset.tileY))
  					* (100 + matchupBonus + unit_tbonus) / 100;
    	
    	if (damage < 0) damage = 0;
    	
    	return damage;
    }
 
    public static int computeTargetDamage(Unit unit, Piece target, CellData data) {   		
    	// Uses the attack value as it is, with no defence or terrain applied.
    	return data.getAttack(unit); // the default damage algorithm
    }
    
    public static void strikeTarget(Unit unit, Piece target, CellData data) {
    	// Energy may drop below 0 here, since no floor is applied.
    	target.energy -= Unit.computeTargetDamage(unit, target, data);
    }
    
    public void attackUnit(Unit target, CellData data, Level level, TerrainMatrix combatRules) {
    	Unit.attack(this, target, data, level, combatRules);
    }
    
    public void attackTarget(Piece asset, CellData data) {
    	Unit.strikeTarget(this, asset, data);
    }
    
    // the flood algorithm
    public static Vector floodArea(int originX, int originY, int level, Level bitmap, CellData data) {
    	// an array of booleans for speed
    	byte[][] blankets = new byte[bitmap.width][bitmap.height];
    	
    	for (int j = 0; j < blankets.length; j++) {
    		for (int i = 0; i < blankets[j].length; i++) {
    			blankets[j][i] = 0;
    		}
    	}

    	// inititated recursion as an iteration
    	Vector old_plot = new Vector<Point>();
			Vector path_plot = new Vector<Point>();
			Vector final_plot = new Vector<Point>();
			Point record = null;
			
			record = new Point(originX, originY);
			blankets[record.x][record.y] = 1;
			
			old_plot.addElement(record); 
				
			for (int j = level; j > 0; j--) {
				Enumeration emet = old_plot.elements();
	
				while (emet.hasMoreElements()) { // as an element iteration
					Point coord = (Point) emet.nextElement(); // recording

					if ( (coord.y > 0) && (blankets[coord.x][coord.y - 1] == 0)) {						
  					record = new Point(coord.x, coord.y - 1);
  					path_plot.addElement(record);  					
  					
  					blankets[coord.x][coord.y - 1] = 1;
   					final_plot.addElement(record);
					}
					
					if ((coord.y < bitmap.height - 1) && (blankets[coord.x][coord.y + 1] == 0)) {
						record = new Point(coord.x, coord.y + 1);
  					path_plot.addElement(record);
  					
  					blankets[coord.x][coord.y + 1] = 1;
  					final_plot.addElement(record);
					}
					
					if ((coord.x > 0) && (blankets[coord.x - 1][coord.y] == 0)) {		
  					record = new Point(coord.x - 1, coord.y);
  					path_plot.addElement(record);
  					
  					blankets[coord.x - 1][coord.y] = 1;
  					final_plot.addElement(record);
					}
					
					if ((coord.x < bitmap.width - 1) && (blankets[coord.x + 1][coord.y] == 0)) {						
  					record = new Point(coord.x + 1, coord.y);
  					path_plot.addElement(record);
  					
  					blankets[coord.x + 1][coord.y]= 1;
  					final_plot.addElement(record);
					}
				}
				
				// swapping vectors	i.e. pointers
				Vector temp = old_plot;
				old_plot = path_plot;
				path_plot = temp;
				path_plot.removeAllElements();				
			}		  
    	
    	return final_plot;
    }
    
    // tiles within this unit's reach
    public Vector getReachable(Level level, CellData data) {
    	// Uses getReach as the number of rings to flood from the unit's tile.
    	return Unit.floodArea(this.tileX, this.tileY, data.getReach(this), level, data);
    }

    public void promote(CellData data, SpriteBank bank) {
    	// The level stops at getMaxLevel, but createSprite still runs and refills health even when
    	// already at the cap.
    	if (this.level < data.getMaxLevel())
    		++this.level;
    	
    	this.createSprite(bank, data);
    }
    
    // score of attacking the given unit
    public int estimateAttackScore(Unit asset, CellData data, Level level, TerrainMatrix combatRules) {
    	// Damage times price, type weight, level weight and kill weight, divided by the target's
    	// maximum health in integers. Damage 5, price 10, moveType 0 (weight 5), level 1 (weight
    	// 2), no kill, maximum 10: 5*10*5*2*1/10 = 50.
    	int value = Unit.computeDamage(this, asset, data, level, combatRules);
    	
    	short asset_health = data.getMaxHealth(asset);
    	short asset_value = data.getPrice(asset);
    	
    	int type_value = 3;
    	if (asset.moveType == 0)
      	type_value = 5;
    	
    	int level_value = asset.level + 1; // level value
    	int kill_value = 1; // hit factor
    	
    	if (asset.health - value <= 0) {
    		kill_value = 2; 
    	}
    	
    	return value * asset_value * type_value * level_value * kill_value / asset_health;
    }
    
    public int estimateTargetScore(Piece target, CellData data) {
    	int weight = 1000;
    	// The divisor is the maximum energy, while the kill check uses current energy.
    	short health = target.getMaxEnergy();
    	
    	int hit_damage = computeTargetDamage(this, target, data);
    	
    	int hit_value = 1;
    	if (target.energy - hit_damage <= 0) {
    		hit_value = 2;
    	}
    	
    	// Damage 5 with getMaxEnergy 20 and no kill gives 1000*5*1/20 = 250.
    	return weight * hit_damage * hit_value / health;
    }
    
    public int distanceTo(Unit asset) {
    	// Manhattan distance in tiles, with no terrain or units taken into account.
    	return Math.abs(this.tileX - asset.tileX) + Math.abs(this.tileY - asset.tileY);
    }
    
    public int distanceToTarget(Piece target) {
    	return Math.abs(this.tileX - target.column) + Math.abs(this.tileY - target.row);
    }
    
    /**
     * Only moveType 0 captures; team 1 or 2 takes the piece for itself, and any other team leaves
     * it unchanged.
     */
    public void capture(Piece target) {
    	if (this.moveType != 0) return;

    	if (team == 2) {
    		if (target.side != 2) {
    			target.side = 2;
    		}
    	}
    	else if (team == 1) {
    		if (target.side != 1) {
    			target.side = 1;
    		}
    	}
    }
    
    public void repair(Piece target) {
    	if (this.moveType != 0) return;
    	
    	// Repairs only a type 2 or 3 building held by this team, by half of getMaxEnergy and capped
    	// at it. With getMaxEnergy 20, health 15 becomes 20.
    	if ((target.pieceType != Piece.TYPE_HEADQUARTERS) && (target.pieceType != Piece.TYPE_FACTORY)) return;
    	else {
    		// A unit whose team is neither 1 nor 2 skips the side check.
    		if (team == 2) {
    			if (target.side != 2) return;
    		}
    		else if (team == 1) {
    			if (target.side != 1) return;
    		}
    	}
    	
    	target.energy += target.getMaxEnergy() / 2;
    	
    	if (target.energy >= target.getMaxEnergy())
    		target.energy = target.getMaxEnergy();
    }
    
    public boolean canLevelUp(CellData data) {
    	// Compares only; experience is not reduced here when a promotion becomes available.
    	if (this.experience >= data.getPromotionExperience(this)) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * True at 0 or below, which stops the health digit from being drawn.
     */
    public boolean isHealthDepleted() {
      if (this.health <= 0) return true;
      
      return false;
    }
    
    public void heal(CellData data) {
    	short max_health = data.getMaxHealth(this);
    	
    	// Adds a fifth of the maximum, integer-divided, whenever health is below the maximum, with
    	// no cap: health 9 of 10 becomes 11, which update still shows as 9.
    	if (this.health < max_health)
    		this.health += max_health / 5; // fifth off
    }

}
